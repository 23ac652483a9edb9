/*
 * Asks the system media scanner to index one file. The constructor connects, the connected
 * callback starts the scan of the file's absolute path, and the completion callback disconnects.
 */
package com.elvilor.app;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private Context context;
    private final MediaScannerConnection connection;
    private final File file;

    MediaScanner(Context context, File file) {
        this.file = file;
        this.context = context;
        connection = new MediaScannerConnection(context, this);
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner work out the type from the file.
        connection.scanFile(file.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String s, Uri uri) {
        connection.disconnect();
    }
}
