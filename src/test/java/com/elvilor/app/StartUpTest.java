/*
 * Drives the launcher activity AdapterCylinder2 through its outcomes, with StubServer answering
 * the status request. A normal start leads to MainActivity with both list fragments; setStatus(-1)
 * leads to FragmentButylatedClass; setStatus(Integer.MIN_VALUE) shows an error dialog and starts
 * nothing. The server is reset before each test, and nextScreen polls for up to 20 seconds for the
 * activity that the launcher starts. The last test clears the static state of DatabaseHelper
 * between two uses, to act like two processes sharing one database file.
 */
package com.elvilor.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.krac.elvilor.player.FragmentButylatedClass;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static com.elvilor.app.AppTestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: splash screen, settings, the start-up status, and the screen it leads to. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Before
    public void resetServer() {
        StubServer.reset();
    }

    private static Intent nextScreen(final ActivityController<AdapterCylinder2> splash) throws Exception {
        final Intent[] next = new Intent[1];
        // The array lets the lambda keep the intent; polling stops as soon as the launcher has
        // started any activity.
        AppTestSupport.waitUntil("the next screen", 20000, () -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void launcherShowsTitleAndPingThenOpensMainScreenWithBothLists() throws Exception {
        ActivityController<AdapterCylinder2> splash = Robolectric.buildActivity(AdapterCylinder2.class).setup();
        View root = splash.get().getWindow().getDecorView();
        assertEquals(text(R.string.str_traversable), ((TextView) root.findViewById(R.id.m_unvoices)).getText().toString());
        // The status line begins with two string resources joined together, followed by text that
        // the test doesn't check.
        assertTrue(((TextView) root.findViewById(R.id.view_hawk)).getText().toString().startsWith(text(R.string.str_generation) + text(R.string.str_distrained)));
        // The download folder is already set by the time setup returns.
        assertNotNull(Constants.directoryPath);

        Intent next = nextScreen(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The status request names the manifest's version, as the settings form does (1.0).
        assertTrue(StubServer.requests().toString().contains("GET /status?version=1"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        List<Class<?>> shown = new ArrayList<>();
        // Collects the class of each attached fragment, so the message on failure lists what
        // actually showed.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) shown.add(fragment.getClass());
        assertTrue(shown.toString(), shown.contains(VideoListFragment.class) && shown.contains(MediaListFragment.class));

        // The coordinator and the app bar take back their own saved state, as views with ids do
        // when the screen is made again.
        View coordinator = (View) main.findViewById(R.id.main_content).getParent();
        ((View) main.findViewById(R.id.main_toolbar).getParent()).setId(View.generateViewId());
        // generateViewId gives ids no other view uses, so both views get their own entry in the
        // state array. The save and restore that follow must then run without throwing.
        coordinator.setId(View.generateViewId());
        SparseArray<Parcelable> state = new SparseArray<>();
        coordinator.saveHierarchyState(state);
        coordinator.restoreHierarchyState(state);
    }

    @Test
    public void blockedVersionOpensTheUpdateScreen() throws Exception {
        // -1 is the status that blocks this version.
        StubServer.setStatus(-1);
        Intent next = nextScreen(Robolectric.buildActivity(AdapterCylinder2.class).setup());
        assertEquals(FragmentButylatedClass.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void noStatusAnswerShowsTheErrorDialog() throws Exception {
        StubServer.setStatus(Integer.MIN_VALUE);
        ActivityController<AdapterCylinder2> splash = Robolectric.buildActivity(AdapterCylinder2.class).setup();
        AppTestSupport.waitUntil("the error dialog", 20000, () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(text(R.string.str_lemniscates), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // After the error, the launcher starts no other screen.
        assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());
    }

    /** A new process: the helper and the names it loaded are gone, the database file stays. */
    private static void forgetDatabaseHelper() throws Exception {
        // Nulls every static field that isn't primitive, which drops the cached instance and the
        // names it loaded. Primitive fields are skipped because set(null, null) throws on them.
        for (Field field : DatabaseHelper.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        // The loop also cleared databaseName, so it is put back, and the next getInstance opens
        // the file named by Constants.databaseName.
        Field name = DatabaseHelper.class.getDeclaredField("databaseName");
        name.setAccessible(true);
        name.set(null, Constants.databaseName);
        // placeholder and equalsSign on Constants are cleared as well, as a new process would
        // start without them.
        Constants.placeholder = null;
        Constants.equalsSign = null;
    }

    @Test
    public void secondStartReadsTheDatabaseOfTheFirst() throws Exception {
        forgetDatabaseHelper();
        // The first "process" writes one entry to the database file.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).upsertValue("key-1", "/music/a.mp4", "A title");
        forgetDatabaseHelper();
        // A fresh helper reads the same file, and the entry's video slot comes back.
        assertArrayEquals(new String[]{"/music/a.mp4", null},
                DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getValues("key-1"));
    }
}
