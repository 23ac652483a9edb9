/*
 * Fetches remote settings on a background thread and mirrors them into the app's default
 * SharedPreferences. It posts a form with three fields to a URL built from two decrypted string
 * resources. It then decrypts the reply, parses it as JSON and applies up to four keys, each named
 * by a decrypted string resource. The Context is held only weakly; if it has been collected before
 * the work starts, nothing is sent. Every error is printed and swallowed, so the task's result is
 * null and callers see no failure.
 */
package com.elvilor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.preference.PreferenceManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ConfigFetchTask extends AsyncTask<Void, Void, Void> {

    /**
     * Weak so a pending task does not keep an Activity alive; the reference is dropped in
     * clearContext once the work has finished.
     */
    private WeakReference<Context> contextRef;

    @Override
    protected Void doInBackground(Void... params) {
        return fetchConfig(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread after fetchConfig has returned, whether or not the fetch
        // succeeded.
        clearContext(result);
    }

    ConfigFetchTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    protected Void fetchConfig(Void... params) {
        try {
            String decrypted;
            // A null referent means the Context was already collected; the request is then skipped
            // entirely and the task ends quietly.
            Context context = this.contextRef.get();
            if (context != null) {
                Map<String, String> formData = new HashMap<>();
                // This field's name is the prefix followed by the digit 2, and its value is the
                // decoder's key as returned by getKey. The other two fields have both their name
                // and value passed through encrypt.
                formData.put(Constants.KEY_PREFIX + String.valueOf(2), StringDecoder.getInstance().getKey());
                formData.put(StringDecoder.getInstance().encrypt(Constants.PARAM_KEY), StringDecoder.getInstance().encrypt("com.krac.elvilor"));
                // The name is PARAM_KEY written twice and then encrypted; the value is a resource
                // string that is decrypted and then encrypted again before sending.
                formData.put(StringDecoder.getInstance().encrypt(Constants.PARAM_KEY + Constants.PARAM_KEY), StringDecoder.getInstance().encrypt(StringDecoder.getInstance().decrypt(context.getString(R.string.str_overstrode))));
                // The URL is two decrypted resources joined end to end. A null reply skips all
                // parsing, so the stored preferences stay as they were.
                String encryptedResult = HttpUtils.postForm(StringDecoder.getInstance().decrypt(context.getString(R.string.str_passe)) + StringDecoder.getInstance().decrypt(context.getString(R.string.str_chlorobenzenes)), formData, null);
                if (encryptedResult != null) {
                    // The reply body is itself encrypted and must be decrypted before JSON
                    // parsing; a parse failure reaches the outer catch before any preference is
                    // touched.
                    JSONObject obj = new JSONObject(StringDecoder.getInstance().decrypt(encryptedResult));
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // Each returned setting is stored, or removed when the server sends it empty
                    try {
                        // Each key has its own try block, so a bad value for one key does not stop
                        // the rest. For example, a reply where this key is an empty string removes
                        // the stored entry, while a reply without the key leaves it untouched.
                        if (obj.has(StringDecoder.getInstance().decrypt(context.getString(R.string.str_woodlores)))) {
                            decrypted = obj.getString(StringDecoder.getInstance().decrypt(context.getString(R.string.str_woodlores)));
                            if (decrypted.length() > 0) {
                                // apply writes asynchronously, and each key is committed in its
                                // own edit.
                                prefs.edit().putString(StringDecoder.getInstance().decrypt(context.getString(R.string.str_woodlores)), decrypted).apply();
                            } else {
                                prefs.edit().remove(StringDecoder.getInstance().decrypt(context.getString(R.string.str_woodlores))).apply();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (obj.has(StringDecoder.getInstance().decrypt(context.getString(R.string.str_pyrolysis)))) {
                            decrypted = obj.getString(StringDecoder.getInstance().decrypt(context.getString(R.string.str_pyrolysis)));
                            if (decrypted.length() > 0) {
                                prefs.edit().putString(StringDecoder.getInstance().decrypt(context.getString(R.string.str_pyrolysis)), decrypted).apply();
                            } else {
                                prefs.edit().remove(StringDecoder.getInstance().decrypt(context.getString(R.string.str_pyrolysis))).apply();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (obj.has(StringDecoder.getInstance().decrypt(context.getString(R.string.str_promulgator)))) {
                            decrypted = obj.getString(StringDecoder.getInstance().decrypt(context.getString(R.string.str_promulgator)));
                            if (decrypted.length() > 0) {
                                prefs.edit().putString(StringDecoder.getInstance().decrypt(context.getString(R.string.str_promulgator)), decrypted).apply();
                            } else {
                                prefs.edit().remove(StringDecoder.getInstance().decrypt(context.getString(R.string.str_promulgator))).apply();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Last of the four keys; a new setting needs its own copy of this block
                        // with its own resource string.
                        if (obj.has(StringDecoder.getInstance().decrypt(context.getString(R.string.str_closefisted)))) {
                            decrypted = obj.getString(StringDecoder.getInstance().decrypt(context.getString(R.string.str_closefisted)));
                            if (decrypted.length() > 0) {
                                prefs.edit().putString(StringDecoder.getInstance().decrypt(context.getString(R.string.str_closefisted)), decrypted).apply();
                            } else {
                                prefs.edit().remove(StringDecoder.getInstance().decrypt(context.getString(R.string.str_closefisted))).apply();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            // Reached on network, decryption or JSON errors, all of which occur before any
            // preference is written.
            e.printStackTrace();
        }
        return null;
    }

    protected void clearContext(Void param) {
        super.onPostExecute(param);
        // Clearing the reference lets the Context be collected even if this task object lives on.
        if (this.contextRef != null) {
            this.contextRef.clear();
        }
    }
}
