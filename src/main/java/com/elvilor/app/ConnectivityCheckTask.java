/*
 * Probes a URL from Constants off the UI thread and reports through a listener. onStart is called
 * before the request. Afterwards onSuccess is called only for an HTTP 200 reply, and onFailure for
 * any other code or an I/O error. All three callbacks run on the UI thread, from the pre- and
 * post-execute hooks.
 */
package com.elvilor.app;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class ConnectivityCheckTask extends AsyncTask<String, Void, Integer> {

    interface ConnectionListener {
        void onSuccess();
        void onStart();
        void onFailure();
    }

    private final ConnectionListener listener;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onStart();
    }

    ConnectivityCheckTask(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(String... strings) {
        try {
            URL url = new URL(Constants.checkUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(Constants.httpMethod);
            // The connect timeout is 4000 ms; no read timeout is set here.
            connection.setConnectTimeout(4000);
            try {
                connection.connect();
                return connection.getResponseCode();
            } finally {
                // Disconnect runs in finally, so the connection is released whether a code was
                // read or connect threw.
                connection.disconnect();
            }
        } catch (final IOException ex) {
            // A null result stands for a failed connection, and onPostExecute turns it into
            // onFailure.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        if (integer != null && integer == HttpURLConnection.HTTP_OK) {
            listener.onSuccess();
        } else {
            listener.onFailure();
        }
    }
}
