package com.elvilor.app;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends one request (type, name, value) to the request form and reports the server's reply text,
 * or null when the request failed. onFinished fires before the request is sent. The reply is
 * not delivered once the context is gone.
 */
class InputValidationTask extends AsyncTask<String, Void, String> {

    private final WeakReference<Context> contextRef;
    private final ResultCallback callback;

    InputValidationTask(Context context, ResultCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.onFinished();
    }

    @Override
    protected String doInBackground(String... params) {
        // A LinkedHashMap keeps the body's field order type, name, value. params needs at least
        // three entries; fewer throws ArrayIndexOutOfBoundsException on the worker thread.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("type", params[0]);
        form.put("name", params[1]);
        form.put("value", params[2]);
        return HttpUtils.postForm(Constants.requestUrl, form, null);
    }

    @Override
    protected void onPostExecute(String reply) {
        super.onPostExecute(reply);
        // Once the context has been collected the reply is dropped, and the callback never hears
        // onResult.
        if (contextRef.get() != null) callback.onResult(reply);
    }
}
