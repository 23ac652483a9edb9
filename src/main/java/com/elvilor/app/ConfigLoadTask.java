package com.elvilor.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Asks the server for the start-up status of this app version and reports it as an Integer
 * (-1: this version is blocked), or null when there is no usable answer. onFinished fires before
 * the request, as with the other tasks.
 */
class ConfigLoadTask extends AsyncTask<Void, Void, Integer> {

    private final WeakReference<Context> contextRef;
    private final ResultCallback callback;

    ConfigLoadTask(Context context, ResultCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.onFinished();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        Context context = contextRef.get();
        // The context is held weakly; once it has been collected there is nothing to look the
        // version up with, and null reports that there is no usable answer.
        if (context == null) return null;
        try {
            // The server decides per version, so the request names the installed version code.
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            String answer = HttpUtils.fetchContent(Constants.statusUrl + "?version=" + versionCode);
            if (answer == null) return null;
            // trim lets a reply with a trailing newline parse. A reply that is not a whole number
            // throws NumberFormatException, caught below, so it ends as null.
            return Integer.valueOf(answer.trim());
        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        super.onPostExecute(status);
        // onResult always runs, with null included, and it runs even when the context is gone.
        callback.onResult(status);
    }
}
