package com.elvilor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

/**
 * The server-given switches. ConfigFetchTask stores them in the default preferences as one
 * comma-separated text ("restricted", "compact", "wait");
 * each getInstance call reads them again, so a fetch that finished meanwhile is seen at once.
 * A missing value reads as off.
 */
class Settings {

    private static Settings instance;

    /** The feed answers with empty lists and searches carry Constants.restrictedSuffix. */
    boolean restrictedMode;
    /** Rows show only the compact card; a tap on the card opens the video. */
    boolean compactMode;
    /** Downloads start after the countdown dialog (MainActivity.requiresWait). */
    boolean requiresWait;

    private Settings() {
    }

    /**
     * There is one shared instance, and every call reloads its fields. A field read long after
     * getInstance may therefore hold a value that a later call has replaced.
     */
    static synchronized Settings getInstance(Context context) {
        if (instance == null) {
            instance = new Settings();
        }
        instance.load(context);
        return instance;
    }

    private void load(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Flags match only as whole entries after splitting on commas, so case or extra spaces
        // stop a match. A missing value reads as "", which splits into one empty entry and leaves
        // every flag off.
        List<String> flags = Arrays.asList(prefs.getString(StringDecoder.getInstance().decrypt(context.getString(R.string.str_closefisted)), "").split(","));
        restrictedMode = flags.contains("restricted");
        compactMode = flags.contains("compact");
        requiresWait = flags.contains("wait");
    }
}
