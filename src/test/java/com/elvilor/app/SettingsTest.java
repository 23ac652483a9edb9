/*
 * Drives the settings screen MainRecept2 under Robolectric by clicking its preference rows as a
 * tap would. Each test then checks what the click left behind: preference values, static fields on
 * Constants, the backup file, dialogs, toasts and started activities. setUp resets the StubServer,
 * takes the application and its default preferences, and calls loadSettings, so every test begins
 * with stored settings copied into Constants. The helpers settings, click and choose share one
 * order: act, then drain the main looper so that posted work, dialogs and result handlers have run
 * before any assertion reads them. The later tests call the static helpers on
 * ActivityHightingClass directly for colour order, import and the folder probe.
 */
package com.elvilor.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.SearchRecentSuggestions;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.nononsenseapps.filepicker.FilePickerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import stubserver.StubServer;

import static com.elvilor.app.AppTestSupport.text;
import static com.elvilor.app.AppTestSupport.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen (MainRecept2) and the settings, backup, theme and name list helpers it uses. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Authority of the recent search suggestions provider. It is used both to save a query and to
     * build the content Uri that recentQueries reads back.
     */
    private static final String SUGGESTIONS = "com.krac.elvilor.ActivityParklikeModified";

    /**
     * Both fields are set again in setUp, so each test gets the live application and the default
     * preferences that the screen itself writes to.
     */
    private ActivityHightingClass app;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        // reset is a static call, so the server's state outlives a single test and has to be
        // cleared before each one.
        StubServer.reset();
        app = (ActivityHightingClass) RuntimeEnvironment.getApplication();
        preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        // What the launcher does before any screen shows.
        app.loadSettings();
    }

    /**
     * Runs every task queued on the main looper until none is left. Without this, a click that
     * posts work would leave its dialog, toast or result handler unrun when the assertions look.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainRecept2 settings(Intent intent) {
        // setup creates, starts and resumes the activity, and visible attaches its window. The
        // idle that follows fills the preference list before anything clicks it.
        MainRecept2 settings = Robolectric.buildActivity(MainRecept2.class, intent).setup().visible().get();
        idle();
        return settings;
    }

    private static MainRecept2 settings() {
        return settings(new Intent(RuntimeEnvironment.getApplication(), MainRecept2.class));
    }

    /** Clicks the row with this title in the screen's list, as a tap does. */
    private static Preference click(MainRecept2 settings, String title) {
        // The root adapter lists the preferences in screen order, so adapter index i is the list
        // row i once header views are counted in.
        ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Preference row = (Preference) rows.getItem(i);
            if (title.equals(String.valueOf(row.getTitle()))) {
                ListView list = settings.getListView();
                // performItemClick takes the ListView position, which counts header views while
                // the adapter index does not. Adding getHeaderViewsCount keeps the two aligned
                // even when the list has a header.
                list.performItemClick(null, i + list.getHeaderViewsCount(), rows.getItemId(i));
                idle();
                return row;
            }
        }
        // Reached only when no row's title matches. A renamed or removed row then fails with its
        // title, not with a NullPointerException further on.
        throw new AssertionError("no row " + title);
    }

    private static String screen(Activity activity) {
        return AppTestSupport.screenText(activity.getWindow().getDecorView());
    }

    private static int primaryColor(Context themed) {
        // Reads colorPrimary from this context's current theme. The styled attribute array has to
        // be recycled after use, and getColor returns 0 when the theme lacks the attribute.
        TypedArray values = themed.getTheme().obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    // ---- the jobs, from the menu of the main screen ----

    @Test
    public void checkboxesWriteTheirPreferenceAndConstantAndTheNextStartReadsThem() throws Exception {
        // Opens settings the way a user does, from the main screen's menu, so that the menu item
        // itself is checked for starting MainRecept2.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.main_menu_settings);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainRecept2.class.getName(), next.getComponent().getClassName());
        MainRecept2 settings = settings(next);

        // titles and fields are parallel arrays: the checkbox at index i must write the public
        // static boolean field on Constants named at the same index.
        int[] titles = {R.string.str_emblaze, R.string.str_supergenes, R.string.str_termitary, R.string.str_gymnosperm,
                R.string.str_etymologies, R.string.str_melodramatising};
        String[] fields = {"appTabs", "qualityOption", "dismissDownloadDialog", "appendOrOverwrite", "showRelated", "playForYou"};
        boolean[] chosen = new boolean[titles.length];
        for (int i = 0; i < titles.length; i++) {
            CheckBoxPreference box = (CheckBoxPreference) click(settings, text(titles[i]));
            chosen[i] = box.isChecked();
            // The default passed to getBoolean is the opposite of the box's state. A key that was
            // never written therefore fails here instead of passing by chance.
            assertEquals(fields[i], chosen[i], preferences.getBoolean(box.getKey(), !chosen[i]));
            // getField with getBoolean(null) reads the static field by its name, so a field
            // renamed on Constants fails here with NoSuchFieldException.
            assertEquals(fields[i], chosen[i], Constants.class.getField(fields[i]).getBoolean(null));
            // A new process starts from the fields' own values again.
            Constants.class.getField(fields[i]).setBoolean(null, !chosen[i]);
        }
        // Clicked from their defaults: every box changed.
        assertArrayEquals(new boolean[]{false, true, false, true, false, false}, chosen);

        // loadSettings must copy every stored value back into Constants and undo the flips made in
        // the loop. For example, qualityOption was stored as true and then set to false above, so
        // after the reload it has to read true again. Any field that loadSettings skipped would
        // keep its flipped value and fail below.
        app.loadSettings();
        for (int i = 0; i < titles.length; i++) {
            assertEquals(fields[i], chosen[i], Constants.class.getField(fields[i]).getBoolean(null));
        }
    }

    @Test
    public void pickedFolderBecomesTheDownloadFolderAndAnUnwritableOneShowsTheError() throws Exception {
        MainRecept2 settings = settings();
        // The download folder in force before the pick. The picker must receive it as its start
        // path, and it must be the folder that survives the failed pick at the end.
        String before = Constants.directoryPath;
        Preference row = click(settings, text(R.string.str_annunciator));
        // No icon yet: the warning icon appears only once the chosen folder lies inside the app's
        // own data.
        assertNull(row.getIcon());

        // The row starts the file picker for a result. Its mode extra has to ask for a directory,
        // and -1 stands in the assertion for a missing extra.
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(FilePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(FilePickerActivity.MODE_DIR, picker.intent.getIntExtra(FilePickerActivity.EXTRA_MODE, -1));
        assertEquals(before, picker.intent.getStringExtra(FilePickerActivity.EXTRA_START_PATH));

        // The picker answers with its FileProvider Uri; a folder inside the app's own data.
        File folder = new File(app.getFilesDir(), "music").getCanonicalFile();
        // The picker answers with a content Uri under the app's FileProvider authority, so the
        // screen has to turn it back into a file path. The canonical file gives the resolved form
        // of that path, which the assertions compare against.
        Uri answer = FileProvider.getUriForFile(app, "com.krac.elvilor.provider", folder);
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(answer));
        idle();
        assertEquals(folder.getPath(), Constants.directoryPath);
        // The music folder did not exist before the pick, so accepting it also creates it.
        assertTrue(folder.isDirectory());
        assertEquals(folder.getPath(), preferences.getString(Constants.directoryKey, null));
        assertEquals(folder.getPath(), row.getSummary().toString());
        assertNotNull("warning icon for a folder in the app's data", row.getIcon());

        // The warning row asks first; "Change Path" opens the picker again.
        click(settings, text(R.string.str_annunciator));
        // A row that already shows the warning icon asks a question first. Its positive button
        // leads back to the picker.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        picker = shadowOf(settings).getNextStartedActivityForResult();
        // A plain file named blocker makes blocker/sub impossible to create, so this pick can
        // never become a writable folder.
        File blocker = new File(app.getFilesDir(), "blocker");
        assertTrue(blocker.createNewFile());
        answer = FileProvider.getUriForFile(app, "com.krac.elvilor.provider", new File(blocker, "sub"));
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(answer));
        idle();
        // The latest dialog is the error that the failed pick raised, and its message is read from
        // the platform's android.R.id.message view.
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(text(R.string.str_astrocytomata), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // The failed pick leaves both the field and the row's summary on the earlier folder.
        assertEquals(folder.getPath(), Constants.directoryPath);
        assertEquals(folder.getPath(), row.getSummary().toString());
    }

    @Test
    public void backupWritesHistoryAndSettingsAndRestoreReadsThemBack() throws Exception {
        // Two history entries. upsertValue fills the first of the two stored paths and
        // upsertSecondaryValue the second, which is why getValues later returns {video, null} and
        // {null, audio}.
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        db.upsertValue("key-1", "/music/a.mp4", "A title");
        db.upsertSecondaryValue("key-2", "/music/b.mp3", "B title");
        MainRecept2 settings = settings();
        // Set after the screen is built, so the backup must read the current Constants and not the
        // values the screen loaded.
        Constants.dismissDownloadDialog = false;
        Constants.themeIndex = 3;
        File backup = new File(Constants.settingsPath);
        // With no backup file yet, the first click writes without asking.
        assertFalse(backup.exists());

        click(settings, text(R.string.str_magnifying));
        assertTrue(backup.exists());
        assertTrue(screen(settings).contains(text(R.string.str_cambering)));
        // The backup is UTF-8 JSON: a history array and a settings object, each stored under a key
        // taken from a string resource.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8));
        String history = saved.getJSONArray(text(R.string.str_quislingism)).toString();
        // JSONObject escapes each slash as a backslash followed by a slash, hence the escaped
        // paths. Each entry keeps its url and title and names only the path it has: video for the
        // first slot, audio for the second.
        assertTrue(history, history.contains("{\"url\":\"key-1\",\"title\":\"A title\",\"video\":\"\\/music\\/a.mp4\"}"));
        assertTrue(history, history.contains("{\"url\":\"key-2\",\"title\":\"B title\",\"audio\":\"\\/music\\/b.mp3\"}"));
        // Theme index 3, set above, lands in the settings object under the same key that the
        // preferences use.
        assertEquals(3, saved.getJSONObject(text(R.string.str_gestates)).getInt(text(R.string.str_passage)));

        // An existing file is overwritten only after the question.
        Constants.appTabs = false;
        // The file now exists, so this click only asks the overwrite question and writes nothing
        // until it is answered.
        click(settings, text(R.string.str_magnifying));
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.str_delustered), ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        // appTabs was set to false after the first backup, so false in the rewritten file proves
        // that the confirm button overwrote it.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        saved = new JSONObject(new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8));
        assertFalse(saved.getJSONObject(text(R.string.str_gestates)).getBoolean(Constants.appTabsKey));

        // Lose the history and the settings, then restore.
        db.clearValue("key-1");
        // History and Constants are moved away from the saved values, so that the restore has
        // something to undo.
        db.clearSecondaryValue("key-2");
        Constants.dismissDownloadDialog = true;
        Constants.appTabs = true;
        Constants.themeIndex = 0;
        // Restore brings back both history slots and all three settings, and also writes them to
        // the preferences.
        click(settings, text(R.string.str_chansons));
        assertArrayEquals(new String[]{"/music/a.mp4", null}, db.getValues("key-1"));
        assertArrayEquals(new String[]{null, "/music/b.mp3"}, db.getValues("key-2"));
        assertFalse(Constants.dismissDownloadDialog);
        assertFalse(Constants.appTabs);
        assertEquals(3, Constants.themeIndex);
        assertFalse(preferences.getBoolean(Constants.dismissDownloadDialogKey, true));
        assertEquals(3, preferences.getInt(text(R.string.str_passage), 0));
        // Restore also stores a flag that tells the downloads list to refresh.
        assertTrue("refresh flag for the downloads list", preferences.getBoolean(text(R.string.str_helicopting), false));
        assertEquals(text(R.string.str_unhelmed), ShadowToast.getTextOfLatestToast());

        // With the file gone, the restore row shows a different toast instead of failing.
        assertTrue(backup.delete());
        click(settings, text(R.string.str_chansons));
        assertEquals(text(R.string.str_outserve), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenThemeIsSavedAndTheScreenRestartsInItAtTheSameScrollPosition() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.main_menu_settings);
        // The main screen is paused as it would be behind settings, so that the resume at the end
        // can be checked for recreating it in the new theme.
        main.pause();
        MainRecept2 settings = settings(shadowOf(main.get()).getNextStartedActivity());
        // Scrolls down so the restart can be checked for keeping a first visible position above 0.
        settings.getListView().setSelection(6);
        idle();
        int scrolled = settings.getListView().getFirstVisiblePosition();
        assertTrue(scrolled > 0);

        click(settings, text(R.string.str_defencemen));
        ListView themes = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // The theme dialog lists 17 themes; item 3, checked here by its label, is the one clicked.
        assertEquals(17, themes.getAdapter().getCount());
        assertEquals(text(R.string.str_whore), themes.getAdapter().getItem(3));
        // getChildAt counts only the rows on screen, so the adapter position is shifted by the
        // first visible position to reach item 3.
        themes.getChildAt(3 - themes.getFirstVisiblePosition()).performClick();
        idle();

        assertEquals(3, preferences.getInt(text(R.string.str_passage), 0));
        // The screen finishes and starts itself again, so that it is built in the new theme.
        assertTrue(settings.isFinishing());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainRecept2.class.getName(), restart.getComponent().getClassName());
        MainRecept2 again = settings(restart);
        // resolveThemeColors maps colorPrimary for theme index 3 to its colour, which gives the
        // expected value without asking the activity.
        int green = ActivityHightingClass.resolveThemeColors(app, new int[]{R.attr.colorPrimary},
                new int[]{R.color.customColorPrimary}, 3)[0];
        assertEquals(green, primaryColor(again));
        // The restarted screen opens at the same first visible row as before the theme change.
        assertEquals(scrolled, again.getListView().getFirstVisiblePosition());

        // Back on the main screen, it comes back in the new theme.
        MainActivity before = main.get();
        main.resume();
        idle();
        // A different instance means that the resume recreated the main screen.
        assertTrue(main.get() != before);
        assertEquals(green, primaryColor(main.get()));
    }

    @Test
    public void clearingSearchHistoryEmptiesTheRecentQueries() throws Exception {
        // saveRecentQuery writes on a background thread, so the test waits up to 5 seconds until
        // the query can be read back before it clicks.
        new SearchRecentSuggestions(app, SUGGESTIONS, ActivityParklikeModified.DATABASE_MODE_QUERIES).saveRecentQuery("first song", null);
        AppTestSupport.waitUntil("the saved query", 5000, () -> recentQueries().contains("first song"));

        MainRecept2 settings = settings();
        click(settings, text(R.string.str_cisplatins));
        assertFalse(recentQueries().contains("first song"));
        assertTrue(screen(settings).contains(text(R.string.str_silently)));
    }

    /**
     * Reads back every saved query through the provider's search_suggest_query path, one per line.
     * An empty selection argument asks for all rows rather than a filtered set, and
     * try-with-resources closes the cursor.
     */
    private String recentQueries() {
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = app.getContentResolver().query(Uri.parse("content://" + SUGGESTIONS + "/search_suggest_query"),
                null, " ?", new String[]{""}, null)) {
            while (cursor.moveToNext()) rows.append(cursor.getString(cursor.getColumnIndex("suggest_text_1"))).append('\n');
        }
        return rows.toString();
    }

    @Test
    public void packagesRowUninstallsTheFirstStoredPackageAndDropsItWhenGone() throws Exception {
        MainRecept2 none = settings();
        // With nothing stored, the row only shows a message and starts no uninstall.
        click(none, text(R.string.str_cacographies));
        assertTrue(screen(none).contains(text(R.string.str_aware)));
        assertNull(shadowOf(none).getNextStartedActivityForResult());

        String stored = text(R.string.str_uplight);
        // The stored value is a list of package names, each ended by a semicolon, and the row acts
        // on the first one.
        preferences.edit().putString(stored, "com.example.one;com.example.two;").commit();
        for (String name : new String[]{"com.example.one", "com.example.two"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // Both packages are made to look installed to the package manager, so the screen
            // treats them as present.
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        MainRecept2 settings = settings();
        Preference row = click(settings, text(R.string.str_cacographies));
        ShadowActivity.IntentForResult uninstall = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DELETE, uninstall.intent.getAction());
        assertEquals(Uri.parse("package:com.example.one"), uninstall.intent.getData());
        // Request code 1 is the code under which the screen hands the uninstall result back to its
        // own handler.
        assertEquals(1, uninstall.requestCode);

        // Cancelled: still installed, so it stays.
        shadowOf(settings).receiveResult(uninstall.intent, Activity.RESULT_CANCELED, null);
        // Cancelled and still installed: the list is unchanged, and the summary appends its count,
        // 2.
        assertEquals("com.example.one;com.example.two;", preferences.getString(stored, null));
        assertEquals(text(R.string.str_hemipter) + 2, row.getSummary().toString());

        click(settings, text(R.string.str_cacographies));
        uninstall = shadowOf(settings).getNextStartedActivityForResult();
        // The package is removed before the OK result arrives, so the handler finds it gone and
        // drops it. That leaves com.example.two; and a count of 1.
        shadowOf(app.getPackageManager()).deletePackage("com.example.one");
        shadowOf(settings).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
        assertEquals("com.example.two;", preferences.getString(stored, null));
        assertEquals(text(R.string.str_hemipter) + 1, row.getSummary().toString());
    }

    @Test
    public void adConsentChoiceSetsTheStatusOncePerChangeAndTheSummaryFollows() {
        // Starting from non-personalized makes picking item 0 a change.
        Constants.personalizedAds = false;
        ConsentInformation consent = ConsentInformation.getInstance(app);
        consent.setConsentStatus(ConsentStatus.UNKNOWN);
        MainRecept2 settings = settings();
        String title = text(R.string.str_legitimists);

        Preference row = click(settings, title);
        // Item 0 is the personalized choice, and item 1 the non-personalized one.
        choose(0);
        assertEquals(ConsentStatus.PERSONALIZED, consent.getConsentStatus());
        assertEquals(text(R.string.str_canvasser), row.getSummary().toString());

        // The same choice again does not reach the consent SDK.
        consent.setConsentStatus(ConsentStatus.UNKNOWN);
        click(settings, title);
        choose(0);
        assertEquals(ConsentStatus.UNKNOWN, consent.getConsentStatus());

        // Item 1 differs from the stored choice, so this time the status is written and the
        // summary changes.
        click(settings, title);
        choose(1);
        assertEquals(ConsentStatus.NON_PERSONALIZED, consent.getConsentStatus());
        assertEquals(text(R.string.str_repellant), row.getSummary().toString());
    }

    private static void choose(int item) {
        // Picks an item of the latest list dialog by position, then checks that the dialog closed
        // itself on the choice.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void schemeRowShowsStoredNamesFirstAndStoresANewOne() {
        String key = text(R.string.str_gyroscope);
        // One stored name beforehand, which the dialog must list ahead of the other names.
        preferences.edit().putStringSet(key, Collections.singleton("Album - Title")).commit();
        MainRecept2 settings = settings();
        click(settings, text(R.string.str_scarted));

        Dialog dialog = ShadowDialog.getLatestDialog();
        ListAdapter names = find(dialog.getWindow().getDecorView(), ListView.class).getAdapter();
        // 8 rows: the stored name first, then seven others starting with str_fritt.
        assertEquals(8, names.getCount());
        assertEquals("Album - Title", names.getItem(0));
        assertEquals(text(R.string.str_fritt), names.getItem(1));

        // The typed name is what the positive button stores, added next to the one already in the
        // set.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Title - Year");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(new HashSet<>(Arrays.asList("Album - Title", "Title - Year")), preferences.getStringSet(key, null));
        // nameList grows to 9: the seven other rows plus the two stored names.
        assertEquals(9, Constants.nameList.length);
    }

    // ---- the rules these jobs rest on ----

    @Test
    public void colourOrderIsReadFromBothStoredFormsAndShortOrBadListsFallBackToTheDefault() {
        // The default order that each short or unreadable input falls back to.
        int[] standard = {3, 1, 4, 2, 5, 0};
        String key = text(R.string.str_ultraheats);

        // The backup's form, with brackets.
        ActivityHightingClass.parseColorOrder(app, "[5, 4, 3, 2, 1, 0]");
        assertArrayEquals(new int[]{5, 4, 3, 2, 1, 0}, Constants.colorOrder);
        // Two entries are too few: the default is used and also written back in comma form without
        // spaces.
        ActivityHightingClass.parseColorOrder(app, "[1, 2]");
        assertArrayEquals(standard, Constants.colorOrder);
        assertEquals("3,1,4,2,5,0", preferences.getString(key, null));

        // The preferences' form, with or without spaces; longer lists stay.
        preferences.edit().putString(key, "0, 1,2 ,3,4,5,6").commit();
        ActivityHightingClass.loadColorOrder(app, preferences);
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5, 6}, Constants.colorOrder);
        // A single non-number makes the whole list fall back.
        preferences.edit().putString(key, "0,1,x,3,4,5").commit();
        ActivityHightingClass.loadColorOrder(app, preferences);
        assertArrayEquals(standard, Constants.colorOrder);
        preferences.edit().remove(key).commit();
        // A missing key falls back too, and replaces even a value set directly on Constants.
        Constants.colorOrder = new int[]{9};
        ActivityHightingClass.loadColorOrder(app, preferences);
        assertArrayEquals(standard, Constants.colorOrder);
    }

    @Test
    public void importTakesEachEntryByItsFilledFieldAndKeepsTheFolderWhenItCannotWrite() throws Exception {
        // A plain file, so the import's folder blocker/sub can never be created.
        File blocker = new File(app.getFilesDir(), "blocker");
        assertTrue(blocker.createNewFile());
        String folder = Constants.directoryPath;
        // Three history entries: one with both paths, one with an empty video path and an audio
        // path, and one with neither. The settings name a folder that can't be created.
        write("{'<history>':[{'<url>':'k1','<title>':'T1','<video>':'/v.mp4','<audio>':'/a1.mp3'},"
                + "{'<url>':'k2','<title>':'T2','<video>':'','<audio>':'/a2.mp3'},{'<url>':'k3','<title>':'T3'}],"
                + "'<settings>':{'<folder>':'" + blocker.getPath() + "/sub','<theme>':4,'<colors>':'[5, 4, 3, 2, 1, 0]',"
                + "'<append>':true,'<related>':false}}");
        ActivityHightingClass.importSettings(app);
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // k1 has both paths in the file yet only the video comes in, so the first filled field
        // decides the slot.
        assertArrayEquals(new String[]{"/v.mp4", null}, db.getValues("k1"));
        // An empty video string counts as unfilled, so k2 takes its audio path.
        assertArrayEquals(new String[]{null, "/a2.mp3"}, db.getValues("k2"));
        // k3 ends with no path in either slot.
        assertArrayEquals(new String[]{null, null}, db.getValues("k3"));
        // The unwritable folder is refused, so both the field and the stored preference keep the
        // old folder.
        assertEquals(folder, Constants.directoryPath);
        assertEquals(folder, preferences.getString(Constants.directoryKey, null));
        assertEquals(4, Constants.themeIndex);
        assertTrue(Constants.appendOrOverwrite);
        // The related flag from the file is written to the preferences as false.
        assertFalse(preferences.getBoolean(text(R.string.str_millefioris), true));
        // The colour order is stored with its brackets removed.
        assertEquals("5, 4, 3, 2, 1, 0", preferences.getString(text(R.string.str_ultraheats), null));
        assertTrue(preferences.getBoolean(text(R.string.str_helicopting), false));

        // No settings object: the history still comes in, no setting is touched and no toast.
        preferences.edit().clear().commit();
        // Clears the toast from the first import, so that the check below sees only this run.
        ShadowToast.reset();
        write("{'<history>':[{'<url>':'k4','<title>':'T4','<audio>':'/a4.mp3'}]}");
        ActivityHightingClass.importSettings(app);
        assertArrayEquals(new String[]{null, "/a4.mp3"}, db.getValues("k4"));
        assertTrue(preferences.getBoolean(text(R.string.str_helicopting), false));
        // No theme key in the preferences shows that the settings were not touched.
        assertFalse(preferences.contains(text(R.string.str_passage)));
        assertNull(ShadowToast.getLatestToast());

        // An empty history sets no refresh flag.
        preferences.edit().clear().commit();
        // An empty history with an empty settings object: the success toast still shows, but no
        // refresh flag is set.
        write("{'<history>':[],'<settings>':{}}");
        ActivityHightingClass.importSettings(app);
        assertFalse(preferences.getBoolean(text(R.string.str_helicopting), false));
        assertEquals(text(R.string.str_unhelmed), ShadowToast.getTextOfLatestToast());
    }

    private static void write(String json) throws Exception {
        // Writes the JSON to the backup path that importSettings reads.
        try (FileOutputStream out = new FileOutputStream(Constants.settingsPath)) {
            // The file's keys are the app's own hidden names, filled in here.
            json = json.replace("<history>", text(R.string.str_quislingism)).replace("<settings>", text(R.string.str_gestates))
                    .replace("<url>", Constants.urlKey).replace("<title>", Constants.pathKey)
                    .replace("<video>", text(R.string.str_lowering)).replace("<audio>", text(R.string.str_contiguous))
                    .replace("<folder>", Constants.directoryKey).replace("<theme>", text(R.string.str_passage))
                    .replace("<colors>", text(R.string.str_ultraheats)).replace("<append>", Constants.appendOrOverwriteKey)
                    .replace("<related>", text(R.string.str_millefioris));
            // The quote swap comes last, so the template can be written in Java with single quotes
            // and no escapes.
            out.write(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void writableFolderProbeWritesAndRemovesItsFileAndRefusesWhatIsNoFolder() throws Exception {
        File existing = new File(app.getFilesDir(), "existing");
        assertTrue(existing.mkdirs());
        // An existing folder passes, and is left empty afterwards, so the probe removes its test
        // file.
        assertTrue(ActivityHightingClass.isWritableDirectory(app, existing.getPath()));
        assertEquals(0, existing.list().length);

        File created = new File(app.getFilesDir(), "new/deeper");
        // A missing path is created with its missing parent as well.
        assertTrue(ActivityHightingClass.isWritableDirectory(app, created.getPath()));
        assertTrue(created.isDirectory());

        File plain = new File(app.getFilesDir(), "plain");
        assertTrue(plain.createNewFile());
        // A file is not a folder, and nothing can be made beneath a file.
        assertFalse(ActivityHightingClass.isWritableDirectory(app, plain.getPath()));
        assertFalse(ActivityHightingClass.isWritableDirectory(app, new File(plain, "sub").getPath()));
    }
}
