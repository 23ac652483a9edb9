/*
 * Shows search results from FeedLoader as an expandable list: one group row per video entry, whose
 * child rows are extra choice buttons. It also keeps each row's download state in step with events
 * sent from elsewhere in the app. FeedLoader reports through ListCallback: setLoading empties the
 * list for a new query, and onItemsLoaded appends a page and starts a FilterTask over it.
 * Scrolling to the end of a list longer than ten rows asks for the next page, while loadEnabled
 * blocks repeat requests. The public mark, reset and forward methods find an entry by id or row
 * key, change its flags and rebind that row, and bindVideo turns those flags into visible buttons.
 * Searches and some completed actions are counted and reported to MainActivity once a limit is
 * reached; the stored context is cast to MainActivity throughout.
 */
package com.elvilor.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as its own expand and collapse listener for the item manager and as the ListCallback that
 * FeedLoader reports to. Most click paths cast the stored context to MainActivity, so the hosting
 * activity must be one.
 */
public class VideoListFragment extends Fragment implements com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager.OnGroupCollapseListener, com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager.OnGroupExpandListener, ListCallback {

    private static ArrayList<com.squareup.picasso.Target> picassoTargets = new ArrayList<>();

    private String TAG = VideoListFragment.class.getSimpleName();

    private final int columnCount = 3;

    private RecyclerView recyclerView; // main list view
    /**
     * Holds the loaded entries for as long as the fragment lives. Every public mark, reset and
     * forward method passes through to it and does nothing while it is still null, which is the
     * case before the first onCreateView.
     */
    private VideoAdapter adapter;

    /**
     * Posts the download countdown ticks and the deferred child-row refreshes from bindButton;
     * onDestroy drops everything still queued on it.
     */
    private final Handler handler = new Handler();

    /**
     * Button tints by state, in the order resolved in onAttach: index 0 for idle buttons, 1 for
     * save buttons and 2 for share buttons. The grey values are placeholders until onAttach
     * replaces them.
     */
    int[] tintColors = new int[]{Color.LTGRAY, Color.LTGRAY, Color.LTGRAY};
    /**
     * Card background for every group and child row, resolved in onAttach from a theme attribute
     * paired with the platform white color.
     */
    int backgroundColor = Color.WHITE;

    /**
     * The hosting activity, set in onAttach and nulled in onDetach. checkCounters,
     * showTutorialHint and the tutorial listener test it for null before casting it.
     */
    public Context context;

    LinearLayoutManager layoutManager;

    /**
     * Expandable-list manager, created anew in each onCreateView. It converts between layout
     * positions, which count open child rows, and group positions.
     */
    private com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager selectionManager;

    /**
     * The manager's wrapper around adapter. The RecyclerView holds this wrapper, not adapter
     * itself.
     */
    private RecyclerView.Adapter wrappedAdapter;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    /**
     * Created once in onCreate with this fragment as its callback; the compact-mode setting is
     * read only at that moment.
     */
    private FeedLoader videoLoader;
    SearchManager searchManager;
    /**
     * One task per loaded page of the current query; performSearch cancels and empties them.
     */
    private final ArrayList<FilterTask> searchTasks = new ArrayList<>();

    /**
     * Refreshed on every scroll event and read only by the end-of-list check in the same listener.
     */
    private int firstVisiblePosition;
    private int visibleItemCount;
    private int totalItemCount;

    /**
     * Group position of the entry currently marked pending by toggleHighlight, or -1 when there is
     * none. At most one entry holds the mark, because toggleHighlight clears the old one before
     * setting the new one.
     */
    private int pendingPosition = -1;
    /**
     * Seconds left on the download countdown dialog. Both confirm methods set it to 10 before the
     * first tick, and each tick reads it and lowers it.
     */
    private int countdownSeconds = 15;
    /**
     * Counts performSearch calls since the last threshold report; checkCounters compares it with
     * its limit and resets it.
     */
    private int searchCount = 0;
    /**
     * Counts markCompleted and markSucceeded calls since the last threshold report; checkCounters
     * tests it before searchCount.
     */
    private int actionCount = 0;
    /**
     * Cleared when the scroll listener requests the next page and set again in onItemsLoaded. This
     * keeps scrolling from having more than one page request outstanding.
     */
    private boolean loadEnabled = true;
    /**
     * The last query handed to the loader; it is written back into the search view whenever the
     * options menu is rebuilt.
     */
    String currentQuery = "";
    /**
     * Which tutorial step the next click shows. showTutorialHint sets it to 0, and the click
     * listener advances it up to 3.
     */
    int dialogStep = 0;

    /**
     * The framework recreates fragments through a public no-argument constructor, so setup happens
     * in the lifecycle methods instead.
     */
    public VideoListFragment() {
    }

    /**
     * Runs before onCreate, so context is already set when onCreate uses it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is stored rather than the parameter, because later code casts this field to
        // MainActivity.
        this.context = getActivity();

        // Three theme attributes are passed with three color resources in matching order. The
        // result's indices are the ones tintColors is read by.
        tintColors = ActivityHightingClass.resolveColors(this.context,
                new int[]{R.attr.customAttrBtnMP3Color, R.attr.customAttrBtnMP3QueuedColor, R.attr.customAttrBtnMP3DownloadedColor},
                new int[]{R.color.customColorBtnNormal, R.color.customColorBtnQueued, R.color.customColorBtnDownloaded});

        // The same call with a single pair; only element 0 of the result is used.
        backgroundColor = ActivityHightingClass.resolveColors(this.context, new int[]{R.attr.customAttrColorBackgrounds},
                new int[]{android.R.color.white})[0];
    }

    @Override
    public void onDetach() {
        // Cleared, so work posted earlier sees that the fragment has no context any more.
        context = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // A countdown still running ends with the screen, so it neither touches its dialog nor
        // starts the download.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Depends on onAttach having set context, which it reads for the search service and the
     * loader.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // An exception from the superclass call is printed and setup continues.
        try {
            super.onCreate(savedInstanceState);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        setHasOptionsMenu(true);
        searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
        // Created only while null, so the loader survives later view rebuilds.
        if (videoLoader == null) {
            videoLoader = new FeedLoader(this, context, Settings.getInstance(context).compactMode);
        }
    }

    /**
     * Rebuilds the list view each time. A fresh item manager wraps the kept adapter, the scroll
     * listener drives paging, and a shared-text launch intent is turned into a search.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.m_lovingnesses, container, false);
        
        recyclerView = (RecyclerView) root.findViewById(R.id.my_luciferous);
        recyclerView.setHasFixedSize(false);
        // Without an item animator, notifyItemChanged rebinds rows in place without change
        // animations, including the frequent progress updates from forwardProgress and
        // forwardSpeed.
        recyclerView.setItemAnimator(null);
        
        // Created without saved state, so no group is restored as expanded when the view is
        // rebuilt.
        selectionManager = new com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager(null);

        selectionManager.setOnGroupExpandListener(this);
        selectionManager.setOnGroupCollapseListener(this);
        
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is created once and reused when the view is rebuilt; the new selection
        // manager wraps it each time.
        if (adapter == null) {
            adapter = new VideoAdapter();
        }
        wrappedAdapter = selectionManager.createWrappedAdapter(adapter);
        recyclerView.setAdapter(wrappedAdapter);

        // Requests the next page once the last row is on screen. Example: 5 rows visible starting
        // at position 8 of 13 gives 5 + 8 = 13, which is ≥ 13, and 13 > 10, so a load starts. A
        // list of 10 rows or fewer never pages.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                if (loadEnabled) {
                    if ((visibleItemCount + firstVisiblePosition) >= totalItemCount && totalItemCount > 10) {
                        // Cleared before the request, so further scroll events during the load do
                        // not ask again.
                        loadEnabled = false;
                        // Passes a null query and false, unlike performSearch's call, which passes
                        // the query and true.
                        videoLoader.load(null, false);
                    }
                }
            }
        });

        selectionManager.attachRecyclerView(recyclerView);

        if (videoLoader == null) {
            videoLoader = new FeedLoader(this, context, Settings.getInstance(context).compactMode);
        }

        // Runs on every view creation. While the activity still holds an ACTION_SEND intent, its
        // text is searched again each time the view is rebuilt.
        handleSendIntent();

        return root;
    }

    /**
     * Sets up the search action. On a launch that is not a share, it opens search straight away
     * while the list is empty.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.custom_bedsheets, menu);

        // Normally set in onCreate; fetched here again if it is still null.
        if(searchManager == null){
            searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
        }

        searchMenuItem = menu.findItem(R.id.m_rehydration);
        try {
            // Any failure while setting up the action view leaves searchView null and switches to
            // the fallback below. This includes a missing view or a context that is not
            // MainActivity.
            searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(((MainActivity) context).getComponentName()));
            searchView.setQueryRefinementEnabled(true);
            searchView.setQueryHint(Constants.queryHint);
            // false leaves the query unsubmitted, so restoring it does not start a new load.
            searchView.setQuery(currentQuery, false);
        }catch (Exception ex){
            ex.printStackTrace();
            searchView = null;
        }

        // Without a usable SearchView, tapping the menu item opens the activity's own search
        // instead.
        if (searchView == null){
            try {
                searchMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return ((MainActivity) context).onSearchRequested();
                    }
                });
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        Activity act = getActivity();
        Intent intent = null;
        if(act != null){
            intent = act.getIntent();
        }

        // The action test reduces to "the action is not ACTION_SEND", and a null action passes.
        // Example: a launcher start with ACTION_MAIN and no entries loaded expands the search
        // field and focuses it.
        if(adapter != null && adapter.getGroupCount() == 0 && intent != null &&
            (intent.getAction() == null || (intent.getAction() != null && !intent.getAction().equals(Intent.ACTION_SEND)))){
            try {
                if (searchView != null) {
                    searchMenuItem.expandActionView();
                    searchView.setIconified(false);
                    searchView.requestFocus();
                } else {
                    ((MainActivity) context).onSearchRequested();
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        // When Constants.appMode is 98, the search controls are hidden and an empty query runs at
        // once.
        if(Constants.appMode == 98){
            if(searchView != null)searchView.setVisibility(View.GONE);
            if(searchMenuItem != null)searchMenuItem.setVisible(false);
            performSearch("");
        }
    }

    /**
     * Shows the query in the search field without submitting it. It then cancels the previous
     * query's filter tasks, starts a fresh load and counts the search.
     */
    public void performSearch(String query){
        if(searchMenuItem != null)searchMenuItem.expandActionView();
        if(searchView != null){
            searchView.setQuery(query, false);
            searchView.clearFocus();
        }
        // With no loader, neither the load nor currentQuery changes, yet the search is still
        // counted below.
        if(videoLoader != null) {
            // Every filter task of the previous query, one a page, is cancelled before the new
            // load. Otherwise it could keep working on results that no longer belong to the list.
            for (FilterTask searchTask : searchTasks) searchTask.cancel(true);
            searchTasks.clear();
            videoLoader.load(query, true);
            currentQuery = query;
        }
        // Counted even when no load started; see checkCounters for the limits.
        searchCount++;
        checkCounters();
    }

    /**
     * Turns text shared into the app into a search; other intent actions are ignored.
     */
    public void handleSendIntent() {
        if(getActivity() == null)return;
        Intent intent = getActivity().getIntent();

        if(intent == null){
            return;
        }

        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            // getStringExtra returns null when no text extra was sent, and that null is passed on
            // as the query.
            String queryString = intent.getStringExtra(Intent.EXTRA_TEXT);
            performSearch(queryString);
        }
    }

    /**
     * FeedLoader's loading signal. The search badge is shown for both true and false, and true
     * also empties the list for a new result set.
     */
    @Override
    public void setLoading(boolean load) {
        // showSearchBadge catches its own exceptions, so a null search view only prints a stack
        // trace here.
        showSearchBadge(searchView, context);
        if (load) {
            adapter.clearVideos();
            // The pending row's position belonged to the list just emptied.
            pendingPosition = -1;
            ActivityHightingClass.hideKeyboard(context);
            if(searchView != null)searchView.clearFocus();
        }
    }

    /**
     * Appends a loaded page: the badge is hidden, the rows are added, a filter task starts over
     * this page and paging by scroll is allowed again.
     */
    @Override
    public void onItemsLoaded(ArrayList<VideoItem> items, String query) {
        hideSearchBadge(searchView);
        adapter.addVideos(items);
        // A filter task is started over the batch that just arrived. The tasks are cancelled and
        // dropped when a new search begins.
        FilterTask searchTask = new FilterTask(query, this, adapter, items);
        searchTasks.add(searchTask);
        searchTask.execute();
        // Re-arms the end-of-list check in the scroll listener.
        loadEnabled = true;
        // Runs 600 ms later, so the new rows have been laid out first. showTutorialHint gives up
        // if the first row has no holder yet.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                showTutorialHint();
            }
        }, 600);
    }

    // Walks the user through the first list item's controls once
    private void showTutorialHint() {
        // Skipped once detached and when Constants.appMode is 98.
        if(context == null || Constants.appMode == 98)return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // A preference key, built from a decoded resource string with "0" appended, records that
        // the walkthrough ran. It is written before the first row's holder is looked up, so if
        // that row has no holder the walkthrough is skipped and not tried again.
        if(!prefs.getBoolean(StringDecoder.getInstance().decrypt(getString(R.string.str_auteur)) + 0, false)) {
            if (context instanceof MainActivity) {
                prefs.edit().putBoolean(StringDecoder.getInstance().decrypt(getString(R.string.str_auteur)) + 0, true).apply();
                // Position 0 of the wrapped list is always the first entry's group row, since
                // child rows follow their group.
                VideoHolder holder = (VideoHolder) recyclerView.findViewHolderForAdapterPosition(0);
                if (holder == null)return;

                final ImageView thumbnail = holder.thumbnail;
                final View playView = holder.playButton;
                final View audioView = holder.audioButton;
                final View detailsView = holder.detailsButton;

                // Restarts at 0, so each run shows the steps in order.
                dialogStep = 0;
                // One listener drives every step: it passes itself to each step as this, so the
                // next click comes back here. Each click shows the step for the current dialogStep
                // and then advances it: the play button at 0, the audio button at 1, the details
                // button at 2 and finishTutorial at 3.
                final View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        // A click can arrive after onDetach has cleared context.
                        if (context == null || !(context instanceof MainActivity))
                            return;
                        switch (dialogStep) {
                            case 0:
                                ((MainActivity) context).showTutorialStep(playView, StringDecoder.getInstance().decrypt(getString(R.string.str_hindrance)), org.apache.commons.lang3.StringEscapeUtils.unescapeJava(StringDecoder.getInstance().decrypt(getString(R.string.str_megaspores))), StringDecoder.getInstance().decrypt(getString(R.string.str_befooled)), this);
                                dialogStep = 1;
                                break;
                            case 1:
                                ((MainActivity) context).showTutorialStep(audioView, StringDecoder.getInstance().decrypt(getString(R.string.str_lapdog)), StringDecoder.getInstance().decrypt(getString(R.string.str_swirl)), StringDecoder.getInstance().decrypt(getString(R.string.str_befooled)), this);
                                dialogStep = 2;
                                break;
                            case 2:
                                ((MainActivity) context).showTutorialStep(detailsView, StringDecoder.getInstance().decrypt(getString(R.string.str_nontemporals)), org.apache.commons.lang3.StringEscapeUtils.unescapeJava(StringDecoder.getInstance().decrypt(getString(R.string.str_preprograming))), StringDecoder.getInstance().decrypt(getString(R.string.str_descriptivenesses)), this);
                                dialogStep = 3;
                                break;
                            case 3:
                                ((MainActivity) context).finishTutorial();
                                break;
                        }
                    }
                };
                ((MainActivity) context).startTutorial(thumbnail, StringDecoder.getInstance().decrypt(getString(R.string.str_exercise)), StringDecoder.getInstance().decrypt(getString(R.string.str_anecdotage)), StringDecoder.getInstance().decrypt(getString(R.string.str_befooled)), 1, listener);
            }
        }
    }

    /**
     * Forwards a whole-list refresh to the helper.
     */
    @Override
    public void refreshList() {
        ActivityHightingClass.notifyAdapterChanged(adapter);
    }

    /**
     * Shows the loading badge inside the search field's plate. An existing view with id v_waist is
     * made visible; otherwise the v_eristics layout is inflated and inserted as the plate's second
     * child. Any exception, including one from a null search view, is printed and ignored.
     */
    private void showSearchBadge(SearchView searchView, Context context) {
        try {
            View searchPlate = searchView.findViewById(R.id.search_plate);
            if(searchPlate.findViewById(R.id.v_waist) != null){
                searchPlate.findViewById(R.id.v_waist).setVisibility(View.VISIBLE);
            }else{
                View view = LayoutInflater.from(context).inflate(R.layout.v_eristics, null);
                ((ViewGroup)searchPlate).addView(view, 1);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * ListCallback hook that only hides the search badge.
     */
    @Override
    public void clearSelection() {
        hideSearchBadge(searchView);
    }

    /**
     * Only hides the badge view when it exists. Nothing is removed, so showSearchBadge can reuse
     * it.
     */
    private void hideSearchBadge(SearchView searchView) {
        try {
            View searchPlate = searchView.findViewById(R.id.search_plate);
            if(searchPlate.findViewById(R.id.v_waist) != null){
                searchPlate.findViewById(R.id.v_waist).setVisibility(View.GONE);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Forwards to adapter.markSucceeded, which marks the entry's secondary state done at 100
     * percent and copies videoPath.
     */
    public void markDownloadQueued(VideoItem item) {
        if(adapter != null)adapter.markSucceeded(item);
    }

    /**
     * Forwards to adapter.markStopped: the primary state becomes done at 100 percent and audioPath
     * is copied.
     */
    public void markDownloadDone(VideoItem item) {
        if(adapter != null)adapter.markStopped(item);
    }

    /**
     * Forwards to adapter.applyItemUpdate: the secondary state becomes downloading and videoPath
     * is copied.
     */
    public void updateFromItem(VideoItem item) {
        if(adapter != null)adapter.applyItemUpdate(item);
    }

    /**
     * Forwards to adapter.markComplete: the primary state becomes downloading, and the paths,
     * stream URL, label state and payload are copied from the given item.
     */
    public void markSaved(VideoItem item) {
        if(adapter != null)adapter.markComplete(item);
    }

    /**
     * Forwards to adapter.resetSpeed: the secondary state is cleared and altPercent goes back to
     * 0.
     */
    public void markPaused(VideoItem item) {
        if(adapter != null)adapter.resetSpeed(item);
    }

    /**
     * Forwards to adapter.resetProgress: the primary state is cleared and percent goes back to 0.
     */
    public void markFailed(VideoItem item) {
        if(adapter != null)adapter.resetProgress(item);
    }

    /**
     * Forwards to adapter.resetPending: the secondary flags are cleared, progress is kept, and
     * partial is set if some progress was made.
     */
    public void resetItemState(VideoItem item) {
        if(adapter != null)adapter.resetPending(item);
    }

    /**
     * Forwards to adapter.markFinished, the primary-state counterpart of resetPending.
     */
    public void markCancelled(VideoItem item) {
        if(adapter != null)adapter.markFinished(item);
    }

    /**
     * Forwards to adapter.markDownloading, which queues the secondary state. It counts one action
     * toward the threshold even when the adapter is null.
     */
    public void markCompleted(VideoItem item) {
        if(adapter != null)adapter.markDownloading(item);
        actionCount++;
        checkCounters();
    }

    /**
     * Forwards to adapter.markQueued, which queues the primary state, and counts one action toward
     * the threshold.
     */
    public void markSucceeded(VideoItem item) {
        if(adapter != null)adapter.markQueued(item);
        actionCount++;
        checkCounters();
    }

    /**
     * The progress value goes to setItemSpeed, which stores it as altPercent. index is matched
     * against entry ids, not list positions.
     */
    public void forwardProgress(int index, int progress) {
        if(adapter != null)adapter.setItemSpeed(index, progress);
    }

    /**
     * The speed argument goes to setItemProgress, which stores it as percent on the entry whose id
     * equals index.
     */
    public void forwardSpeed(int index, int speed) {
        if(adapter != null)adapter.setItemProgress(index, speed);
    }

    /**
     * Reports to MainActivity once either counter reaches its limit: 5 actions or 3 searches, or 1
     * of each when Constants.appMode is 100. Actions are tested first, and only the counter that
     * fired is reset. Example: with actionCount 5 and searchCount 3, one call reports once and
     * zeroes actionCount; searchCount stays 3 and reports on the next call.
     */
    private void checkCounters() {
        // While detached, the counters keep growing and are tested on the next call after
        // reattaching.
        if(context == null) return;

        int actionLimit = 5;
        int searchLimit = 3;

        if(Constants.appMode == 100){
            actionLimit = 1;
            searchLimit = 1;
        }

        if(actionCount >= actionLimit){
            ((MainActivity)context).onUsageThreshold();
            actionCount = 0;
        }else if(searchCount >= searchLimit){
            ((MainActivity)context).onUsageThreshold();
            searchCount = 0;
        }
    }

    @Override
    public void onGroupCollapse(int position, boolean byUser, Object payload) {

    }

    /**
     * Expanding an entry hides the soft keyboard; this reads getContext rather than the context
     * field.
     */
    @Override
    public void onGroupExpand(int position, boolean byUser, Object payload) {
        ActivityHightingClass.hideKeyboard(getContext());
    }

    /**
     * Clears the primary state of the entry whose rowId equals path and drops its audioPath;
     * partial is left as it is.
     */
    public void resetProgressFor(String path) {
        if(adapter != null)adapter.clearProgressByPath(path);
    }

    /**
     * Secondary-state counterpart: altPercent goes to 0, the alt flags are cleared and videoPath
     * is set to null.
     */
    public void resetSpeedFor(String path) {
        if(adapter != null)adapter.clearSpeedByPath(path);
    }

    /**
     * Copies only the current label and label state, which decide the label panel in bindVideo.
     */
    public void updateItemStatus(VideoItem item) {
        if(adapter != null)adapter.updateStatus(item);
    }

    // list adapter
    class VideoAdapter extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Entries in group-position order. Each carries two parallel states. The primary state
         * (queued, downloading, done, percent, audioPath) drives the play, save and share buttons.
         * The secondary state (the alt flags, altPercent, videoPath) drives the audio buttons. The
         * update methods below find an entry by its int id, except the ByPath ones, which use
         * rowId.
         */
        private final ArrayList<VideoItem> items;

        VideoAdapter() {
            items = new ArrayList<>();
            // The ids come from getGroupId and getChildId below.
            setHasStableIds(true);
        }

        /**
         * Returning false, as animateVideoChange always does, stops the item manager from toggling
         * a group on a plain tap. Groups then open and close only through onLongClick, onClick and
         * the buttons' collapse calls.
         */
        @Override
        public boolean onCheckCanExpandOrCollapseGroup(RecyclerView.ViewHolder holder, int groupPosition, int x, int y, boolean expand) {
            return animateVideoChange((VideoHolder) holder, groupPosition, x, y, expand);
        }

        @Override
        public void onBindChildViewHolder(RecyclerView.ViewHolder holder, int groupPosition, int childPosition, int viewType) {
            bindButton((ButtonHolder) holder, groupPosition, childPosition, viewType);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindGroupViewHolder(RecyclerView.ViewHolder holder, int position, int viewType) {
            bindVideo((VideoHolder) holder, position, viewType);
        }

        @Override
        public RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
            return createButtonHolder(parent, viewType);
        }

        @Override
        public RecyclerView.ViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
            return createVideoHolder(parent, viewType);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // The group id is the position itself, so position 7 has id 7 whichever entry sits
            // there.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition + 1;
        }

        @Override
        public int getGroupCount() {
            return items.size();
        }

        @Override
        public int getChildCount(int position) {
            // Every entry has the same number of child rows, one fewer than the length of
            // Constants.viewTypes; with 4 types, each entry opens 3 buttons.
            return Constants.viewTypes.length - 1;
        }

        VideoItem getVideoAt(int position) {
            // A position past the end returns null; a negative position is passed on to get, which
            // throws.
            if (items.size() > position) {
                return items.get(position);
            }
            return null;
        }

        VideoItem findVideoByPath(String path) {
            for (VideoItem item : items) {
                // Items are matched here by their string key. The status updates below match by
                // id instead.
                if (item.rowId.equals(path)) {
                    return item;
                }
            }
            return null;
        }

        void clearVideos() {
            items.clear();
            // A full refresh, since every row is gone.
            notifyDataSetChanged();
        }

        void addVideos(ArrayList<VideoItem> newItems) {
            // Both branches append at the end; on an empty list, index 0 is that end. Example: 20
            // entries plus a page of 10 puts the new ones at positions 20 to 29, so existing
            // positions, pendingPosition among them, stay valid.
            if(items.size() == 0){
                items.addAll(0, newItems);
            }else {
                items.addAll(items.size(), newItems);
            }
            notifyDataSetChanged();
        }

        /**
         * Sets the primary state to queued, with done and downloading turned off.
         */
        void markQueued(VideoItem item) {
            int index = 0;
            // index is raised for every element, matched or not, so it equals the list position.
            for (Object object : items) {
                if (object instanceof VideoItem) {
                    VideoItem current = (VideoItem) object;
                    // Only the first item with a matching id is updated. The loop stops there,
                    // and index stays aligned with the list position for notifyItemChanged.
                    if (current.id == item.id) {
                        current.queued = true;
                        current.done = false;
                        current.downloading = false;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index++;
            }
        }

        /**
         * Sets the secondary state to queued through the alt flags, matching by id.
         */
        void markDownloading(VideoItem item) {
            int index = 0;
            for (Object object : items) {
                if (object instanceof VideoItem) {
                    VideoItem current = (VideoItem) object;
                    if (current.id == item.id) {
                        current.altQueued = true;
                        current.altDone = false;
                        current.altDownloading = false;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index++;
            }
        }

        /**
         * Sets the primary state to downloading. The incoming item's paths, stream URL, extra
         * data, info, label state and payload replace the stored ones; percent is left as it is.
         */
        void markComplete(VideoItem item) {
            int index = 0;
            for (Object object : items) {
                if (object instanceof VideoItem) {
                    VideoItem current = (VideoItem) object;
                    if (current.id == item.id) {
                        current.downloading = true;
                        current.queued = false;
                        current.done = false;
                        current.audioPath = item.audioPath;
                        current.streamUrl = item.streamUrl;
                        current.extra = item.extra;
                        current.info = item.info;
                        current.currentLabel = item.currentLabel;
                        current.warningLabels = item.warningLabels;
                        current.highlightLabels = item.highlightLabels;
                        current.labelState = item.labelState;
                        current.labelCount = item.labelCount;
                        current.payload = item.payload;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index++;
            }
        }

        /**
         * Sets the secondary state to downloading; videoPath is the only field copied.
         */
        void applyItemUpdate(VideoItem item) {
            int index = 0;
            for (Object object : items) {
                if (object instanceof VideoItem) {
                    VideoItem current = (VideoItem) object;
                    if (current.id == item.id) {
                        current.altDownloading = true;
                        current.altQueued = false;
                        current.altDone = false;
                        current.videoPath = item.videoPath;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index++;
            }
        }

        /**
         * Writes percent, the primary progress, on the first entry whose id equals index.
         */
        void setItemProgress(int index, int percent) {
            int idx = 0;
            for (Object obj : items) {
                if (obj instanceof VideoItem) {
                    VideoItem item = (VideoItem) obj;
                    if (item.id == index) {
                        item.percent = percent;
                        notifyItemChanged(idx);
                        break;
                    }
                }
                idx++;
            }
        }

        /**
         * Same lookup, writing altPercent, the secondary progress shown on the audio save button.
         */
        void setItemSpeed(int index, int percent) {
            int idx = 0;
            for (Object obj : items) {
                if (obj instanceof VideoItem) {
                    VideoItem item = (VideoItem) obj;
                    if (item.id == index) {
                        item.altPercent = percent;
                        notifyItemChanged(idx);
                        break;
                    }
                }
                idx++;
            }
        }

        /**
         * Returns the primary state to idle without zeroing percent, and sets partial when some
         * progress existed. Example: percent 40 sets partial true, and the row shows the play
         * button again. partial is not cleared here.
         */
        void markFinished(VideoItem item) {
            int index = 0;
            for (VideoItem element : items) {
                if (element.id == item.id) {
                    if(element.percent > 0) {
                        element.partial = true;
                    }
                    element.downloading = false;
                    element.done = false;
                    element.queued = false;
                    element.audioPath = item.audioPath;
                    element.currentLabel = item.currentLabel;
                    notifyItemChanged(index);
                    break;
                }
                index++;
            }
        }

        /**
         * Secondary counterpart of markFinished. It writes the same partial flag, so partial alone
         * does not tell which state was interrupted.
         */
        void resetPending(VideoItem item) {
            int index = 0;
            for (VideoItem element : items) {
                if (element.id == item.id) {
                    if(element.altPercent > 0) {
                        element.partial = true;
                    }
                    element.altDownloading = false;
                    element.altDone = false;
                    element.altQueued = false;
                    element.videoPath = item.videoPath;
                    notifyItemChanged(index);
                    break;
                }
                index++;
            }
        }

        /**
         * Returns the primary state to idle with percent 0; audioPath and the current label come
         * from the given item.
         */
        void resetProgress(VideoItem item) {
            int index = 0;
            for (Object object : items) {
                if (object instanceof VideoItem) {
                    VideoItem current = (VideoItem) object;
                    if (current.id == item.id) {
                        current.percent = 0;
                        current.downloading = false;
                        current.done = false;
                        current.queued = false;
                        current.audioPath = item.audioPath;
                        current.currentLabel = item.currentLabel;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index++;
            }
        }

        /**
         * Returns the secondary state to idle with altPercent 0; videoPath comes from the given
         * item.
         */
        void resetSpeed(VideoItem item) {
            int index = 0;
            for (Object object : items) {
                if (object instanceof VideoItem) {
                    VideoItem current = (VideoItem) object;
                    if (current.id == item.id) {
                        current.altPercent = 0;
                        current.altDownloading = false;
                        current.altDone = false;
                        current.altQueued = false;
                        current.videoPath = item.videoPath;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index++;
            }
        }

        /**
         * Sets the primary state to done at 100 percent, which bindVideo shows as the share
         * button.
         */
        void markStopped(VideoItem item) {
            int index = 0;
            for (Object object : items) {
                if (object instanceof VideoItem) {
                    VideoItem current = (VideoItem) object;
                    if (current.id == item.id) {
                        current.percent = 100;
                        current.downloading = false;
                        current.done = true;
                        current.queued = false;
                        current.audioPath = item.audioPath;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index++;
            }
        }

        /**
         * Sets the secondary state to done at 100 percent, shown as the audio share button when
         * Constants.showSecondaryRow is set.
         */
        void markSucceeded(VideoItem item) {
            int index = 0;
            for (Object object : items) {
                if (object instanceof VideoItem) {
                    VideoItem current = (VideoItem) object;
                    if (current.id == item.id) {
                        current.altPercent = 100;
                        current.altDownloading = false;
                        current.altDone = true;
                        current.altQueued = false;
                        current.videoPath = item.videoPath;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index++;
            }
        }

        /**
         * Matches by calling equals on each stored rowId, so stored entries need a non-null rowId.
         * A null path matches nothing.
         */
        void clearProgressByPath(String path) {
            int index = 0;
            for (Object object : items) {
                if (object instanceof VideoItem) {
                    VideoItem current = (VideoItem) object;
                    if (current.rowId.equals(path)) {
                        current.percent = 0;
                        current.downloading = false;
                        current.done = false;
                        current.queued = false;
                        current.audioPath = null;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index++;
            }
        }

        /**
         * Secondary counterpart of clearProgressByPath, also matching by rowId.
         */
        void clearSpeedByPath(String path) {
            int index = 0;
            for (Object object : items) {
                if (object instanceof VideoItem) {
                    VideoItem current = (VideoItem) object;
                    if (current.rowId.equals(path)) {
                        current.altPercent = 0;
                        current.altDownloading = false;
                        current.altDone = false;
                        current.altQueued = false;
                        current.videoPath = null;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index++;
            }
        }

        /**
         * Only the label fields change; bindVideo uses them to choose between the status panel and
         * the label panel.
         */
        void updateStatus(VideoItem item) {
            int index = 0;
            for (Object object : items) {
                if (object instanceof VideoItem) {
                    VideoItem current = (VideoItem) object;
                    if (current.id == item.id) {
                        current.currentLabel = item.currentLabel;
                        current.labelState = item.labelState;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index++;
            }
        }

        /**
         * A tap on the card, whose tag bindVideo sets to the group position, only collapses an
         * open entry; it never expands one.
         */
        @Override
        public void onClick(View v) {
            if(v.getTag() != null && (v.getTag() instanceof Integer)){
                int index = (int) v.getTag();
                if (selectionManager.isGroupExpanded(index)) {
                    selectionManager.collapseGroup(index);
                }
            }
        }

        /**
         * Only a long press on the play button toggles its entry open or closed. The card also
         * reports here, but its id fails the first test and the press is not consumed.
         */
        @Override
        public boolean onLongClick(View v) {
            if (v.getId() == R.id.my_phonated) {
                if(v.getTag() != null && (v.getTag() instanceof Integer)){

                    int index = (int) v.getTag();
                    VideoItem item = adapter.getVideoAt(index);

                    // An entry whose primary state is queued, downloading or done keeps its choice
                    // rows closed. The press is still consumed, so no click follows it.
                    if(item.done || item.downloading || item.queued){
                        return true;
                    }

                    if (selectionManager.isGroupExpanded(index)) {
                        selectionManager.collapseGroup(index);
                    } else {
                        selectionManager.expandGroup(index);
                    }

                    return true;
                }
            }
            return false;
        }

        /**
         * Inflates one card per entry; the adapter serves as both its click and long-click
         * listener.
         */
        public VideoHolder createVideoHolder(ViewGroup parent, int viewType) {
            View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_subreptions, parent, false);
            ((CardView) cellView).setCardBackgroundColor(backgroundColor);
            return new VideoHolder(cellView, context, this, this);
        }

        /**
         * Child rows are built in code: a card wrapping one button that fills it, where -1 and -2
         * are MATCH_PARENT and WRAP_CONTENT. The button must stay the card's first child, because
         * ButtonHolder reads it at index 0.
         */
        public ButtonHolder createButtonHolder(ViewGroup parent, int viewType) {
            CardView cardView = new CardView(context);
            cardView.setLayoutParams(new AbsListView.LayoutParams(-1, -2));

            AppCompatButton button = new AppCompatButton(context);
            button.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
            cardView.addView(button);

            // Child buttons always use the idle tint, whatever the entry's state.
            ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(tintColors[0]));
            cardView.setCardBackgroundColor(backgroundColor);

            return new ButtonHolder(cardView);
        }

        /**
         * Maps one entry's fields onto a reused holder. The state checks run in the order done,
         * queued, downloading, so when several flags are true the earlier one decides which button
         * shows.
         */
        @SuppressLint("SetTextI18n")
        public void bindVideo(VideoHolder holder, int position, int viewType) {
            VideoItem item = getVideoAt(position);
            // A position past the end of items leaves the holder as it was.
            if(item == null)return;

            // The tags carry the group position for the adapter's onClick and onLongClick.
            holder.card.setTag(position);
            holder.playButton.setTag(position);
            holder.detailsButton.setTag(position);
            holder.nameView.setText(item.title);
            // progress is cast to int for the bar, and the bar is hidden while progress is exactly
            // 0.
            holder.progressBar.setProgress((int) item.progress);

            if (item.progress == 0) {
                holder.progressBar.setVisibility(View.INVISIBLE);
            } else {
                holder.progressBar.setVisibility(View.VISIBLE);
            }

            holder.sizeView.setText(item.size);
            holder.durationView.setText(item.duration);

            // Restores the field from the activity if onDetach cleared it while rows were still
            // being bound.
            if(context == null)context = getActivity();

            if (item.thumbnailUrl != null && !item.thumbnailUrl.isEmpty()) {
                // A failed load shows the system warning icon, the same one used when there is no
                // URL.
                com.squareup.picasso.Picasso.get().load(item.thumbnailUrl).error(android.R.drawable.stat_sys_warning).into(holder.thumbnail);
            } else {
                holder.thumbnail.setImageResource(android.R.drawable.stat_sys_warning);
            }

            holder.detailsButton.setVisibility(View.VISIBLE);

            // The active entry always shows the status panel with the active caption, and its
            // label state is ignored.
            if(item.active){
                if(holder.videoPanel.getVisibility() != View.VISIBLE){
                    holder.videoPanel.setVisibility(View.VISIBLE);
                    holder.audioPanel.setVisibility(View.GONE);
                }
                holder.detailsButton.setText(Constants.activeText + " " + Constants.statusSuffix);
                holder.titleView.setText(StringDecoder.getInstance().decrypt(context.getString(R.string.str_behindhand)));
            }else{
                // For an inactive entry, a panel flips only when the target panel is not already
                // showing. With no labels, or with Constants.useSplitPanel off, the status panel
                // shows. With current label 2 and split panels on, the label panel shows instead.
                if(holder.videoPanel.getVisibility() != View.VISIBLE && ((item.currentLabel == -1 && item.warningLabels.size() == 0 && item.highlightLabels.size() == 0) || !Constants.useSplitPanel)){
                    holder.audioPanel.setVisibility(View.GONE);
                    holder.videoPanel.setVisibility(View.VISIBLE);
                    holder.titleView.setText(item.statusText);
                }else if(holder.audioPanel.getVisibility() != View.VISIBLE && ((item.currentLabel != -1 || item.warningLabels.size() > 0 || item.highlightLabels.size() > 0) && Constants.useSplitPanel)){
                    holder.videoPanel.setVisibility(View.GONE);
                    holder.audioPanel.setVisibility(View.VISIBLE);
                }

                // A pending entry, as set by toggleHighlight, gets the pending caption until it
                // becomes active or the mark is cleared.
                if(item.pending){
                    holder.detailsButton.setText(Constants.secondButtonText + " " + Constants.statusSuffix);
                    holder.titleView.setText(StringDecoder.getInstance().decrypt(context.getString(R.string.str_behindhand)));
                }else {
                    holder.titleView.setText(item.statusText);
                    holder.detailsButton.setText(Constants.thirdButtonText + " " + Constants.altStatusSuffix);
                }
            }

            // Compact rows lowercase the title and strip a decoded substring from it, and show
            // only the primary state.
            if(Settings.getInstance(context).compactMode){
                holder.nameView.setText(item.title.toLowerCase().replace(StringDecoder.getInstance().decrypt(context.getString(R.string.str_endometrioses)), ""));

                if (item.done) {
                    showShareButton(holder);
                } else if (item.queued) {
                    showSaveButton(holder);
                    holder.saveButton.setText(Constants.actionPrefix + Constants.secondButtonText);
                } else if (item.downloading) {
                    // The save button is made visible only when it is hidden; its caption is then
                    // refreshed with the current percent, so percent 42 puts 42 between
                    // pendingText and percentSuffix.
                    if(holder.saveButton.getVisibility() != View.VISIBLE) {
                        showSaveButton(holder);
                    }
                    holder.saveButton.setText(Constants.actionPrefix + Constants.pendingText + " " + item.percent + Constants.percentSuffix);
                } else {
                    showDefaultPanel(holder);
                }
            }else {
                if (item.done) {
                    showShareButton(holder);
                } else if (item.queued) {
                    showSaveButton(holder);
                    holder.saveButton.setText(Constants.actionPrefix + Constants.secondButtonText);
                } else if (item.downloading) {
                    if(holder.saveButton.getVisibility() != View.VISIBLE) {
                        showSaveButton(holder);
                    }
                    holder.saveButton.setText(Constants.actionPrefix + Constants.pendingText + " " + item.percent + Constants.percentSuffix);
                } else {
                    showDefaultPanel(holder);
                }

                // The secondary buttons follow the same done, queued, downloading order, using the
                // alt flags and altPercent.
                if(Constants.showSecondaryRow) {
                    if (item.altDone) {
                        showAudioShareButton(holder);
                    } else if (item.altQueued) {
                        showAudioSaveButton(holder);
                        holder.audioSaveButton.setText(Constants.altActionPrefix + Constants.secondButtonText);
                    } else if (item.altDownloading) {
                        if(holder.audioSaveButton.getVisibility() != View.VISIBLE) {
                            showAudioSaveButton(holder);
                        }
                        holder.audioSaveButton.setText(Constants.altActionPrefix + Constants.pendingText + " " + item.altPercent + Constants.percentSuffix);
                    } else {
                        showAudioButton(holder);
                    }
                }

                // This test runs after the panel choice above and can hide the label panel again.
                // showHighlights paints the labels and may schedule the panel to close.
                if((item.currentLabel != -1 || item.warningLabels.size() > 0 || item.highlightLabels.size() > 0) && !item.active && Constants.useSplitPanel){
                    if(holder.audioPanel.getVisibility() != View.VISIBLE){
                        holder.audioPanel.setVisibility(View.VISIBLE);
                    }
                    showHighlights(holder, item, position);
                }else{
                    holder.audioPanel.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Binds one choice button. Its caption ends in the id from getChildId. A click sends the
         * entry to the service with action 1 and that id, then closes the entry.
         */
        public void bindButton(ButtonHolder holder, final int position, final int childPosition, int viewType) {
            // The id is childPosition + 1, taken from getChildId. For example, the first child
            // gets 1.
            final int id = (int) getChildId(position, childPosition);
            holder.button.setText(StringDecoder.getInstance().decrypt(getString(R.string.str_upwind)) + " " + id);
            // Looked up at bind time, so a click sends the entry that held this position when the
            // row was bound.
            final VideoItem item = VideoListFragment.this.adapter.getVideoAt(position);
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ActivityGalleinsEdited.class);
                    intent.putExtra(Constants.extraItem, item);
                    intent.putExtra(Constants.extraPosition, id);
                    intent.putExtra(Constants.extraAction, 1);
                    context.startService(intent);
                    selectionManager.collapseGroup(position);
                }
            });

            // The button is enabled only while the entry's primary state is idle.
            if (!item.queued && !item.downloading && !item.done) {
                if (!holder.button.isEnabled()) {
                    holder.button.setEnabled(true);
                    // The refresh is posted rather than called, because the recycler is still
                    // binding this row. It is posted only when the enabled state actually changed,
                    // so the rebind it causes finds the state matching and posts nothing more.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            selectionManager.notifyChildItemChanged(position, childPosition);
                        }
                    });
                }
            } else if (holder.button.isEnabled()) {
                holder.button.setEnabled(false);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        selectionManager.notifyChildItemChanged(position, childPosition);
                    }
                });
            }
        }

        /**
         * Colors label views by index: highlight indices green, then warning indices red, so an
         * index in both lists ends red. The current label then gets the shared progress animation.
         * Every index must fall within the six labelViews.
         */
        private void showHighlights(final VideoHolder holder, final VideoItem item, final int position) {
            boolean closeAudioPanel;
            closeAudioPanel = true;
            for(int index = 0; index < item.highlightLabels.size(); index++){
                holder.labelViews[item.highlightLabels.get(index)].setBackgroundDrawable(Constants.bgGreen);
            }

            for(int index = 0; index < item.warningLabels.size(); index++){
                holder.labelViews[item.warningLabels.get(index)].setBackgroundDrawable(Constants.bgRed);
            }

            if(item.currentLabel > -1){
                Constants.progressAnim.stop();
                holder.labelViews[item.currentLabel].setBackgroundDrawable(Constants.progressAnim);
                Constants.progressAnim.start();
                closeAudioPanel = false;
            }

            // With no current label, the label panel closes after 2 seconds. currentLabel is set
            // to -1 and the labels are dropped, so the next bind keeps the panel hidden.
            if(closeAudioPanel){
                holder.audioPanel.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holder.audioPanel.setVisibility(View.GONE);
                        item.currentLabel = -1;
                        item.warningLabels.clear();
                        item.highlightLabels.clear();
                        adapter.notifyItemChanged(position);
                    }
                }, 2000);
            }
        }

        /**
         * Each of these three helpers leaves exactly one of the play, save and share buttons
         * visible.
         */
        private void showDefaultPanel(VideoHolder viewHolder) {
            viewHolder.playButton.setVisibility(View.VISIBLE);
            viewHolder.saveButton.setVisibility(View.GONE);
            viewHolder.shareButton.setVisibility(View.GONE);
        }

        private void showSaveButton(VideoHolder viewHolder) {
            viewHolder.playButton.setVisibility(View.GONE);
            viewHolder.saveButton.setVisibility(View.VISIBLE);
            viewHolder.shareButton.setVisibility(View.GONE);
        }

        private void showShareButton(VideoHolder viewHolder) {
            viewHolder.playButton.setVisibility(View.GONE);
            viewHolder.saveButton.setVisibility(View.GONE);
            viewHolder.shareButton.setVisibility(View.VISIBLE);
        }

        /**
         * These three helpers do the same for the audio, audio save and audio share buttons.
         */
        private void showAudioButton(VideoHolder viewHolder) {
            viewHolder.audioButton.setVisibility(View.VISIBLE);
            viewHolder.audioSaveButton.setVisibility(View.GONE);
            viewHolder.audioShareButton.setVisibility(View.GONE);
        }

        private void showAudioSaveButton(VideoHolder viewHolder) {
            viewHolder.audioButton.setVisibility(View.GONE);
            viewHolder.audioSaveButton.setVisibility(View.VISIBLE);
            viewHolder.audioShareButton.setVisibility(View.GONE);
        }

        private void showAudioShareButton(VideoHolder viewHolder) {
            viewHolder.audioButton.setVisibility(View.GONE);
            viewHolder.audioSaveButton.setVisibility(View.GONE);
            viewHolder.audioShareButton.setVisibility(View.VISIBLE);
        }

        /**
         * Always false; see onCheckCanExpandOrCollapseGroup.
         */
        public boolean animateVideoChange(VideoHolder holder, int groupPosition, int x, int y, boolean expand) {
            return false;
        }
    }

    /**
     * Holder for a choice row. It expects a ViewGroup whose first child is an AppCompatButton, as
     * createButtonHolder builds it.
     */
    static class ButtonHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder {
        AppCompatButton button;

        ButtonHolder(View btnView) {
            super(btnView);
            this.button = (AppCompatButton) ((ViewGroup) btnView).getChildAt(0);
        }
    }

    /**
     * Group-row holder. As an inner class, it reads the fragment's adapter, selectionManager and
     * pendingPosition directly. Its own onClick and onLongClick are empty; the listeners in use
     * are passed in or set in the constructor.
     */
    class VideoHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final AppCompatButton audioButton;
        final AppCompatButton audioSaveButton;
        final AppCompatButton audioShareButton;
        final CardView card;
        final AppCompatButton detailsButton;
        final TextView durationView;
        final ImageView thumbnail;
        final Context context;
        final AppCompatButton playButton;
        final AppCompatButton saveButton;
        final TextView nameView;
        final ProgressBar progressBar;
        final AppCompatButton shareButton;
        final TextView sizeView;
        final TextView[] labelViews;
        final TextView titleView;
        final LinearLayout videoPanel;
        final LinearLayout audioPanel;

        @Override
        public void onClick(View clicked) {

        }

        @Override
        public boolean onLongClick(View clicked) {
            return false;
        }

        VideoHolder(View view, Context context, View.OnClickListener listener, View.OnLongClickListener longClickListener) {
            super(view);

            this.context = context;
            this.card = (CardView) view;
            // Both card listeners are the adapter's, which collapse or toggle by the card's tag.
            this.card.setOnClickListener(listener);
            this.card.setOnLongClickListener(longClickListener);
            thumbnail = (ImageView) view.findViewById(R.id.v_successfully);
            this.playButton = (AppCompatButton) view.findViewById(R.id.my_phonated);
            this.playButton.setClickable(true);
            this.playButton.setLongClickable(true);
            // A long press on the play button goes to the adapter's onLongClick, which toggles the
            // choice rows.
            this.playButton.setOnLongClickListener(longClickListener);
            this.saveButton = (AppCompatButton) view.findViewById(R.id.v_overmelts);
            this.shareButton = (AppCompatButton) view.findViewById(R.id.my_mismates);
            this.audioButton = (AppCompatButton) view.findViewById(R.id.custom_privileging);
            this.audioSaveButton = (AppCompatButton) view.findViewById(R.id.custom_crestfallennesses);
            this.audioShareButton = (AppCompatButton) view.findViewById(R.id.view_iodinated);
            this.detailsButton = (AppCompatButton) view.findViewById(R.id.m_mahlsticks);
            this.detailsButton.setClickable(true);
            this.detailsButton.setLongClickable(true);
            this.detailsButton.setOnLongClickListener(longClickListener);
            // The six label views, addressed by the label numbers held in the entries' highlight,
            // warning and current-label fields.
            TextView[] textViews = new TextView[6];
            textViews[0] = (TextView) view.findViewById(R.id.my_senhor);
            textViews[1] = (TextView) view.findViewById(R.id.v_portapacks);
            textViews[2] = (TextView) view.findViewById(R.id.my_gated);
            textViews[3] = (TextView) view.findViewById(R.id.view_oviduct);
            textViews[4] = (TextView) view.findViewById(R.id.v_mindsets);
            textViews[5] = (TextView) view.findViewById(R.id.my_southeastern);
            this.labelViews = textViews;
            // setAllCaps exists from API 14 on.
            if (Build.VERSION.SDK_INT >= 14) {
                this.playButton.setAllCaps(false);
                this.saveButton.setAllCaps(false);
                this.shareButton.setAllCaps(false);
                this.audioButton.setAllCaps(false);
                this.audioSaveButton.setAllCaps(false);
                this.audioShareButton.setAllCaps(false);
                this.detailsButton.setAllCaps(false);
            }

            this.playButton.setTypeface(Constants.buttonTypeface);
            this.saveButton.setTypeface(Constants.buttonTypeface);
            this.shareButton.setTypeface(Constants.buttonTypeface);
            this.audioButton.setTypeface(Constants.buttonTypeface);
            this.audioSaveButton.setTypeface(Constants.buttonTypeface);
            this.audioShareButton.setTypeface(Constants.buttonTypeface);
            this.detailsButton.setTypeface(Constants.buttonTypeface);

            // Tint index 0 goes to the idle and details buttons, 1 to save and 2 to share; the
            // secondary buttons below use the same scheme.
            ViewCompat.setBackgroundTintList(this.detailsButton, ColorStateList.valueOf(tintColors[0]));
            ViewCompat.setBackgroundTintList(this.playButton, ColorStateList.valueOf(tintColors[0]));
            ViewCompat.setBackgroundTintList(this.saveButton, ColorStateList.valueOf(tintColors[1]));
            ViewCompat.setBackgroundTintList(this.shareButton, ColorStateList.valueOf(tintColors[2]));

            this.shareButton.setText(Constants.actionPrefix + " " + Constants.thirdButtonText);
            this.audioShareButton.setText(Constants.altActionPrefix + " " + Constants.thirdButtonText);
            this.saveButton.setText(Constants.actionPrefix + " " + Constants.secondButtonText);
            this.audioSaveButton.setText(Constants.altActionPrefix + " " + Constants.secondButtonText);
            this.playButton.setText(Constants.actionPrefix + " " + Constants.firstButtonText);
            this.audioButton.setText(Constants.altActionPrefix + " " + Constants.firstButtonText);

            ViewCompat.setBackgroundTintList(this.audioButton, ColorStateList.valueOf(tintColors[0]));
            ViewCompat.setBackgroundTintList(this.audioSaveButton, ColorStateList.valueOf(tintColors[1]));
            ViewCompat.setBackgroundTintList(this.audioShareButton, ColorStateList.valueOf(tintColors[2]));

            TextView dummyText = (TextView) view.findViewById(R.id.v_semidiameters);
            dummyText.setText(Constants.placeholderText);

            // Each label starts grey, with the label prefix combined with its index as text.
            for(int index = 0; index < labelViews.length; index++){
                labelViews[index].setText(String.valueOf(Constants.labelPrefix + index));
                labelViews[index].setBackgroundDrawable(Constants.bgGrey);
            }

            // Compact rows hide the play, audio and details buttons. view is the card, so the
            // listener below replaces the adapter's collapse listener, and a tap opens the video.
            if(Settings.getInstance(this.context).compactMode){
                playButton.setVisibility(View.GONE);
                audioButton.setVisibility(View.GONE);
                detailsButton.setVisibility(View.GONE);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openVideo(getGroupPosition());
                    }
                });
            }

            ((AppCompatButton) view.findViewById(R.id.my_mismates)).setOnClickListener(new View.OnClickListener() {
                // Each handler below reads the group position at click time, not bind time, so it
                // stays correct after entries above open or close. The share button opens the
                // entry's primary file.
                public void onClick(View clicked) {
                    openSubtitles(getGroupPosition(), VideoListFragment.this.context);
                }
            });

            ((AppCompatButton) view.findViewById(R.id.v_overmelts)).setOnClickListener(new View.OnClickListener() {
                // The save button sends the entry to the service with action 9, without the checks
                // the confirm methods make.
                public void onClick(View clicked) {
                    startVideoDownload(getGroupPosition(), VideoListFragment.this.context);
                }
            });

            ((AppCompatButton) view.findViewById(R.id.my_phonated)).setOnClickListener(new View.OnClickListener() {
                // The play button runs the confirmation path for action 1 and closes the entry's
                // choice rows.
                public void onClick(View clicked) {
                    confirmAudioDownload(getGroupPosition(), VideoListFragment.this.context);
                    selectionManager.collapseGroup(getGroupPosition());
                }
            });

            ((AppCompatButton) view.findViewById(R.id.view_iodinated)).setOnClickListener(new View.OnClickListener() {
                // The secondary share button opens the entry's videoPath file.
                public void onClick(View clicked) {
                    playVideo(getGroupPosition(), VideoListFragment.this.context);
                }
            });

            ((AppCompatButton) view.findViewById(R.id.custom_crestfallennesses)).setOnClickListener(new View.OnClickListener() {
                // The secondary save button sends the entry with action 10.
                public void onClick(View clicked) {
                    startAudioDownload(getGroupPosition(), VideoListFragment.this.context);
                }
            });

            ((AppCompatButton) view.findViewById(R.id.custom_privileging)).setOnClickListener(new View.OnClickListener() {
                // The secondary idle button runs the confirmation path for action 2.
                public void onClick(View clicked) {
                    confirmVideoDownload(getGroupPosition(), VideoListFragment.this.context);
                }
            });

            // A tap toggles the pending mark using the top play request; the long press below does
            // the same with the alternate request. Exceptions from either are printed and ignored.
            detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        toggleHighlight(getGroupPosition(), VideoHolder.this.context, true);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });

            detailsButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        toggleHighlight(getGroupPosition(), VideoHolder.this.context, false);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                    return true;
                }
            });

            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    openVideo(getGroupPosition());
                }
            });

            titleView = (TextView) view.findViewById(R.id.view_romaines);
            nameView = (TextView) view.findViewById(R.id.my_swanlike);
            progressBar = (ProgressBar) view.findViewById(R.id.v_mayapples);
            // The bar's drawable is built once per holder in Constants.progressColor.
            progressBar.setProgressDrawable(ActivityHightingClass.createProgressDrawable(this.context, Constants.progressColor));
            sizeView = (TextView) view.findViewById(R.id.v_reverberation);
            durationView = (TextView) view.findViewById(R.id.view_squelcher);
            videoPanel = (LinearLayout) view.findViewById(R.id.v_cebid);
            audioPanel = (LinearLayout) view.findViewById(R.id.v_presentisms);
        }

        /** The entry's group position: the layout position also counts the open choice rows. */
        int getGroupPosition() {
            return com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager.getPackedPositionGroup(selectionManager.getExpandablePosition(getLayoutPosition()));
        }

        /**
         * Hands the entry to MainActivity to play, with the current pendingPosition: through
         * requestPlay when top is true and requestPlayAlternate otherwise. A result equal to false
         * sets pendingPosition to -1 but leaves the entry's pending flag set.
         */
        private void playOrDownload(final VideoItem item, Context context, final int position, boolean top) {
            ResultCallback callback = new ResultCallback() {
                @Override
                public void onResult(Object result) {

                    if(result.equals(false)){
                        pendingPosition = -1;
                    }
                }

                @Override
                public void onFinished() {

                }
            };

            if(top){
                ((MainActivity) context).requestPlay(item, callback, adapter, pendingPosition);
            }else{
                ((MainActivity) context).requestPlayAlternate(item, callback, adapter, pendingPosition);
            }

            // Rebinds the row only when the entry already has a stream URL.
            if(item.streamUrl != null && !item.streamUrl.equals("")){
                ActivityHightingClass.notifyAdapterItemChanged(adapter, position);
            }
        }

        /**
         * Toggles the single pending mark. Example: with entry 3 pending, acting on entry 5 clears
         * entry 3's pending, active and mark fields, marks 5 pending and requests playback. Acting
         * on 5 again clears it, sets pendingPosition to -1 and resets the player.
         */
        private void toggleHighlight(int position, Context context, boolean top) {

            if(pendingPosition == position){
                clearPendingSelection();
                ((MainActivity)context).resetPlayer(true);
            }else{

                if(pendingPosition > -1){
                    // The old position is still valid: pages only append, and the list is emptied
                    // only in setLoading, which also sets pendingPosition to -1.
                    VideoItem prevItem = adapter.getVideoAt(pendingPosition);
                    prevItem.pending = false;
                    prevItem.active = false;
                    prevItem.firstMark = 0;
                    prevItem.secondMark = 0;

                    ActivityHightingClass.notifyAdapterItemChanged(adapter, pendingPosition);
                    ActivityHightingClass.notifyAdapterItemChanged(adapter, position);
                }

                pendingPosition = position;

                VideoItem item = adapter.getVideoAt(position);
                item.pending = true;
                ActivityHightingClass.notifyAdapterItemChanged(adapter, position);

                playOrDownload(item, context, position, top);
            }
        }

        /**
         * Passes only the entry's title to MainActivity.
         */
        private void openVideo(int index) {
            ((MainActivity)context).openVideo(adapter.getVideoAt(index).title);
        }
    }

    /**
     * Opens the entry's videoPath file. With Constants.localPlayback, it goes to MainActivity's
     * player. Otherwise an ACTION_VIEW intent shares it through FileProvider; any failure shows a
     * toast and falls back to MainActivity's player.
     */
    private void playVideo(int index, Context context) {
        if(Constants.localPlayback){
            // A blank item that carries only the path.
            VideoItem item = new VideoItem("");
            item.videoPath = adapter.getVideoAt(index).videoPath;
            ((MainActivity)context).openInPlayer(item);
        }else {
            try {
                Intent opener = new Intent(Intent.ACTION_VIEW);
                File videoFile = new File(adapter.getVideoAt(index).videoPath);

                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI. The
                // authority must match a FileProvider the app declares.
                opener.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                opener.setDataAndType(FileProvider.getUriForFile(context, "com.krac.elvilor" + Constants.authoritySuffix, videoFile), Constants.videoMimeType);

                context.startActivity(opener);
            }catch (Exception ex){
                Toast.makeText(context, Constants.videoOpenError, Toast.LENGTH_SHORT).show();
                ex.printStackTrace();

                VideoItem item = new VideoItem("");
                item.videoPath = adapter.getVideoAt(index).videoPath;
                ((MainActivity)context).openInPlayer(item);
            }
        }
    }

    /**
     * The same flow for the entry's audioPath file, using Constants.audioMimeType and
     * audioOpenError.
     */
    private void openSubtitles(int index, Context context) {
        if(Constants.localPlayback){
            VideoItem item = new VideoItem("");
            item.audioPath = adapter.getVideoAt(index).audioPath;
            ((MainActivity)context).openInPlayer(item);
        }else {
            try {
                Intent opener = new Intent(Intent.ACTION_VIEW);
                File textFile = new File(adapter.getVideoAt(index).audioPath);

                opener.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                opener.setDataAndType(FileProvider.getUriForFile(context, "com.krac.elvilor" + Constants.authoritySuffix, textFile), Constants.audioMimeType);
                context.startActivity(opener);

            } catch (Exception ex) {
                Toast.makeText(context, Constants.audioOpenError, Toast.LENGTH_SHORT).show();
                ex.printStackTrace();

                VideoItem item = new VideoItem("");
                item.audioPath = adapter.getVideoAt(index).audioPath;
                ((MainActivity) context).openInPlayer(item);
            }
        }
    }

    /**
     * Sends the entry to the service with action 9, with no permission check or countdown.
     */
    private void startVideoDownload(int location, Context context) {
        Intent intent = new Intent(context, ActivityGalleinsEdited.class);
        intent.putExtra(Constants.extraItem, VideoListFragment.this.adapter.getVideoAt(location));
        intent.putExtra(Constants.extraAction, 9);
        context.startService(intent);
    }

    /**
     * The same, with action 10.
     */
    private void startAudioDownload(int location, Context context) {
        Intent intent = new Intent(context, ActivityGalleinsEdited.class);
        intent.putExtra(Constants.extraItem, VideoListFragment.this.adapter.getVideoAt(location));
        intent.putExtra(Constants.extraAction, 10);
        context.startService(intent);
    }

    /**
     * Gates the action-2 request in order. A title containing a decoded marker gets only an info
     * dialog. A missing storage permission is requested with code 3, and nothing starts. When
     * MainActivity requires a wait, a countdown runs first; otherwise the service starts at once.
     */
    private void confirmVideoDownload(final int i, final Context context) {
        if(adapter.getVideoAt(i).title.contains(StringDecoder.getInstance().decrypt(context.getString(R.string.str_gluconeogeneses)))){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(StringDecoder.getInstance().decrypt(context.getString(R.string.str_plutocratic)));
            builder.setMessage(StringDecoder.getInstance().decrypt(context.getString(R.string.str_representations)));
            builder.setPositiveButton(context.getString(android.R.string.ok), null);
            builder.show();
        }else if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == -1) {
            ActivityCompat.requestPermissions((MainActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        } else {
            if(((MainActivity) context).requiresWait) {
                // the download starts once the countdown dialog is dismissed
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The service is started from the dismiss listener, and the dialog is not
                // cancelable, so the request goes out only when the countdown dismisses the
                // dialog.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        Intent intent = new Intent(context, ActivityGalleinsEdited.class);
                        intent.putExtra(Constants.extraItem, VideoListFragment.this.adapter.getVideoAt(i));
                        intent.putExtra(Constants.extraAction, 2);
                        context.startService(intent);
                    }
                });

                final AlertDialog dialog;
                builder.setCancelable(false);
                builder.setTitle(StringDecoder.getInstance().decrypt(context.getString(R.string.str_plutocratic)));
                builder.setMessage(StringDecoder.getInstance().decrypt(context.getString(R.string.str_cutesiest)));
                builder.setPositiveButton(context.getString(android.R.string.ok), null);
                // Created rather than shown by the builder, so the runnable and the show call
                // below share this dialog.
                dialog = builder.create();

                // One tick per second. The count is set to 10; the first tick, a second after
                // showing, prints 10 and lowers it. The tick that finds 0, eleven seconds in,
                // dismisses the dialog.
                final Runnable runnable = new Runnable() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run() {
                        if (countdownSeconds <= 0) {
                            dialog.dismiss();
                        } else {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(context.getString(android.R.string.ok) + Constants.countdownPrefix + String.valueOf(countdownSeconds) + Constants.countdownSuffix);
                            countdownSeconds--;
                            handler.postDelayed(this, 1000);
                        }
                    }
                };

                // getButton returns the positive button only after show, so the button is disabled
                // after showing; it stays disabled for the whole countdown.
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                countdownSeconds = 10;
                handler.postDelayed(runnable, 1000);
            }else {
                Intent serviceIntent = new Intent(context, ActivityGalleinsEdited.class);
                serviceIntent.putExtra(Constants.extraItem, VideoListFragment.this.adapter.getVideoAt(i));
                serviceIntent.putExtra(Constants.extraAction, 2);
                context.startService(serviceIntent);
            }
        }
    }

    /**
     * Same gates as confirmVideoDownload, requesting action 1 instead. Only the immediate path
     * clears the entry's resolvedData and skips an entry that is null.
     */
    private void confirmAudioDownload(final int i, final Context context) {
        if(adapter.getVideoAt(i).title.contains(StringDecoder.getInstance().decrypt(context.getString(R.string.str_gluconeogeneses)))){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(StringDecoder.getInstance().decrypt(context.getString(R.string.str_plutocratic)));
            builder.setMessage(StringDecoder.getInstance().decrypt(context.getString(R.string.str_representations)));
            builder.setPositiveButton(context.getString(android.R.string.ok), null);
            builder.show();
        }else if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == -1) {
            ActivityCompat.requestPermissions((MainActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        } else {

            if(((MainActivity) context).requiresWait) {
                // the download starts once the countdown dialog is dismissed
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        Intent intent = new Intent(context, ActivityGalleinsEdited.class);
                        intent.putExtra(Constants.extraItem, VideoListFragment.this.adapter.getVideoAt(i));
                        intent.putExtra(Constants.extraAction, 1);
                        context.startService(intent);
                    }
                });

                final AlertDialog dialog;
                builder.setCancelable(false);
                builder.setTitle(StringDecoder.getInstance().decrypt(context.getString(R.string.str_plutocratic)));
                builder.setMessage(StringDecoder.getInstance().decrypt(context.getString(R.string.str_cutesiest)));
                builder.setPositiveButton(context.getString(android.R.string.ok), null);
                dialog = builder.create();

                final Runnable runnable = new Runnable() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run() {
                        if (countdownSeconds <= 0) {
                            dialog.dismiss();
                        } else {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(context.getString(android.R.string.ok) + Constants.countdownPrefix + String.valueOf(countdownSeconds) + Constants.countdownSuffix);
                            countdownSeconds--;
                            handler.postDelayed(this, 1000);
                        }
                    }
                };

                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                countdownSeconds = 10;
                handler.postDelayed(runnable, 1000);
            }else {
                VideoItem item = adapter.getVideoAt(i);
                if(item != null) {
                    item.resolvedData = null;

                    Intent serviceIntent = new Intent(context, ActivityGalleinsEdited.class);
                    serviceIntent.putExtra(Constants.extraItem, VideoListFragment.this.adapter.getVideoAt(i));
                    serviceIntent.putExtra(Constants.extraAction, 1);
                    context.startService(serviceIntent);
                }
            }
        }
    }

    /**
     * Clears the pending, active and mark fields of the pending entry, rebinds its row and sets
     * pendingPosition to -1. When no entry sits at that position, pendingPosition is left
     * unchanged.
     */
    public void clearPendingSelection() {
        if(pendingPosition >= 0 && adapter != null){
            VideoItem item = adapter.getVideoAt(pendingPosition);
            if(item != null){
                item.pending = false;
                item.active = false;
                item.firstMark = 0;
                item.secondMark = 0;
                ActivityHightingClass.notifyAdapterItemChanged(adapter, pendingPosition);
                pendingPosition = -1;
            }
        }
    }
}
