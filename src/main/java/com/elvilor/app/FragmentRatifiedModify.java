/*
 * Downloads one file in the background and reports each stage through local broadcasts with the
 * action Constants.progressAction, each carrying a status and a percent. onHandleIntent drives up
 * to three attempts of downloadFile. Each attempt sends STARTED, then PROGRESS whenever the whole
 * percent changes, then DONE. A failed attempt sends RETRYING, or FAILED after the third failure.
 */
package com.elvilor.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.krac.elvilor.player.FragmentButylatedClass;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FragmentRatifiedModify extends IntentService {
    /**
     * Counts failed attempts for the intent being handled. IntentService handles intents one at a
     * time on a worker thread, so requests never share the count.
     */
    private int retryCount = 0;

    public FragmentRatifiedModify() {
        super(Constants.downloadServiceName);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each request gets its own three tries.
        retryCount = 0;
        while (retryCount < 3) {
            try {
                downloadFile();
                break;
            } catch (Exception e) {
                ++retryCount;
                Intent failureIntent = new Intent(Constants.progressAction);
                // After failures one and two the status is RETRYING; the third gives FAILED and
                // ends the loop.
                failureIntent.putExtra(Constants.extraStatus, retryCount < 3 ? FragmentButylatedClass.STATUS_RETRYING : FragmentButylatedClass.STATUS_FAILED);
                failureIntent.putExtra(Constants.extraProgress, 0);
                LocalBroadcastManager.getInstance(this).sendBroadcast(failureIntent);
                e.printStackTrace();
            }
        }
    }

    private void downloadFile() throws IOException {
        Intent startedIntent = new Intent(Constants.progressAction);
        startedIntent.putExtra(Constants.extraStatus, FragmentButylatedClass.STATUS_STARTED);
        startedIntent.putExtra(Constants.extraProgress, 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(startedIntent);


        // The source address comes from a resource string. The connect time-out is 10 seconds and
        // the read time-out is 20 seconds.
        HttpURLConnection c = (HttpURLConnection) new URL(StringDecoder.getInstance().decrypt(getString(R.string.str_fleshes))).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);

        int responseCode = c.getResponseCode();
        boolean redirect = (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == HttpURLConnection.HTTP_SEE_OTHER
        );

        // Only one redirect is followed, using the Location header, and the new connection gets
        // the same time-outs.
        if (redirect) {
            String newUrl = c.getHeaderField(Constants.locationHeader);
            c.disconnect();
            c = (HttpURLConnection) new URL(newUrl).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
        }

        c.connect();
        int fileLength = c.getContentLength();
        InputStream input = null;
        OutputStream output = null;
        // The streams and the connection are let go on a failed read or write too.
        try {
            input = new BufferedInputStream(c.getInputStream());

            File f = new File(Constants.backfiredPath);
            // A new FileOutputStream empties any existing file, so each retry writes the file from
            // the start.
            output = new FileOutputStream(f);

            byte data[] = new byte[1024];
            long total = 0;
            int count;

            int lastPercent = -1;

            while ((count = input.read(data)) != -1) {
                total += count;

                // This is the whole percent of bytes read so far; for example, 256000 of 1024000
                // bytes gives 25. A broadcast goes out only when this value changes, so there is
                // at most one progress message per percent step.
                int percent = (int) (total * 100 / fileLength);
                if (lastPercent != percent) {
                    if (-50 <= percent - 1) {
                        Intent intent = new Intent(Constants.progressAction);
                        intent.putExtra(Constants.extraStatus, FragmentButylatedClass.STATUS_PROGRESS);
                        intent.putExtra(Constants.extraProgress, percent);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                    lastPercent = percent;
                }

                // writing data to file
                output.write(data, 0, count);
            }

            output.flush();
        } finally {
            if (output != null) output.close();
            if (input != null) input.close();
            c.disconnect();
        }

        // DONE is sent only after the output is flushed and closed and the connection dropped.
        Intent doneIntent = new Intent(Constants.progressAction);
        doneIntent.putExtra(Constants.extraStatus, FragmentButylatedClass.STATUS_DONE);
        doneIntent.putExtra(Constants.extraProgress, 100);
        LocalBroadcastManager.getInstance(this).sendBroadcast(doneIntent);
    }
}
