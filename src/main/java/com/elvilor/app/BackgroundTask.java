/*
 * Fetches the content at the first given string through HttpUtils off the UI thread and returns
 * nothing.
 */
package com.elvilor.app;

import android.os.AsyncTask;

class BackgroundTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... strings) {
        HttpUtils.fetchContent(strings[0]);
        return null;
    }
}
