package com.elvilor.app;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One entry of a result list, a download or a history row. The int id is derived from the string
 * key (rowId) and is never negative on creation; download rows for audio flip its sign.
 */
public class VideoItem implements Serializable {

    public int id;
    public String rowId;
    public int requestMode;
    public int mediaType = -1;
    public int forcedType = -1;
    public String title;
    public String published;
    public String description;
    public String link;
    public String thumbnailUrl;
    public String imageUrl;
    public String coverUrl;
    public String preferredThumbnail;
    public float rating;
    public String duration;
    public String size;
    public String sizeLabel;
    public String comment;
    public int position;

    public String url;
    public String streamUrl;
    public String videoUrl;
    public String audioUrl;
    public String fallbackUrl;
    public String requestUrl;
    public String resolvedData;
    public String source;
    public int quantity;
    public int bitrate;

    public String videoPath;
    public String audioPath;

    public int progress;
    public int percent;
    public int altPercent;
    public int total;
    public int current;
    public int state;
    public String status;
    public String statusText;
    public String quality;
    public String tag;
    public String extra;
    public String info;
    public String payload;
    public boolean inProgress;
    public boolean partial;
    public boolean pending;
    public boolean active;
    public boolean queued;
    public boolean downloading;
    public boolean done;
    public boolean altQueued;
    public boolean altDownloading;
    public boolean altDone;
    public boolean videoFinished;
    public boolean audioFinished;
    public int firstMark;
    public int secondMark;

    /**
     * The label lists hold indexes 0 to 5 into the six label views of a row. Unlike the references
     * below, they are serialized with the item.
     */
    public ArrayList<Integer> highlightLabels = new ArrayList<>();
    public ArrayList<Integer> warningLabels = new ArrayList<>();
    public int currentLabel = -1;
    public int labelState;
    public int labelCount;

    /**
     * These fields are transient, so an item read back from serialization has null references and
     * needs contextRef set again before startRequest.
     */
    public transient WeakReference<Context> contextRef;
    public transient AtomicReference<HttpURLConnection> connectionRef;

    public VideoItem(String key) {
        rowId = key;
        // Masking the sign bit keeps id within 0..Integer.MAX_VALUE. For example, a hash of -5
        // becomes 2147483643. A null key gives 0. Different keys can share an id, and the list
        // updates that match by id then act on the first such row.
        id = key == null ? 0 : key.hashCode() & Integer.MAX_VALUE;
    }

    /** A history or progress row: the file of each kind, or null. */
    public VideoItem(String key, String title, String videoPath, String audioPath) {
        this(key);
        this.title = title;
        this.videoPath = videoPath;
        this.audioPath = audioPath;
    }

    /** A result row as FeedLoader reads it; requestMode 2 marks an entry that carries its media url. */
    public VideoItem(int requestMode, String key, String published, String title, String description, String link,
                     String thumbnailUrl, float rating, String duration, String views, boolean inFirstList, boolean inSecondList) {
        this(key);
        this.requestMode = requestMode;
        this.published = published;
        this.title = title;
        this.description = description;
        this.link = link;
        this.thumbnailUrl = thumbnailUrl;
        this.imageUrl = thumbnailUrl;
        this.rating = rating;
        this.duration = duration;
        this.size = views;
        // The first list is the video column (altDone, videoPath), the second the audio column
        // (done, audioPath).
        this.altDone = inFirstList;
        this.done = inSecondList;
    }

    /**
     * The source id is kept even when it no longer equals the hash of rowId, for example a
     * sign-flipped audio id. Progress, the download flags other than pending, and the labels start
     * at their defaults instead of being copied.
     */
    public VideoItem(VideoItem other) {
        this(other.rowId);
        id = other.id;
        requestMode = other.requestMode;
        mediaType = other.mediaType;
        forcedType = other.forcedType;
        title = other.title;
        published = other.published;
        description = other.description;
        link = other.link;
        thumbnailUrl = other.thumbnailUrl;
        imageUrl = other.imageUrl;
        coverUrl = other.coverUrl;
        rating = other.rating;
        duration = other.duration;
        size = other.size;
        comment = other.comment;
        url = other.url;
        streamUrl = other.streamUrl;
        fallbackUrl = other.fallbackUrl;
        quality = other.quality;
        videoPath = other.videoPath;
        audioPath = other.audioPath;
        status = other.status;
        pending = other.pending;
    }

    /**
     * Asks requestUrl for this item's streams and takes the one of the given media type (the first
     * one for a negative type). Fills url, mediaType, quantity, quality and the cover; true when a
     * stream url came back.
     */
    public boolean load(int type) {
        String answer = HttpUtils.fetchContent(requestUrl);
        if (answer == null) return false;
        try {
            JSONObject data = new JSONObject(answer);
            JSONArray streams = data.getJSONArray("streams");
            JSONObject chosen = null;
            // The loop stops at the first match, so a negative type takes stream 0. An empty
            // streams array returns false.
            for (int i = 0; i < streams.length() && chosen == null; i++) {
                JSONObject stream = streams.getJSONObject(i);
                if (type < 0 || stream.getInt("type") == type) chosen = stream;
            }
            // Returning here leaves every field unchanged when no stream has the requested type.
            if (chosen == null) return false;
            resolvedData = answer;
            quantity = streams.length();
            mediaType = chosen.getInt("type");
            url = chosen.getString("url");
            streamUrl = url;
            quality = chosen.optString("quality", null);
            // A title that is already set is kept. The server title only fills in a missing one.
            if (title == null) title = data.optString("title", null);
            String cover = data.optString("cover", "");
            if (!cover.isEmpty()) coverUrl = cover;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Resolves the stream to download (the forced type, else the first one), prepares its
     * connection in connectionRef and tells the lists how many streams there are (action 13).
     * Needs contextRef for the request address.
     */
    public boolean startRequest(LocalBroadcastManager broadcastManager) {
        Context context = contextRef == null ? null : contextRef.get();
        if (context == null) return false;
        requestUrl = StringDecoder.getInstance().decrypt(context.getString(R.string.str_stilbenes)) + rowId;
        // load runs first, so url is set before openConnection uses it. If either step fails,
        // false is returned and no broadcast is sent.
        if (!load(forcedType) || !openConnection(url)) return false;
        Intent updateIntent = new Intent(Constants.ACTION_UPDATE);
        updateIntent.putExtra(Constants.EXTRA_ITEM, this);
        updateIntent.putExtra(Constants.EXTRA_ACTION, 13);
        broadcastManager.sendBroadcast(updateIntent);
        return true;
    }

    /** Drops what the last request left behind. */
    public void cleanup(Context context) {
        // The connection in connectionRef is left in place.
        resolvedData = null;
        requestUrl = null;
        contextRef = null;
    }

    /**
     * A video download may start on Wi-Fi or mobile data only. Resolves the video stream into
     * fallbackUrl and prepares its connection.
     */
    public boolean canStart(Context context, boolean onWifi, boolean onMobile) {
        // Returns false before any request when neither Wi-Fi nor mobile data is up.
        if (!onWifi && !onMobile) return false;
        requestUrl = StringDecoder.getInstance().decrypt(context.getString(R.string.str_stilbenes)) + rowId;
        // Media type 0 is requested here, and its url is kept as fallbackUrl for the connection.
        if (!load(0)) return false;
        fallbackUrl = url;
        return openConnection(fallbackUrl);
    }

    private boolean openConnection(String address) {
        try {
            // openConnection only creates and configures the connection. The network connect
            // happens on its first use.
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // The download follows Location redirects itself.
            connection.setInstanceFollowRedirects(false);
            // The connect timeout is 10 seconds, and each read may wait up to 60 seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty(Constants.HEADER_NAME_1, Constants.HEADER_VALUE_1);
            connection.setRequestProperty(Constants.HEADER_NAME_2, Constants.HEADER_VALUE_2);
            // The reference is created once and then reused, so anyone holding connectionRef sees
            // the newest connection.
            if (connectionRef == null) connectionRef = new AtomicReference<>(null);
            connectionRef.set(connection);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
