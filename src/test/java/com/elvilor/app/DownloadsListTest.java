/*
 * Robolectric tests that drive the main screen's downloads tab against StubServer, the
 * DatabaseHelper singleton, real files in Constants.directoryPath and the ActivityGalleinsEdited
 * service, which the tests run by hand through a ServiceController. setUp resets the server,
 * registers the Picasso provider, gives the media player a 60-second duration, loads settings and
 * empties two tables. start() opens the screen on tab 1. Service intents the app starts are caught
 * on the shadow application and passed on by deliverStartedServices. holdService pauses the
 * service's worker looper so requests stay queued until a test unpauses it. tearDown destroys the
 * screen and service and unpauses any worker looper, because static Constants and the helper
 * outlive each test.
 */
package com.elvilor.app;

import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.krac.elvilor.player.PlayerFragment;
import com.squareup.picasso.PicassoProvider;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static com.elvilor.app.AppTestSupport.text;
import static com.elvilor.app.AppTestSupport.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The downloads list, the player and the first-results walkthrough, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsListTest {

    /**
     * TITLE is the title given to key mus01 and is expected back in the player's title;
     * LYRICS_LINE is the text the player must show once lyrics load for the first search result.
     */
    private static final String TITLE = "Sunrise Over Harbour Lights";
    private static final String LYRICS_LINE = "Gulls are calling, hear them call";

    private Application app;
    private File dir;
    private DatabaseHelper db;
    /**
     * Null until holdService or the first delivered intent builds the service; dropService sets it
     * back to null so a later delivery builds a fresh one.
     */
    private ServiceController<ActivityGalleinsEdited> service;
    private ActivityController<MainActivity> screen;
    /**
     * Raised before every startCommand so each delivered intent gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() {
        // StubServer's state is static, so it is reset before each test; later assertions read its
        // request log and depend on it starting empty.
        StubServer.reset();
        app = RuntimeEnvironment.getApplication();
        // Android makes the manifest's providers when the process starts; Robolectric only on demand.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.krac.elvilor.com.squareup.picasso");
        // The host decodes any media; Robolectric's player needs to be told the duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // What the splash screen does before the main screen.
        ((ActivityHightingClass) app).loadSettings();
        // Files made by file() go into the app's download directory; the mkdirs result is asserted
        // so a missing directory fails here and not at the first write.
        dir = new File(Constants.directoryPath);
        assertTrue(dir.isDirectory() || dir.mkdirs());
        // The helper is one instance for the whole run: both tables start empty.
        db = DatabaseHelper.getInstance(app);
        // text() resolves the table names from string resources; a null where clause deletes every
        // row.
        db.getWritableDatabase().delete(text(R.string.str_tuskless), null, null);
        db.getWritableDatabase().delete(text(R.string.str_wyles), null, null);
    }

    @After
    public void tearDown() {
        // Tests switch this static flag off to get the outside viewer, so it is set back to its
        // default for the next test.
        Constants.useInternalViewer = true;
        // The screen and the service go with the test, so nothing of theirs reaches a later test.
        if (screen != null) screen.pause().stop().destroy();
        // dropService is skipped when a test has already dropped the service.
        if (service != null) dropService();
        // A worker paused by holdService would stay paused into the next test, so the newest
        // worker looper is unpaused if one is still alive.
        Looper looper = serviceLooper();
        if (looper != null) shadowOf(looper).unPause();
    }

    /**
     * Writes three bytes so the file exists with a non-zero length, which is what the list's
     * existence checks look at; an existing file of that name is overwritten.
     */
    private File file(String name) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    /**
     * Runs the main looper's pending tasks, which adapter updates, dialogs and broadcasts need
     * before their effects can be asserted.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen with the downloads tab chosen, as the user does. */
    private MainActivity start(ActivityController<MainActivity> controller) {
        // Kept before setup so tearDown can destroy the screen.
        screen = controller;
        MainActivity main = controller.setup().visible().get();
        // Tab 1 is the downloads tab; if no TabLayout is found, the screen stays on whatever it
        // shows first.
        TabLayout tabs = find(main.getWindow().getDecorView(), TabLayout.class);
        if (tabs != null) tabs.getTabAt(1).select();
        idle();
        return main;
    }

    private MainActivity start() {
        return start(Robolectric.buildActivity(MainActivity.class));
    }

    /**
     * The downloads list's adapter, read live, so counts and items reflect any change made since
     * the last call.
     */
    private static MediaListFragment.MediaListAdapter rows(MainActivity main) {
        return (MediaListFragment.MediaListAdapter) ((RecyclerView) main.findViewById(R.id.my_raptnesses)).getAdapter();
    }

    private static MediaListFragment.MediaListAdapter.MediaViewHolder row(MainActivity main, int position) {
        // Idles first so pending layout passes have bound the holders;
        // findViewHolderForAdapterPosition returns null for a position that is not laid out.
        idle();
        return (MediaListFragment.MediaListAdapter.MediaViewHolder)
                ((RecyclerView) main.findViewById(R.id.my_raptnesses)).findViewHolderForAdapterPosition(position);
    }

    /** The download service's worker thread, if it runs. */
    private static Looper serviceLooper() {
        Looper found = null;
        // Earlier service instances can leave worker threads alive under the same name, so among
        // live threads named Constants.THREAD_NAME the one with the highest id is taken, which is
        // the most recently created.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Thread thread = looper.getThread();
            if (thread.isAlive() && Constants.THREAD_NAME.equals(thread.getName())
                    && (found == null || thread.getId() > found.getThread().getId())) found = looper;
        }
        return found;
    }

    /** Hands the services the app started to the download service, as the system does. */
    private void deliverStartedServices() {
        Intent intent;
        // getNextStartedService removes each intent as it returns it, so the loop ends once every
        // started service has been delivered.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The first intent builds and creates the service; later ones reuse that instance, as
            // the system keeps one running service.
            if (service == null) service = Robolectric.buildService(ActivityGalleinsEdited.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** The service stops, and what it still holds is dropped. */
    private void dropService() {
        // The handler is read by reflection and emptied so work still queued on a paused worker
        // cannot run after the service is destroyed or when tearDown unpauses the looper.
        ReflectionHelpers.<android.os.Handler>getField(service.get(), "handler").removeCallbacksAndMessages(null);
        service.destroy();
        service = null;
    }

    /** The service with its worker held, so what it is given stays queued. */
    private void holdService() {
        // create() starts the worker thread, so serviceLooper can find it right after; this must
        // run before requestAudio for the request to stay queued.
        if (service == null) service = Robolectric.buildService(ActivityGalleinsEdited.class).create();
        shadowOf(serviceLooper()).pause();
    }

    /** A result row asks the service for its audio file (action 1), as the search list does. */
    private void requestAudio(MainActivity main, String key, String title) {
        // VideoItem(key) derives its id from the key, which is why tests compare a list row's id
        // with a freshly built item of the same key.
        VideoItem item = new VideoItem(key);
        item.title = title;
        main.startService(new Intent(main, ActivityGalleinsEdited.class)
                .putExtra(Constants.extraAction, 1).putExtra(Constants.extraItem, item));
        deliverStartedServices();
        idle();
    }

    private static void waitForRow(MainActivity main, String what, final int position, final int progress) throws Exception {
        // Polls for up to 20 seconds, because the download runs on the worker thread; getItemAt
        // can return null while the row is not there yet.
        AppTestSupport.waitUntil(what, 20000, () -> rows(main).getItemAt(position) != null
                && rows(main).getItemAt(position).progress == progress);
    }

    private static void search(ActivityController<MainActivity> controller, String query) throws Exception {
        // Search is delivered as a new ACTION_SEARCH intent followed by resume, the path a
        // submitted search takes on this screen.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)).resume();
        final RecyclerView results = controller.get().findViewById(R.id.my_luciferous);
        // Waits for both a result in the adapter and a laid-out holder at position 0, since tests
        // tap result views right after.
        AppTestSupport.waitUntil("results for " + query, 20000, () -> results.getAdapter().getItemCount() > 0
                && results.findViewHolderForAdapterPosition(0) != null);
    }

    // ---------------------------------------------------------------------------------------------
    // The list

    @Test
    public void listShowsBothHistoryColumnsAndRowsInProgress() throws Exception {
        // Both files share the key alpha, one in the video column and one in the audio column, so
        // one history entry gives two list rows.
        File video = file("Alpha.mp4");
        File audio = file("Alpha.mp3");
        db.upsertValue("alpha", video.getPath(), "Alpha");
        db.upsertSecondaryValue("alpha", audio.getPath(), "Alpha");
        // A broken-off audio download as the service keeps it (flag 1 for action 1).
        db.saveProgress("beta", new File(dir, "Beta.mp3").getPath(), "Beta", 1, 100, 30, StubServer.BASE + "/media/mus02.mp3", null);

        MainActivity main = start();

        // Three rows: the in-progress Beta row first, then the video row and the audio row of
        // alpha.
        assertEquals(3, rows(main).getItemCount());
        assertEquals("Beta", row(main, 0).titleView.getText().toString());
        assertEquals(View.VISIBLE, row(main, 0).progressBar.getVisibility());
        // Audio rows carry the negated id and the audio label, video rows the positive id.
        assertTrue(rows(main).getItemAt(0).id < 0);
        assertEquals(Constants.typeAudio, row(main, 0).typeLabel.getText().toString());
        assertEquals(video.getPath(), rows(main).getItemAt(1).videoPath);
        assertEquals(Constants.typeVideo, row(main, 1).typeLabel.getText().toString());
        assertEquals(audio.getPath(), rows(main).getItemAt(2).audioPath);
        assertEquals(Constants.typeAudio, row(main, 2).typeLabel.getText().toString());
        // Both rows come from the same entry, so the audio row's id is the video row's id negated,
        // e.g. 5 and -5.
        assertEquals(-rows(main).getItemAt(1).id, rows(main).getItemAt(2).id);
        // The history adapter holds the finished rows in list order without the in-progress row,
        // so its item 1 is alpha's audio row.
        assertEquals(audio.getPath(), main.getHistoryAdapter().getItem(1).audioPath);

        // The video entry of the same key is kept beside the audio one.
        db.saveProgress("beta", new File(dir, "Beta.3gp").getPath(), "Beta", 0, 200, 50, StubServer.BASE + "/media/mus02.mp4", null);
        assertEquals(2, db.getProgressItems().size());
        // The audio item still reads 30, so the video save did not overwrite it.
        assertEquals(30, db.getProgressItem("beta", 1).current);
    }

    @Test
    public void audioDownloadIsFollowedFromPlaceholderToFinishedRowAndStoredAsAudio() throws Exception {
        MainActivity main = start();
        // Held before the request so the item stays queued and its placeholder row can be checked
        // before any download starts.
        holdService();
        requestAudio(main, "mus01", TITLE);

        // Queued: a placeholder row for the audio file, with the negated id.
        assertEquals(1, rows(main).getItemCount());
        assertEquals(-new VideoItem("mus01").id, rows(main).getItemAt(0).id);
        assertEquals(Constants.placeholderText, row(main, 0).subtitleView.getText().toString());

        // Releases the worker so it fetches the file from the stub server; waitForRow then polls
        // until the row reports 100.
        shadowOf(serviceLooper()).unPause();
        waitForRow(main, "the finished row", 0, 100);
        VideoItem done = rows(main).getItemAt(0);
        // The downloaded file is non-empty, so bytes were written and not just a path recorded.
        assertTrue(new File(done.audioPath).length() > 0);
        assertNull(done.videoPath);
        // The number of streams the request found (13) is shown instead of the status.
        assertEquals(text(R.string.str_vestments) + Constants.colonSeparator + " 2", row(main, 0).subtitleView.getText().toString());
        assertEquals(done.audioPath, main.getHistoryAdapter().getItem(0).audioPath);
        // Play for you, on by default, plays the finished file.
        idle();
        assertEquals(done.audioPath, AppTestSupport.player(main).getSource());

        // The file is stored in the audio column, so the list reads it back as an audio row.
        assertArrayEquals(new String[]{null, done.audioPath}, db.getValues("mus01"));
        VideoItem stored = db.getHistory().get(0);
        assertEquals(done.audioPath, stored.audioPath);
        assertNull(stored.videoPath);
    }

    @Test
    public void refreshFlagReloadsListAndHistoryOnResumeOnceKeepingRowsInProgress() throws Exception {
        // The controller is kept so the test can pause and resume the same screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = start(controller);
        holdService();
        // A held request leaves an in-progress row that must survive the reload below.
        requestAudio(main, "mus03", "Midnight Tram");

        // An import wrote a row behind the list's back and set the flag.
        File imported = file("Imported.mp4");
        // Written straight to the database, so the list is not told of the new row.
        db.upsertValue("imported", imported.getPath(), "Imported");
        String flag = text(R.string.str_helicopting);
        // Without the flag a pause and resume leaves the list alone, so the count stays at the one
        // placeholder row.
        controller.pause().resume();
        idle();
        assertEquals("no flag, no reload", 1, rows(main).getItemCount());

        // commit() writes synchronously, so the flag is set before the resume reads it.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(flag, true).commit();
        controller.pause().resume();
        idle();
        // After the reload the in-progress row stays at the top and the imported entry follows it.
        assertEquals(2, rows(main).getItemCount());
        assertEquals("Midnight Tram", rows(main).getItemAt(0).title);
        assertEquals(imported.getPath(), rows(main).getItemAt(1).videoPath);
        assertEquals(imported.getPath(), main.getHistoryAdapter().getItem(0).videoPath);
        // The flag is removed during the reload, so the next resume does not reload again.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains(flag));
    }

    // ---------------------------------------------------------------------------------------------
    // Open, delete, share

    @Test
    public void tappingFinishedRowBelowRowsInProgressOpensItsFile() throws Exception {
        // Rows: 0 is the in-progress Beta, 1 the audio entry First, 2 the video entry Second.
        File first = file("First.mp3");
        File second = file("Second.mp4");
        db.upsertSecondaryValue("first", first.getPath(), "First");
        db.upsertValue("second", second.getPath(), "Second");
        db.saveProgress("beta", new File(dir, "Beta.mp3").getPath(), "Beta", 1, 100, 30, StubServer.BASE + "/media/mus02.mp3", null);
        MainActivity main = start();

        // With the internal viewer off, a tap starts an ACTION_VIEW intent with a content URI from
        // the app's file provider authority and the audio MIME type.
        Constants.useInternalViewer = false;
        row(main, 1).itemView.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Constants.mimeAudio, view.getType());
        assertEquals("com.krac.elvilor.provider", view.getData().getAuthority());

        // The player gets the history entry that the row is, past the row in progress above.
        Constants.useInternalViewer = true;
        // Position 2 is history entry 1 once the one in-progress row above is subtracted.
        row(main, 2).itemView.performClick();
        idle();
        assertEquals(second.getPath(), AppTestSupport.player(main).getSource());
        assertEquals("Second", AppTestSupport.player(main).getTitle());

        // The row above whose file is gone goes, and the player keeps playing.
        assertTrue(first.delete());
        row(main, 1).itemView.performClick();
        idle();
        // Removing the vanished row above must not disturb the player already playing Second.
        assertTrue(AppTestSupport.player(main).isOpen());
        assertEquals(second.getPath(), AppTestSupport.player(main).getSource());
    }

    @Test
    public void tappingRowWhoseFileIsGoneClearsItsValueAndRemovesIt() throws Exception {
        // The video file exists but the audio path is never written, so only the audio row's file
        // is missing.
        File video = file("Gone.mp4");
        db.upsertValue("gone", video.getPath(), "Gone");
        db.upsertSecondaryValue("gone", new File(dir, "Gone.mp3").getPath(), "Gone");
        MainActivity main = start();
        assertEquals(2, rows(main).getItemCount());

        // Position 1 is the audio row, the one without a file.
        row(main, 1).itemView.performClick();
        idle();

        assertEquals(1, rows(main).getItemCount());
        assertEquals(video.getPath(), rows(main).getItemAt(0).videoPath);
        // Only the audio column is cleared; the video path stays stored for the key.
        assertArrayEquals(new String[]{video.getPath(), null}, db.getValues("gone"));
        assertEquals(video.getPath(), main.getHistoryAdapter().getItem(0).videoPath);
        // The history holds just the video entry now, so no item 1 is left.
        assertNull(main.getHistoryAdapter().getItem(1));
    }

    @Test
    public void longPressSharesFileAndActionButtonDeletesItAfterTheDialog() throws Exception {
        File video = file("Kept.mp4");
        db.upsertValue("kept", video.getPath(), "Kept");
        MainActivity main = start();

        // A long press opens an action list; item 0 is share.
        assertTrue(row(main, 0).itemView.performLongClick());
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        actions.getListView().performItemClick(null, 0, 0);
        // Share starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT, with the file
        // as a content URI from the app's provider.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Constants.mimeVideo, share.getType());
        assertEquals("com.krac.elvilor.provider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // On a finished row the action button asks for deletion, and the dialog names the file's
        // path.
        row(main, 0).actionButton.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(AppTestSupport.screenText(confirm.getWindow().getDecorView()).contains(video.getPath()));
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Confirming deletes the file, removes the row, clears both columns of the key and empties
        // the history.
        assertFalse(video.exists());
        assertEquals(0, rows(main).getItemCount());
        assertArrayEquals(new String[]{null, null}, db.getValues("kept"));
        assertNull(main.getHistoryAdapter().getItem(0));
    }

    // ---------------------------------------------------------------------------------------------
    // Retry and cancel

    @Test
    public void actionButtonCancelsQueuedAudioDownload() throws Exception {
        MainActivity main = start();
        holdService();
        requestAudio(main, "mus03", "Midnight Tram");

        // The cancel goes to the service as a started-service intent, which is why it has to be
        // delivered by hand.
        row(main, 0).actionButton.performClick();
        deliverStartedServices();
        idle();
        assertEquals(0, rows(main).getItemCount());

        // The worker then runs what is left on its queue; after 300 ms the stub's log shows no
        // request for mus03, so the cancel removed it before it ran.
        shadowOf(serviceLooper()).unPause();
        Thread.sleep(300);
        assertFalse(StubServer.requests().toString(), StubServer.requests().toString().contains("mus03"));
    }

    @Test
    public void retryButtonRestartsBrokenAudioDownloadInTheSameRow() throws Exception {
        MainActivity main = start();
        holdService();
        requestAudio(main, "mus01", TITLE);
        // Rebuilt with the same key so its id matches the queued row's.
        VideoItem item = new VideoItem("mus01");
        item.title = TITLE;
        item.audioPath = new File(dir, TITLE + ".mp3").getPath();
        // What the service tells when the audio download breaks off at 40 %.
        android.support.v4.content.LocalBroadcastManager broadcasts = android.support.v4.content.LocalBroadcastManager.getInstance(main);
        broadcasts.sendBroadcast(new Intent(Constants.ACTION_UPDATE).putExtra(Constants.EXTRA_ACTION, 3)
                .putExtra(Constants.EXTRA_ID, item.id).putExtra(Constants.EXTRA_PROGRESS, 40));
        broadcasts.sendBroadcast(new Intent(Constants.ACTION_UPDATE).putExtra(Constants.EXTRA_ACTION, 7)
                .putExtra(Constants.EXTRA_ITEM, item));
        idle();
        // The broken row shows the retry button.
        assertEquals(View.VISIBLE, row(main, 0).downloadButton.getVisibility());
        // The held request is dropped, as a failed one would be.
        dropService();

        // Retry starts the service again with action 1 and the same item, so it lands in the same
        // row.
        row(main, 0).downloadButton.performClick();
        Intent retry = shadowOf(app).getNextStartedService();
        assertEquals(1, retry.getIntExtra(Constants.extraAction, 0));
        assertEquals(item.id, ((VideoItem) retry.getSerializableExtra(Constants.extraItem)).id);
        // dropService set the field to null, so a new service is built straight from the retry
        // intent.
        service = Robolectric.buildService(ActivityGalleinsEdited.class, retry).create();
        service.startCommand(0, ++startId);

        waitForRow(main, "the retried row", 0, 100);
        // Still one row: the retried download finished in the row it started in.
        assertEquals(1, rows(main).getItemCount());
        assertArrayEquals(new String[]{null, rows(main).getItemAt(0).audioPath}, db.getValues("mus01"));
    }

    @Test
    public void progressReachesTheRowOfItsKindAndAStaleOrReusedRowViewActsOnNoOtherRow() throws Exception {
        // A finished video row sits below the two rows in progress this test creates.
        db.upsertValue("kept", file("Kept.mp4").getPath(), "Kept");
        MainActivity main = start();
        holdService();
        requestAudio(main, "mus01", TITLE);
        VideoItem item = new VideoItem("mus01");
        item.title = TITLE;
        android.support.v4.content.LocalBroadcastManager broadcasts = android.support.v4.content.LocalBroadcastManager.getInstance(main);
        // The four broadcasts mirror what the service sends; the numbers are the action codes the
        // list switches on.
        broadcasts.sendBroadcast(new Intent(Constants.ACTION_UPDATE).putExtra(Constants.EXTRA_ACTION, 2).putExtra(Constants.EXTRA_ITEM, item));
        broadcasts.sendBroadcast(new Intent(Constants.ACTION_UPDATE).putExtra(Constants.EXTRA_ACTION, 4)
                .putExtra(Constants.EXTRA_ID, item.id).putExtra(Constants.EXTRA_PROGRESS, 70));
        broadcasts.sendBroadcast(new Intent(Constants.ACTION_UPDATE).putExtra(Constants.EXTRA_ACTION, 3)
                .putExtra(Constants.EXTRA_ID, item.id).putExtra(Constants.EXTRA_PROGRESS, 40));
        broadcasts.sendBroadcast(new Intent(Constants.ACTION_UPDATE).putExtra(Constants.EXTRA_ACTION, 7).putExtra(Constants.EXTRA_ITEM, item));
        idle();
        // Video row, audio row, finished row.
        assertEquals(70, rows(main).getItemAt(0).progress);
        assertEquals(40, rows(main).getItemAt(1).progress);
        MediaListFragment.MediaListAdapter.MediaViewHolder broken = row(main, 1);
        MediaListFragment.MediaListAdapter.MediaViewHolder finished = row(main, 2);
        assertEquals(View.VISIBLE, broken.downloadButton.getVisibility());

        // The broken row's view, reused for the finished row, shows no retry button.
        rows(main).onBindViewHolder(broken, 2);
        assertEquals(View.GONE, broken.downloadButton.getVisibility());

        // A row goes; until the next layout the finished row's view points past the end.
        rows(main).removeVideoItem(item);
        finished.actionButton.performClick();
        // The click on the holder that now points past the end shows no dialog, and no other row
        // is acted on.
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ---------------------------------------------------------------------------------------------
    // Player

    /** The n-th result row on screen. */
    private static VideoListFragment.VideoHolder result(MainActivity main, int n) {
        // Holders of other types in the results list are skipped, so n counts result rows only;
        // n-- compares before it decrements, so n = 1 matches the second VideoHolder.
        idle();
        RecyclerView results = main.findViewById(R.id.my_luciferous);
        for (int i = 0; i < results.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = results.getChildViewHolder(results.getChildAt(i));
            if (holder instanceof VideoListFragment.VideoHolder && n-- == 0) return (VideoListFragment.VideoHolder) holder;
        }
        return null;
    }

    @Test
    public void detailsButtonPlaysResultWithItsLyricsAndTappingAgainResets() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        final MainActivity main = start(controller);
        search(controller, "Nora Vale");
        final PlayerFragment player = AppTestSupport.player(main);
        // The text the details button shows while its row is playing.
        final String active = Constants.activeText + " " + Constants.statusSuffix;

        // The first result's details button opens the player and loads its lyrics, which arrive
        // from the stub server on another thread, hence the wait.
        result(main, 0).detailsButton.performClick();
        AppTestSupport.waitUntil("the lyrics", 20000, () -> player.isOpen()
                && AppTestSupport.screenText(player.getView()).contains(LYRICS_LINE));
        assertEquals(active, result(main, 0).detailsButton.getText().toString());
        // The stub serves this result's audio as /media/mus01.mp3.
        assertTrue(player.getSource(), player.getSource().endsWith("/media/mus01.mp3"));
        assertTrue(player.getTitle(), player.getTitle().contains(TITLE));

        // Tapping the playing row again stops the player and lets the row go.
        result(main, 0).detailsButton.performClick();
        idle();
        assertFalse(player.isOpen());
        assertEquals(View.GONE, player.getView().getVisibility());
        assertFalse(active.equals(result(main, 0).detailsButton.getText().toString()));

        // A long press plays a row's video stream.
        result(main, 1).detailsButton.performLongClick();
        AppTestSupport.waitUntil("the video stream", 20000, () -> player.isOpen() && player.getSource().endsWith(".mp4"));
    }

    private static String shown(View view) {
        return AppTestSupport.screenText(view);
    }

    /** The player's position text, "m:ss / m:ss". */
    private static String position(PlayerFragment player) {
        // Returns the first line of the player's text matching m:ss / m:ss, for example 0:02 /
        // 1:00 with the 60-second duration set in setUp, or null if none is shown.
        for (String line : shown(player.getView()).split("\n")) {
            if (line.matches("\\d+:\\d\\d / \\d+:\\d\\d")) return line;
        }
        return null;
    }

    @Test
    public void playerShowsEmptyStateWithoutLyricsAndScreenOffHoldsItsDisplay() throws Exception {
        File file = file("Quiet Hours.mp3");
        // Stored as audio under a title the stub has no lyrics for, so the player ends in its
        // empty state.
        db.upsertSecondaryValue("quiet", file.getPath(), "Quiet Hours");
        final MainActivity main = start();
        final PlayerFragment player = AppTestSupport.player(main);

        row(main, 0).itemView.performClick();
        assertEquals(file.getPath(), player.getSource());
        // Right after the tap the lyrics are still being searched, so the empty-state dash is not
        // shown yet.
        assertFalse("searching", shown(player.getView()).contains("\u2014"));
        AppTestSupport.waitUntil("the empty state", 20000, () -> shown(player.getView()).contains("\u2014"));
        // The empty state came after a real lyrics search to the stub.
        assertTrue(StubServer.requests().toString().contains("/lyrics/search"));

        String started = position(player);
        // idleFor moves the clock two seconds, so the shown position advances.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        String playing = position(player);
        assertFalse(started.equals(playing));
        // With the screen off the position display stops updating even though three more seconds
        // pass.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals("screen off: the display holds", playing, position(player));
        // Screen on: one idle is enough for the display to update to the current position.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertFalse("screen on: it catches up", playing.equals(position(player)));
    }

    // ---------------------------------------------------------------------------------------------
    // Walkthrough

    private static View walkthrough(MainActivity main) {
        // The walkthrough overlay is found by its class's simple name among the content view's
        // children; null means it is not shown.
        ViewGroup content = main.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getClass().getSimpleName().equals("TutorialOverlay")) return content.getChildAt(i);
        }
        return null;
    }

    @Test
    public void firstResultsWalkthroughRunsThroughItsStepsOnce() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        final MainActivity main = start(controller);
        search(controller, "Nora Vale");
        AppTestSupport.waitUntil("the walkthrough", 5000, () -> walkthrough(main) != null);

        // The four step titles in order; each card's text starts with its step number and title,
        // e.g. 1 then the first title on the next line.
        String[] titles = {text(R.string.str_exercise), text(R.string.str_hindrance), text(R.string.str_lapdog),
                text(R.string.str_nontemporals)};
        for (int step = 0; step < titles.length; step++) {
            String card = shown(walkthrough(main));
            assertTrue(card, card.startsWith((step + 1) + "\n" + titles[step] + "\n"));
            // The card's button moves to the next step and, after the last, closes the overlay.
            find(walkthrough(main), android.widget.Button.class).performClick();
            idle();
        }
        assertNull(walkthrough(main));

        search(controller, "Midnight");
        // The walkthrough would come 600 ms after the results: give the list time to load them.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
        // No overlay for the second search: the walkthrough runs once.
        assertNull(walkthrough(main));
    }
}
