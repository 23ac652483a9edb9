/*
 * Loads one VideoItem in the background and reports the boolean result to a ResultCallback,
 * calling its onFinished first on the UI thread. The item's row id and request URL come from
 * string resources passed through StringDecoder, and the first integer argument goes to item.load.
 */
package com.elvilor.app;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

class LoadItemTask extends AsyncTask<Integer, Void, Boolean> {

    /**
     * Held weakly so a running task does not keep its context alive; the same reference is handed
     * on to the item.
     */
    private final WeakReference<Context> contextRef;
    private final ResultCallback listener;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onFinished();
    }

    LoadItemTask(Context context, ResultCallback listener) {
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Integer... integers) {
        // get() returns null once the context has been collected: then nothing is loaded.
        Context context = contextRef.get();
        if (context == null) return false;
        VideoItem item = new VideoItem(StringDecoder.getInstance().decrypt(context.getString(R.string.str_apologizer)));
        // The request URL is a resource string with the item's rowId appended.
        item.requestUrl = StringDecoder.getInstance().decrypt(context.getString(R.string.str_stilbenes)) + item.rowId;
        item.contextRef = contextRef;
        return item.load(integers[0]);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // false also arrives here when the context was gone before the work started.
        listener.onResult(aBoolean);
    }
}
