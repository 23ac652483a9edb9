/*
 * Shows the app's downloads in a RecyclerView, with rows still in progress on top and finished
 * history below, and tells audio rows from video rows by the sign of their id (negative means
 * audio). reloadItems fills the inner adapter from DatabaseHelper, and the owning activity then
 * drives it through the fragment's public methods, which forward to the adapter and match rows by
 * id. A row usually starts as a top placeholder, gets its status rewritten by progress updates, is
 * removed or marked pending when its download finishes, and is marked done by countVideoBefore or
 * countAudioBefore. Row clicks send retry and cancel requests to a service, offer to delete, open
 * or share finished files, and report positions to MainActivity with the leading in-progress rows
 * left out. Theme colours are resolved in onAttach and applied when view holders are created.
 */
package com.elvilor.app;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Fragment whose list state lives in one MediaListAdapter, kept across view recreation so that
 * download callbacks arriving between views still update the same rows.
 */
public class MediaListFragment extends Fragment {
    /**
     * Created lazily by reloadItems; while it is null, most forwarding methods below do nothing.
     */
    private MediaListAdapter adapter;
    /**
     * Set in onAttach and cast to MainActivity in many places, so the fragment is assumed to be
     * hosted by that activity.
     */
    public Context activity;

    /**
     * Defaults used until onAttach resolves the theme attributes; holders created later read these
     * fields for card, button and text colours.
     */
    int backgroundColor = Color.WHITE;
    int deleteColor = Color.GRAY;
    int deleteTextColor = Color.BLACK;
    int mp3ButtonColor = Color.GRAY;

    /**
     * Resolves each colour from a theme attribute, with a colour resource as fallback, and keeps
     * element 0 of the one-element result array.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
        backgroundColor = ActivityHightingClass.resolveColors(activity,
                new int[]{R.attr.customAttrColorBackgrounds}, new int[]{android.R.color.white})[0];
        deleteColor = ActivityHightingClass.resolveColors(activity,
                new int[]{R.attr.customAttrBtnDeleteColor}, new int[]{R.color.customColorBtnDelete})[0];
        deleteTextColor = ActivityHightingClass.resolveColors(activity,
                new int[]{R.attr.customAttrBtnDeleteTextColor}, new int[]{R.color.customColorTextPrimaryWhite})[0];
        mp3ButtonColor = ActivityHightingClass.resolveColors(activity,
                new int[]{R.attr.customAttrBtnMP3Color}, new int[]{R.color.customColorBtnNormal})[0];
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the adapter and loads items before any view exists, so callbacks that arrive
        // before onCreateView already have rows to update.
        reloadItems(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter is attached below, and the same instance survives view recreation, so the
        // rows stay as they were.
        View rootView = inflater.inflate(R.layout.custom_peptonic, container, false);
        // Covers a view being created while no adapter exists yet; reloadItems creates and fills
        // it.
        if (adapter == null)
            reloadItems(false);
        final RecyclerView recyclerView = rootView.findViewById(R.id.my_raptnesses);
        // Stopping the scroll as soon as it enters the settling state removes fling momentum, so
        // the list halts when the finger lifts.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            /**
             stop the list as soon as it starts settling after a fling
             **/
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_SETTLING)
                    recyclerView.stopScroll();
            }

        });
        // No item animator, so the frequent notifyItemChanged calls from progress updates redraw
        // rows without change animations.
        recyclerView.setItemAnimator(null);
        // Tells RecyclerView its own size does not depend on the adapter's contents, so inserts
        // and removals do not re-measure the whole list.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, a refresh flag left in the preferences by other code is
        // honoured.
        checkPendingRefresh();
    }

    /**
     * The order matters: MainActivity is told first, then the list is rebuilt with forceScrollUp
     * true so in-progress rows are kept on top, and last the flag is removed so the refresh runs
     * only once per flag.
     */
    void checkPendingRefresh() {
        // The preference key is read from an encoded string resource and decoded at run time, both
        // for the read and for the removal.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        /**
         a refresh flag stored in the preferences forces the list to be reloaded
         **/
        if (preferences.getBoolean(StringDecoder.getInstance().decrypt(activity.getString(R.string.str_helicopting)), false)) {
            ((MainActivity) activity).onRefreshRequested();
            reloadItems(true);
            preferences.edit().remove(StringDecoder.getInstance().decrypt(activity.getString(R.string.str_helicopting))).apply();
        }
    }

    /**
     * Hides the soft keyboard whenever the options menu is created for this fragment.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ActivityHightingClass.hideKeyboard(getActivity());
    }

    /**
     * Finished entries from the database; setItems uses the returned list itself as the adapter's
     * list and inserts rows into it.
     */
    private ArrayList<VideoItem> getFinishedItems() {
        return DatabaseHelper.getInstance(getActivity()).getHistory();
    }

    /**
     * Progress entries from the database; setItems puts them on top as placeholders, unless
     * in-progress rows are being kept.
     */
    private ArrayList<VideoItem> getActiveItems() {
        return DatabaseHelper.getInstance(getActivity()).getProgressItems();
    }

    /**
     * Returns 0 without an adapter; otherwise also marks the matching audio row as done, as a side
     * effect of countAudioBefore.
     */
    public int getAudioOffset(VideoItem item) {
        if (adapter == null)
            return 0;
        return adapter.countAudioBefore(item);
    }

    public int getVideoOffset(VideoItem item) {
        if (adapter == null)
            return 0;
        return adapter.countVideoBefore(item);
    }

    /**
     * The reset, remove, finish, update and quantity methods below all forward to the adapter and
     * do nothing while no adapter exists.
     */
    public void resetAudioStatus(VideoItem item) {
        if (adapter == null)
            return;
        adapter.resetAudioStatus(item);
    }

    public void resetVideoStatus(VideoItem item) {
        if (adapter == null)
            return;
        adapter.resetVideoStatus(item);
    }

    /**
     * Audio rows are stored with negated ids, so the adapter matches this item's id with its sign
     * flipped.
     */
    public void removeAudioItem(VideoItem item) {
        if (adapter == null)
            return;
        adapter.removeAudioItem(item);
    }

    public void removeVideoItem(VideoItem item) {
        if (adapter == null)
            return;
        adapter.removeVideoItem(item);
    }

    /**
     * The adapter removes the row if it never reported progress; otherwise it marks the row
     * pending, which shows the retry button.
     */
    public void finishAudioDownload(VideoItem item) {
        if (adapter == null)
            return;
        adapter.finishAudioDownload(item);
    }

    public void finishVideoDownload(VideoItem item) {
        if (adapter == null) {
            return;
        }
        adapter.finishVideoDownload(item);
    }

    /**
     * The id is the positive download id; the audio variant below negates it to find the audio
     * row.
     */
    public void updateVideoProgress(int id, int progress, String status) {
        if (adapter == null)
            return;
        adapter.updateVideoProgress(id, progress, status);
    }

    public void updateAudioProgress(int id, int progress, String status) {
        if (adapter == null)
            return;
        adapter.updateAudioProgress(id, progress, status);
    }

    /**
     * Unlike the other forwarding methods, the placeholder adders create the adapter through
     * reloadItems instead of returning, so the new row is not lost.
     */
    public void addAudioPlaceholder(VideoItem videoItem) {
        if (adapter == null)
            reloadItems(false);
        adapter.addAudioPlaceholder(videoItem);
    }

    public void addVideoPlaceholder(VideoItem videoItem) {
        if (adapter == null)
            reloadItems(false);
        adapter.addVideoPlaceholder(videoItem);
    }

    /**
     * The adapter ignores a quantity of zero or less and matches the audio row, so this only
     * changes negated-id rows.
     */
    public void updateQuantity(VideoItem item) {
        if (adapter == null)
            return;
        adapter.updateQuantity(item);
    }

    /**
     * Loads from the database only when the list is empty or a refresh is forced; otherwise an
     * existing list is kept, with its live progress.
     */
    public void reloadItems(boolean forceScrollUp) {
        if (adapter == null)
            adapter = new MediaListAdapter();
        // Example: an adapter holding 5 rows with forceScrollUp false does nothing, while the same
        // call with true rebuilds the list.
        if (adapter.getItemCount() == 0 || forceScrollUp)
            adapter.setItems
                    (getFinishedItems(), getActiveItems(), forceScrollUp);
    }

    /**
     * Holds one list that mixes in-progress rows and finished history; positions in it are what
     * notify calls and click handlers use.
     */
    public class MediaListAdapter extends RecyclerView.Adapter {
        /**
         * Starts empty so getItemCount is 0 and the first reloadItems loads data.
         */
        private ArrayList<VideoItem> items = new ArrayList<>();

        @Override
        @SuppressLint("SetTextI18n")
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((MediaViewHolder) holder, position);
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createMediaViewHolder(parent, viewType);
        }

        MediaListAdapter() {
        }

        /**
         * Linear search for the first row with exactly this id; the sign must already match the
         * row type.
         */
        VideoItem findItemById(int id) {
            for (VideoItem item : items) {
                if (item.id == id)
                    return item;
            }
            return null;
        }

        /**
         * Replaces the list with the database history and puts either fresh placeholders or the
         * rows still in progress on top, then redraws everything.
         */
        void setItems
                (ArrayList<VideoItem> items, ArrayList<VideoItem> placeholders, boolean forceScrollUp) {
            // Only one of these two lists is non-null after the branch below: placeholders from
            // the database, or the in-progress rows kept from the current list.
            ArrayList<VideoItem> pendingPlaceholders = null;
            ArrayList<VideoItem> inprogress;
            // Live in-progress rows are kept only on a forced refresh whose current first row is
            // still below 100 percent; in every other case, including an empty list, the database
            // placeholders are used.
            if (!forceScrollUp || this.items == null || this.items.size() == 0 || !(this.items.get(0).progress < 100)) {
                pendingPlaceholders = placeholders;
                inprogress = null;
            } else {
                // Gathers every row under 100 percent from the whole current list, in its current
                // order, before the list is replaced.
                inprogress = new ArrayList<>();
                for (int x = 0; x < this.items.size(); x++) {
                    if (this.items.get(x).progress < 100)
                        inprogress.add(this.items.get(x));
                }
            }
            // From here the database's list object is the adapter's list, so the inserts below go
            // into it.
            this.items = items;
            // When rows are kept, MainActivity gets the history list before the kept rows are
            // inserted. Inserting each kept row at index x keeps their order: kept [A, B] over
            // history [H] gives A, B, H.
            if (inprogress != null) {
                ((MainActivity) activity).setHistoryItems(this.items);
                for (int x = 0; x < inprogress.size(); x++)
                    this.items.add(x, inprogress.get(x));
            }
            // Each placeholder goes to index 0, so their order is reversed: placeholders [A, B]
            // over history [H] gives B, A, H.
            if (pendingPlaceholders != null)
                for (VideoItem item : pendingPlaceholders)
                    this.items.add(0, item);
            notifyDataSetChanged();
        }

        /**
         * Removes the first row with this id that is a video row with a path and a positive id;
         * rows with the same id that fail the test are skipped.
         */
        void removeVideoItemById(int id) {
            int position = 0;
            for (VideoItem item : items) {
                if (item.id == id && item.videoPath != null && item.id > 0) {
                    // The loop breaks right after removing, so the for-each iterator is not
                    // advanced over the changed list; position is the index the row had.
                    items.remove(item);
                    notifyItemRemoved(position);
                    break;
                }
                position++;
            }
        }

        /**
         * Matches a row with this exact id that has an audio path or a negative id, so callers
         * pass the id with the sign the row carries.
         */
        void removeAudioItemById(int id) {
            int position = 0;
            for (VideoItem item : items) {
                if (item.id == id && (item.audioPath != null || item.id < 0)) {
                    items.remove(item);
                    notifyItemRemoved(position);
                    break;
                }
                position++;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Fills a row from its item; rows are recycled, so every branch sets both the visibility
         * and the text of what it touches.
         */
        @SuppressLint("SetTextI18n")
        public void bindViewHolder(@NonNull MediaListAdapter.MediaViewHolder holder, int position) {
            VideoItem item = items.get(position);
            holder.titleView.setText(item.title);
            holder.progressBar.setProgress(item.progress);
            holder.subtitleView.setText(item.status);
            // A positive quantity replaces the status with a decoded label, a separator and the
            // count.
            if (item.quantity > 0)
                holder.subtitleView.setText(StringDecoder.getInstance().decrypt(getString(R.string.str_vestments)) + Constants.colonSeparator + " " + item.quantity);
            // Finished rows hide the progress bar; unfinished rows show it and switch the buttons
            // on whether the download is pending.
            if (item.progress >= 100) {
                holder.progressBar.setVisibility(View.GONE);
                // A recycled holder may still show the retry button of a pending row.
                holder.downloadButton.setVisibility(View.GONE);
                holder.actionButton.setText(Constants.statusDone + " " + Constants.typeSuffix);
            } else {
                holder.progressBar.setVisibility(View.VISIBLE);
                // A pending row is one whose download ended without reaching 100 percent; it gets
                // a retry button next to its action button.
                if (item.pending) {
                    holder.actionButton.setText(Constants.statusDownloading + " " + Constants.typeSuffix);
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    holder.downloadButton.setText(Constants.thirdButtonText + " " + Constants.retryLabel);
                } else {
                    holder.actionButton.setText(Constants.statusDownloading + " " + Constants.statusQueued);
                    holder.downloadButton.setVisibility(View.GONE);
                }
            }
            // The sign of the id gives the row type: zero or positive means video, negative means
            // audio.
            if (item.id >= 0)
                holder.typeLabel.setText(Constants.typeVideo);
            else
                holder.typeLabel.setText(Constants.typeAudio);
        }

        /**
         * Every card gets the background colour resolved in onAttach, and viewType is not used
         * because all rows share one layout.
         */
        @NonNull
        public MediaViewHolder createMediaViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate
                    (R.layout.m_tunneled, parent, false);
            ((CardView) view).setCardBackgroundColor(backgroundColor);
            return new MediaViewHolder(view);
        }

        /**
         * Returns null instead of throwing for an out-of-range position, for example -1, which
         * click handlers pass for a stale row.
         */
        VideoItem getItemAt(int position) {
            try {
                return items.get(position);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Pending items are not given a placeholder. Otherwise a copy with no audio path,
         * placeholder status and 0 progress is inserted at the top.
         */
        void addVideoPlaceholder(VideoItem videoItem) {
            if (videoItem.pending)
                return;
            // The copy keeps the positive id, which progress, finish and reset calls for video
            // later match on.
            VideoItem placeholder = new VideoItem(videoItem);
            placeholder.audioPath = null;
            placeholder.status = Constants.placeholderText;
            placeholder.progress = 0;
            items.add(0, placeholder);
            notifyItemInserted(0);
        }

        void addAudioPlaceholder(VideoItem videoItem) {
            if (videoItem.pending)
                return;
            VideoItem placeholder = new VideoItem(videoItem);
            // Negating the id marks the copy as an audio row: id 42 becomes -42, and the audio
            // variants of progress, finish, reset and count match -42 by negating the 42 they
            // receive.
            placeholder.id *= -1;
            placeholder.videoPath = null;
            placeholder.status = Constants.placeholderText;
            placeholder.progress = 0;
            items.add(0, placeholder);
            notifyItemInserted(0);
        }

        /**
         * Updates the first row whose id equals the given id, sets its status to the progress
         * prefix, a space and the status text, and redraws only that position.
         */
        void updateVideoProgress(int id, int progress, String status) {
            int position = 0;
            for (VideoItem item : items) {
                if (item.id == id) {
                    item.progress = progress;
                    item.status = Constants.progressPrefix + " " + status;
                    notifyItemChanged(position);
                    break;
                }
                position++;
            }
        }

        /**
         * Callers pass the positive download id; comparing with -id finds the audio row, so id 42
         * updates the row stored as -42.
         */
        void updateAudioProgress(int id, int progress, String status) {
            int position = 0;
            for (VideoItem item : items) {
                if (item.id == -id) {
                    item.progress = progress;
                    item.status = Constants.progressPrefix + " " + status;
                    notifyItemChanged(position);
                    break;
                }
                position++;
            }
        }

        /**
         * Removes the first row whose id equals the item's id, whether or not it has a path.
         */
        void removeVideoItem(VideoItem videoItem) {
            int position = 0;
            for (VideoItem item : items) {
                if (item.id == videoItem.id) {
                    items.remove(item);
                    notifyItemRemoved(position);
                    break;
                }
                position++;
            }
        }

        /**
         * Removes the audio row of the item, which carries the item's id with its sign flipped.
         */
        void removeAudioItem(VideoItem videoItem) {
            int position = 0;
            for (VideoItem item : items) {
                if (item.id == (-videoItem.id)) {
                    items.remove(item);
                    notifyItemRemoved(position);
                    break;
                }
                position++;
            }
        }

        /**
         * Called when a video download ends without completing; the outcome depends on whether the
         * row ever reported progress.
         */
        void finishVideoDownload(VideoItem videoItem) {
            int position = 0;
            for (VideoItem item : items) {
                if (item.id == videoItem.id) {
                    // A row still at 0 never started, so it is dropped instead of offering a
                    // retry.
                    if (item.progress == 0) {
                        items.remove(item);
                        notifyItemRemoved(position);
                    } else {
                        // A row with some progress becomes pending: bindViewHolder then shows the
                        // retry button, and the path and status from the service are kept for that
                        // retry.
                        item.pending = true;
                        item.status = videoItem.status;
                        item.videoPath = videoItem.videoPath;
                        notifyItemChanged(position);
                    }
                    break;
                }
                position++;
            }
        }

        /**
         * Same as the video case, for the negated-id audio row, and only the audio path is copied.
         */
        void finishAudioDownload(VideoItem videoItem) {
            int position = 0;
            for (VideoItem item : items) {
                if (item.id == (-videoItem.id)) {
                    if (item.progress == 0) {
                        items.remove(item);
                        notifyItemRemoved(position);
                    } else {
                        item.pending = true;
                        item.audioPath = videoItem.audioPath;
                        notifyItemChanged(position);
                    }
                    break;
                }
                position++;
            }
        }

        /**
         * Clears the pending state of the row and rewrites its status; resetAudioStatus below does
         * the same for the negated-id row.
         */
        void resetVideoStatus(VideoItem videoItem) {
            int position = 0;
            for (VideoItem item : items) {
                if (item.id == videoItem.id) {
                    // With an empty or null quality the status is the progress prefix alone;
                    // otherwise a space, the quality, a space and the finished suffix follow.
                    item.status = Constants.progressPrefix +
                            (videoItem.quality == null || videoItem.quality.isEmpty() ? ""
                                    : " " + videoItem.quality + " " + Constants.finishedSuffix);
                    item.pending = false;
                    notifyItemChanged(position);
                    break;
                }
                position++;
            }
        }

        void resetAudioStatus(VideoItem videoItem) {
            int position = 0;
            for (VideoItem item : items) {
                if (item.id == (-videoItem.id)) {
                    item.status = Constants.progressPrefix +
                            (videoItem.quality == null || videoItem.quality.isEmpty() ? ""
                                    : " " + videoItem.quality + " " + Constants.finishedSuffix);
                    item.pending = false;
                    notifyItemChanged(position);
                    break;
                }
                position++;
            }
        }

        /**
         * Marks the item's row as done and returns how many rows before it count as finished, by
         * progress 100 or state 100.
         */
        int countVideoBefore(VideoItem videoItem) {
            int count = 0;
            int position = 0;
            for (VideoItem item : items) {
                if (item.id == videoItem.id) {
                    item.videoFinished = true;
                    item.progress = 100;
                    item.videoPath = videoItem.videoPath;
                    item.status = Constants.finishedText;
                    notifyItemChanged(position);
                    break;
                }
                // Only rows before the match are counted, because the loop breaks at the match.
                // Example: [40%, 100%, state 100, target] gives 2.
                if (item.progress == 100 || item.state == 100)
                    count++;
                position++;
            }
            // If no row matches, nothing is marked and every finished row in the list is counted.
            return count;
        }

        /**
         * Same as countVideoBefore, matching the audio row by negated id and setting the audio
         * path and audio-finished flag.
         */
        int countAudioBefore(VideoItem videoItem) {
            int count = 0;
            int position = 0;
            for (VideoItem item : items) {
                if (item.id == (-videoItem.id)) {
                    item.audioFinished = true;
                    item.progress = 100;
                    item.audioPath = videoItem.audioPath;
                    item.status = Constants.finishedText;
                    notifyItemChanged(position);
                    break;
                }
                if (item.progress == 100 || item.state == 100)
                    count++;
                position++;
            }
            return count;
        }

        /**
         * A quantity of zero or less leaves the rows unchanged.
         */
        void updateQuantity(VideoItem videoItem) {
            if (videoItem.quantity <= 0)
                return;
            int position = 0;
            for (VideoItem item : items) {
                // Only the audio download (action 1) resolves its streams, so its row is negated.
                if (item.id == -videoItem.id) {
                    item.quantity = videoItem.quantity;
                    notifyItemChanged(position);
                    break;
                }
                position++;
            }
        }

        /**
         * Ids are positions, so they follow rows as they move.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * One row's views; it handles clicks on its two buttons and on the whole row, plus long
         * presses on the row, and the click path depends on which view was hit.
         */
        class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                View.OnLongClickListener {
            public final TextView titleView;
            final TextView subtitleView;
            final ProgressBar progressBar;
            final Button actionButton;
            final AppCompatButton downloadButton;
            final TextView typeLabel;

            /**
             * The theme colours resolved in onAttach are applied once here, so a holder keeps the
             * colours it was created with.
             */
            MediaViewHolder(View rootView) {
                super(rootView);
                titleView = rootView.findViewById(R.id.my_swanlike);
                subtitleView = rootView.findViewById(R.id.custom_urbanized);
                progressBar = rootView.findViewById(R.id.view_defaulters);
                progressBar.setProgressDrawable(ActivityHightingClass.createProgressDrawable
                        (activity, Constants.progressStyleRes));
                actionButton = rootView.findViewById(R.id.my_featherstitch);
                downloadButton = rootView.findViewById(R.id.v_palavers);
                typeLabel = rootView.findViewById(R.id.v_successfully);
                typeLabel.setTypeface(Constants.buttonTypeface);
                typeLabel.setTextSize(30);
                actionButton.setTypeface(Constants.buttonTypeface);
                downloadButton.setTypeface(Constants.buttonTypeface);
                ViewCompat.setBackgroundTintList(actionButton, ColorStateList.valueOf(deleteColor));
                actionButton.setTextColor(deleteTextColor);
                ViewCompat.setBackgroundTintList
                        (downloadButton, ColorStateList.valueOf(mp3ButtonColor));
                // The holder is the listener for both buttons and for the row itself; onClick
                // tells them apart by comparing the clicked view.
                actionButton.setOnClickListener(this);
                actionButton.setClickable(true);
                downloadButton.setOnClickListener(this);
                downloadButton.setClickable(true);
                rootView.setOnClickListener(this);
                rootView.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // item is null when the position is stale, for example NO_POSITION during a layout.
                VideoItem item = adapter.getItemAt(getLayoutPosition());
                if (item == null)
                    return;
                // Retry: sends a copy of the item back to the download service.
                if (view == downloadButton) {
                    item.tag = null;
                    Intent intent = new Intent(view.getContext(), ActivityGalleinsEdited.class);
                    // The copy keeps the row's sign until the branch below; a row with a video
                    // path keeps its positive id.
                    VideoItem retry = new VideoItem(item);
                    // With no video path the retry is sent as audio, so the id is negated back and
                    // action 1 (the service's audio download) is used; otherwise action 2.
                    if (item.videoPath == null || item.videoPath.isEmpty()) {
                        retry.id *= -1;
                        intent.putExtra(Constants.extraAction, 1);
                    } else
                        intent.putExtra(Constants.extraAction, 2);
                    intent.putExtra(Constants.extraItem, retry);
                    view.getContext().startService(intent);
                    // Clearing pending before the redraw hides the retry button until the download
                    // reports again.
                    item.pending = false;
                    ActivityHightingClass.notifyAdapterItemChanged(adapter, getLayoutPosition());
                } else if (view == actionButton) {
                    // A pending row goes to the delete branch here even though it is under 100
                    // percent.
                    if (item.progress < 100 && !item.pending) { // the item is still in progress
                        VideoItem videoItem = new VideoItem(item);
                        Intent intent = new Intent(activity, ActivityGalleinsEdited.class);
                        // Audio rows send action 9 (it cancels action 1) and positive ids action 10.
                        // The id is then made positive again for the service.
                        intent.putExtra(Constants.extraAction, videoItem.id > 0 ? 10 : 9);
                        // The action value has already been chosen from the sign, so here an audio
                        // id like -42 becomes 42 for the service.
                        if (videoItem.id < 0)
                            videoItem.id *= -1;
                        intent.putExtra(Constants.extraItem, videoItem);
                        activity.startService(intent);
                    } else { // otherwise offer to delete the item's file
                        // Looks the row up again by id; if it is gone or has no file path a toast
                        // is shown and nothing is deleted.
                        VideoItem video = adapter.findItemById(item.id);
                        if (video == null) {
                            Toast.makeText(activity,
                                    StringDecoder.getInstance().decrypt(activity.getString(R.string.str_parfleche)), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (video.videoPath == null && video.audioPath == null) {
                            Toast.makeText(activity,
                                    StringDecoder.getInstance().decrypt(activity.getString(R.string.str_parfleche)), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // A row counts as video only with a video path and a positive id;
                        // otherwise its audio path is shown and deleted.
                        final boolean isVideoItem = video.videoPath != null && video.id > 0;
                        // No dialog is built while the activity is finishing, so none is attached
                        // to a window that is going away.
                        if ((activity instanceof MainActivity) && ((MainActivity) activity).isFinishing())
                            return;
                        // Confirmation dialog showing the path to delete; the negative button only
                        // dismisses it.
                        new AlertDialog.Builder(MediaListFragment.this.activity)
                                .setTitle(StringDecoder.getInstance().decrypt(activity.getString(R.string.str_matured)))
                                .setMessage(StringDecoder.getInstance().decrypt(activity.getString(R.string.str_glowers)) + "\n" + (isVideoItem ? video.videoPath : video.audioPath))
                                .setNegativeButton(StringDecoder.getInstance().decrypt(activity.getString(R.string.str_philanthropically)), null)
                                .setPositiveButton(StringDecoder.getInstance().decrypt(activity.getString(R.string.str_proceedings)), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Each branch deletes the file, clears its database value,
                                        // removes the media store entry, reports the position to
                                        // MainActivity, updates its history adapter and removes
                                        // the row here. Only the order of the database and media
                                        // store steps differs between them.
                                        if (isVideoItem) {
                                            File file = new File(video.videoPath);
                                            // A failed delete is only logged; the database and
                                            // list are cleared anyway.
                                            if (!file.delete())
                                                Log.e(String.valueOf(105), file.getAbsolutePath());
                                            DatabaseHelper.getInstance(activity).clearValue(video.rowId);

                                            // The position reported to MainActivity leaves out the
                                            // leading in-progress rows, matching its list of
                                            // finished items.
                                            MediaListFragment.this.deleteMediaEntry(activity, file.getAbsolutePath());
                                            ((MainActivity) activity).onItemDeleted(getUnfinishedPosition(getLayoutPosition()));
                                            ((MainActivity) activity).getHistoryAdapter().removeVideo(video.rowId);
                                            if (adapter != null)
                                                adapter.removeVideoItemById(video.id);
                                        } else {
                                            File file = new File(video.audioPath);
                                            if (!file.delete())
                                                Log.e(String.valueOf(105), file.getAbsolutePath());
                                            MediaListFragment.this.deleteMediaEntry(activity, file.getAbsolutePath());
                                            DatabaseHelper.getInstance(activity).clearSecondaryValue(video.rowId);
                                            ((MainActivity) activity).onItemDeleted(getUnfinishedPosition(getLayoutPosition()));
                                            ((MainActivity) activity).getHistoryAdapter().removeAudio(video.rowId);
                                            if (adapter != null)
                                                adapter.removeAudioItemById(video.id);
                                        }
                                        // A pending item is saved back to the database after its
                                        // file is removed.
                                        if (item.pending)
                                            DatabaseHelper.getInstance(activity).saveItem(item);
                                        // A full redraw follows the single-row removal so the
                                        // remaining positions match the list.
                                        ActivityHightingClass.notifyAdapterChanged(adapter);
                                    }
                                })
                                .create()
                                .show();
                    }
                } else {
                    // Only finished rows respond to a plain row click.
                    if (item.progress < 100)
                        return; // item is not downloaded yet
                    if (activity == null)
                        return;
                    File file;
                    boolean isVideoItem = false;
                    // The audio file is used when there is no video path or the id is zero or
                    // negative, so an audio row never opens a video path.
                    if (item.videoPath == null || item.id <= 0)
                        file = new File(item.audioPath);
                    else {
                        isVideoItem = true;
                        file = new File(item.videoPath);
                    }
                    // A missing file is handled below by dropping its record instead of opening
                    // it.
                    if (file.exists()) {
                        // The internal viewer is opened through MainActivity with the position
                        // counted over finished rows only.
                        if (Constants.useInternalViewer)
                            ((MainActivity) activity).openItem(getUnfinishedPosition(getLayoutPosition()));
                        else {
                            // External viewer: a content URI from FileProvider with a read grant,
                            // started as a new task.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // getUriForFile throws when the file is outside the provider's paths,
                            // and startActivity throws when no app handles the type; either way a
                            // toast is shown.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (isVideoItem)
                                try {
                                    intent.setDataAndType(FileProvider.getUriForFile(activity, "com.krac.elvilor" + Constants.authoritySuffix, file), Constants.mimeVideo);
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(activity, Constants.openVideoError, Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            else
                                try {
                                    intent.setDataAndType(FileProvider.getUriForFile(activity, "com.krac.elvilor" + Constants.authoritySuffix, file), Constants.mimeAudio);
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(activity, Constants.openAudioError, Toast.LENGTH_SHORT).show();
                                }
                        }
                    } else {
                        // The record is cleared first, and the history adapter, MainActivity and
                        // this list are updated only when the database reports a change.
                        if (isVideoItem) {
                            if (DatabaseHelper.getInstance(activity).clearValue(item.rowId)) {
                                ((MainActivity) activity).getHistoryAdapter().removeVideo(item.rowId);
                                ((MainActivity) activity).onItemDeleted(getUnfinishedPosition(getLayoutPosition()));
                                adapter.removeVideoItemById(item.id);
                            }
                        } else {
                            if (DatabaseHelper.getInstance(activity).clearSecondaryValue(item.rowId)) {
                                ((MainActivity) activity).getHistoryAdapter().removeAudio(item.rowId);
                                ((MainActivity) activity).onItemDeleted(getUnfinishedPosition(getLayoutPosition()));
                                adapter.removeAudioItemById(item.id);
                            }
                        }
                    }
                }
            }

            @Override
            public boolean onLongClick(View view) {
                // Long press works only on finished rows and returns false otherwise, so the press
                // is not consumed.
                final VideoItem item = adapter.getItemAt(getLayoutPosition());
                if (item == null) {
                    return false;
                }
                if (item.progress < 100)
                    return false; // item is not downloaded yet
                // No dialog is shown while MainActivity is finishing.
                if (activity instanceof MainActivity)
                    if (((MainActivity) activity).isFinishing())
                        return false;
                // Action labels come from decoded string resources; the index of the chosen label
                // picks the case below.
                String[] actions = {StringDecoder.getInstance().decrypt(activity.getString(R.string.str_fatling))};

                new AlertDialog.Builder(activity)
                        .setTitle(item.title)
                        .setItems(actions, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        // Shares the video file when there is a video path,
                                        // otherwise the audio file, through a FileProvider URI
                                        // with a read grant in a chooser.
                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        if (item.videoPath != null) {
                                            Uri fileUri = FileProvider.getUriForFile(activity,
                                                    "com.krac.elvilor" + Constants.authorityInfix + StringDecoder.getInstance().decrypt(getString(R.string.str_sear)),
                                                    new File(item.videoPath));
                                            intent.setType(Constants.mimeVideo).putExtra(Intent.EXTRA_STREAM, fileUri);
                                        } else {
                                            Uri fileUri = FileProvider.getUriForFile(activity,
                                                    "com.krac.elvilor" + Constants.authorityInfix + StringDecoder.getInstance().decrypt(getString(R.string.str_sear)),
                                                    new File(item.audioPath));
                                            intent.setType(Constants.mimeAudio).putExtra(Intent.EXTRA_STREAM, fileUri);
                                        }
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        activity.startActivity(Intent.createChooser(intent,
                                                StringDecoder.getInstance().decrypt(activity.getString(R.string.str_bulking))));
                                        break;
                                    // Writes tags into the video file, or the audio file when the
                                    // video path is empty; errors are only printed.
                                    case 1:
                                        try {
                                            if (item.videoPath != null && !item.videoPath.isEmpty())
                                                ActivityGalleinsEdited.writeTags
                                                        (activity, new File(item.videoPath), item, null, null);
                                            else
                                                ActivityGalleinsEdited.writeTags
                                                        (activity, new File(item.audioPath), item, null, null);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    // Starts a media scan of the configured scan path.
                                    case 2:
                                        new MediaScanner(activity, new File(Constants.scanPath));
                                        break;
                                    // Redraws the whole list.
                                    case 3:
                                        ActivityHightingClass.notifyAdapterChanged(adapter);
                                        break;
                                }
                            }
                        })
                        .create()
                        .show();
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        }
    }

    /**
     * Removes the media store record for a file already deleted from disk so media apps stop
     * listing it.
     */
    private void deleteMediaEntry(Context context, String path) {
        try {
            // The audio content URI for the path is used for both audio and video files; the row
            // is picked by the DATA column.
            Uri itemUri = MediaStore.Audio.Media.getContentUriForPath(path);
            ContentResolver resolver = context.getContentResolver();
            // The path is passed as a selection argument instead of being concatenated into the
            // query; any failure is printed and ignored.
            resolver.delete(itemUri, MediaStore.MediaColumns.DATA + Constants.sqlEquals +
                    Constants.sqlPlaceholder, new String[]{path});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // counts the leading in-progress items and subtracts them from the position
    private int getUnfinishedPosition(int position) {
        int subOffset = 0;
        // Stops at the first finished row. Example: rows [40%, 10%, done, done] with position 3
        // give an offset of 2, so the result is 1.
        for (int x = 0; x < position && adapter.getItemAt(x).progress < 100; x++)
            subOffset++;
        return position - subOffset;
    }
}
