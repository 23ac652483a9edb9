/*
 * Downloads media items to files on one background looper thread and then either tags the result
 * as audio or hands it to MediaScanner. onStartCommand turns actions 1 and 2 into handler messages
 * keyed by +id or -id. Actions 9 and 10 cancel a key: the queued message is removed, or, if the
 * worker is busy, the key is added to pendingIds, which the worker checks between steps and on
 * every read. The worker picks a source (a resume record, a stored URL, a new request or a
 * fallback URL), follows up to five redirects, and streams the body to disk while posting
 * throttled notifications and local broadcasts. A failed read saves a resume record, and a
 * finished download replaces it with a stored path.
 */
package com.elvilor.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.acra.ACRA;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

/**
 * Notification ids and handler message keys share one scheme: item.id for actions 1, 5 and 9, and
 * -item.id for actions 2, 6 and 10, so a cancel reaches both the queued message and the visible
 * notification.
 */
public class ActivityGalleinsEdited extends Service {

    /**
     * Bound to the HandlerThread looper created in onCreate, so every request runs in arrival
     * order on that one thread.
     */
    private DownloadHandler handler;
    /**
     * Set by the worker at the start of handleMessage and cleared in its finally block;
     * cancelRequest reads it to decide whether an unqueued key may be the running one.
     */
    private boolean downloading = false;
    /**
     * Key of the message the worker is handling, or -1 when idle; queue compares against it so a
     * running item is not queued again.
     */
    private int currentWhat = -1;
    /**
     * The URL the worker will read from, reset for each message; on a read failure it is stored in
     * the resume record so a later attempt can reuse it.
     */
    private String currentSource;
    private NotificationManagerCompat notificationManager;
    /**
     * Static, so cancel marks stay visible to every instance of the service. Only the worker's
     * finally block removes entries. Synchronized, as the main thread adds while the worker reads.
     */
    private static final List<Integer> pendingIds = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Picasso keeps a Target only weakly, so this list holds each target until its load callback
     * removes it; add and remove both happen on the main thread.
     */
    private static ArrayList<Target> picassoTargets = new ArrayList<>();

    @Override public void onCreate() {
        // The notification manager and channel must exist before notifyPreparing can run from the
        // first onStartCommand.
        notificationManager = NotificationManagerCompat.from(this);
        createChannel();
        String name = Constants.THREAD_NAME;
        // With no configured thread name, the name is read from a decoded resource string, and
        // every notification this app has posted is cleared.
        if (name == null) {
            name = StringDecoder.getInstance().decrypt(getString(R.string.str_leukotic));
            notificationManager.cancelAll();
        }
        HandlerThread thread = new HandlerThread(name, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper looper = thread.getLooper();
        // getLooper blocks until the started thread has prepared its looper, so the handler is
        // usable before any start command arrives.
        handler = new DownloadHandler(looper, this);
    }

    private void createChannel() {
        // Channels exist only from API 26; older versions ignore the channel id passed to the
        // builders. Creating a channel with an id that already exists only updates its name and
        // description.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = StringDecoder.getInstance().decrypt(getString(R.string.str_ghostlike));
            String description = StringDecoder.getInstance().decrypt(getString(R.string.str_truckled));
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(StringDecoder.getInstance().decrypt(getString(R.string.str_criminologist)), name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Only started through intents; binding is not supported.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    // The worker thread ends with the service, so a later start does not leave another one running.
    @Override public void onDestroy() {
        handler.getLooper().quit();
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting the service; it is passed straight to
        // Service's default handling with nothing queued.
        if (intent == null) return super.onStartCommand(null, flags, startId);
        VideoItem item = (VideoItem) intent.getSerializableExtra(Constants.EXTRA_ITEM);
        // Actions 1 and 2 start a download, and 9 and 10 cancel the matching one; 0 and any other
        // value are ignored.
        int action = intent.getIntExtra(Constants.EXTRA_ACTION, 0);
        // -1 means no forced type; the worker only acts on values of 0 or more.
        int forceType = intent.getIntExtra(Constants.EXTRA_FORCE_TYPE, -1);
        switch (action) {
            case 1:
            case 2:
                queue(item, action, forceType, startId);
                break;
            case 9:
            case 10:
                cancelRequest(item, action);
                break;
            default:
                break;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Needs a non-null item, because the message key is built from item.id.
     */
    private void queue(VideoItem item, int action, int forceType, int startId) {
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putSerializable(Constants.EXTRA_ITEM, item);
        // putSerializable boxes the action as an Integer, which is the type getInt in
        // handleMessage reads back.
        bundle.putSerializable(Constants.EXTRA_ACTION, action);
        bundle.putInt(Constants.EXTRA_FORCE_TYPE, forceType);
        msg.setData(bundle);
        // Example: item.id 7 with action 2 gives key -7, so the same item can have one download of
        // each action pending at once.
        msg.what = action == 1 ? item.id : -item.id;
        // The start id travels with the message so that the worker's stopSelf(startId) only stops
        // the service when no later start has arrived.
        msg.arg1 = startId;
        msg.arg2 = action;
        // Drops a request that is already queued, already running, or cancelled but not yet
        // cleared, so the same item and action is never queued twice.
        // The queued state is announced before the worker can run, so its own broadcasts follow.
        if (!handler.hasMessages(msg.what) && currentWhat != msg.what && !pendingIds.contains(msg.what)) {
            notifyPreparing(item, action);
            handler.sendMessage(msg);
        }
    }

    /**
     * Action 9 cancels key +id and action 10 cancels -id. A request that is neither queued nor
     * running is left alone and no broadcast is sent.
     */
    private void cancelRequest(VideoItem item, int action) {
        if (item == null) return;
        try {
            synchronized (this) {
                if (handler.hasMessages(action == 9 ? item.id : -item.id)) {
                    handler.removeMessages(action == 9 ? item.id : -item.id);
                    // A queued message is simply dropped, so the worker never sees it and needs no
                    // mark.
                    notifyCancelled(item, action);
                } else if (downloading) {
                    // The worker finds the mark at its next check, deletes any partial file if it
                    // is already streaming, and clears the mark in its finally block.
                    pendingIds.add(Integer.valueOf(action == 9 ? item.id : -item.id));
                    notifyCancelled(item, action);
                }
            }
        } catch (Exception e) {
            // Failures are reported to ACRA without ending the application, because the second
            // argument is false.
            ACRA.getErrorReporter().handleException(e, false);
        }
    }

    /**
     * The context field is the service itself; it is lent to the item as a weak reference only
     * while startRequest runs.
     */
    private final class DownloadHandler extends Handler {
        private final Context context;
        DownloadHandler(Looper looper, Context context) {super(looper); this.context = context;}

        @Override public void handleMessage(Message msg) {
            synchronized (this) {
                super.handleMessage(msg);
                // These flags let queue and cancelRequest on the main thread see which key is in
                // progress.
                downloading = true;
                currentWhat = msg.what;
                Bundle bundle = msg.getData();
                int action = bundle.getInt(Constants.EXTRA_ACTION);

                if (action == 1 || action == 2) {
                    VideoItem item = (VideoItem) bundle.getSerializable(Constants.EXTRA_ITEM);
                    if (item == null) return;
                    // The forced type travels in the bundle rather than on the serialized item, so
                    // it is copied back here.
                    item.forcedType = bundle.getInt(Constants.EXTRA_FORCE_TYPE, -1);
                    HttpURLConnection connection = null;
                    currentSource = null;
                    // A fresh holder is made for each message. The range check, the content-length
                    // checks and startRequest all receive it, and the worker connects whatever
                    // connection it holds afterwards.
                    item.connectionRef = new AtomicReference<>(null);
                    // Collects a trace of the path taken, for example "Broken track; New request;
                    // Success; ", plus response headers when the status is neither 200 nor 206.
                    String errorMessage = "";
                    File targetFile = null;
                    boolean isResume = false;
                    Exception error = null;
                    // set once the output stream is closed; from then on the download disconnects the connection itself
                    boolean streamsClosed = false;
                    try {
                        // Type 1 for action 1 and 0 for action 2, the same values saveProgress
                        // writes in the read-failure path, so a record made by a failed run is
                        // found here.
                        VideoItem existingItem = DatabaseHelper.getInstance(ActivityGalleinsEdited.this)
                                .getProgressItem(item.rowId, action == 1 ? 1 : 0);
                        if (existingItem != null) {
                            errorMessage = errorMessage + "Broken track; ";
                            // The partial file path is read from videoUrl for action 1 and from
                            // audioUrl for action 2.
                            targetFile = new File(action == 1 ? existingItem.videoUrl : existingItem.audioUrl);
                            // A resume needs both the partial file on disk and the server's
                            // acceptance of a range starting at the saved byte count; otherwise
                            // the download starts over.
                            if (targetFile.exists() && HttpUtils.checkRangeSupport(action == 1 ? existingItem.audioPath : existingItem.videoPath, false, false, existingItem.current, item.connectionRef)) {
                                currentSource = action == 1 ? existingItem.audioPath : existingItem.videoPath;
                                // When resuming, the connection prepared by the range check is
                                // used as it is, with no new URL and no redirect loop.
                                isResume = true;
                            }
                        }
                        // The network checks above can take a while, so a cancel that came in
                        // meanwhile is honoured before anything is announced.
                        if (pendingIds.contains(msg.what)) {
                            stopSelf(msg.arg1);
                            return;
                        }
                        if (pendingIds.contains(msg.what)) {
                            stopSelf(msg.arg1);
                            return;
                        }
                        // Announces the start with action 11 or 12; it is sent again once the size
                        // label is known.
                        notifyStarted(item, action);
                        // Request mode 2 reuses the stored url as long as the server reports a content
                        // length of at least 1 byte.
                        if (item.requestMode == 2) {
                            if (HttpUtils.checkContentLength(item.url, false, false, item.connectionRef, 1L)) {
                                currentSource = item.url;
                                // Request mode 2 always writes with AUDIO_EXTENSION, whatever the
                                // action.
                                targetFile = buildFile(item.title, Constants.AUDIO_EXTENSION);
                            }
                        } else if (currentSource == null || currentSource.isEmpty()) {
                            if (action == 1) {
                                // Example: forcedType 4 on an item whose mediaType is 0 discards
                                // the stored URL, adds "Forced 4; " and sends the item down the
                                // new-request path.
                                if (item.forcedType >= 0 && item.mediaType != item.forcedType) {
                                    errorMessage = errorMessage + "Forced " + item.forcedType + "; ";
                                    item.url = null;
                                }
                                // A stored URL is reused only when it is non-empty and the server
                                // reports at least 50 bytes for it.
                                if (item.url != null && !item.url.equals("") &&
                                        (item.url == null || HttpUtils.checkContentLength(item.url, false, false, item.connectionRef, 50L))) {
                                    errorMessage = errorMessage + "Old; ";
                                    currentSource = item.url;
                                } else {
                                    String requestLog;
                                    if (item.url != null && !item.url.equals("")) requestLog = errorMessage + "New request for old; ";
                                    else requestLog = errorMessage + "New request; ";
                                    // Held weakly and cleared straight after the call, so the item
                                    // does not keep the service alive.
                                    item.contextRef = new WeakReference<>(context);
                                    // On success the item's url holds the new source, which the
                                    // next line reads.
                                    boolean started = item.startRequest(LocalBroadcastManager.getInstance(ActivityGalleinsEdited.this));
                                    if (started) {
                                        currentSource = item.url;
                                        errorMessage = requestLog + "Success; ";
                                        targetFile = (item.mediaType != 0 && item.mediaType != 4) ? buildFile(item.title, Constants.AUDIO_EXTENSION) : buildFile(item.title, Constants.VIDEO_EXTENSION);
                                    } else errorMessage = requestLog + "Fail; ";
                                    item.contextRef = null;
                                    item.cleanup(ActivityGalleinsEdited.this);
                                }
                                // The name follows mediaType: 0 and 4 give VIDEO_EXTENSION and any
                                // other value AUDIO_EXTENSION. For example, mediaType 2 with title
                                // "a" gives "a" + DOT + AUDIO_EXTENSION.
                                targetFile = (item.mediaType != 0 && item.mediaType != 4) ? buildFile(item.title, Constants.AUDIO_EXTENSION) : buildFile(item.title, Constants.VIDEO_EXTENSION);
                            } else {
                                // Action 2 uses the fallback URL only if canStart allows it for
                                // the current Wi-Fi and mobile state; otherwise currentSource
                                // stays null and the request fails with ERROR_NO_SOURCE.
                                targetFile = buildFile(item.title, Constants.FALLBACK_EXTENSION);
                                if (item.canStart(ActivityGalleinsEdited.this, isOnWifi(ActivityGalleinsEdited.this), isOnMobile(ActivityGalleinsEdited.this))) {
                                    currentSource = item.fallbackUrl;
                                }
                            }
                        }

                        // Whichever check ran last left its connection in the holder.
                        connection = item.connectionRef.get();
                        if (pendingIds.contains(msg.what)) {
                            stopSelf(msg.arg1);
                            return;
                        }
                        // This exception lands in the outer catch and reaches the user through
                        // notifyError.
                        if (currentSource == null) throw new Exception(Constants.ERROR_NO_SOURCE);
                        URL url = !isResume ? new URL(currentSource) : null;
                        // On a connection the checks already connected, connect() does nothing.
                        connection.connect();
                        if (!isResume) {
                            if (item.requestMode == 2) {
                                int retryCount = 0;
                                // In request mode 2, up to five fresh connections to the same URL
                                // are tried while the reported length is below 1 (getContentLength
                                // gives -1 when the length is unknown). Each retry first drains
                                // and closes the old response.
                                while (retryCount < 5 && connection.getContentLength() < 1) {
                                    new BufferedReader(new InputStreamReader(connection.getInputStream(), Constants.CHARSET_NAME)).close();
                                    connection.disconnect();
                                    connection = (HttpURLConnection) url.openConnection();
                                    // 10 s to connect and 60 s between reads; every replacement
                                    // connection repeats the same timeouts and headers.
                                    connection.setConnectTimeout(10000);
                                    connection.setReadTimeout(60000);
                                    connection.setRequestProperty(Constants.HEADER_NAME_1, Constants.HEADER_VALUE_1);
                                    connection.setRequestProperty(Constants.HEADER_NAME_2, Constants.HEADER_VALUE_2);
                                    connection.connect();
                                    retryCount++;
                                }
                            }
                            // Location headers still present after HttpURLConnection's own
                            // handling, such as a switch between http and https, are followed by
                            // hand for at most five hops. A sixth Location is ignored and that
                            // response is read as the body.
                            int redirectCount = 0;
                            String redirectLocation = connection.getHeaderField(Constants.LOCATION_HEADER);
                            while (redirectLocation != null && redirectCount < 5) {
                                redirectCount++;
                                // A relative Location throws MalformedURLException here and ends
                                // the request through the outer catch.
                                URL redirectUrl = new URL(redirectLocation);
                                new BufferedReader(new InputStreamReader(connection.getInputStream(), Constants.CHARSET_NAME)).close();
                                connection.disconnect();
                                connection = (HttpURLConnection) redirectUrl.openConnection();
                                connection.setConnectTimeout(10000);
                                connection.setReadTimeout(60000);
                                connection.setRequestProperty(Constants.HEADER_NAME_1, Constants.HEADER_VALUE_1);
                                connection.setRequestProperty(Constants.HEADER_NAME_2, Constants.HEADER_VALUE_2);
                                connection.connect();
                                redirectLocation = connection.getHeaderField(Constants.LOCATION_HEADER);
                            }
                        }

                        int response = connection.getResponseCode();
                        // A status other than 200 or 206 does not stop the download; only the
                        // headers are added to the trace.
                        if (response != HttpURLConnection.HTTP_OK && response != HttpURLConnection.HTTP_PARTIAL) {
                            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                                String headerLog = errorMessage + "Header Name:" + header.getKey();
                                Iterator<String> values = header.getValue().iterator();
                                while (values.hasNext()) {
                                    headerLog = headerLog + "Header value:" + values.next();
                                }
                                errorMessage = headerLog + " ";
                            }
                        }
                        // getContentLength returns -1 for an unknown length or for one over
                        // Integer.MAX_VALUE.
                        int totalSize = connection.getContentLength();
                        // A 206 response reports only the remaining bytes, so the total comes from
                        // the record. Example: total 10 MB with 4 MB saved gives a reported 6 MB,
                        // but percentages stay relative to 10 MB.
                        if (isResume) totalSize = existingItem.total;
                        // Integer division gives whole megabytes: 5,000,000 bytes gives 4, and an
                        // unknown length of -1 gives 0.
                        String sizeLabel = " " + totalSize / 1024 / 1024 + " " + Constants.SIZE_UNIT;
                        item.sizeLabel = sizeLabel;
                        notifyStarted(item, action);
                        InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                        OutputStream outputStream;
                        long totalBytesRead;
                        if (isResume) {
                            // Append mode continues the partial file, and the count starts at the
                            // saved bytes so the percentage carries on where it stopped.
                            outputStream = new FileOutputStream(targetFile, true);
                            totalBytesRead = existingItem.current;
                        } else {
                            outputStream = new FileOutputStream(targetFile);
                            totalBytesRead = 0L;
                        }
                        // The final path is stored on the item before streaming, so broadcasts and
                        // the failure record carry it.
                        if (action == 1) item.audioPath = targetFile.getAbsolutePath();
                        else item.videoPath = targetFile.getAbsolutePath();

                        // This builder is reused by notifyProgress and notifyFinished, so the
                        // title carries through every update; it starts as an indeterminate bar at
                        // 0 %.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), Constants.CHANNEL_ID)
                                .setContentTitle(item.title).setContentText(Constants.TEXT_DOWNLOADING + sizeLabel + " " + Constants.OPEN_PAREN + String.valueOf(0) + Constants.PERCENT + Constants.CLOSE_PAREN)
                                .setProgress(100, 0, true).setSmallIcon(android.R.drawable.stat_sys_download)
                                .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0));

                        // 100 KB per read.
                        byte[] buffer = new byte[102400];
                        long startTime = System.currentTimeMillis();
                        int progress = -1;
                        int updateCount = 0;
                        try {
                            int bytesRead;
                            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                                // Computed from the bytes written before this chunk: 4,000,000 of
                                // 10,000,000 gives 40. A totalSize of 0 throws ArithmeticException
                                // here, which the inner catch treats as a failed read.
                                int percent = (int) (100L * totalBytesRead / totalSize);
                                // The cancel is checked before the chunk is written. The partial
                                // file is deleted, a failed delete is only logged, and both
                                // finally blocks still run.
                                if (pendingIds.contains(msg.what)) {
                                    stopSelf(msg.arg1);
                                    notifyCancelled(item, action == 1 ? 9 : 10);
                                    if (!targetFile.delete()) Log.e(String.valueOf(105), targetFile.getAbsolutePath());
                                    return;
                                }
                                if (progress != percent) {
                                    // Updates are sent only when the percent changes and more than
                                    // 300 ms have passed; when resuming, every change is sent.
                                    if (System.currentTimeMillis() - startTime > 300L || isResume) {
                                        startTime = System.currentTimeMillis();
                                        // Four changes in a row only broadcast; the fifth, or 100
                                        // %, also redraws the notification and resets the count.
                                        if (percent == 100 || updateCount >= 4) {
                                            notifyProgress(builder, percent, item, action, sizeLabel, Boolean.valueOf(true));
                                            updateCount = 0;
                                        } else {
                                            notifyProgress(builder, percent, item, action, sizeLabel, Boolean.valueOf(false));
                                            updateCount++;
                                        }
                                    }
                                    progress = percent;
                                }
                                outputStream.write(buffer, 0, bytesRead);
                                totalBytesRead += bytesRead;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Saves the path, the type, the total, the bytes written so far, the
                            // source URL, and the cover URL or else the image URL, so a later
                            // attempt can resume from here; the exception is rethrown so the user
                            // still sees an error.
                            DatabaseHelper.getInstance(ActivityGalleinsEdited.this).saveProgress(item.rowId, targetFile.getAbsolutePath(), item.title,
                                    action == 1 ? 1 : 0, totalSize, totalBytesRead, currentSource,
                                    item.coverUrl != null && !item.coverUrl.isEmpty() ? item.coverUrl : item.imageUrl);
                            throw e;
                        } finally {
                            // Runs on success, failure and cancel alike, so the file handle is
                            // always released; once streamsClosed is set, the outer finally skips
                            // its draining.
                            outputStream.flush();
                            outputStream.close();
                            streamsClosed = true;
                            inputStream.close();
                            if (connection != null) connection.disconnect();
                        }

                        // Replaces the progress notification, under the same id, with one that
                        // opens the file.
                        notifyFinished(builder, targetFile, item, action);
                        // Action 1 stores the path as the secondary value and action 2 as the main
                        // value, both keyed by rowId.
                        if (action == 1) DatabaseHelper.getInstance(ActivityGalleinsEdited.this.getApplication()).upsertSecondaryValue(item.rowId, targetFile.getAbsolutePath(), item.title);
                        else DatabaseHelper.getInstance(ActivityGalleinsEdited.this.getApplication()).upsertValue(item.rowId, targetFile.getAbsolutePath(), item.title);
                        // A finished download keeps no resume record.
                        if (existingItem != null) DatabaseHelper.getInstance(ActivityGalleinsEdited.this.getApplication()).removeProgressItem(existingItem);
                        // After action 1, tags are written, with cover art when it is enabled and
                        // some image URL is set; after action 2 the file is only handed to
                        // MediaScanner.
                        if (action == 1) {
                            if (Constants.ENABLE_COVER_ART && (item.imageUrl != null && !item.imageUrl.isEmpty() || (item.coverUrl != null && !item.coverUrl.isEmpty()))) {
                                final SourceMatcher trackInfo = new SourceMatcher(item.title);
                                final File file = targetFile;
                                final Target picassoTarget = new Target() {
                                    @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                        // writeTags hands the file to MediaScanner itself, so only
                                        // the failure branch below needs to do it.
                                        writeTags(ActivityGalleinsEdited.this, file, item, bitmap, trackInfo);
                                        picassoTargets.remove(this);
                                    }
                                    @Override public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                        new MediaScanner(ActivityGalleinsEdited.this.getApplicationContext(), file);
                                        picassoTargets.remove(this);
                                        e.printStackTrace();
                                    }
                                    @Override public void onPrepareLoad(Drawable placeHolderDrawable) {}
                                };
                                // Picasso's into(Target) must be called on the main thread, and
                                // the callbacks arrive there too, so all access to picassoTargets
                                // stays on one thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override public void run() {
                                        picassoTargets.add(picassoTarget);
                                        // The cover URL wins over the image URL, the same choice
                                        // as in the resume record.
                                        Picasso.get().load(item.coverUrl != null && !item.coverUrl.isEmpty() ? item.coverUrl : item.imageUrl).into(picassoTarget);
                                    }
                                });
                            } else {
                                SourceMatcher trackInfo = new SourceMatcher(item.title);
                                writeTags(ActivityGalleinsEdited.this, targetFile, item, null, trackInfo);
                            }
                        } else {
                            new MediaScanner(getApplicationContext(), targetFile);
                        }
                    } catch (Exception e) {
                        // Kept until after the finally block, so the flags and the cancel mark are
                        // reset before the error is reported.
                        error = e;
                    } finally {
                        // The early returns after a cancel are inside the try, so they also reach
                        // this line; a mark for this key never outlives its run.
                        pendingIds.remove(Integer.valueOf(msg.what));
                        downloading = false; currentWhat = -1;
                        // When the worker fails before streaming, the response is drained and the
                        // connection released here instead.
                        if (!streamsClosed && connection != null) {
                            try {
                                new BufferedReader(new InputStreamReader(connection.getInputStream(), Constants.CHARSET_NAME)).close();
                            } catch (IOException e) { e.printStackTrace(); }
                            // An error status makes getInputStream throw; the connection is still let go.
                            connection.disconnect();
                        }
                    }
                    if (error != null) {
                        error.printStackTrace();
                        // The exception's toString text is what the notification and the broadcast
                        // show.
                        notifyError(item, targetFile, error.toString(), action);
                    }
                } else {
                    // Any other action only resets the flags; the extras are not read.
                    downloading = false; currentWhat = -1;
                }
                // stopSelf with a start id ends the service only if that id is the most recent
                // start, so requests queued later keep it running.
                ActivityGalleinsEdited.this.stopSelf(msg.arg1);
            }
        }
    }

    private void notifyFinished(NotificationCompat.Builder builder, File file, VideoItem item, int action) {
        // The ongoing notification is cancelled first, then reposted under the same id as a
        // finished, auto-cancelling one.
        notificationManager.cancel(action == 1 ? item.id : -item.id);
        builder.setContentText(Constants.TEXT_DONE).setSmallIcon(android.R.drawable.stat_sys_download_done).setProgress(0, 0, false).setOngoing(false).setPriority(NotificationCompat.PRIORITY_HIGH);
        Intent playFileIntent = new Intent(Intent.ACTION_VIEW);
        playFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The file is shared as a content URI with read permission granted, typed by action; the
        // authority must match the FileProvider declared for the app.
        playFileIntent.setDataAndType(FileProvider.getUriForFile(this, "com.krac.elvilor" + Constants.AUTHORITY_SUFFIX, file), action == 1 ? Constants.MIME_AUDIO : Constants.MIME_VIDEO);
        builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, playFileIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setAutoCancel(true);
        notificationManager.notify(action == 1 ? item.id : -item.id, builder.build());
        Intent updateIntent = new Intent(Constants.ACTION_UPDATE);
        updateIntent.putExtra(Constants.EXTRA_ITEM, item);
        // Broadcasts 5 for action 1 and 6 for action 2.
        updateIntent.putExtra(Constants.EXTRA_ACTION, action == 1 ? 5 : 6);
        LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
    }

    /**
     * With updateNotification false, only the broadcast goes out; the notification keeps its last
     * drawn state.
     */
    private void notifyProgress(NotificationCompat.Builder builder, int progress, VideoItem item, int action, String sizeLabel, Boolean updateNotification) {
        if (updateNotification) {
            builder.setProgress(100, progress, false).setContentText(Constants.TEXT_DOWNLOADING + sizeLabel + " " + Constants.OPEN_PAREN + progress + Constants.PERCENT + Constants.CLOSE_PAREN).setOngoing(true).setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationManager.notify(action == 1 ? item.id : -item.id, builder.build());
        }
        Intent updateIntent = new Intent(Constants.ACTION_UPDATE);
        // Progress broadcasts carry only the id, not the whole item, along with the percent and
        // the size label under the key SIZE_UNIT; the action is 3 or 4.
        updateIntent.putExtra(Constants.EXTRA_ID, item.id);
        updateIntent.putExtra(Constants.EXTRA_PROGRESS, progress);
        updateIntent.putExtra(Constants.SIZE_UNIT, sizeLabel);
        updateIntent.putExtra(Constants.EXTRA_ACTION, action == 1 ? 3 : 4);
        LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
    }

    private void notifyStarted(VideoItem item, int action) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
        // Ongoing and without a progress bar until the first progress update redraws the
        // notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Constants.CHANNEL_ID).setContentTitle(item.title).setContentText(Constants.TEXT_STARTING).setContentIntent(pendingIntent).setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationManager.notify(action == 1 ? item.id : -item.id, builder.build());
        Intent updateIntent = new Intent(Constants.ACTION_UPDATE);
        updateIntent.putExtra(Constants.EXTRA_ITEM, item); updateIntent.putExtra(Constants.EXTRA_ACTION, action == 1 ? 11 : 12);
        LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
    }

    private void notifyError(VideoItem item, File file, String errorMessage, int action) {
        Intent debugIntent = new Intent(this, MyDensitometersEdited.class);
        debugIntent.putExtra(StringDecoder.getInstance().decrypt(getString(R.string.str_gypsydoms)), errorMessage);
        // A random request code keeps each error PendingIntent distinct, so a later error does not
        // overwrite the extras of an earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, UUID.randomUUID().hashCode(), debugIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Constants.CHANNEL_ID).setContentTitle(item.title).setContentText(Constants.TEXT_ERROR + Constants.ERROR_SEPARATOR + " " + errorMessage).setContentIntent(pendingIntent).setSmallIcon(android.R.drawable.stat_notify_error).setOngoing(false).setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationManager.notify(action == 1 ? item.id : -item.id, builder.build());
        // Sets the item's source to the EXTRA_ERROR value before the item is broadcast with action
        // 7 or 8.
        item.source = Constants.EXTRA_ERROR;
        Intent updateIntent = new Intent(Constants.ACTION_UPDATE);
        updateIntent.putExtra(Constants.EXTRA_ITEM, item);
        updateIntent.putExtra(Constants.EXTRA_ACTION, action == 1 ? 7 : 8);
        updateIntent.putExtra(Constants.EXTRA_ERROR, errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
    }

    private void notifyPreparing(VideoItem item, int action) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Constants.CHANNEL_ID).setContentTitle(item.title).setContentText(Constants.TEXT_PREPARING).setProgress(100, 0, true).setContentIntent(pendingIntent).setSmallIcon(android.R.drawable.ic_media_play).setOngoing(true).setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationManager.notify(action == 1 ? item.id : -item.id, builder.build());
        // The broadcast action is the raw request action, 1 or 2.
        Intent updateIntent = new Intent(Constants.ACTION_UPDATE); updateIntent.putExtra(Constants.EXTRA_ITEM, item); updateIntent.putExtra(Constants.EXTRA_ACTION, action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
    }

    private void notifyCancelled(VideoItem item, int action) {
        // Action 9 cancels notification +id and action 10 cancels -id, matching the keys queue
        // assigns.
        notificationManager.cancel(action == 9 ? item.id : -item.id);
        Intent updateIntent = new Intent(Constants.ACTION_UPDATE); updateIntent.putExtra(Constants.EXTRA_ITEM, item); updateIntent.putExtra(Constants.EXTRA_ACTION, action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
    }

    /**
     * With no active network, getActiveNetworkInfo returns null; the resulting exception is caught
     * and the method returns false.
     */
    static boolean isOnWifi(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            }
        } catch (Exception e) { e.printStackTrace(); }
        return false;
    }

    /**
     * Same as isOnWifi, but it tests for a mobile connection.
     */
    static boolean isOnMobile(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                return activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
            }
        } catch (Exception e) { e.printStackTrace(); }
        return false;
    }

    private File buildFile(String title, String fileExtension) {
        File file;
        String targetDir = Constants.directoryPath;
        String fileName = title + Constants.DOT + fileExtension;
        // Replaces each of | ? * < " : > + [ ] / ' and \ with ILLEGAL_CHAR_REPLACEMENT; for
        // example, "A:B" becomes "A", the replacement, then "B" before the extension.
        fileName = fileName.replaceAll("[|?*<\":>+\\[\\]/'\\\\]", Constants.ILLEGAL_CHAR_REPLACEMENT);
        file = new File(targetDir + Constants.PATH_SEPARATOR + fileName);
        int n = 0;
        // A taken name is numbered, unless the append-or-overwrite setting lets the download
        // replace that file.
        while (!Constants.appendOrOverwrite && file.exists()) {
            n++;
            // Cutting four characters fits a one-character DOT and a three-letter extension:
            // "name" + DOT + "ext" becomes name + OPEN_PAREN + 1 + CLOSE_PAREN + DOT + ext, and n
            // rises until the name is free.
            file = new File(targetDir + Constants.PATH_SEPARATOR + fileName.substring(0, fileName.length() - 4) + Constants.OPEN_PAREN + n + Constants.CLOSE_PAREN + Constants.DOT + fileExtension);
        }
        final File parentFile = file.getParentFile();
        try {
            // A failed mkdirs is only logged; the file is returned anyway, and the write that
            // follows fails if the directory is missing.
            if (!parentFile.exists() && !parentFile.mkdirs()) {
                Log.e(String.valueOf(105), parentFile.getAbsolutePath());
            }
        } catch (Exception e) { e.printStackTrace(); }
        return file;
    }

    public static void writeTags(final Context context, final File file, final VideoItem item, final Bitmap bitmap, final SourceMatcher trackInfo) {
        try {
            // jaudiotagger handles any media type other than 0 and 4 whose file name lacks
            // VIDEO_EXTENSION; everything else goes to TagWriter.
            if (item.mediaType != 0 && item.mediaType != 4 && !file.getName().endsWith(Constants.VIDEO_EXTENSION))
                writeAudioTags(context, file, item, bitmap, trackInfo);
            else writeTagsFallback(file, item, bitmap, trackInfo);
        } catch (Exception e) { e.printStackTrace(); } catch (Error e) { e.printStackTrace(); }
        finally {
            // Runs whether tagging succeeded or not, so the file is always handed to MediaScanner.
            new MediaScanner(context.getApplicationContext(), file);
        }
    }

    public static void writeTagsFallback(final File file, final VideoItem item, final Bitmap bitmap, final SourceMatcher trackInfo) throws IOException {
        byte[] imageData = null;
        if (bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            imageData = out.toByteArray();
        }
        // A matched title supplies three separate values; otherwise the item title fills all
        // three.
        if (trackInfo != null && trackInfo.isMatched())
            new TagWriter().write(file.getAbsolutePath(), trackInfo.getKeyword(), trackInfo.getExtra(), trackInfo.getLink(), imageData, "");
        else new TagWriter().write(file.getAbsolutePath(), item.title, item.title, item.title, imageData, "");
    }

    public static void writeAudioTags(final Context context, final File file, final VideoItem item, final Bitmap bitmap, final SourceMatcher trackInfo) throws TagException, ReadOnlyFileException, CannotReadException, InvalidAudioFrameException, IOException, CannotWriteException {
        // Switches jaudiotagger to its Android mode before any file is read.
        TagOptionSingleton.getInstance().setAndroid(true);
        AudioFile audioFile = AudioFileIO.read(file);
        // Reads the existing tag, converting it to the default type or creating one if the file
        // has none.
        Tag tag = audioFile.getTagAndConvertOrCreateAndSetDefault();
        if (tag == null) tag = new ID3v24Tag();

        Iterator<TagField> fieldIterator = tag.getFields();
        List<TagField> fields = new ArrayList<>();
        while (fieldIterator.hasNext()) {
            fields.add(fieldIterator.next());
        }
        for (int n = 0; n < fields.size(); n++) {
            tag.getFields(fields.get(n).getId());
        }

        final String filename = file.getName();
        // The file name without its last four characters, which is the dot and a three-letter
        // extension.
        final String trackName = filename.substring(0, filename.length() - 4);

        if (bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            byte[] imageData = out.toByteArray();
            // The file only seeds the artwork object; its data and MIME type are then replaced
            // with the PNG bytes.
            Artwork artwork = ArtworkFactory.createArtworkFromFile(file);
            artwork.setBinaryData(imageData);
            artwork.setMimeType(Constants.IMAGE_MIME_TYPE);
            // Existing pictures are removed first, so the file ends up with exactly one.
            tag.deleteArtworkField();
            tag.setField(artwork);
        }

        // Same choice as writeTagsFallback: matched parts, or else the file name fills title,
        // album and artist.
        if (trackInfo != null && trackInfo.isMatched()) {
            tag.setField(FieldKey.TITLE, trackInfo.getKeyword());
            tag.setField(FieldKey.ALBUM, trackInfo.getExtra());
            tag.setField(FieldKey.ARTIST, trackInfo.getLink());
        } else {
            tag.setField(FieldKey.TITLE, trackName);
            tag.setField(FieldKey.ALBUM, trackName);
            tag.setField(FieldKey.ARTIST, trackName);
        }

        // A null or empty comment leaves any existing comment untouched.
        if (item.comment != null && !item.comment.isEmpty()) {
            tag.setField(FieldKey.COMMENT, item.comment);
        }
        tag.setField(FieldKey.BPM, audioFile.getAudioHeader().getBitRate());
        float rating = item.rating;
        if (rating > 0.0F) {
            // Maps the rating onto 0 to 255 and caps it at 255: a rating of 80 gives round(204.0)
            // = 204, and 100 gives 255. A rating of zero or below leaves the field unchanged.
            int popmRating = java.lang.Math.round(rating * 2.55f);
            if (popmRating > 255) popmRating = 255;
            tag.setField(FieldKey.RATING, String.valueOf(popmRating));
        }

        Iterator<TagField> tagFieldIterator = tag.getFields();
        while (tagFieldIterator.hasNext()) {
            final TagField field = tagFieldIterator.next();
        }

        audioFile.setTag(tag);
        // commit writes the changed tag back into the file on disk.
        audioFile.commit();

        // The bit rate is read from the header after the commit and sent with action 14.
        item.bitrate = (int) audioFile.getAudioHeader().getBitRateAsNumber();
        Intent updateIntent = new Intent(Constants.ACTION_UPDATE);
        updateIntent.putExtra(Constants.EXTRA_ITEM, item);
        updateIntent.putExtra(Constants.EXTRA_ACTION, 14);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
    }
}
