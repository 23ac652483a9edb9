/*
 * Robolectric tests of the app's server-facing jobs, run against StubServer: each test seeds the
 * stub's answers, starts the splash screen and then the screen it opens, and polls with
 * AppTestSupport.waitUntil until a stored preference, dialog, broadcast, log line or recorded
 * request appears. setUp resets the stub and saves three static Constants fields, and
 * restoreConstants puts them back after every test, because several tests overwrite them. Screens
 * must be built from the intent afterSplash returns, so it always runs first. Assertions read the
 * stub's request log as "METHOD path" strings and its parsed form posts.
 */
package com.elvilor.app;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.krac.elvilor.player.FragmentButylatedClass;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

import static com.elvilor.app.AppTestSupport.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs the app does with its servers besides searching and downloading: the server-given
 * settings, the request form, the update screen, the connectivity check, the usage call, crash
 * reports and the Volley queue.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Path of the update file the stub serves; readResource loads the same path from the classpath
     * next to StubServer so the downloaded bytes can be compared exactly.
     */
    private static final String UPDATE_PATH = "/update/app-update.apk";
    /**
     * Values the download service broadcasts under Constants.extraStatus; the update tests compare
     * the received sequence against these.
     */
    private static final int STARTED = 7366, PROGRESS = 7344, DONE = 7361, RETRYING = 7322, FAILED = 7333;

    /**
     * The running application, which is the app's own ActivityHightingClass under Robolectric.
     */
    private ActivityHightingClass app;
    /**
     * Copies of the static Constants values, taken before the test can change them.
     */
    private int appMode;
    private String checkUrl;
    private String backfiredPath;

    @Before
    public void setUp() {
        // Resets the stub so the request counts and form posts a test checks come only from that
        // test.
        StubServer.reset();
        app = (ActivityHightingClass) RuntimeEnvironment.getApplication();
        // The host installs no providers; the list's thumbnails need Picasso's.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.krac.elvilor.com.squareup.picasso");
        // Saved here and restored in restoreConstants;
        // updateDownloadTriesThreeTimesThenReportsFailure and
        // failedConnectivityCheckShowsTheSnackbar overwrite these fields.
        appMode = Constants.appMode;
        checkUrl = Constants.checkUrl;
        backfiredPath = Constants.backfiredPath;
    }

    @After
    public void restoreConstants() {
        // Constants are statics: they outlive the test's application.
        Constants.appMode = appMode;
        Constants.checkUrl = checkUrl;
        Constants.backfiredPath = backfiredPath;
    }

    /**
     * Passes the raw resource string through StringDecoder, giving the same text the app uses as
     * preference keys and on screen, so assertions compare like with like.
     */
    private String text(int resId) {
        return StringDecoder.getInstance().decrypt(app.getString(resId));
    }

    /** The splash screen, then the screen it starts. */
    private static Intent afterSplash() throws Exception {
        // setup() creates, starts and resumes the splash; it opens the next screen later, so the
        // wait below polls getNextStartedActivity for up to 20 seconds, using a one-slot array
        // because the lambda cannot assign a local.
        final ActivityController<AdapterCylinder2> splash = Robolectric.buildActivity(AdapterCylinder2.class).setup();
        final Intent[] next = new Intent[1];
        AppTestSupport.waitUntil("the next screen", 20000, () -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
        return next[0];
    }

    private static ActivityController<MainActivity> startMain() throws Exception {
        // visible() attaches the window, so menu clicks and screenText see real views.
        return Robolectric.buildActivity(MainActivity.class, afterSplash()).setup().visible();
    }

    private static String shown(Dialog dialog) {
        // Collects the text of every view in the dialog's window.
        return AppTestSupport.screenText(dialog.getWindow().getDecorView());
    }

    private static long count(List<String> requests, String prefix) {
        // Counts prefix matches, so "GET /ping" would also count a "GET /ping/none" request.
        return requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    // ---------------------------------------------------------------------------------------------
    // Server-given settings (ConfigFetchTask, read by loadSettings and Settings)

    @Test
    public void serverSettingsFetchedAtStartTakeEffectOnTheNextStart() throws Exception {
        // Stub answers for four settings keys; the mode value 98 and the two flag words are
        // checked after the second start.
        StubServer.setConfig(AppTestSupport.text(R.string.str_woodlores), "b,c");
        StubServer.setConfig(AppTestSupport.text(R.string.str_pyrolysis), StubServer.BASE + "/results?category=");
        StubServer.setConfig(AppTestSupport.text(R.string.str_promulgator), "98");
        StubServer.setConfig(AppTestSupport.text(R.string.str_closefisted), "restricted,wait");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        final String modeKey = text(R.string.str_promulgator);

        // The first start fetches and stores the settings but still runs on the built-in mode,
        // which is why appMode is still 0 at the end of this block.
        startMain();
        // Presence of the mode key in the default preferences is the sign that the fetch has
        // stored its answer.
        AppTestSupport.waitUntil("the stored settings", 20000, () -> prefs.contains(modeKey));
        // The form the app posted to the config endpoint: p carries the package name and pp the
        // decoded resource value.
        Map<String, String> form = StubServer.lastConfigRequest();
        assertEquals("com.krac.elvilor", form.get("p"));
        assertEquals(text(R.string.str_overstrode), form.get("pp"));
        assertEquals(0, Constants.appMode);

        // The next start reads them.
        startMain();
        // The second start loads the stored preferences into Constants and Settings.
        assertEquals(98, Constants.appMode);
        // The search asks the instances and reads the results page that the server gave.
        assertArrayEquals(new String[]{"b", "c"}, Constants.instances);
        assertEquals(StubServer.BASE + "/results?category=", Constants.htmlSearchUrl);
        Settings settings = Settings.getInstance(app);
        // "restricted,wait" turns on exactly those two flags; compactMode stays off because the
        // word is absent.
        assertTrue(settings.restrictedMode && settings.requiresWait);
        assertFalse(settings.compactMode);
        // Mode 98 fills the list from the special feed without a query.
        AppTestSupport.waitUntil("the special feed", 20000, () -> StubServer.requests().toString().contains("GET /special"));
    }

    @Test
    public void settingsSentEmptyAreRemovedAndMissingOnesKept() throws Exception {
        // Stored values for all four keys, so the fetch's effect on each can be seen: emptied,
        // replaced, or left alone.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String instances = text(R.string.str_woodlores), results = text(R.string.str_pyrolysis);
        String mode = text(R.string.str_promulgator), flags = text(R.string.str_closefisted);
        prefs.edit().putString(instances, "old-instance").putString(results, "old-results")
                .putString(mode, "100").putString(flags, "compact").commit();
        StubServer.setConfig(AppTestSupport.text(R.string.str_woodlores), "");
        StubServer.setConfig(AppTestSupport.text(R.string.str_pyrolysis), "http://127.0.0.1:18080/new?q=");
        StubServer.setConfig(AppTestSupport.text(R.string.str_promulgator), "");
        // Null for the flags key, in contrast with the empty strings above; the stored "compact"
        // must survive.
        StubServer.setConfig(AppTestSupport.text(R.string.str_closefisted), null);

        // Runs the fetch task directly instead of through a start, then polls until AsyncTask
        // reports FINISHED.
        final ConfigFetchTask task = new ConfigFetchTask(app);
        task.execute();
        AppTestSupport.waitUntil("the fetch", 20000, () -> task.getStatus() == AsyncTask.Status.FINISHED);

        assertFalse(prefs.contains(instances));
        assertEquals("http://127.0.0.1:18080/new?q=", prefs.getString(results, null));
        assertFalse(prefs.contains(mode));
        assertEquals("compact", prefs.getString(flags, null));
        // A removed setting falls back to the built-in value, also while the process runs.
        Constants.appMode = 100;
        app.loadSettings();
        // With the stored instances gone, gentlemanlinessesText takes the decoded built-in
        // resource text.
        assertEquals(text(R.string.str_gentlemanlinesses), Constants.gentlemanlinessesText);
        assertEquals(0, Constants.appMode);
        assertTrue(Settings.getInstance(app).compactMode);
    }

    // ---------------------------------------------------------------------------------------------
    // Request form (InputDialogFragment, InputValidationTask)

    private InputDialogFragment openRequestForm(MainActivity main) throws Exception {
        // The menu click shows the form as a fragment whose view is created later, so the wait
        // polls the fragment manager.
        shadowOf(main).clickMenuItem(R.id.main_menu_request);
        final InputDialogFragment[] form = new InputDialogFragment[1];
        AppTestSupport.waitUntil("the request form", 5000, () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // Only a fragment with a view counts, because send needs getView to reach the
                // fields.
                if (f instanceof InputDialogFragment && f.getView() != null) form[0] = (InputDialogFragment) f;
            }
            return form[0] != null;
        });
        return form[0];
    }

    private static void send(InputDialogFragment form, String name, String value, boolean audio) {
        // Fills the name and value fields, picks a radio button and presses the send button; audio
        // true selects m_swithers and is posted as type "2", false selects custom_eased and is
        // posted as type "1".
        View view = form.getView();
        ((EditText) view.findViewById(R.id.v_esterase)).setText(name);
        ((EditText) view.findViewById(R.id.custom_imine)).setText(value);
        ((RadioButton) view.findViewById(audio ? R.id.m_swithers : R.id.custom_eased)).setChecked(true);
        view.findViewById(R.id.custom_microfilariae).performClick();
    }

    @Test
    public void requestFormSendsTheRequestAndShowsTheServersAnswer() throws Exception {
        MainActivity main = startMain().get();
        send(openRequestForm(main), "Some Song", "by someone", true);

        // The accepted-answer text is the wait's condition; the second text is checked once the
        // dialog is up.
        final String accepted = text(R.string.str_detribalizations);
        AppTestSupport.waitUntil("the answer dialog", 20000,
                () -> ShadowDialog.getLatestDialog() != null && shown(ShadowDialog.getLatestDialog()).contains(accepted));
        assertTrue(shown(ShadowDialog.getLatestDialog()).contains(text(R.string.str_mercaptopurine)));
        // Exactly one form post, so the form sent once and did not retry.
        List<Map<String, String>> sent = StubServer.formRequests();
        assertEquals(1, sent.size());
        assertEquals("2", sent.get(0).get("type"));
        assertEquals("Some Song", sent.get(0).get("name"));
        assertEquals("by someone", sent.get(0).get("value"));
        // The sending dialog came first and is gone.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        Dialog sending = null;
        for (Dialog d : dialogs) if (shown(d).contains(text(R.string.str_headmastership))) sending = d;
        assertNotNull(sending);
        assertTrue(dialogs.indexOf(sending) < dialogs.indexOf(ShadowDialog.getLatestDialog()));
        assertFalse(sending.isShowing());
    }

    @Test
    public void requestFormNeedsThreeCharactersInTheName() throws Exception {
        MainActivity main = startMain().get();
        final InputDialogFragment form = openRequestForm(main);
        // Two characters are rejected in the form itself: the snackbar shows inside the dialog and
        // no POST /request reaches the stub.
        send(form, "ab", "x", false);
        final String tooShort = text(R.string.str_stannites);
        AppTestSupport.waitUntil("the snackbar", 5000, () -> shown(form.getDialog()).contains(tooShort));
        assertEquals(0, count(StubServer.requests(), "POST /request"));

        // Three characters pass on the same form, and audio false is posted as type "1".
        send(form, "abc", "x", false);
        AppTestSupport.waitUntil("the request", 20000, () -> StubServer.formRequests().size() == 1);
        assertEquals("1", StubServer.formRequests().get(0).get("type"));
        assertEquals("abc", StubServer.formRequests().get(0).get("name"));
    }

    @Test
    public void refusedRequestShowsTheFailureDialog() throws Exception {
        // The stub answers the request with a refusal, which the app shows as the failure dialog.
        StubServer.setRequestsAccepted(false);
        MainActivity main = startMain().get();
        send(openRequestForm(main), "Some Song", "", false);
        final String refused = text(R.string.str_zithern);
        AppTestSupport.waitUntil("the failure dialog", 20000,
                () -> ShadowDialog.getLatestDialog() != null && shown(ShadowDialog.getLatestDialog()).contains(refused));
        assertTrue(shown(ShadowDialog.getLatestDialog()).contains(text(R.string.str_vivaces)));
    }

    // ---------------------------------------------------------------------------------------------
    // Blocked version: FragmentButylatedClass and the update download (FragmentRatifiedModify)

    /** Opens the update screen the way the start does and runs the download it asks for. */
    private ActivityController<FragmentButylatedClass> openUpdateScreen(final List<Integer> statuses) throws Exception {
        // Registered before the splash runs, so the first status broadcast is not missed; a
        // broadcast without the extra is recorded as -1.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra(Constants.extraStatus, -1));
            }
        }, new IntentFilter(Constants.progressAction));
        // With this status the splash opens FragmentButylatedClass instead of the main screen, as
        // the assertion below checks.
        StubServer.setStatus(-1);
        Intent next = afterSplash();
        assertEquals(FragmentButylatedClass.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(FragmentButylatedClass.class, next).setup();
    }

    private void runStartedDownload(ActivityController<FragmentButylatedClass> screen) {
        // Robolectric records the service start without running it; this takes that intent, checks
        // its target and runs the service by hand.
        Intent download = shadowOf(screen.get()).getNextStartedService();
        assertEquals(FragmentRatifiedModify.class.getName(), download.getComponent().getClassName());
        // startCommand with flags 0 and start id 1 runs the IntentService's work for this intent.
        Robolectric.buildIntentService(FragmentRatifiedModify.class, download).create().startCommand(0, 1);
    }

    @Test
    public void blockedVersionScreenDownloadsTheUpdateAndShowsItsProgress() throws Exception {
        final List<Integer> statuses = Collections.synchronizedList(new ArrayList<Integer>());
        ActivityController<FragmentButylatedClass> screen = openUpdateScreen(statuses);
        runStartedDownload(screen);
        // Waits for either final status, so a failed download ends the wait at once instead of
        // timing out.
        AppTestSupport.waitUntil("the finished download", 20000, () -> statuses.contains(DONE) || statuses.contains(FAILED));

        assertEquals(Integer.valueOf(STARTED), statuses.get(0));
        assertEquals(Integer.valueOf(DONE), statuses.get(statuses.size() - 1));
        // Between the first STARTED and the last DONE at least one PROGRESS must arrive; the list
        // is in the message for diagnosis.
        assertTrue(statuses.toString(), statuses.subList(1, statuses.size() - 1).contains(PROGRESS));
        byte[] served = readResource(UPDATE_PATH);
        // The file written at backfiredPath must match the served file byte for byte.
        assertArrayEquals(served, Files.readAllBytes(new File(Constants.backfiredPath).toPath()));
        View root = screen.get().getWindow().getDecorView();
        // The screen shows the downloaded file's name.
        assertTrue(AppTestSupport.screenText(root).contains(new File(Constants.backfiredPath).getName()));
        assertEquals(1, count(StubServer.requests(), "GET " + UPDATE_PATH));
    }

    @Test
    public void updateDownloadTriesThreeTimesThenReportsFailure() throws Exception {
        final List<Integer> statuses = Collections.synchronizedList(new ArrayList<Integer>());
        ActivityController<FragmentButylatedClass> screen = openUpdateScreen(statuses);
        // The file cannot be written: every try fails after the request.
        Constants.backfiredPath = new File(app.getCacheDir(), "missing/update.apk").getPath();
        runStartedDownload(screen);
        AppTestSupport.waitUntil("the failure", 20000, () -> statuses.contains(FAILED));

        // Each of the three tries broadcasts STARTED; the first two end in RETRYING and the third
        // in FAILED, with one GET per try.
        assertEquals(Arrays.asList(STARTED, RETRYING, STARTED, RETRYING, STARTED, FAILED), statuses);
        assertEquals(3, count(StubServer.requests(), "GET " + UPDATE_PATH));
        // The screen hides the progress and offers another try, which starts the download again.
        View root = screen.get().getWindow().getDecorView();
        assertEquals(View.GONE, find(root, ProgressBar.class).getVisibility());
        // runStartedDownload consumed the first start, so no start is queued; the one found after
        // the click comes from the retry button.
        assertNull(shadowOf(screen.get()).getNextStartedService());
        Button retry = find(root, Button.class);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        assertNotNull(shadowOf(screen.get()).getNextStartedService());
    }

    private static byte[] readResource(String path) throws Exception {
        // Reads in 8192-byte chunks until read returns -1, then returns all bytes in order.
        try (InputStream in = StubServer.class.getResourceAsStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Connectivity check (ConnectivityCheckTask) and the usage call (BackgroundTask)

    @Test
    public void connectivityCheckAtStartReportsSuccess() throws Exception {
        MainActivity main = startMain().get();
        // Success is visible only as a log line under MainActivity's simple name.
        AppTestSupport.waitUntil("the check's answer", 20000, () -> ShadowLog.getLogsForTag(MainActivity.class.getSimpleName())
                .stream().anyMatch(l -> l.msg.equals("connection ok")));
        // The start makes exactly one check request, and no failure snackbar appears.
        assertEquals(1, count(StubServer.requests(), "GET /ping"));
        assertFalse(AppTestSupport.screenText(main.getWindow().getDecorView()).contains(text(R.string.str_lemniscates)));
    }

    @Test
    public void failedConnectivityCheckShowsTheSnackbar() throws Exception {
        // A path the stub answers without success, which the app reports with the snackbar.
        Constants.checkUrl = StubServer.BASE + "/ping/none";
        final MainActivity main = startMain().get();
        final String failed = text(R.string.str_lemniscates);
        AppTestSupport.waitUntil("the snackbar", 20000, () -> AppTestSupport.screenText(main.getWindow().getDecorView()).contains(failed));
        assertTrue(StubServer.requests().contains("GET /ping/none"));
    }

    @Test
    public void thirdSearchSendsTheUsageCall() throws Exception {
        ActivityController<MainActivity> main = startMain();
        // Three searches delivered as new intents; after each of the first two the stub must have
        // seen no usage call, and the third sends exactly one.
        for (int i = 0; i < 3; i++) {
            // The system pauses the screen around a new intent.
            main.pause().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "song " + i)).resume();
            if (i < 2) assertEquals(0, StubServer.usageCount());
        }
        AppTestSupport.waitUntil("the usage call", 20000, () -> StubServer.usageCount() == 1);
    }

    // ---------------------------------------------------------------------------------------------
    // Crash reports (ACRA, set up by the application) and the Volley queue

    @Test
    public void handledExceptionOfTheDownloadServiceReachesTheReportServer() throws Exception {
        // A cancel command reaching the service before its worker exists fails inside the cancel
        // path, which hands the exception to the crash reporter.
        Intent cancel = new Intent(app, ActivityGalleinsEdited.class)
                .putExtra(Constants.EXTRA_ITEM, new VideoItem("key-1")).putExtra(Constants.EXTRA_ACTION, 9);
        // get() without create() leaves the service uncreated, so its worker does not exist when
        // the cancel arrives.
        Robolectric.buildService(ActivityGalleinsEdited.class, cancel).get().onStartCommand(cancel, 0, 1);

        // The report is posted in the background, so the test polls the stub for it.
        AppTestSupport.waitUntil("the crash report", 20000, () -> StubServer.lastReport() != null);
        Map<String, String> report = StubServer.lastReportFields();
        assertEquals("com.krac.elvilor", report.get("PACKAGE_NAME"));
        // The stack trace is the failure message, so a mismatch shows what was reported.
        assertTrue(report.get("STACK_TRACE"), report.get("STACK_TRACE").contains("ActivityGalleinsEdited.cancelRequest"));
        assertTrue(StubServer.requests().contains("POST /reports"));
    }

    @Test
    public void requestQueueDeliversTheAnswer() throws Exception {
        // One-slot array so the listeners below can store the result for the wait.
        final String[] answer = new String[1];
        Request<String> request = new StringRequest(Request.Method.GET, StubServer.BASE + "/ping",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        answer[0] = response;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An error also fills the slot, ending the wait at once and making the
                        // assertion show the error.
                        answer[0] = "error " + error;
                    }
                });
        ActivityHightingClass.getInstance().addToRequestQueue(request);
        AppTestSupport.waitUntil("the answer", 20000, () -> answer[0] != null);
        assertEquals("pong", answer[0]);
        // addToRequestQueue tags the request with the application's TAG.
        assertEquals(ActivityHightingClass.TAG, request.getTag());
    }
}
