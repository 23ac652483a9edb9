/*
 * Builds a bottom panel in code with a title, a play/pause button, a seek bar, a time text, a
 * close button and a lyrics area, and drives one MediaPlayer through it. play releases any old
 * player, prepares the new source asynchronously and asks the host activity for lyrics. onPrepared
 * starts playback, and positionUpdater then reposts itself every 500 ms while playing. The
 * instance and its player are retained across rotation while the views are rebuilt, so all display
 * goes through showState, which reads only fields and returns while there is no view. A static
 * weak reference to the latest instance lets setScreenLocked stop and restart the position updates
 * from outside.
 */
package com.krac.elvilor.player;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvilor.app.ActivityHightingClass;
import com.elvilor.app.MainActivity;
import com.elvilor.app.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * The player panel that MainActivity keeps at the bottom of its window. It plays one file or
 * stream at a time with MediaPlayer and shows the title, the position and the lyrics the host
 * finds for the title. The panel is hidden while nothing is open.
 */
public class PlayerFragment extends Fragment implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Set by the screen on/off receiver. While the screen is off the position display is not
     * updated; playback itself goes on.
     */
    private static boolean screenLocked = false;
    /**
     * Held weakly so the static field does not keep a destroyed fragment alive; onDestroy clears
     * it only while it still points to that instance.
     */
    private static WeakReference<PlayerFragment> current;

    /**
     * Bound to the looper of the thread that creates the fragment; positionUpdater is posted
     * through it.
     */
    private final Handler handler = new Handler();

    private MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and the next releasePlayer. getDuration, seekTo, start and
     * pause are called only while it is set, because MediaPlayer rejects them before preparation.
     */
    private boolean prepared = false;
    private String title;
    private String source;

    // Lyrics state, kept so a rebuilt view shows the same thing again.
    private boolean lyricsLoading = false;
    private String lyrics;
    private String lyricsHeading;

    private View root;
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ProgressBar lyricsProgress;
    private TextView lyricsHeadingView;
    private TextView lyricsView;
    private TextView emptyView;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            showPosition();
            // The chain ends by itself once playback pauses, completes or the screen goes off.
            // Callers restart it by running it directly after removing any pending post, so two
            // chains never run at once.
            if (mediaPlayer != null && prepared && mediaPlayer.isPlaying() && !screenLocked) {
                handler.postDelayed(this, 500);
            }
        }
    };

    public PlayerFragment() {
    }

    public static void setScreenLocked(boolean locked) {
        screenLocked = locked;
        PlayerFragment player = current != null ? current.get() : null;
        if (player != null) {
            // Pending posts are removed in both cases; while locked, nothing reposts them.
            player.handler.removeCallbacks(player.positionUpdater);
            // Back on: the display catches up at once and the updates start again.
            if (!locked) {
                player.positionUpdater.run();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The player outlives a rotation, so the sound does not stop when the window is rebuilt.
        setRetainInstance(true);
        current = new WeakReference<>(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int padding = ActivityHightingClass.dpToPx(context, 8);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(padding, padding, padding, padding);
        panel.setBackgroundColor(ActivityHightingClass.resolveColors(context,
                new int[]{R.attr.customAttrColorBackgrounds}, new int[]{android.R.color.white})[0]);
        ViewCompat.setElevation(panel, ActivityHightingClass.dpToPx(context, 8));
        // The panel sits at the bottom of the host's content frame, above the lists.
        panel.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Touches on the panel must not reach the list underneath.
        panel.setClickable(true);

        titleView = new TextView(context);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        panel.addView(titleView);

        LinearLayout controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER_VERTICAL);

        playButton = new ImageButton(context);
        playButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback();
            }
        });
        controls.addView(playButton);

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The fromUser check skips the setProgress calls made by showPosition, which would
                // otherwise seek the player to where it already is on every tick.
                if (fromUser && mediaPlayer != null && prepared) {
                    mediaPlayer.seekTo(progress);
                    showPosition();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // While the thumb is dragged, periodic updates stop so showPosition cannot pull
                // the thumb back; onStopTrackingTouch restarts them, and they repost only if
                // playing.
                handler.removeCallbacks(positionUpdater);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                positionUpdater.run();
            }
        });
        // Zero width with weight 1 gives the seek bar all the width left between the play button
        // and the time text.
        controls.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        timeView = new TextView(context);
        timeView.setPadding(padding, 0, padding, 0);
        controls.addView(timeView);

        ImageButton closeButton = new ImageButton(context);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host stops the player and clears the row that started it.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).resetPlayer(false);
                } else {
                    // Without a MainActivity host, the panel only stops itself.
                    stop();
                }
            }
        });
        controls.addView(closeButton);
        panel.addView(controls);

        lyricsProgress = new ProgressBar(context);
        lyricsProgress.setIndeterminate(true);
        panel.addView(lyricsProgress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        lyricsHeadingView = new TextView(context);
        lyricsHeadingView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        panel.addView(lyricsHeadingView);

        // The fixed 160 dp height keeps long lyrics from growing the panel; showState shows or
        // hides this ScrollView through lyricsView.getParent().
        ScrollView scrollView = new ScrollView(context);
        lyricsView = new TextView(context);
        scrollView.addView(lyricsView);
        panel.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ActivityHightingClass.dpToPx(context, 160)));

        emptyView = new TextView(context);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText("\u2014");
        panel.addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        root = panel;
        // Run on every new view, so a view rebuilt after rotation at once shows the retained
        // title, player state and lyrics.
        showState();
        return panel;
    }

    @Override
    public void onDestroyView() {
        // Stops the updates because the views they write to are going away; the retained player
        // keeps playing.
        handler.removeCallbacks(positionUpdater);
        root = null;
        titleView = null;
        timeView = null;
        seekBar = null;
        playButton = null;
        lyricsProgress = null;
        lyricsHeadingView = null;
        lyricsView = null;
        emptyView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The player is released here and not in onDestroyView, because it must outlive view
        // rebuilds.
        releasePlayer();
        if (current != null && current.get() == this) {
            current = null;
        }
        super.onDestroy();
    }

    /**
     * Opens the source (a file path or a stream address) under the given title and starts it as
     * soon as it is prepared. The host is asked for the title's lyrics.
     */
    public void play(String title, String source) {
        // Releasing first keeps a single player, and clearing the lyrics keeps the previous
        // title's text off the panel.
        releasePlayer();
        this.title = title;
        this.source = source;
        this.lyrics = null;
        this.lyricsHeading = null;
        this.lyricsLoading = false;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(source);
            // prepareAsync returns at once and playback starts in onPrepared. If setDataSource
            // fails, title and source stay set, so the panel stays visible with idle controls and
            // the play button retries.
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            e.printStackTrace();
            releasePlayer();
        }
        showState();

        // Only a non-empty title is looked up; answers come back through showLyricsLoading,
        // showLyrics and showNoLyrics.
        if (getActivity() instanceof MainActivity && title != null && !title.isEmpty()) {
            ((MainActivity) getActivity()).lookUpLyrics(title, this);
        }
    }

    /**
     * Stops playback, forgets the source and hides the panel.
     */
    public void stop() {
        releasePlayer();
        title = null;
        source = null;
        lyrics = null;
        lyricsHeading = null;
        lyricsLoading = false;
        showState();
    }

    public boolean isOpen() {
        // A source counts as open even after an error has released its player.
        return source != null;
    }

    public String getSource() {
        return source;
    }

    public String getTitle() {
        return title;
    }

    // Lyrics results from the host. A result for a title that is no longer open is dropped.

    public void showLyricsLoading(String forTitle) {
        // The comparison drops late answers. If a lookup for A is running when B is played, A's
        // result is ignored, but a result from an earlier play of the same title is still
        // accepted.
        if (forTitle == null || !forTitle.equals(title)) return;
        lyricsLoading = true;
        showState();
    }

    public void showLyrics(String forTitle, String text, String heading) {
        if (forTitle == null || !forTitle.equals(title)) return;
        lyricsLoading = false;
        lyrics = text;
        lyricsHeading = heading;
        showState();
    }

    public void showNoLyrics(String forTitle) {
        if (forTitle == null || !forTitle.equals(title)) return;
        lyricsLoading = false;
        lyrics = null;
        lyricsHeading = null;
        showState();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Set before positionUpdater runs, so its check passes and the chain starts.
        prepared = true;
        player.start();
        ActivityHightingClass.setKeepScreenOn(getActivity(), true);
        showState();
        // Removing first keeps a single update chain.
        handler.removeCallbacks(positionUpdater);
        positionUpdater.run();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        ActivityHightingClass.setKeepScreenOn(getActivity(), false);
        handler.removeCallbacks(positionUpdater);
        // Rewinding leaves the player prepared and paused at 0, so the play button starts the
        // track again.
        if (prepared) {
            player.seekTo(0);
        }
        showState();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // The title stays on the panel; without a prepared player the controls stay idle.
        releasePlayer();
        showState();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void togglePlayback() {
        if (mediaPlayer == null) {
            // After an error the same source is tried again.
            if (source != null) play(title, source);
            return;
        }
        // Presses during preparation are ignored.
        if (!prepared) return;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            ActivityHightingClass.setKeepScreenOn(getActivity(), false);
            handler.removeCallbacks(positionUpdater);
        } else {
            mediaPlayer.start();
            ActivityHightingClass.setKeepScreenOn(getActivity(), true);
            positionUpdater.run();
        }
        showState();
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (mediaPlayer != null) {
            try {
                // A failing release is only logged, so the fields below are still reset.
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer = null;
        }
        prepared = false;
        ActivityHightingClass.setKeepScreenOn(getActivity(), false);
    }

    private void showPosition() {
        if (seekBar == null || timeView == null) return;
        if (mediaPlayer != null && prepared) {
            int duration = mediaPlayer.getDuration();
            int position = mediaPlayer.getCurrentPosition();
            // MediaPlayer reports -1 when a stream has no known duration. The clamp here and the
            // one in formatTime make that show as 0:00.
            seekBar.setMax(Math.max(duration, 0));
            seekBar.setProgress(position);
            timeView.setText(formatTime(position) + " / " + formatTime(duration));
        } else {
            seekBar.setProgress(0);
            timeView.setText(formatTime(0));
        }
    }

    private void showState() {
        if (root == null) return;
        // Hiding the whole panel while no source is set is how stop makes it disappear.
        root.setVisibility(source != null ? View.VISIBLE : View.GONE);
        titleView.setText(title);
        playButton.setImageResource(mediaPlayer != null && prepared && mediaPlayer.isPlaying()
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        seekBar.setEnabled(mediaPlayer != null && prepared);
        showPosition();

        lyricsProgress.setVisibility(lyricsLoading ? View.VISIBLE : View.GONE);
        // Text that is empty after trimming counts as no lyrics.
        boolean hasLyrics = !lyricsLoading && lyrics != null && lyrics.trim().length() > 0;
        lyricsHeadingView.setText(lyricsHeading);
        lyricsHeadingView.setVisibility(hasLyrics && lyricsHeading != null ? View.VISIBLE : View.GONE);
        lyricsView.setText(hasLyrics ? lyrics : null);
        ((View) lyricsView.getParent()).setVisibility(hasLyrics ? View.VISIBLE : View.GONE);
        // The empty state is shown when the search is over and found nothing.
        emptyView.setVisibility(!lyricsLoading && !hasLyrics ? View.VISIBLE : View.GONE);
    }

    private static String formatTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        // For example, 125000 ms becomes 125 s and shows as 2:05; minutes do not roll into hours,
        // so 3725000 ms shows as 62:05.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
