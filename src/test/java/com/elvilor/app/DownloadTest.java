/*
 * Drives the app under Robolectric against a stub HTTP server, from the splash screen through a
 * search to the download buttons of a result row, and checks the download service's broadcasts,
 * saved files, tags, notifications, database rows and both lists. A local broadcast receiver
 * records every update as "action:id", and tests wait on those strings to know a step has
 * happened. Start requests made by the app are not run on their own: deliverStarts hands them,
 * copied through a parcel, to one service controller made on first use, so a test must call it
 * after each click that starts something. The later tests start the service directly with
 * hand-made items to check queueing, cancel marks, resume, file naming, redirects and tag writing.
 */
package com.elvilor.app;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloads from a search row: the service, its broadcasts to both lists, cancel, resume, tags, errors. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The application Robolectric builds for each test; its shadow records started services,
     * started activities and granted permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by search; item, downloadRow and the clicks all reach the screen through it, so search
     * must run first.
     */
    private ActivityController<MainActivity> main;
    /**
     * Null until deliverStarts sees its first start request; after that every request goes to this
     * same instance, as it would to one running service.
     */
    private ServiceController<ActivityGalleinsEdited> service;
    /**
     * Incremented before each startCommand, so start ids begin at 1 and never repeat within a
     * test.
     */
    private int startId;
    /** Every ACTION_UPDATE the service sent, as "action:id". */
    private final List<String> updates = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Runs before every test: the stub server, the database singleton and the download folder are
     * set back, and a fresh receiver starts recording updates.
     */
    @Before
    public void setUp() {
        // The stub server is reached only through static calls, so it is reset here before a test
        // sets its own pacing, cut or config on it.
        StubServer.reset();
        // Each test is a new install: no database helper left from the one before.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        // The start sets the download folder; the tests that start only the service use this one.
        Constants.directoryPath = new File(app.getExternalCacheDir(), "Downloads").getPath();
        // The system makes the app's providers at start; Robolectric makes them when asked.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.krac.elvilor.com.squareup.picasso");
        // The receiver turns each update into its action code, a colon and an id, the exact form
        // waitForUpdate and the frequency checks search for.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An update carries either a whole item or only an id extra; the item's id wins,
                // and an update with neither is recorded with id 0.
                VideoItem item = (VideoItem) intent.getSerializableExtra(Constants.EXTRA_ITEM);
                // A missing action extra is recorded as 0.
                updates.add(intent.getIntExtra(Constants.EXTRA_ACTION, 0) + ":" + (item != null ? item.id : intent.getIntExtra(Constants.EXTRA_ID, 0)));
            }
        }, new IntentFilter(Constants.ACTION_UPDATE));
    }

    @After
    public void tearDown() {
        // The helper holds this test's database; the next test (of any class) starts without it.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    }

    // ----- steps

    /** The start (splash, then the main screen), a search, and its result list. */
    private RecyclerView search(String query) throws Exception {
        // The splash is run through its full create, start and resume cycle; it reaches the main
        // screen by starting an activity, which the shadow records.
        final ActivityController<AdapterCylinder2> splash = Robolectric.buildActivity(AdapterCylinder2.class).setup();
        // A one-element array lets the lambda below, which can only capture effectively final
        // locals, keep the intent it finds.
        final Intent[] next = new Intent[1];
        // The main screen may be started later than setup returns, so the shadow's queue is polled
        // for up to 20 s; getNextStartedActivity takes the intent off the queue, hence it is
        // stored.
        AppTestSupport.waitUntil("the main screen", 20000, () -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
        // Built from the splash's own intent so the main screen sees the same extras, then made
        // visible so its lists lay out rows that row() can find.
        main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().visible();
        // The query arrives as a new ACTION_SEARCH intent, the way the system's search would
        // deliver it to a running activity.
        main.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        // Pausing and resuming runs the activity's resume path again with the new intent in place.
        main.pause().resume();
        final RecyclerView list = main.get().findViewById(R.id.my_luciferous);
        // Both conditions are needed: the adapter may hold items before the RecyclerView has bound
        // any child views, and row() needs a bound holder.
        AppTestSupport.waitUntil("result rows", 20000, () -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    /**
     * Throws a NullPointerException when no holder is bound at that position, for example before
     * layout or for a row scrolled out of view.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The search list's item of a row. */
    private VideoItem item(int position) {
        // Reads the search fragment's adapter rather than the views, so the test gets the item
        // object itself with its id and rowId.
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VideoListFragment) {
                // The adapter is a private field, read by reflection.
                VideoListFragment.VideoAdapter adapter = ReflectionHelpers.getField(fragment, "adapter");
                return adapter.getVideoAt(position);
            }
        }
        // Null when no VideoListFragment is attached.
        return null;
    }

    private VideoItem downloadRow(int position) {
        // The downloads list; its adapter must be a MediaListAdapter for the cast to hold.
        RecyclerView list = main.get().findViewById(R.id.my_raptnesses);
        return ((MediaListFragment.MediaListAdapter) list.getAdapter()).getItemAt(position);
    }

    /** The history row of the key, as the downloads list reads it. */
    private VideoItem history(String key) {
        // Each call queries the database anew, so it sees what the service has written by then;
        // null when no entry has that rowId.
        for (VideoItem entry : DatabaseHelper.getInstance(app).getHistory()) {
            if (entry.rowId.equals(key)) return entry;
        }
        return null;
    }

    private static void click(View row, int id) {
        // Checking visibility first means a test cannot pass by pressing a button the user could
        // not see, since performClick runs the listener either way.
        View button = row.findViewById(id);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Idling the main looper runs everything the click posted, such as dialogs, list changes
        // and start requests, before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands each start request made so far to the one running service, as the system does. */
    private List<Intent> deliverStarts() {
        // The copies actually delivered, in request order, so tests can read the extras the app
        // sent.
        List<Intent> delivered = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes each intent from the shadow's queue, so a later call sees
        // only requests made after this one.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Through a parcel, as between processes: the service gets its own copy of the item.
            android.os.Parcel parcel = android.os.Parcel.obtain();
            // Writing and reading back gives a new Intent whose VideoItem is a deserialized copy,
            // so changes on either side do not reach the other.
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            intent = Intent.CREATOR.createFromParcel(parcel);
            // So the bundle, when its extras are first read, is unparcelled with a loader that can
            // find VideoItem.
            intent.setExtrasClassLoader(VideoItem.class.getClassLoader());
            parcel.recycle();
            // The first request creates the service with its intent; later ones reuse the same
            // controller and instance.
            if (service == null) service = Robolectric.buildService(ActivityGalleinsEdited.class, intent).create();
            // Each delivery calls onStartCommand with flags 0 and a fresh start id, as the system
            // does for every startService.
            service.withIntent(intent).startCommand(0, ++startId);
            delivered.add(intent);
        }
        return delivered;
    }

    private void waitForUpdate(final String update) throws Exception {
        // The current update list goes into the failure text, so a 30 s timeout shows which steps
        // did arrive.
        AppTestSupport.waitUntil("update " + update + " in " + updates, 30000, () -> updates.contains(update));
    }

    private static File sample(String name) {
        // Relative to the working directory the tests run in; these are the stub server's media
        // files, used to compare downloaded bytes.
        return new File("stubs/server/data/media/" + name);
    }

    private static Notification notification(int id) {
        Context context = RuntimeEnvironment.getApplication();
        // Null when nothing is posted under that id, which the cancel test relies on.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into "null" rather than throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    // ----- the jobs

    @Test
    public void audioButtonDownloadsTagsAndRecordsTheFileAndBothListsFollow() throws Exception {
        // Granted before the click: without it the button asks for the permission and starts
        // nothing, as the wait-flag test shows.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView list = search("tram");
        VideoItem item = item(0);
        // The audio button's label begins with a music note.
        assertTrue(((TextView) row(list, 0).findViewById(R.id.my_phonated)).getText().toString().startsWith("\u266A"));
        click(row(list, 0), R.id.my_phonated);
        // The click only queues the request with the shadow; nothing downloads until it is
        // delivered here.
        List<Intent> starts = deliverStarts();
        // Action 1 is what the audio button sends.
        assertEquals(1, starts.get(0).getIntExtra(Constants.EXTRA_ACTION, 0));
        // 1 queued, 13 stream resolved, 11 started, 5 finished, 14 tags written (after the cover loads)
        waitForUpdate("14:" + item.id);
        // Only presence is checked; the order of the earlier steps is not.
        assertTrue(updates.toString(), updates.containsAll(Arrays.asList("1:" + item.id, "13:" + item.id, "11:" + item.id, "5:" + item.id)));
        assertTrue(StubServer.requests().contains("GET /resolve?id=" + item.rowId));

        // The file is read back with the tag library to check what the service wrote into it.
        File file = new File(Constants.directoryPath, "Nora Vale - Midnight Tram.mp3");
        assertTrue(file.exists());
        Tag tag = AudioFileIO.read(file).getTag();
        assertEquals("Midnight Tram", tag.getFirst(FieldKey.TITLE));
        assertEquals("Nora Vale", tag.getFirst(FieldKey.ARTIST));
        // With a title of the form "artist - title", the album falls back to the title part, as
        // the mp4 case below also shows.
        assertEquals("Midnight Tram", tag.getFirst(FieldKey.ALBUM));
        assertNotNull(tag.getFirstArtwork());
        assertEquals(file.getAbsolutePath(), history(item.rowId).audioPath);
        // Audio notifications are posted under the item's id, video ones under the negated id.
        assertEquals(Constants.TEXT_DONE, text(notification(item.id)));

        // The search row shows the finished state; the downloads list has the finished audio row.
        View row = row(list, 0);
        // Once finished, the download button hides and the open button shows in its place, with
        // the same note prefix.
        assertEquals(View.GONE, row.findViewById(R.id.my_phonated).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.my_mismates).getVisibility());
        assertTrue(((TextView) row.findViewById(R.id.my_mismates)).getText().toString().startsWith("\u266A"));
        click(row, R.id.my_mismates);
        // The open button hands the file's path to the player.
        assertEquals(file.getPath(), AppTestSupport.player(main.get()).getSource());
        VideoItem download = downloadRow(0);
        // Audio rows in the downloads list carry the negated item id; video rows keep it positive,
        // as the next test checks.
        assertEquals(-item.id, download.id);
        assertEquals(100, download.progress);
        assertEquals(file.getAbsolutePath(), download.audioPath);
    }

    @Test
    public void videoButtonDownloadsTheVideoFileAndBothListsFollow() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView list = search("tram");
        VideoItem item = item(0);
        assertTrue(((TextView) row(list, 0).findViewById(R.id.custom_privileging)).getText().toString().startsWith("\u25B6"));
        click(row(list, 0), R.id.custom_privileging);
        // The video button sends action 2.
        assertEquals(2, deliverStarts().get(0).getIntExtra(Constants.EXTRA_ACTION, 0));
        // waitForUpdate returns only on the exact string, so a missing step fails after 30 s
        // instead of hanging.
        waitForUpdate("6:" + item.id);
        assertTrue(updates.toString(), updates.containsAll(Arrays.asList("2:" + item.id, "12:" + item.id)));

        // The video stream (canStart's fallback url) is saved under the fallback extension.
        File file = new File(Constants.directoryPath, "Nora Vale - Midnight Tram." + Constants.FALLBACK_EXTENSION);
        // The folder listing goes into the failure text, so a file saved under another name shows
        // up.
        assertTrue(Arrays.toString(file.getParentFile().list()), file.exists());
        // Compared byte for byte with the stub's sample, so nothing was lost or added in the
        // transfer.
        assertArrayEquals(Files.readAllBytes(sample("sample.mp4").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(file.getAbsolutePath(), history(item.rowId).videoPath);
        assertEquals(Constants.TEXT_DONE, text(notification(-item.id)));
        View row = row(list, 0);
        assertEquals(View.GONE, row.findViewById(R.id.custom_privileging).getVisibility());
        // The open button for video appears with the play prefix.
        assertEquals(View.VISIBLE, row.findViewById(R.id.view_iodinated).getVisibility());
        assertTrue(((TextView) row.findViewById(R.id.view_iodinated)).getText().toString().startsWith("\u25B6"));
        VideoItem download = downloadRow(0);
        assertEquals(item.id, download.id);
        assertEquals(100, download.progress);
        assertEquals(file.getAbsolutePath(), download.videoPath);
    }

    @Test
    public void expandedRowShowsItsChoiceThatStartsTheAudioDownloadOfThatType() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView list = search("tram");
        VideoItem item = item(0);
        // performLongClick returns true only when a long-click listener handled it, so this
        // confirms the button has one.
        assertTrue(row(list, 0).findViewById(R.id.my_phonated).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        // The choice row: a card holding one button.
        TextView choice = (TextView) ((android.view.ViewGroup) row(list, 1)).getChildAt(0);
        // The label ends with the type number that the start below carries in EXTRA_FORCE_TYPE.
        assertTrue(choice.getText().toString().endsWith(" 1"));
        choice.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = deliverStarts().get(0);
        assertEquals(1, start.getIntExtra(Constants.EXTRA_ACTION, 0));
        // A default of -1 tells a missing extra apart from type 0.
        assertEquals(1, start.getIntExtra(Constants.EXTRA_FORCE_TYPE, -1));
        waitForUpdate("5:" + item.id);
        assertTrue(new File(Constants.directoryPath, "Nora Vale - Midnight Tram.mp3").exists());
        // Back to the single search result, so the choice rows closed after the pick.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void cancelDropsAQueuedDownloadAndStopsARunningOne() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Slows the stub's media responses so the first download is still running when the cancels
        // arrive.
        StubServer.paceMedia(300);
        RecyclerView list = search("Milo Brandt");
        VideoItem running = item(0);
        VideoItem queued = item(1);
        click(row(list, 0), R.id.my_phonated);
        click(row(list, 1), R.id.my_phonated);
        // Both requests reach the service; one runs while the other waits in the queue.
        deliverStarts();
        // The cancels are pressed only after update 3 for the first item.
        waitForUpdate("3:" + running.id);

        // The queued one: taken out of the queue at once, never fetched.
        click(row(list, 1), R.id.v_overmelts);
        // The cancel button sends action 9.
        assertEquals(9, deliverStarts().get(0).getIntExtra(Constants.EXTRA_ACTION, 0));
        waitForUpdate("9:" + queued.id);
        // The running one: marked, then stopped at its next piece, and its part file deleted.
        click(row(list, 0), R.id.v_overmelts);
        deliverStarts();
        // Two 9 updates for the running item show both the mark and the stop took place.
        AppTestSupport.waitUntil("the worker stops", 30000, () -> Collections.frequency(updates, "9:" + running.id) == 2);
        // Real time lets the worker thread finish its cleanup and any late update arrive before
        // the main looper is idled and the folder listed.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        // No finish for the stopped item and no start update for the dropped one.
        assertFalse(updates.toString(), updates.contains("5:" + running.id) || updates.contains("11:" + queued.id));
        assertFalse(StubServer.requests().contains("GET /resolve?id=" + queued.rowId));
        // The folder is empty, so the running item's part file was deleted too.
        assertEquals(0, new File(Constants.directoryPath).list().length);
        assertNull(notification(running.id));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.my_phonated).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.my_phonated).getVisibility());
        // A cancelled download leaves no row in the downloads list.
        assertEquals(0, main.get().<RecyclerView>findViewById(R.id.my_raptnesses).getAdapter().getItemCount());
    }

    @Test
    public void failedTransferSavesItsProgressAndTheNextRequestResumesWithARange() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The stub ends media responses early, so the transfer fails partway and leaves a part
        // file.
        StubServer.cutMedia(1500);
        RecyclerView list = search("tram");
        VideoItem item = item(0);
        click(row(list, 0), R.id.custom_privileging);
        deliverStarts();
        // Update 8 marks this failure; the part file and resume record are checked after it.
        waitForUpdate("8:" + item.id);
        File file = new File(Constants.directoryPath, "Nora Vale - Midnight Tram." + Constants.FALLBACK_EXTENSION);
        assertEquals(1500, file.length());
        // The resume record is looked up by rowId and type 0; the resume test below shows type 1
        // stays empty for a video download.
        VideoItem saved = DatabaseHelper.getInstance(app).getProgressItem(item.rowId, 0);
        // The record keeps the local file's path in its audioUrl field.
        assertEquals(file.getAbsolutePath(), saved.audioUrl);
        assertEquals(1500, saved.current);
        assertEquals(sample("sample.mp4").length(), saved.total);
        // The downloads list reads the row back with its share done.
        VideoItem row = DatabaseHelper.getInstance(app).getProgressItems().get(0);
        // The cast truncates: were the sample 10000 bytes long, 1500f / 10000 * 100 gives 15.0 and
        // so 15, matching the list's rounding down.
        assertEquals((int) (1500f / saved.total * 100), row.progress);
        // The status text ends with that same number followed by percentSuffix.
        assertTrue(row.status, row.status.endsWith(row.progress + Constants.percentSuffix));
        // The row offers the download again.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.custom_privileging).getVisibility());

        // With play for you off, the finished file waits for the row's open button.
        Constants.playForYou = false;
        // A second press of the same button resumes the download.
        click(row(list, 0), R.id.custom_privileging);
        deliverStarts();
        waitForUpdate("6:" + item.id);
        assertArrayEquals(Files.readAllBytes(sample("sample.mp4").toPath()), Files.readAllBytes(file.toPath()));
        // Resumed into the same file, not into a numbered copy.
        assertEquals(1, new File(Constants.directoryPath).list().length);
        List<String> requests = StubServer.requests();
        // The stream was resolved only once in all, so the resume used the stored url.
        assertEquals(requests.toString(), 1, Collections.frequency(requests, "GET /resolve?id=" + item.rowId));
        // A finished download keeps no resume record.
        assertNull(DatabaseHelper.getInstance(app).getProgressItem(item.rowId, 0));
        // The row's open button plays the file just downloaded.
        click(row(list, 0), R.id.view_iodinated);
        // The row's open button plays the finished file.
        assertEquals(file.getPath(), AppTestSupport.player(main.get()).getSource());
    }

    @Test
    public void errorNotificationOpensTheMessageScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A cut during the audio download makes the transfer fail with an error.
        StubServer.cutMedia(2000);
        RecyclerView list = search("tram");
        VideoItem item = item(0);
        click(row(list, 0), R.id.my_phonated);
        deliverStarts();
        // Update 7 marks the failure, and the notification text begins with TEXT_ERROR.
        waitForUpdate("7:" + item.id);
        Notification error = notification(item.id);
        assertTrue(text(error), text(error).startsWith(Constants.TEXT_ERROR));

        // getSavedIntent returns the intent inside the notification's PendingIntent, the one a tap
        // would send.
        Intent open = shadowOf(error.contentIntent).getSavedIntent();
        assertEquals(MyDensitometersEdited.class.getName(), open.getComponent().getClassName());
        // The message screen is started with that exact intent, so it gets whatever extras the
        // notification carries.
        ActivityController<MyDensitometersEdited> screen = Robolectric.buildActivity(MyDensitometersEdited.class, open).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The dialog shows the transfer's error message, and the notification text ends with the
        // same message.
        assertTrue(message, message.contains("Premature EOF") && text(error).endsWith(message));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button closes the dialog and finishes the screen.
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void waitFlagShowsTheCountdownAndMissingStorageIsAskedFor() throws Exception {
        // The stub's config gets "wait" under the key read from R.string.str_closefisted; the test
        // then waits for requiresWait on the main screen.
        StubServer.setConfig(AppTestSupport.text(R.string.str_closefisted), "wait");
        final RecyclerView list = search("tram");
        AppTestSupport.waitUntil("the wait flag", 20000, () -> main.get().requiresWait);

        // No storage permission: it is asked for, and nothing starts.
        click(row(list, 0), R.id.my_phonated);
        // Request code 3, asking for write storage, and no service start was queued.
        assertEquals(3, shadowOf(main.get()).getLastRequestedPermission().requestCode);
        assertTrue(Arrays.asList(shadowOf(main.get()).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(row(list, 0), R.id.my_phonated);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button starts disabled while the countdown runs.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // At 5 s the dialog still shows and nothing has started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedService());
        // Ten one-second ticks on the disabled button, then the dialog closes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(dialog.isShowing());
        // At 12 s in all the dialog has closed itself and queued an audio start;
        // getNextStartedService takes it off the queue, so the null check below can only see the
        // third click.
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra(Constants.EXTRA_ACTION, 0));

        // A countdown that the closed screen leaves ends with it: no download starts.
        click(row(list, 0), R.id.my_phonated);
        // The screen is destroyed while its countdown is still running.
        main.pause().stop().destroy();
        // 12 s covers the whole countdown, so any start it would make would be queued by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertNull(shadowOf(app).getNextStartedService());
    }

    // ----- the rules they rest on (the service as the system starts it)

    private VideoItem entry(String key, String title) {
        // Only key and title are set; every other field keeps its default unless the test sets it.
        VideoItem item = new VideoItem(key);
        item.title = title;
        return item;
    }

    /** Until the worker has left its last download (a request for the running one is dropped). */
    private void waitForIdleWorker() throws Exception {
        // Reads the service's private downloading flag by reflection and polls until it is false.
        AppTestSupport.waitUntil("an idle worker", 30000, () -> !(Boolean) ReflectionHelpers.getField(service.get(), "downloading"));
    }

    private void startService(VideoItem item, int action) {
        // Goes through the app's startService and then deliverStarts, the same path the buttons
        // use.
        app.startService(new Intent(app, ActivityGalleinsEdited.class).putExtra(Constants.EXTRA_ITEM, item).putExtra(Constants.EXTRA_ACTION, action));
        deliverStarts();
    }

    @Test
    public void queueKeepsOneRequestPerSignedIdAndACancelMarkStopsOnlyItsOwnKindUntilCleared() throws Exception {
        // Paced so the first download is still running while the repeats and the cancel arrive.
        StubServer.paceMedia(200);
        VideoItem item = entry("mus03", "Nora Vale - Midnight Tram");
        // Two audio and two video requests for one item.
        startService(item, 1);
        startService(item, 1);
        startService(item, 2);
        startService(item, 2);
        waitForUpdate("3:" + item.id);
        // One queued update per kind: repeats were dropped, while audio and video of one item are
        // kept as separate requests.
        assertEquals(1, Collections.frequency(updates, "1:" + item.id));
        assertEquals(1, Collections.frequency(updates, "2:" + item.id));

        // Cancel of the running audio download: the queued video one of the same item goes on.
        startService(item, 9);
        waitForUpdate("6:" + item.id);
        // Two 9 updates: the mark, then the stop of the audio worker.
        assertEquals(2, Collections.frequency(updates, "9:" + item.id));
        assertFalse(updates.contains("5:" + item.id));
        // Only the video file is left; the audio part file is gone.
        assertEquals(Arrays.asList("Nora Vale - Midnight Tram.3gp"), Arrays.asList(new File(Constants.directoryPath).list()));
        // The mark is gone with its worker: the same request is taken again, under the same name.
        waitForIdleWorker();
        startService(item, 1);
        waitForUpdate("5:" + item.id);
        // The folder listing goes into the failure text if the file is missing.
        assertTrue(Arrays.toString(new File(Constants.directoryPath).list()), new File(Constants.directoryPath, "Nora Vale - Midnight Tram.mp3").exists());
    }

    @Test
    public void withARowOpenTheButtonsOfTheRowBelowActOnTheirOwnEntry() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final RecyclerView list = search("Milo Brandt");
        // A long press on the first row's button opens its choice rows above the second row.
        row(list, 0).findViewById(R.id.my_phonated).performLongClick();
        // Worked out as viewTypes.length: the first result is at 0, the long press adds
        // viewTypes.length - 1 choice rows after it, and the second result follows; with 3 view
        // types, choices take 1 and 2 and the second result is at 3.
        final int below = 1 + Constants.viewTypes.length - 1;
        // Waits until that position holds a result holder, not a choice row.
        AppTestSupport.waitUntil("the open row", 5000, () -> list.findViewHolderForAdapterPosition(below) instanceof VideoListFragment.VideoHolder);
        click(row(list, below), R.id.my_phonated);
        Intent started = shadowOf(app).getNextStartedService();
        // The request carries the second result's item, not the item of the open row above it.
        assertEquals(item(1).rowId, ((VideoItem) started.getSerializableExtra(Constants.EXTRA_ITEM)).rowId);
    }

    @Test
    public void rowsStillOpenWhenTheListsViewIsMadeAgain() throws Exception {
        search("Milo Brandt");
        // The fragment keeps its rows while its view is made again, as on a return from the back stack.
        android.support.v4.app.FragmentManager fragments = main.get().getSupportFragmentManager();
        Fragment searchList = fragments.findFragmentByTag("search");
        // Detach and attach tear down and rebuild the fragment's view while keeping the fragment
        // itself; commitNow applies each at once.
        fragments.beginTransaction().detach(searchList).commitNow();
        fragments.beginTransaction().attach(searchList).commitNow();
        // Looked up again, since the old view was replaced.
        final RecyclerView list = main.get().findViewById(R.id.my_luciferous);
        AppTestSupport.waitUntil("the rows", 5000, () -> list.findViewHolderForAdapterPosition(0) != null);
        row(list, 0).findViewById(R.id.my_phonated).performLongClick();
        final int below = 1 + Constants.viewTypes.length - 1;
        // The long press still opens choice rows on the rebuilt view.
        AppTestSupport.waitUntil("the open row", 5000, () -> list.findViewHolderForAdapterPosition(below) instanceof VideoListFragment.VideoHolder);
    }

    @Test
    public void queuedStateIsAnnouncedBeforeTheWorkerCanFail() throws Exception {
        // With this key and requestMode 2 the download ends in failure, update 7.
        VideoItem item = entry("none", "No source");
        item.requestMode = 2;
        startService(item, 1);
        waitForUpdate("7:" + item.id);
        // The first update is the queued one, sent before the worker fails.
        assertEquals("1:" + item.id, updates.get(0));
        assertTrue(text(notification(item.id)).startsWith(Constants.TEXT_ERROR));

        // Stopped, the service ends its worker thread.
        Thread worker = ReflectionHelpers.<android.os.Handler>getField(service.get(), "handler").getLooper().getThread();
        // destroy runs the service's onDestroy.
        service.destroy();
        // Waits up to 5 s for the thread to end, then checks it did.
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void storedUrlIsKeptWhenItHasALengthAndFileNamesAreCleanedAndNumbered() throws Exception {
        VideoItem item = entry("gam07", "Strategy Hour: Harbour/Defence?");
        item.requestMode = 2;
        // The stored url points straight at the stub's media file.
        item.url = StubServer.BASE + "/media/gam07.mp3";
        startService(item, 1);
        waitForUpdate("5:" + item.id);
        // The worker must be idle first, or a repeat of the running request would be dropped.
        waitForIdleWorker();
        startService(item, 1);
        AppTestSupport.waitUntil("the second file", 30000, () -> Collections.frequency(updates, "5:" + item.id) == 2);
        // The characters ':', '/' and '?' each become '_', so "Strategy Hour: Harbour/Defence?"
        // gives "Strategy Hour_ Harbour_Defence_"; a second copy gets "(1)" before the extension.
        assertTrue(new File(Constants.directoryPath, "Strategy Hour_ Harbour_Defence_.mp3").exists());
        assertTrue(new File(Constants.directoryPath, "Strategy Hour_ Harbour_Defence_(1).mp3").exists());
        // With overwrite on, the next one replaces the file of that name.
        Constants.appendOrOverwrite = true;
        waitForIdleWorker();
        startService(item, 1);
        AppTestSupport.waitUntil("the third file", 30000, () -> Collections.frequency(updates, "5:" + item.id) == 3);
        // Set back at once, since the static flag would otherwise stay on for later tests.
        Constants.appendOrOverwrite = false;
        // Still two files: the third download replaced one of them.
        assertEquals(2, new File(Constants.directoryPath).list().length);
        // None of the three resolved a stream; each used the stored url.
        assertFalse(StubServer.requests().toString().contains("/resolve"));

        // A stored url shorter than 50 bytes is dropped for a new stream request.
        VideoItem old = entry("mus03", "Old");
        // The ping reply is shorter than 50 bytes, so this url is dropped.
        old.url = StubServer.BASE + "/ping";
        startService(old, 1);
        waitForUpdate("5:" + old.id);
        assertTrue(StubServer.requests().contains("GET /resolve?id=mus03"));
    }

    @Test
    public void redirectIsFollowedByHand() throws Exception {
        VideoItem item = entry("mus02", "The Lanterns - Paper Planes and Rain");
        startService(item, 1);
        waitForUpdate("5:" + item.id);
        List<String> requests = StubServer.requests();
        // Position of the first hop in the request log; the real media file must be fetched after
        // it.
        int hop = requests.indexOf("GET /media/redirect/mus02.mp3");
        assertTrue(requests.toString(), hop >= 0 && requests.subList(hop, requests.size()).contains("GET /media/mus02.mp3"));
        // The file name comes from the title, and a non-zero length shows the redirect target's
        // bytes were saved.
        assertTrue(new File(Constants.directoryPath, "The Lanterns - Paper Planes and Rain.mp3").length() > 0);
    }

    @Test
    public void resumeNeedsThePartFileAndElseStartsAgain() throws Exception {
        // The video download is cut, leaving a part file and a resume record.
        StubServer.cutMedia(1000);
        VideoItem item = entry("mus03", "Part");
        startService(item, 2);
        waitForUpdate("8:" + item.id);
        File part = new File(Constants.directoryPath, "Part." + Constants.FALLBACK_EXTENSION);
        // A record exists for type 0 only; type 1 has none.
        assertEquals(1000, DatabaseHelper.getInstance(app).getProgressItem("mus03", 0).current);
        assertNull(DatabaseHelper.getInstance(app).getProgressItem("mus03", 1));
        // The part file is removed while the resume record stays.
        assertTrue(part.delete());
        startService(item, 2);
        waitForUpdate("6:" + item.id);
        // The file matches the whole sample, so the download started again from the first byte.
        assertArrayEquals(Files.readAllBytes(sample("sample.mp4").toPath()), Files.readAllBytes(part.toPath()));
        // A second stream request shows the stored record was not used.
        assertEquals(2, Collections.frequency(StubServer.requests(), "GET /resolve?id=mus03"));
    }

    @Test
    public void tagsGoThroughTheAudioLibraryOrTheMp4WriterAndSplitTheTitle() throws Exception {
        File dir = app.getExternalCacheDir();
        // An 8 by 8 bitmap stands as the cover for both files.
        Bitmap cover = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);

        // Audio: the title split by SourceMatcher, the cover and the comment.
        File mp3 = new File(dir, "Song(1).mp3");
        Files.copy(sample("sample.mp3").toPath(), mp3.toPath());
        VideoItem audio = entry("a", "Artist - Album - Title");
        audio.mediaType = 1;
        audio.comment = "note";
        // writeTags is static and is called directly, without the service.
        ActivityGalleinsEdited.writeTags(app, mp3, audio, cover, new SourceMatcher(audio.title));
        Tag tag = AudioFileIO.read(mp3).getTag();
        // "Artist - Album - Title" fills title, album and artist from its three parts, plus the
        // item's comment.
        assertEquals(Arrays.asList("Title", "Album", "Artist", "note"), Arrays.asList(tag.getFirst(FieldKey.TITLE),
                tag.getFirst(FieldKey.ALBUM), tag.getFirst(FieldKey.ARTIST), tag.getFirst(FieldKey.COMMENT)));
        assertNotNull(tag.getFirstArtwork());
        // A title without the dash: the file name without its extension.
        ActivityGalleinsEdited.writeTags(app, mp3, audio, null, new SourceMatcher("No dash here"));
        // Without a dash, the title is the file name without its extension; the "(1)" stays.
        assertEquals("Song(1)", AudioFileIO.read(mp3).getTag().getFirst(FieldKey.TITLE));

        // Video (media type 4, moov before mdat): TagWriter, with the chunk offsets moved along.
        File mp4 = new File(dir, "clip.mp4");
        // An m4a sample is copied under an .mp4 name and tagged as media type 4.
        Files.copy(sample("sample.m4a").toPath(), mp4.toPath());
        long before = firstChunk(mp4);
        // 64 bytes at the first chunk offset are kept to compare after the tags are written.
        byte[] media = Arrays.copyOfRange(Files.readAllBytes(mp4.toPath()), (int) before, (int) before + 64);
        VideoItem video = entry("v", "Band - Clip");
        video.mediaType = 4;
        ActivityGalleinsEdited.writeTags(app, mp4, video, cover, new SourceMatcher(video.title));
        Tag mp4Tag = AudioFileIO.read(mp4).getTag();
        // "Band - Clip" gives title and album "Clip" and artist "Band".
        assertEquals(Arrays.asList("Clip", "Clip", "Band"), Arrays.asList(mp4Tag.getFirst(FieldKey.TITLE),
                mp4Tag.getFirst(FieldKey.ALBUM), mp4Tag.getFirst(FieldKey.ARTIST)));
        assertNotNull(mp4Tag.getFirstArtwork());
        long after = firstChunk(mp4);
        // The tags lengthen the moov box, which sits before the media data, so the media moves
        // forward and its offsets must grow.
        assertTrue(after > before);
        // The same 64 bytes sit at the new offset, so the stored offsets moved by exactly as much
        // as the data.
        assertArrayEquals(media, Arrays.copyOfRange(Files.readAllBytes(mp4.toPath()), (int) after, (int) after + 64));
    }

    private static long firstChunk(File file) throws Exception {
        // Parses the file's box tree with mp4parser.
        com.coremedia.iso.IsoFile iso = new com.coremedia.iso.IsoFile(file.getAbsolutePath());
        try {
            // Follows the box path to the chunk offset table of the first track and returns its
            // first entry.
            return com.googlecode.mp4parser.util.Path.<com.coremedia.iso.boxes.ChunkOffsetBox>getPath(iso, "moov/trak/mdia/minf/stbl/stco").getChunkOffsets()[0];
        } finally {
            // Closed in finally so the file is released even when the lookup throws.
            iso.close();
        }
    }
}
