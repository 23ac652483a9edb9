/*
 * Robolectric tests of search against StubServer: start() runs the launcher activity
 * AdapterCylinder2, catches the intent it starts and builds MainActivity with it, so shared and
 * launch intents take their real path. Queries arrive as new ACTION_SEARCH intents, and rows are
 * read from the search VideoListFragment's adapter through reflection. Loading happens off the
 * main thread, so tests poll with AppTestSupport.waitUntil and check the stub's static request log
 * to see which endpoints were asked, in which order and how often. settle runs the main looper in
 * real time to prove nothing more happens, and tearDown resets Constants.appMode.
 */
package com.elvilor.app;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search: results and their paging, failover and the HTML page, categories, shares, suggestions, related list. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The suggestion provider's URI: the app's authority plus SearchManager's standard suggestion
     * path; suggestions() queries it with the typed text as the selection argument.
     */
    private static final String SUGGEST_URI = "content://com.krac.elvilor.ActivityParklikeModified/" + SearchManager.SUGGEST_URI_PATH_QUERY;

    @Before
    public void setUp() {
        // The stub's config, failures and request log are static, so they are reset before each
        // test.
        StubServer.reset();
        // Android makes the manifest's providers when the process starts; Robolectric only on demand.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.krac.elvilor.com.squareup.picasso");
    }

    @After
    public void tearDown() {
        // loadSettings keeps the last mode when the preferences hold none; the next test starts afresh.
        Constants.appMode = 0;
    }

    // ---------------------------------------------------------------------------------------------
    // Steps

    /** The launcher, then the main screen it opens with its intent. */
    private static ActivityController<MainActivity> start(Intent launch) throws Exception {
        // The launcher starts the main screen only after work off the main thread, so the test
        // polls for the started intent; the one-element array lets the lambda store it.
        final ActivityController<AdapterCylinder2> splash = Robolectric.buildActivity(AdapterCylinder2.class, launch).setup();
        final Intent[] next = new Intent[1];
        AppTestSupport.waitUntil("the main screen", 20000, () -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
        // MainActivity is built with the launcher's intent, so extras such as shared text reach
        // it.
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup().visible();
    }

    private static ActivityController<MainActivity> start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** A query submitted in the search box reaches the singleTop screen as a new ACTION_SEARCH intent. */
    private static void submit(ActivityController<MainActivity> main, String query) {
        // Pausing first, then newIntent and resume, is how a singleTop activity gets a new intent
        // while it is in front.
        main.pause().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)).resume();
    }

    private static VideoListFragment searchList(MainActivity main) {
        return (VideoListFragment) main.getSupportFragmentManager().findFragmentByTag("search");
    }

    private static List<VideoItem> rows(VideoListFragment list) {
        // The adapter is a private field read by reflection; the rows are copied into a new list,
        // so later loads do not change a list a test already holds.
        VideoListFragment.VideoAdapter adapter = ReflectionHelpers.getField(list, "adapter");
        List<VideoItem> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) rows.add(adapter.getVideoAt(i));
        return rows;
    }

    private static List<String> ids(List<VideoItem> rows) {
        List<String> ids = new ArrayList<>();
        for (VideoItem row : rows) ids.add(row.rowId);
        return ids;
    }

    private static RecyclerView recycler(VideoListFragment list) {
        return list.getView().findViewById(R.id.my_luciferous);
    }

    private static List<VideoItem> waitForRows(final VideoListFragment list, final int count) throws Exception {
        // At least count rows, so a list that has already grown past count also passes.
        AppTestSupport.waitUntil(count + " rows", 20000, () -> rows(list).size() >= count);
        return rows(list);
    }

    /** Waits for rows after this request appeared, so rows of an earlier list do not count. */
    private static List<VideoItem> waitForRowsOf(VideoListFragment list, String request) throws Exception {
        waitForRequest(request);
        return waitForRows(list, 1);
    }

    private static void waitForRequest(final String part) throws Exception {
        AppTestSupport.waitUntil("a request with " + part, 20000, () -> StubServer.requests().toString().contains(part));
    }

    private static int count(String part) {
        int n = 0;
        // Counts log entries containing part, each request once, even if it contains part twice.
        for (String request : StubServer.requests()) if (request.contains(part)) n++;
        return n;
    }

    /** Scrolls the list to its last row, as the user does to see more. */
    private static void scrollToEnd(VideoListFragment list) throws Exception {
        final RecyclerView recycler = recycler(list);
        // Showing the last row is what makes the list ask for the next page; the wait ends once
        // that layout pass is done.
        recycler.scrollToPosition(recycler.getAdapter().getItemCount() - 1);
        AppTestSupport.waitUntil("the list laid out", 5000, () -> !recycler.isLayoutRequested());
    }

    /** Runs the main looper for a while, for checks that nothing more happens. */
    private static void settle(long ms) throws Exception {
        // Uses the wall clock and 20 ms main-looper steps, so both background threads and posted
        // delayed tasks get to run.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private static String enc(String text) throws Exception {
        // Matches how queries appear in request URLs, e.g. Nora old songs becomes Nora+old+songs.
        return URLEncoder.encode(text, "UTF-8");
    }

    // ---------------------------------------------------------------------------------------------
    // Results, paging, details

    @Test
    public void searchListsMatchesCompletesThemAndPagesToTheEnd() throws Exception {
        ActivityController<MainActivity> main = start();
        VideoListFragment list = searchList(main.get());
        // The first page has 20 rows, and instance a is asked first.
        submit(main, "a");
        List<VideoItem> first = waitForRows(list, 20);
        assertEquals(20, first.size());
        assertTrue(StubServer.requests().contains("GET /api/search?instance=a&q=a"));
        for (VideoItem row : first) assertTrue(row.title, row.title.toLowerCase().contains("a"));

        // FilterTask asks the answering instance for the batch's durations and views and redraws.
        waitForRequest("/api/details?instance=a&id=" + enc(first.get(0).rowId));
        AppTestSupport.waitUntil("durations", 10000, () -> rows(list).get(0).duration.contains(":"));
        View row = recycler(list).findViewHolderForAdapterPosition(0).itemView;
        String shown = AppTestSupport.screenText(row);
        // The row view shows the title, the duration filled in by the details request, and the
        // size.
        assertTrue(shown, shown.contains(first.get(0).title) && shown.contains(first.get(0).duration) && shown.contains(first.get(0).size));

        // The end of the list asks for the next page with the answer's token; the last page has none.
        scrollToEnd(list);
        // pageToken=2 is the token the first answer gave.
        waitForRequest("q=a&pageToken=2");
        AppTestSupport.waitUntil("the second page", 20000, () -> rows(list).size() > 20);
        int all = rows(list).size();
        // No row id appears twice after the second page is appended.
        assertEquals(all, new HashSet<>(ids(rows(list))).size());
        AppTestSupport.waitUntil("the second batch completed", 10000, () -> rows(list).get(all - 1).duration.contains(":"));
        // Pages are counted across both the API and the HTML endpoint, so a request to either one
        // would show up.
        int pages = count("/api/search") + count("/results");
        scrollToEnd(list);
        // The list is already at its last page: scrolling again adds no rows and sends no request.
        settle(1500);
        assertEquals(all, rows(list).size());
        assertEquals(pages, count("/api/search") + count("/results"));
    }

    // ---------------------------------------------------------------------------------------------
    // Failover and the HTML page

    @Test
    public void anInstanceAnsweringWithTheErrorKeyIsSkippedForTheNextAndStaysSkipped() throws Exception {
        // Instance a answers with the error key, so the search must move on to b.
        StubServer.failInstances("a");
        ActivityController<MainActivity> main = start();
        VideoListFragment list = searchList(main.get());
        submit(main, "night");
        List<VideoItem> found = waitForRowsOf(list, "GET /api/search?instance=b&q=night");
        // a was tried first and b then answered; every row still matches the query.
        assertTrue(StubServer.requests().contains("GET /api/search?instance=a&q=night"));
        for (VideoItem row : found) assertTrue(row.title, row.title.toLowerCase().contains("night"));
        // The rows are completed by the instance that answered, and the next search starts there.
        waitForRequest("/api/details?instance=b&id=");
        submit(main, "harbour");
        waitForRowsOf(list, "GET /api/search?instance=b&q=harbour");
        // The second query goes straight to b without asking a, and never falls back to the HTML
        // page.
        assertEquals(0, count("instance=a&q=harbour"));
        assertEquals(0, count("/results"));
    }

    @Test
    public void whenEveryInstanceFailsTheHtmlPageGivesTheSameEntriesAndPagesToTheEnd() throws Exception {
        ActivityController<MainActivity> main = start();
        VideoListFragment list = searchList(main.get());
        submit(main, "a");
        // Ids from the API, used below to compare with what the HTML page gives for the same
        // query.
        List<String> fromApi = ids(waitForRows(list, 20));

        // With all three instances failing, the search falls back to the /results HTML page.
        StubServer.failInstances("a", "b", "c");
        submit(main, "the");
        waitForRowsOf(list, "GET /results?search_query=the");
        submit(main, "a");
        List<VideoItem> fromPage = waitForRowsOf(list, "GET /results?search_query=a");
        // The page gives the same ids in the same order as the API did.
        assertEquals(fromApi, ids(fromPage));
        // Thumbnail URLs are built from the stub's base address and the row id.
        assertEquals("http://127.0.0.1:18080/thumbs/" + fromPage.get(0).rowId + ".jpg", fromPage.get(0).thumbnailUrl);

        // The page's continuation marker gives the next page; the last page has none and ends paging.
        scrollToEnd(list);
        // The page's continuation marker leads to page=2.
        waitForRequest("GET /results?search_query=a&page=2");
        AppTestSupport.waitUntil("the second page", 20000, () -> rows(list).size() > 20);
        int all = rows(list).size();
        assertEquals(all, new HashSet<>(ids(rows(list))).size());
        int pages = count("/results?search_query=a");
        scrollToEnd(list);
        settle(1500);
        assertEquals(all, rows(list).size());
        // No further page request after the last page.
        assertEquals(pages, count("/results?search_query=a"));
    }

    // ---------------------------------------------------------------------------------------------
    // Categories and the special feed

    @Test
    public void aCategoryNameGivesThatCategorysFeed() throws Exception {
        ActivityController<MainActivity> main = start();
        VideoListFragment list = searchList(main.get());
        // A query equal to a category name asks the category endpoint, gaming here, and not the
        // plain search.
        submit(main, Constants.secondCategory);
        List<VideoItem> found = waitForRowsOf(list, "GET /api/category?name=gaming&instance=a");
        assertEquals(0, count("q=" + Constants.secondCategory));
        // Gaming titles are shown without the "Artist - " of the music feed.
        assertTrue(found.size() > 1);
        // Every row id carries the stub's gaming prefix, so all rows come from that feed.
        for (VideoItem row : found) assertTrue(row.rowId, row.rowId.startsWith("gam"));
    }

    @Test
    public void theServersAppModeSelectsTheSpecialFeedAndHidesTheSearchBox() throws Exception {
        // The stub's config maps the resource-named key to 98.
        StubServer.setConfig(AppTestSupport.text(R.string.str_promulgator), "98");
        final Application app = RuntimeEnvironment.getApplication();
        // The preference key is the decoded form of the same resource string.
        final String modeKey = StringDecoder.getInstance().decrypt(app.getString(R.string.str_promulgator));
        // The first start fetches the config and stores the mode; nothing of it is shown in that
        // run.
        start();
        AppTestSupport.waitUntil("the stored mode", 20000, () -> PreferenceManager.getDefaultSharedPreferences(app).contains(modeKey));

        // The next start reads the stored mode.
        ActivityController<MainActivity> main = start();
        List<VideoItem> found = waitForRowsOf(searchList(main.get()), "GET /special");
        // In the special mode the list reads /special and never asks the search API.
        assertEquals(0, count("/api/search"));
        // One read of the feed gives 10 rows, each with a media URL on the stub.
        assertEquals(10, found.size());
        assertTrue(found.get(0).url.startsWith("http://127.0.0.1:18080/media/"));
        Toolbar toolbar = main.get().findViewById(R.id.main_toolbar);
        // The search menu item is hidden in this mode.
        assertFalse(toolbar.getMenu().findItem(R.id.m_rehydration).isVisible());
        // The next page, asked for as the scroll listener does, reads the feed again.
        ReflectionHelpers.<FeedLoader>getField(searchList(main.get()), "videoLoader").load(null, false);
        // The second read appends to the first, so the list reaches 20 rows.
        waitForRows(searchList(main.get()), 20);
    }

    // ---------------------------------------------------------------------------------------------
    // Shared text

    @Test
    public void textSharedToTheAppIsSearched() throws Exception {
        // Plain text sent to the app goes through the launcher, and the main screen searches it as
        // a query.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Harbour");
        ActivityController<MainActivity> main = start(share);
        List<VideoItem> found = waitForRowsOf(searchList(main.get()), "GET /api/search?instance=a&q=Harbour");
        for (VideoItem row : found) assertTrue(row.title, row.title.toLowerCase().contains("harbour"));
    }

    // ---------------------------------------------------------------------------------------------
    // Suggestions

    private static List<String> suggestions(String text) {
        // The cursor must not be null; each row's SUGGEST_COLUMN_QUERY is collected in order, and
        // the cursor is closed before returning.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(SUGGEST_URI), null, " ?", new String[]{text}, null);
        assertNotNull(cursor);
        List<String> out = new ArrayList<>();
        while (cursor.moveToNext()) out.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
        cursor.close();
        return out;
    }

    @Test
    public void suggestionsOfferTheCategoriesRecentQueriesAndTheServersCompletions() throws Exception {
        // For empty text the provider gives these five category suggestions in this order, without
        // asking the server.
        List<String> categories = new ArrayList<>();
        categories.add(Constants.firstSuggestion);
        categories.add(Constants.secondSuggestion);
        categories.add(Constants.thirdSuggestion);
        categories.add(Constants.fourthSuggestion);
        categories.add(Constants.fifthSuggestion);
        assertEquals(categories, suggestions(""));
        assertEquals(0, count("/suggest"));

        // A submitted query is kept as a recent one, and an empty one is no error.
        ActivityController<MainActivity> main = start();
        submit(main, "Nora old songs");
        waitForRequest("q=Nora+old+songs");
        // The recent query is stored asynchronously, so the test polls until it is offered.
        AppTestSupport.waitUntil("the recent query", 10000, () -> suggestions("").contains("Nora old songs"));
        // An empty query must not fail or push anything ahead of the categories.
        submit(main, "");
        settle(500);
        // The first five entries are still the categories; recent queries follow them.
        assertEquals(categories, suggestions("").subList(0, 5));

        List<String> typed = suggestions("nor");
        // For typed text the matching recent query comes first and the server's completions
        // follow, fetched from /suggest.
        assertEquals("Nora old songs", typed.get(0));
        assertTrue(typed.toString(), typed.contains("nora vale"));
        assertTrue(StubServer.requests().contains("GET /suggest?q=nor"));
    }

    // ---------------------------------------------------------------------------------------------
    // Related list and downloaded state

    @Test
    public void aRowsThumbnailOpensTheRelatedListForItsTitle() throws Exception {
        ActivityController<MainActivity> main = start();
        submit(main, "harbour");
        List<VideoItem> found = waitForRows(searchList(main.get()), 1);
        VideoListFragment.VideoHolder holder = (VideoListFragment.VideoHolder) recycler(searchList(main.get())).findViewHolderForAdapterPosition(0);
        // With the related list off in the settings, the tap opens nothing.
        Constants.showRelated = false;
        holder.thumbnail.performClick();
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("related"));
        Constants.showRelated = true;
        holder.thumbnail.performClick();

        // The related list is a child fragment of the sheet and gets the row's title as its query.
        Fragment sheet = main.get().getSupportFragmentManager().findFragmentByTag("related");
        assertTrue(sheet instanceof BottomSheetFragment);
        VideoListFragment related = (VideoListFragment) sheet.getChildFragmentManager().findFragmentById(R.id.v_chaplets);
        assertEquals(found.get(0).title, related.getArguments().getString(SearchManager.QUERY));
        List<VideoItem> relatedRows = waitForRowsOf(related, "q=" + enc(found.get(0).title));
        // The related search's first row is the row that was tapped.
        assertEquals(found.get(0).rowId, relatedRows.get(0).rowId);
        // Closed before its walkthrough's 600 ms are up, the sheet leaves nothing that fails.
        ((BottomSheetFragment) sheet).dismiss();
        // One second of settling runs past the walkthrough's delay after dismissal.
        settle(1000);
    }

    @Test
    public void inCompactModeATapOnTheRowsTitleOpensTheRelatedList() throws Exception {
        // The stub's config sets the flags key to compact.
        StubServer.setConfig(AppTestSupport.text(R.string.str_closefisted), "compact");
        final Application app = RuntimeEnvironment.getApplication();
        final String flagsKey = StringDecoder.getInstance().decrypt(app.getString(R.string.str_closefisted));
        ActivityController<MainActivity> main = start();
        // The flags must be stored before the search, so the list is drawn in compact mode.
        AppTestSupport.waitUntil("the stored flags", 20000, () -> PreferenceManager.getDefaultSharedPreferences(app).contains(flagsKey));
        submit(main, "harbour");
        List<VideoItem> found = waitForRows(searchList(main.get()), 1);
        VideoListFragment.VideoHolder holder = (VideoListFragment.VideoHolder) recycler(searchList(main.get())).findViewHolderForAdapterPosition(0);
        // The title is not clickable itself: a tap on it is the card's.
        holder.itemView.performClick();
        Fragment sheet = main.get().getSupportFragmentManager().findFragmentByTag("related");
        assertTrue(sheet instanceof BottomSheetFragment);
        // Here the sheet's own arguments carry the title as the query.
        assertEquals(found.get(0).title, sheet.getArguments().getString(SearchManager.QUERY));
    }

    @Test
    public void rowsShowTheDownloadedStateOfStoredEntries() throws Exception {
        ActivityController<MainActivity> main = start();
        VideoListFragment list = searchList(main.get());
        submit(main, "harbour");
        List<VideoItem> found = waitForRows(list, 2);
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // Stored as video for the first row and as audio for the second; the paths need not exist
        // for the rows to show as done.
        db.upsertValue(found.get(0).rowId, "/music/first.mp4", found.get(0).title);
        db.upsertSecondaryValue(found.get(1).rowId, "/music/second.mp3", found.get(1).title);

        // Searching again reloads the rows, which then read the stored state.
        submit(main, "harbour");
        AppTestSupport.waitUntil("the stored state", 20000, () -> rows(list).size() >= 2 && rows(list).get(0).altDone);
        AppTestSupport.waitUntil("the rows redrawn", 5000, () -> recycler(list).findViewHolderForAdapterPosition(1) != null);
        VideoListFragment.VideoHolder video = (VideoListFragment.VideoHolder) recycler(list).findViewHolderForAdapterPosition(0);
        VideoListFragment.VideoHolder audio = (VideoListFragment.VideoHolder) recycler(list).findViewHolderForAdapterPosition(1);
        assertEquals("/music/first.mp4", rows(list).get(0).videoPath);
        // A stored video shows both the audio-share and the play button.
        assertEquals(View.VISIBLE, video.audioShareButton.getVisibility());
        assertEquals(View.VISIBLE, video.playButton.getVisibility());
        assertEquals("/music/second.mp3", rows(list).get(1).audioPath);
        assertEquals(View.VISIBLE, audio.shareButton.getVisibility());
        // A stored audio file shows share and audio but hides play.
        assertEquals(View.GONE, audio.playButton.getVisibility());
        assertEquals(View.VISIBLE, audio.audioButton.getVisibility());
    }
}
