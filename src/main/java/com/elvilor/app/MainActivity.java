package com.elvilor.app;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.krac.elvilor.player.PlayerFragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the search list and the downloads list under one app bar, with the player panel
 * at the bottom of the window. It passes the download service's updates on to both lists and
 * carries out what the lists ask of it.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG_SEARCH = "search";
    private static final String TAG_DOWNLOADS = "downloads";
    private static final String TAG_PLAYER = "player";
    private static final String TAG_RELATED = "related";
    private static final String TAG_REQUEST = "request";
    private static final String STATE_TAB = "tab";

    /**
     * Server-given: when set, a download starts only after the lists' countdown dialog.
     */
    public boolean requiresWait = false;

    private VideoListFragment videoFragment;
    private MediaListFragment mediaFragment;
    private PlayerFragment playerFragment;
    private HistoryAdapter historyAdapter;

    // Position in the history of the item open in the player, -1 when the player holds something
    // else or nothing.
    private int openHistoryIndex = -1;

    private int appliedTheme;
    private Intent pendingIntent;
    private TabLayout tabs;
    private ScreenStateReceiver screenReceiver;
    private SharedPreferences preferences;

    private TutorialOverlay tutorialOverlay;
    private int tutorialStep;

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleUpdate(intent);
        }
    };

    private final SharedPreferences.OnSharedPreferenceChangeListener settingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // ConfigFetchTask writes its answer while the screen is up; the new value counts at
            // once.
            if (key != null && key.equals(StringDecoder.getInstance().decrypt(getString(R.string.str_closefisted)))) {
                readServerSettings();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views take
        // it. appliedTheme lets onResume notice a later change.
        ActivityHightingClass.applyTheme(this);
        appliedTheme = Constants.themeIndex;
        super.onCreate(savedInstanceState);
        // A screen restored in a new process has not been through the splash screen.
        if (Constants.directoryPath == null) {
            ((ActivityHightingClass) getApplicationContext()).loadSettings();
        }
        setContentView(R.layout.custom_main);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the manager restores the fragments by tag. Adding new ones
        // then would stack duplicates in the same containers.
        videoFragment = (VideoListFragment) fragmentManager.findFragmentByTag(TAG_SEARCH);
        mediaFragment = (MediaListFragment) fragmentManager.findFragmentByTag(TAG_DOWNLOADS);
        playerFragment = (PlayerFragment) fragmentManager.findFragmentByTag(TAG_PLAYER);
        if (videoFragment == null || mediaFragment == null || playerFragment == null) {
            android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (videoFragment == null) {
                videoFragment = new VideoListFragment();
                transaction.add(R.id.main_search_container, videoFragment, TAG_SEARCH);
            }
            if (mediaFragment == null) {
                mediaFragment = new MediaListFragment();
                transaction.add(R.id.main_downloads_container, mediaFragment, TAG_DOWNLOADS);
            }
            if (playerFragment == null) {
                playerFragment = new PlayerFragment();
                // The player panel lies over the bottom of the content frame.
                transaction.add(android.R.id.content, playerFragment, TAG_PLAYER);
            }
            // commit runs later, so the new fragments are not attached when onCreate returns.
            transaction.commit();
        }

        historyAdapter = new HistoryAdapter();
        historyAdapter.setItems(DatabaseHelper.getInstance(this).getHistory());

        setUpTabs(toolbar, savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once now; the listener registered next keeps the value current.
        readServerSettings();
        // SharedPreferences does not keep a strong reference to its listeners, so this one is held
        // in a field.
        preferences.registerOnSharedPreferenceChangeListener(settingsListener);

        // Registered here and removed in onDestroy, so updates also arrive while the screen is in
        // the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter(Constants.ACTION_UPDATE));

        screenReceiver = new ScreenStateReceiver();
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, screenFilter);

        // Only on a fresh start. A re-created screen does not repeat the config fetch or the
        // connection check, and it does not handle the launch intent again.
        if (savedInstanceState == null) {
            new ConfigFetchTask(this).execute();
            new ConnectivityCheckTask(new ConnectivityCheckTask.ConnectionListener() {
                @Override
                public void onSuccess() {
                    android.util.Log.d(MainActivity.class.getSimpleName(), "connection ok");
                }

                @Override
                public void onStart() {
                    android.util.Log.d(MainActivity.class.getSimpleName(), "connection check");
                }

                @Override
                public void onFailure() {
                    ActivityHightingClass.showSnackbar(findViewById(R.id.main_search_container),
                            StringDecoder.getInstance().decrypt(getString(R.string.str_lemniscates)), true);
                }
            }).execute();

            // A shared text is searched by the list itself when it builds its view; a search
            // request waits until the list is up.
            if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
                pendingIntent = getIntent();
            }
        }
    }

    /**
     * With the tabs setting on, one list shows at a time and the tabs under the toolbar switch
     * between them; with it off both lists show.
     */
    private void setUpTabs(Toolbar toolbar, Bundle savedInstanceState) {
        // Without tabs, tabs stays null. selectList and onSaveInstanceState check for that.
        if (!Constants.appTabs || !(toolbar.getParent() instanceof ViewGroup)) {
            return;
        }
        tabs = new TabLayout(this);
        tabs.addTab(tabs.newTab().setIcon(android.R.drawable.ic_menu_search));
        // Tab order matches showList: 0 is the search list, 1 the downloads list.
        tabs.addTab(tabs.newTab().setIcon(android.R.drawable.stat_sys_download_done));
        ((ViewGroup) toolbar.getParent()).addView(tabs, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showList(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                showList(tab.getPosition());
            }
        });
        int selected = savedInstanceState != null ? savedInstanceState.getInt(STATE_TAB, 0) : 0;
        TabLayout.Tab tab = tabs.getTabAt(selected);
        if (tab != null) tab.select();
        // Called directly as well, so the visibility is set however the selection callbacks fire
        // for the restored tab.
        showList(selected);
    }

    private void showList(int position) {
        findViewById(R.id.main_search_container).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.main_downloads_container).setVisibility(position == 1 ? View.VISIBLE : View.GONE);
        // The keyboard is hidden on every switch, reselection included.
        ActivityHightingClass.hideKeyboard(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tabs != null) {
            outState.putInt(STATE_TAB, tabs.getSelectedTabPosition());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Handled in onResume, which follows onNewIntent. setIntent keeps getIntent current for
        // later reads.
        pendingIntent = intent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A theme chosen in the settings screen takes effect on return.
        if (appliedTheme != Constants.themeIndex) {
            recreate();
            // Nothing more runs on an instance that is about to be rebuilt.
            return;
        }
        if (pendingIntent != null) {
            Intent intent = pendingIntent;
            // Cleared before it is handled, so each intent is handled once.
            pendingIntent = null;
            handleIntent(intent);
        }
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            if (query == null) return;
            // The submitted query becomes a recent suggestion.
            new SearchRecentSuggestions(this, "com.krac.elvilor.ActivityParklikeModified",
                    ActivityParklikeModified.DATABASE_MODE_QUERIES).saveRecentQuery(query, null);
            // Switches to the search tab only when tabs exist and another tab is showing.
            selectList(0);
            videoFragment.performSearch(query);
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            selectList(0);
            videoFragment.handleSendIntent();
        }
    }

    private void selectList(int position) {
        if (tabs != null && tabs.getSelectedTabPosition() != position) {
            TabLayout.Tab tab = tabs.getTabAt(position);
            if (tab != null) tab.select();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.main_menu_settings) {
            startActivity(new Intent(this, MainRecept2.class));
            return true;
        } else if (id == R.id.main_menu_request) {
            // The tag check keeps repeated taps from stacking a second dialog.
            if (getSupportFragmentManager().findFragmentByTag(TAG_REQUEST) == null) {
                new InputDialogFragment().show(getSupportFragmentManager(), TAG_REQUEST);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the walkthrough; only a second press leaves.
        if (tutorialOverlay != null) {
            finishTutorial();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Undoes each registration made in onCreate. A receiver left registered would keep the
        // destroyed screen alive.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        unregisterReceiver(screenReceiver);
        preferences.unregisterOnSharedPreferenceChangeListener(settingsListener);
        super.onDestroy();
    }

    private void readServerSettings() {
        requiresWait = Settings.getInstance(this).requiresWait;
    }

    // ---------------------------------------------------------------------------------------------
    // Download service updates

    /**
     * The service's action codes: 1/2 queued, 3/4 progress, 5/6 finished, 7/8 failed, 9/10
     * cancelled, 11/12 started (odd for the first kind, even for the second), 13 streams resolved,
     * 14 tags written.
     */
    private void handleUpdate(Intent intent) {
        // A missing extra gives 0, which the switch ignores.
        int action = intent.getIntExtra(Constants.EXTRA_ACTION, 0);
        VideoItem item = (VideoItem) intent.getSerializableExtra(Constants.EXTRA_ITEM);
        int id = intent.getIntExtra(Constants.EXTRA_ID, 0);
        int progress = intent.getIntExtra(Constants.EXTRA_PROGRESS, 0);
        String size = intent.getStringExtra(Constants.SIZE_UNIT);
        // Gathered per update, so a related sheet opened since the last update gets it too.
        List<VideoListFragment> lists = getVideoLists();

        switch (action) {
            case 1:
                for (VideoListFragment list : lists) list.markSucceeded(item);
                mediaFragment.addAudioPlaceholder(item);
                break;
            case 2:
                for (VideoListFragment list : lists) list.markCompleted(item);
                mediaFragment.addVideoPlaceholder(item);
                break;
            case 3:
                for (VideoListFragment list : lists) list.forwardSpeed(id, progress);
                mediaFragment.updateAudioProgress(id, progress, size);
                break;
            case 4:
                for (VideoListFragment list : lists) list.forwardProgress(id, progress);
                mediaFragment.updateVideoProgress(id, progress, size);
                break;
            case 5:
                for (VideoListFragment list : lists) list.markDownloadDone(item);
                // The count of finished rows above the item is its place in the history.
                VideoItem audio = new VideoItem(item.rowId, item.title, null, item.audioPath);
                historyAdapter.insert(mediaFragment.getAudioOffset(item), audio);
                // Play for you: the finished file plays at once.
                if (Constants.playForYou) openInPlayer(audio);
                break;
            case 6:
                for (VideoListFragment list : lists) list.markDownloadQueued(item);
                VideoItem video = new VideoItem(item.rowId, item.title, item.videoPath, null);
                historyAdapter.insert(mediaFragment.getVideoOffset(item), video);
                if (Constants.playForYou) openInPlayer(video);
                break;
            case 7:
                for (VideoListFragment list : lists) list.markFailed(item);
                mediaFragment.finishAudioDownload(item);
                break;
            case 8:
                for (VideoListFragment list : lists) list.markPaused(item);
                mediaFragment.finishVideoDownload(item);
                break;
            case 9:
                for (VideoListFragment list : lists) list.markCancelled(item);
                mediaFragment.removeAudioItem(item);
                break;
            case 10:
                for (VideoListFragment list : lists) list.resetItemState(item);
                mediaFragment.removeVideoItem(item);
                break;
            case 11:
                for (VideoListFragment list : lists) list.markSaved(item);
                mediaFragment.resetAudioStatus(item);
                break;
            case 12:
                for (VideoListFragment list : lists) list.updateFromItem(item);
                mediaFragment.resetVideoStatus(item);
                break;
            case 13:
                for (VideoListFragment list : lists) list.updateItemStatus(item);
                mediaFragment.updateQuantity(item);
                break;
            case 14:
                mediaFragment.updateQuantity(item);
                break;
            default:
                break;
        }
    }

    /**
     * The main search list, and the related list while its sheet is open.
     */
    private List<VideoListFragment> getVideoLists() {
        List<VideoListFragment> lists = new ArrayList<>();
        lists.add(videoFragment);
        Fragment sheet = getSupportFragmentManager().findFragmentByTag(TAG_RELATED);
        // A sheet still known to the manager but no longer added is left out.
        if (sheet != null && sheet.isAdded()) {
            Fragment related = sheet.getChildFragmentManager().findFragmentById(R.id.v_chaplets);
            if (related instanceof VideoListFragment) lists.add((VideoListFragment) related);
        }
        return lists;
    }

    // ---------------------------------------------------------------------------------------------
    // Calls from the lists

    /**
     * Counted searches and downloads reached their limit: the server is told, fire and forget.
     */
    public void onUsageThreshold() {
        // The result is never read.
        new BackgroundTask().execute(Constants.passeText + "usage");
    }

    /**
     * The downloads list is about to reload from the database; the history follows it.
     */
    public void onRefreshRequested() {
        historyAdapter.setItems(DatabaseHelper.getInstance(this).getHistory());
        // The old open position no longer refers to the reloaded list.
        openHistoryIndex = -1;
    }

    public void setHistoryItems(ArrayList<VideoItem> items) {
        // A copy: the downloads list goes on to put its unfinished rows into the list it passed.
        historyAdapter.setItems(new ArrayList<>(items));
        openHistoryIndex = -1;
    }

    public HistoryAdapter getHistoryAdapter() {
        return historyAdapter;
    }

    /**
     * A finished file at this place in the history was deleted. The player lets go of it if it is
     * the one open.
     */
    public void onItemDeleted(int position) {
        // Keeps openHistoryIndex pointing at the same file. With the open file at 5, deleting 2
        // moves it to 4.
        if (position == openHistoryIndex) {
            playerFragment.stop();
            openHistoryIndex = -1;
        } else if (position < openHistoryIndex) {
            openHistoryIndex--;
        }
    }

    /**
     * Opens the finished file at this place in the history in the player.
     */
    public void openItem(int position) {
        VideoItem item = historyAdapter.getItem(position);
        if (item == null) return;
        openInPlayer(item);
        // Set after openInPlayer, which resets it to -1.
        openHistoryIndex = position;
    }

    /**
     * Plays the item's file: the video file when there is one, else the audio file.
     */
    public void openInPlayer(VideoItem item) {
        String path = firstNonEmpty(item.videoPath, item.audioPath);
        if (path == null) return;
        String title = item.title;
        if (title == null || title.isEmpty()) {
            // Without a title the file name, less its extension, names the track.
            title = new File(path).getName();
            // The index must be above 0, so a name like ".hidden" stays whole. "song.final.mp3"
            // gives "song.final".
            if (title.lastIndexOf('.') > 0) title = title.substring(0, title.lastIndexOf('.'));
        }
        // A file played this way is not tracked as a history position; openItem sets it afterwards
        // when it is.
        openHistoryIndex = -1;
        playerFragment.play(title, path);
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty()) return value;
        }
        return null;
    }

    /**
     * Stops the player. fromList is true when the search list has already cleared its row;
     * otherwise (the player's own close button) the row is cleared here.
     */
    public void resetPlayer(boolean fromList) {
        playerFragment.stop();
        openHistoryIndex = -1;
        if (!fromList) {
            for (VideoListFragment list : getVideoLists()) list.clearPendingSelection();
        }
    }

    /**
     * Plays a result row's first stream.
     */
    void requestPlay(VideoItem item, ResultCallback callback, RecyclerView.Adapter adapter, int position) {
        startPlay(item, callback, adapter, position, -1);
    }

    /**
     * Plays a result row's video stream (media type 0).
     */
    void requestPlayAlternate(VideoItem item, ResultCallback callback, RecyclerView.Adapter adapter, int position) {
        startPlay(item, callback, adapter, position, 0);
    }

    /**
     * A row whose stream address is known plays at once. Otherwise LoadItemTask first checks that
     * streams can be resolved at all, then the row's own stream is resolved and played. The
     * callback hears onFinished when the work starts and onResult with whether playback started;
     * the row is marked playing or let go accordingly.
     */
    private void startPlay(final VideoItem item, final ResultCallback callback, final RecyclerView.Adapter adapter,
                           final int position, final int type) {
        // With a known address the callback hears onFinished and then onResult(true) at once, in
        // that order.
        if (item.streamUrl != null && !item.streamUrl.equals("")) {
            callback.onFinished();
            showPlaying(item, adapter, position);
            callback.onResult(true);
            return;
        }
        // type goes to LoadItemTask as its parameter: -1 for the first stream, 0 for the video
        // stream.
        new LoadItemTask(this, new ResultCallback() {
            @Override
            public void onResult(Object result) {
                // A finishing screen counts as a failure, so the row is let go rather than left
                // waiting.
                if (Boolean.TRUE.equals(result) && !isFinishing()) {
                    new StreamTask(MainActivity.this, item, type, new ResultCallback() {
                        @Override
                        public void onResult(Object resolved) {
                            if (Boolean.TRUE.equals(resolved) && !isFinishing()) {
                                showPlaying(item, adapter, position);
                                callback.onResult(true);
                            } else {
                                showPlayFailed(item, adapter, position);
                                callback.onResult(false);
                            }
                        }

                        @Override
                        public void onFinished() {
                            // The row already shows it is waiting; nothing more to show.
                            android.util.Log.d(MainActivity.class.getSimpleName(), "resolving " + item.rowId);
                        }
                    }).execute();
                } else {
                    showPlayFailed(item, adapter, position);
                    callback.onResult(false);
                }
            }

            @Override
            public void onFinished() {
                callback.onFinished();
            }
        }).execute(type);
    }

    private void showPlaying(VideoItem item, RecyclerView.Adapter adapter, int position) {
        // The row's flags change before the notify, so the redraw shows the new state.
        item.pending = false;
        item.active = true;
        openHistoryIndex = -1;
        playerFragment.play(item.title, item.streamUrl);
        ActivityHightingClass.notifyAdapterItemChanged(adapter, position);
    }

    private void showPlayFailed(VideoItem item, RecyclerView.Adapter adapter, int position) {
        item.pending = false;
        item.active = false;
        ActivityHightingClass.notifyAdapterItemChanged(adapter, position);
        View anchor = findViewById(R.id.main_search_container);
        // No snackbar on a screen that is closing or has no search container.
        if (anchor != null && !isFinishing()) {
            ActivityHightingClass.showSnackbar(anchor, StringDecoder.getInstance().decrypt(getString(R.string.str_lemniscates)), false);
        }
    }

    /**
     * Resolves one row's stream off the main thread; the row keeps the address in streamUrl.
     */
    private static class StreamTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Only the context is held weakly; the item and listener stay referenced until the task
         * ends.
         */
        private final WeakReference<Context> contextRef;
        private final VideoItem item;
        private final int type;
        private final ResultCallback listener;

        StreamTask(Context context, VideoItem item, int type, ResultCallback listener) {
            this.contextRef = new WeakReference<>(context);
            this.item = item;
            this.type = type;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The request address needs the context, which may be gone once the work runs.
            Context context = contextRef.get();
            if (context != null) {
                item.requestUrl = StringDecoder.getInstance().decrypt(context.getString(R.string.str_stilbenes)) + item.rowId;
            }
            listener.onFinished();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A null requestUrl gives false without loading anything.
            return item.requestUrl != null && item.load(type);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Called even when the screen is gone. The callbacks in startPlay check isFinishing
            // themselves.
            listener.onResult(result);
        }
    }

    /**
     * Looks the title's lyrics up for the player.
     */
    public void lookUpLyrics(final String title, final PlayerFragment player) {
        new SearchTask(new SearchTask.ResultCallback() {
            @Override
            public void onStart() {
                player.showLyricsLoading(title);
            }

            @Override
            public void onResult(String result, String heading) {
                player.showLyrics(title, result, heading);
            }

            @Override
            public void onEmpty() {
                player.showNoLyrics(title);
            }
        }).execute(title);
    }

    /**
     * Opens the bottom sheet with the list related to this title.
     */
    public void openVideo(String title) {
        // The related list is a setting.
        if (!Constants.showRelated) return;
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment old = fragmentManager.findFragmentByTag(TAG_RELATED);
        // One related sheet at a time: an open one is dismissed before the new one takes the tag.
        if (old instanceof BottomSheetFragment) {
            ((BottomSheetFragment) old).dismissAllowingStateLoss();
        }
        Bundle arguments = new Bundle();
        arguments.putString(SearchManager.QUERY, title);
        BottomSheetFragment sheet = new BottomSheetFragment();
        sheet.setArguments(arguments);
        sheet.show(fragmentManager, TAG_RELATED);
        // The sheet puts its list in place while it is created; both steps run now so the list
        // can take the search.
        fragmentManager.executePendingTransactions();
        sheet.getChildFragmentManager().executePendingTransactions();
        Fragment related = sheet.getChildFragmentManager().findFragmentById(R.id.v_chaplets);
        if (related instanceof VideoListFragment) {
            ((VideoListFragment) related).performSearch(title);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // First-results walkthrough

    /**
     * Dims the window except for the target and shows the step's title, text and button; the
     * button passes its click to the listener, which moves on to the next step. Steps are counted
     * from firstStep.
     */
    public void startTutorial(View target, String title, String text, String buttonText, int firstStep, View.OnClickListener listener) {
        // A running walkthrough is removed first, so only one overlay exists.
        finishTutorial();
        // One less, because showTutorialStep counts up before showing. firstStep 3 shows "3".
        tutorialStep = firstStep - 1;
        showTutorialStep(target, title, text, buttonText, listener);
    }

    public void showTutorialStep(View target, String title, String text, String buttonText, View.OnClickListener listener) {
        ViewGroup content = findViewById(android.R.id.content);
        if (content == null) return;
        // The overlay is added once and reused for the later steps.
        if (tutorialOverlay == null) {
            tutorialOverlay = new TutorialOverlay(this);
            content.addView(tutorialOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        tutorialStep++;
        tutorialOverlay.show(content, target, tutorialStep, title, text, buttonText, listener);
    }

    public void finishTutorial() {
        if (tutorialOverlay != null) {
            ViewGroup parent = (ViewGroup) tutorialOverlay.getParent();
            if (parent != null) parent.removeView(tutorialOverlay);
            // Cleared so onBackPressed stops treating back as the end of a walkthrough.
            tutorialOverlay = null;
        }
    }

    /**
     * A dimmed layer with a clear, outlined window over the target and a card with the step.
     */
    private static class TutorialOverlay extends FrameLayout {
        private final Paint dimPaint = new Paint();
        private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF hole = new RectF();
        private final LinearLayout card;
        private final TextView stepView;
        private final TextView titleView;
        private final TextView textView;
        private final Button button;

        TutorialOverlay(Context context) {
            super(context);
            // FrameLayout skips onDraw by default; without this the dim layer is never drawn.
            setWillNotDraw(false);
            // The layer takes every touch, so only the card's button moves on.
            setClickable(true);
            // Alpha 176 of 255, about 69% black.
            dimPaint.setColor(Color.argb(176, 0, 0, 0));
            outlinePaint.setColor(Color.WHITE);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(ActivityHightingClass.dpToPx(context, 2));

            int padding = ActivityHightingClass.dpToPx(context, 16);
            card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(padding, padding, padding, padding);
            card.setBackgroundColor(ActivityHightingClass.resolveColors(context,
                    new int[]{R.attr.customAttrColorBackgrounds}, new int[]{android.R.color.white})[0]);
            ViewCompat.setElevation(card, ActivityHightingClass.dpToPx(context, 8));

            stepView = new TextView(context);
            card.addView(stepView);
            titleView = new TextView(context);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            card.addView(titleView);
            textView = new TextView(context);
            card.addView(textView);
            button = new Button(context);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonParams.gravity = Gravity.END;
            card.addView(button, buttonParams);
            addView(card);
        }

        void show(View content, View target, int step, String title, String text, String buttonText,
                  final View.OnClickListener listener) {
            int[] contentLocation = new int[2];
            int[] targetLocation = new int[2];
            content.getLocationOnScreen(contentLocation);
            target.getLocationOnScreen(targetLocation);
            // The overlay fills the content frame, so the target is placed relative to it. Content
            // at y 80 and target at y 300 give a hole top of 220.
            float left = targetLocation[0] - contentLocation[0];
            float top = targetLocation[1] - contentLocation[1];
            hole.set(left, top, left + target.getWidth(), top + target.getHeight());

            stepView.setText(String.valueOf(step));
            titleView.setText(title);
            textView.setText(text);
            button.setText(buttonText);
            // Replaces the previous step's listener, so only the current step's listener runs.
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onClick(view);
                }
            });

            // The card goes to the half of the screen the target is not in.
            int margin = ActivityHightingClass.dpToPx(getContext(), 16);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    hole.centerY() < content.getHeight() / 2f ? Gravity.BOTTOM : Gravity.TOP);
            params.setMargins(margin, margin, margin, margin);
            card.setLayoutParams(params);
            // Redraws the dim layer around the new hole.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            // The four rectangles around the hole leave it clear. Before the first show the hole
            // is empty at 0,0, so the whole layer is dimmed.
            canvas.drawRect(0, 0, width, hole.top, dimPaint);
            canvas.drawRect(0, hole.bottom, width, height, dimPaint);
            canvas.drawRect(0, hole.top, hole.left, hole.bottom, dimPaint);
            canvas.drawRect(hole.right, hole.top, width, hole.bottom, dimPaint);
            // The outline is drawn last, over the edges of the dimmed parts.
            canvas.drawRect(hole, outlinePaint);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // History

    /**
     * The finished files in the order the downloads list shows them; positions the downloads list
     * passes refer to this list.
     */
    public class HistoryAdapter {
        private final ArrayList<VideoItem> items = new ArrayList<>();

        /**
         * The contents are replaced; the list object itself stays the same.
         */
        void setItems(List<VideoItem> newItems) {
            items.clear();
            items.addAll(newItems);
        }

        VideoItem getItem(int position) {
            // Out of range gives null, which openItem treats as nothing to open.
            return position >= 0 && position < items.size() ? items.get(position) : null;
        }

        void insert(int position, VideoItem item) {
            // The position is clamped: -3 inserts at 0, and anything past the end appends.
            items.add(Math.max(0, Math.min(position, items.size())), item);
        }

        /**
         * The video file of this entry is gone: its history row goes and the result rows forget
         * the file.
         */
        public void removeVideo(String rowId) {
            for (int i = 0; i < items.size(); i++) {
                VideoItem item = items.get(i);
                // Removes only the first entry with this rowId that has a video path. An audio
                // entry with the same rowId stays. A null rowId removes nothing.
                if (rowId != null && rowId.equals(item.rowId) && item.videoPath != null) {
                    items.remove(i);
                    break;
                }
            }
            // The result rows are reset even when no history entry matched.
            for (VideoListFragment list : getVideoLists()) list.resetSpeedFor(rowId);
        }

        /**
         * The audio file of this entry is gone.
         */
        public void removeAudio(String rowId) {
            for (int i = 0; i < items.size(); i++) {
                VideoItem item = items.get(i);
                if (rowId != null && rowId.equals(item.rowId) && item.audioPath != null) {
                    items.remove(i);
                    break;
                }
            }
            // As for video, the result rows are reset even when nothing was removed.
            for (VideoListFragment list : getVideoLists()) list.resetProgressFor(rowId);
        }
    }
}
