/*
 * Sets up the application process and provides static helpers that the rest of the app calls for
 * themes, settings, drawables and small UI tasks. On creation it applies the stored theme, records
 * the singleton and configures crash reporting. loadSettings then fills many static fields in
 * Constants from resource strings passed through StringDecoder, and overlays values saved in the
 * default SharedPreferences. exportSettings and importSettings move history rows from
 * DatabaseHelper and the same settings between the database, those preferences and one JSON file
 * at Constants.settingsPath. Both therefore depend on loadSettings having set the keys, paths and
 * charset first. Theme index, colour order and the name list are kept in Constants fields that the
 * helpers below read and write.
 */
package com.elvilor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends MultiDexApplication, so the app's classes may span several dex files even on older
 * platforms that need MultiDex support.
 */
public class ActivityHightingClass extends MultiDexApplication {
    /**
     * Attached to every request that goes through addToRequestQueue, so all of them share one tag
     * and can be cancelled together by that tag.
     */
    public static final String TAG = "ActivityHightingClass";

    // Cached request queue and singleton instance.
    private com.android.volley.RequestQueue requestQueue;
    /**
     * Assigned in onCreate and never cleared, so getInstance returns null only before the
     * application object has been created.
     */
    private static ActivityHightingClass instance;

    /**
     * Uses whatever Constants.themeIndex currently holds, so the index must already have been
     * loaded (by applyTheme, applyStoredTheme or loadSettings) for the colours to match the
     * visible theme.
     */
    public static int[] resolveColors(Context context, int[] ids, int[] defaults) {
        return resolveThemeColors(context, ids, defaults, Constants.themeIndex);
    }

    /**
     * Looks up each attribute in the style chosen by themeStyleRes for the given index, not in the
     * context's own theme. ids and defaults are index-paired and defaults must be at least as long
     * as ids. For example, ids {colorPrimary, textColor} with theme 3 reads both from the green
     * style and returns a two-element array in the same order.
     */
    public static int[] resolveThemeColors(Context context, int[] ids, int[] defaults, int theme) {
        int[] values = new int[ids.length];
        int resId = themeStyleRes(theme);
        for (int i = 0; i < ids.length; i++) {
            // One TypedArray is obtained per attribute and recycled right after its value is read,
            // because a TypedArray must be returned to the system pool before another is
            // requested.
            TypedArray arr = context.obtainStyledAttributes(resId, new int[]{ids[i]});
            // When the style does not define the attribute, getColor returns the colour of the
            // paired default resource instead.
            values[i] = arr.getColor(0, ContextCompat.getColor(context, defaults[i]));
            arr.recycle();
        }
        return values;
    }

    /**
     * Builds a rounded bar with a background layer and a foreground fill, coloured from the
     * progress attributes of the given theme. The fill is wrapped in a ClipDrawable, so its
     * visible width follows the drawable's level.
     */
    public static Drawable createProgressDrawable(Context context, int theme) {
        int[] colors = ActivityHightingClass.resolveThemeColors(context, new int[]{R.attr.customAttrProgressBackgroundColor,
                R.attr.customAttrProgressForegroundColor}, new int[]{R.color.customColorProgressBackground,
                R.color.customColorProgressForeground}, theme);
        int bgColor = colors[0];
        int fgColor = colors[1];
        GradientDrawable bgDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                bgColor, bgColor
        });
        // Both layers use the same 8-pixel corner radius so the fill keeps the outline of the
        // track.
        bgDrawable.setCornerRadius(8.0f);
        GradientDrawable fgDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                fgColor, fgColor
        });
        fgDrawable.setCornerRadius(8.0f);
        // A ClipDrawable shows its child in proportion to its level, from 0 to 10000, clipped
        // horizontally from the start edge. A level of 2500 shows the leftmost quarter, and a
        // level of 10000 shows all of it.
        ClipDrawable clipDrawable = new ClipDrawable(fgDrawable, Gravity.START, ClipDrawable.HORIZONTAL);
        // Layers are drawn in array order, so the background comes first and the clipped fill is
        // painted over it.
        return new LayerDrawable(new Drawable[] {bgDrawable, clipDrawable});
    }

    // Removes the leading tag and the trailing three characters when the string starts with the wrapper tag.
    public static String stripWrapper(String str) {
        // The prefix is assembled from three Constants fields that loadSettings fills, so this
        // check only matches after loadSettings has assigned openMark, tagName and chiefdomsText.
        if (str.startsWith(Constants.openMark + Constants.tagName + Constants.chiefdomsText)) {
            // The cut counts are fixed, not derived from the prefix length. A 20-character input
            // yields the characters at indices 9 through 16. A matching input shorter than 12
            // characters makes substring throw.
            return str.substring(9, str.length() - 3);
        }
        return str;
    }

    /** Returns whether the whole file was written. */
    static boolean exportSettings(Context context) {
        try {
            // Constants.settingsPath is set by loadSettings; it starts with the separator alone
            // when findWritableStorage found no writable place.
            File exportFile = new File(Constants.settingsPath);
            if (!exportFile.exists()) {
                // A failure to create the file is only logged and the export continues; opening
                // the FileOutputStream below creates the file anyway or throws into the catch.
                if (!exportFile.createNewFile()) {
                    Log.e(String.valueOf(105), exportFile.getAbsolutePath());
                }
            }
            // The root object gets two entries: an array of history items and an object of
            // settings. importSettings reads both back under the same keys.
            JSONObject jsonRoot = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonSettings = new JSONObject();
            // Each history row becomes one JSON object with four fields. The values under urlKey
            // and pathKey are passed back on import as the first and third arguments of the
            // DatabaseHelper upsert calls.
            for (VideoItem item : DatabaseHelper.getInstance(context).getHistory()) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put(Constants.urlKey, item.rowId);
                jsonItem.put(Constants.pathKey, item.title);
                // The key used here for videoPath is the one importSettings tests first. An item
                // with a non-empty value here is restored through upsertValue.
                jsonItem.put(StringDecoder.getInstance().decrypt(context.getString(R.string.str_lowering)), item.videoPath);
                // The audioPath key is consulted on import only when the videoPath key is missing
                // or empty.
                jsonItem.put(StringDecoder.getInstance().decrypt(context.getString(R.string.str_contiguous)), item.audioPath);
                jsonArray.put(jsonItem);
            }
            jsonSettings.put(Constants.directoryKey, Constants.directoryPath);
            jsonSettings.put(Constants.dismissDownloadDialogKey, Constants.dismissDownloadDialog);
            jsonSettings.put(Constants.appendOrOverwriteKey, Constants.appendOrOverwrite);
            jsonSettings.put(StringDecoder.getInstance().decrypt(context.getString(R.string.str_millefioris)), Constants.showRelated);
            jsonSettings.put(Constants.appTabsKey, Constants.appTabs);
            jsonSettings.put(StringDecoder.getInstance().decrypt(context.getString(R.string.str_xerophytism)), Constants.extraOptionEnabled);
            // Stored as the Arrays.toString form, brackets included, for example "[3, 1, 4, 2, 5,
            // 0]". parseColorOrder strips the first and last characters on import, so this format
            // is required.
            jsonSettings.put(StringDecoder.getInstance().decrypt(context.getString(R.string.str_ultraheats)), Arrays.toString(Constants.colorOrder));
            jsonSettings.put(StringDecoder.getInstance().decrypt(context.getString(R.string.str_subtilty)), Constants.qualityOption);
            // The theme index is exported as an int and read back with getInt.
            jsonSettings.put(StringDecoder.getInstance().decrypt(context.getString(R.string.str_passage)), Constants.themeIndex);
            jsonRoot.put(StringDecoder.getInstance().decrypt(context.getString(R.string.str_quislingism)), jsonArray);
            jsonRoot.put(StringDecoder.getInstance().decrypt(context.getString(R.string.str_gestates)), jsonSettings);
            // The append flag is false, so each export replaces the whole file. The file is
            // closed on a failed write too.
            FileOutputStream exportWriter = new FileOutputStream(exportFile, false);
            try {
                // The text is encoded with Constants.charsetName. An unknown charset name throws
                // inside the try and makes the method return false.
                exportWriter.write(jsonRoot.toString().getBytes(Constants.charsetName));
                exportWriter.flush();
            } finally {
                exportWriter.close();
            }
            // true is reached only after the write, flush and close all succeeded.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the JSON file written by exportSettings, upserts its history items into
     * DatabaseHelper, copies the settings it contains into Constants, and persists them to the
     * default preferences. Any exception ends the import at that point, and work already done is
     * kept.
     */
    static void importSettings(Context context) {
        File importFile = new File(Constants.settingsPath);
        // Without a file there is nothing to import; the method logs the path and returns without
        // a toast.
        if (!importFile.exists()) {
            Log.e("2.05", importFile.getAbsolutePath());
            return;
        }
        try {
            FileInputStream importReader = new FileInputStream(importFile);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(importReader));
            StringBuilder rawContent = new StringBuilder();
            String rawLine;
            // Lines are joined without their line breaks. This is harmless for the single-line
            // text that exportSettings writes, but it would join tokens that were split across
            // lines in a hand-edited file.
            while ((rawLine = bufferedReader.readLine()) != null) {
                rawContent.append(rawLine);
            }
            bufferedReader.close();
            importReader.close();
            JSONObject jsonRoot = new JSONObject(rawContent.toString());
            // getJSONArray throws when the key is absent, so a file without the history array
            // applies no settings at all.
            JSONArray jsonArray = jsonRoot.getJSONArray(StringDecoder.getInstance().decrypt(context.getString(R.string.str_quislingism)));
            int i;
            for (i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonItem = (JSONObject) jsonArray.get(i);
                // An item whose video value is present and non-empty is always restored through
                // upsertValue, even if it also carries an audio value, which is then not used.
                // Items with neither value are skipped.
                if (jsonItem.has(StringDecoder.getInstance().decrypt(context.getString(R.string.str_lowering)))
                        && !jsonItem.getString(StringDecoder.getInstance().decrypt(context.getString(R.string.str_lowering))).equals("")) {
                    DatabaseHelper.getInstance(context).upsertValue(jsonItem.getString(Constants.urlKey), jsonItem.getString(StringDecoder.getInstance().decrypt(context.getString(R.string.str_lowering))),
                            jsonItem.getString(Constants.pathKey));
                } else if (jsonItem.has(StringDecoder.getInstance().decrypt(context.getString(R.string.str_contiguous)))
                        && !jsonItem.getString(StringDecoder.getInstance().decrypt(context.getString(R.string.str_contiguous))).equals("")) {
                    // Reached only when the video value is missing or empty and the audio value is
                    // non-empty.
                    DatabaseHelper.getInstance(context).upsertSecondaryValue(jsonItem.getString(Constants.urlKey), jsonItem.getString(StringDecoder.getInstance().decrypt(context.getString(R.string.str_contiguous))),
                            jsonItem.getString(Constants.pathKey));
                }
            }

            // After the loop, i equals the array length, so the flag is set whenever the array had
            // at least one element, even if every item was skipped.
            if (i > 0) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putBoolean(StringDecoder.getInstance().decrypt(context.getString(R.string.str_helicopting)), true).apply();
            }

            // Throws when the settings object is missing. By then the history items are already in
            // the database, so the import is partial.
            JSONObject jsonSettings = jsonRoot.getJSONObject(StringDecoder.getInstance().decrypt(context.getString(R.string.str_gestates)));

            if (jsonSettings.has(Constants.directoryKey)) {
                // The imported directory is used only if isWritableDirectory accepts it. That
                // check creates the directory as a side effect, even when it later returns false.
                if (ActivityHightingClass.isWritableDirectory(context, jsonSettings.getString(Constants.directoryKey))) {
                    Constants.directoryPath = jsonSettings.getString(Constants.directoryKey);
                }
            }
            if (jsonSettings.has(Constants.dismissDownloadDialogKey)) {
                // Each setting is applied only when its key is present, so an older export that
                // lacks a key leaves the current value untouched.
                Constants.dismissDownloadDialog = jsonSettings.getBoolean(Constants.dismissDownloadDialogKey);
            }
            if (jsonSettings.has(Constants.appendOrOverwriteKey)) {
                Constants.appendOrOverwrite = jsonSettings.getBoolean(Constants.appendOrOverwriteKey);
            }
            if (jsonSettings.has(StringDecoder.getInstance().decrypt(context.getString(R.string.str_millefioris)))) {
                Constants.showRelated = jsonSettings.getBoolean(StringDecoder.getInstance().decrypt(context.getString(R.string.str_millefioris)));
            }
            if (jsonSettings.has(Constants.appTabsKey)) {
                Constants.appTabs = jsonSettings.getBoolean(Constants.appTabsKey);
            }
            if (jsonSettings.has(StringDecoder.getInstance().decrypt(context.getString(R.string.str_xerophytism)))) {
                Constants.extraOptionEnabled = jsonSettings.getBoolean(StringDecoder.getInstance().decrypt(context.getString(R.string.str_xerophytism)));
            }
            if (jsonSettings.has(StringDecoder.getInstance().decrypt(context.getString(R.string.str_subtilty)))) {
                Constants.qualityOption = jsonSettings.getBoolean(StringDecoder.getInstance().decrypt(context.getString(R.string.str_subtilty)));
            }
            if (jsonSettings.has(StringDecoder.getInstance().decrypt(context.getString(R.string.str_passage)))) {
                // Only the stored index changes here; the current activity keeps its theme until
                // it is recreated and applyTheme runs again.
                Constants.themeIndex =  jsonSettings.getInt(StringDecoder.getInstance().decrypt(context.getString(R.string.str_passage)));
            }
            if (jsonSettings.has(StringDecoder.getInstance().decrypt(context.getString(R.string.str_ultraheats)))) {
                // parseColorOrder does not catch NumberFormatException. A non-numeric entry jumps
                // to the catch below and skips the preference write-back and the toast.
                parseColorOrder(context, jsonSettings.getString(StringDecoder.getInstance().decrypt(context.getString(R.string.str_ultraheats))));
            }
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The settings are written back to preferences so they survive a restart, because
            // loadSettings reads them from there.
            editor.putString(Constants.directoryKey, Constants.directoryPath);
            editor.putBoolean(Constants.dismissDownloadDialogKey, Constants.dismissDownloadDialog);
            editor.putBoolean(Constants.appendOrOverwriteKey, Constants.appendOrOverwrite);
            editor.putBoolean(StringDecoder.getInstance().decrypt(context.getString(R.string.str_millefioris)), Constants.showRelated);
            editor.putBoolean(Constants.appTabsKey, Constants.appTabs);
            editor.putBoolean(StringDecoder.getInstance().decrypt(context.getString(R.string.str_xerophytism)), Constants.extraOptionEnabled);
            editor.putBoolean(StringDecoder.getInstance().decrypt(context.getString(R.string.str_subtilty)), Constants.qualityOption);
            editor.putInt(StringDecoder.getInstance().decrypt(context.getString(R.string.str_passage)), Constants.themeIndex);
            // Arrays.toString gives "[3, 1, 4, 2, 5, 0]"; removing the first and last characters
            // leaves "3, 1, 4, 2, 5, 0". loadColorOrder trims each piece, so the spaces do not
            // affect parsing.
            String orderString = Arrays.toString(Constants.colorOrder);
            orderString = orderString.substring(1, orderString.length() - 1);
            editor.putString(StringDecoder.getInstance().decrypt(context.getString(R.string.str_ultraheats)), orderString);
            // apply writes to disk asynchronously, so the values are visible in memory at once but
            // may not be on disk yet if the process dies right away.
            editor.apply();
            // The confirmation is shown only when every step above completed without throwing.
            Toast.makeText(context, StringDecoder.getInstance().decrypt(context.getString(R.string.str_unhelmed)), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats a path as usable only if it exists or can be created as a directory, can be read and
     * written, and accepts a real file write. It returns false instead of throwing on any failure.
     */
    static boolean isWritableDirectory(Context context, String path) {
        try {
            File file = new File(path);
            // The result of mkdirs is ignored because it is false for a directory that already
            // exists; the isDirectory check below decides instead.
            file.mkdirs();
            if (file.isDirectory() && file.canRead() && file.canWrite()) {
                // The probe file name comes from a resource. An existing file with that name in
                // the directory is overwritten and then deleted.
                File test = new File(path + Constants.pathSep + StringDecoder.getInstance().decrypt(context.getString(R.string.str_corncrakes)));
                // The probe file is closed on a failed write too.
                FileOutputStream fileWriter = new FileOutputStream(test);
                try {
                    // A single byte is enough to prove that writes reach the file system, beyond
                    // what the permission flags report.
                    fileWriter.write('(');
                    fileWriter.flush();
                } finally {
                    fileWriter.close();
                }
                // A failed delete is only logged; the directory still counts as writable.
                if (!test.delete()) {
                    Log.e(String.valueOf(105), test.getAbsolutePath());
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Divides the elapsed milliseconds by 1000 with long division before rounding, so the result
     * is truncated. A start 2,999 ms ago gives 2999 / 1000 = 2, and Math.round(2) stays 2.
     */
    public static int elapsedSeconds(long startTime) {
        return Math.round((System.currentTimeMillis() - startTime) / 1000L);
    }

    /**
     * A missing preference yields 0, which themeStyleRes maps to the default theme.
     */
    private static void loadThemeIndex(Context context) {
        Constants.themeIndex = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(StringDecoder.getInstance().decrypt(context.getString(R.string.str_passage)), 0);
    }

    /**
     * setTheme only affects views inflated afterwards, so this has to run before the activity
     * calls setContentView.
     */
    public static void applyTheme(Activity activity) {
        loadThemeIndex(activity);
        activity.setTheme(themeStyleRes(Constants.themeIndex));
    }

    /**
     * Same as applyTheme but for any Context; onCreate uses it on the application object so that
     * contexts derived from it start with the stored theme.
     */
    public static void applyStoredTheme(Context context) {
        loadThemeIndex(context);
        context.setTheme(themeStyleRes(Constants.themeIndex));
    }

    /**
     * Replaces the activity with a fresh instance of the same class so that a changed theme or
     * setting takes effect. The finish call comes first so the old instance does not remain in the
     * back stack.
     */
    public static void restartActivity(Activity activity, Bundle extras) {
        activity.finish();
        Intent intent = new Intent(activity, activity.getClass());
        // Extras are copied only when given, so a null bundle restarts the activity with an empty
        // intent.
        if (extras != null) intent.putExtras(extras);
        activity.startActivity(intent);
        // overridePendingTransition applies to the transition just started, so it must follow
        // startActivity directly.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Maps theme indices 0 to 16 to style resources, in the same order that themeName uses for
     * labels. Any other index, including negatives, maps to the default style. Below API 21 the
     * _Base variants are returned; for example, index 6 gives AppThemeBlueDark_Base on API 19 and
     * AppThemeBlueDark on API 26.
     */
    public static int themeStyleRes(int themeIndex) {
        if (Build.VERSION.SDK_INT < 21) {
            switch (themeIndex) {
                case 0:
                    return R.style.AppThemeDefault_Base;
                case 1:
                    return R.style.AppThemeRed_Base;
                case 2:
                    return R.style.AppThemeRedDark_Base;
                case 3:
                    return R.style.AppThemeGreen_Base;
                case 4:
                    return R.style.AppThemeGreenDark_Base;
                case 5:
                    return R.style.AppThemeBlue_Base;
                case 6:
                    return R.style.AppThemeBlueDark_Base;
                case 7:
                    return R.style.AppThemeOrange_Base;
                case 8:
                    return R.style.AppThemeOrangeDark_Base;
                case 9:
                    return R.style.AppThemeYellow_Base;
                case 10:
                    return R.style.AppThemeYellowDark_Base;
                case 11:
                    return R.style.AppThemeTeal_Base;
                case 12:
                    return R.style.AppThemeTealDark_Base;
                case 13:
                    return R.style.AppThemePurple_Base;
                case 14:
                    return R.style.AppThemePurpleDark_Base;
                case 15:
                    return R.style.AppThemePink_Base;
                case 16:
                    return R.style.AppThemePinkDark_Base;
                default:
                    return R.style.AppThemeDefault_Base;
            }
        }
        switch (themeIndex) {
            case 0:
                return R.style.AppThemeDefault;
            case 1:
                return R.style.AppThemeRed;
            case 2:
                return R.style.AppThemeRedDark;
            case 3:
                return R.style.AppThemeGreen;
            case 4:
                return R.style.AppThemeGreenDark;
            case 5:
                return R.style.AppThemeBlue;
            case 6:
                return R.style.AppThemeBlueDark;
            case 7:
                return R.style.AppThemeOrange;
            case 8:
                return R.style.AppThemeOrangeDark;
            case 9:
                return R.style.AppThemeYellow;
            case 10:
                return R.style.AppThemeYellowDark;
            case 11:
                return R.style.AppThemeTeal;
            case 12:
                return R.style.AppThemeTealDark;
            case 13:
                return R.style.AppThemePurple;
            case 14:
                return R.style.AppThemePurpleDark;
            case 15:
                return R.style.AppThemePink;
            case 16:
                return R.style.AppThemePinkDark;
            default:
                return R.style.AppThemeDefault;
        }
    }

    /**
     * Returns the display label for a theme index, using the same 0–16 order as themeStyleRes.
     * Each label is read from a resource and passed through StringDecoder.
     */
    public static String themeName(Context context, int themeIndex) {
        switch (themeIndex) {
            case 0:
                return StringDecoder.getInstance().decrypt(context.getString(R.string.str_hegaris));
            case 1:
                return StringDecoder.getInstance().decrypt(context.getString(R.string.str_subtasks));
            case 2:
                return StringDecoder.getInstance().decrypt(context.getString(R.string.str_whelk));
            case 3:
                return StringDecoder.getInstance().decrypt(context.getString(R.string.str_whore));
            case 4:
                return StringDecoder.getInstance().decrypt(context.getString(R.string.str_gip));
            case 5:
                return StringDecoder.getInstance().decrypt(context.getString(R.string.str_unhitched));
            case 6:
                return StringDecoder.getInstance().decrypt(context.getString(R.string.str_radioactivity));
            case 7:
                return StringDecoder.getInstance().decrypt(context.getString(R.string.str_nonurgent));
            case 8:
                return StringDecoder.getInstance().decrypt(context.getString(R.string.str_dichasium));
            case 9:
                return StringDecoder.getInstance().decrypt(context.getString(R.string.str_trialogue));
            case 10:
                return StringDecoder.getInstance().decrypt(context.getString(R.string.str_allergy));
            case 11:
                return StringDecoder.getInstance().decrypt(context.getString(R.string.str_shairds));
            case 12:
                return StringDecoder.getInstance().decrypt(context.getString(R.string.str_textbookish));
            case 13:
                return StringDecoder.getInstance().decrypt(context.getString(R.string.str_myocarditises));
            case 14:
                return StringDecoder.getInstance().decrypt(context.getString(R.string.str_umbras));
            case 15:
                return StringDecoder.getInstance().decrypt(context.getString(R.string.str_superphysical));
            case 16:
                return StringDecoder.getInstance().decrypt(context.getString(R.string.str_expectedness));
        }
        // An index outside 0–16 gets the label of index 0, matching the default style that
        // themeStyleRes returns for such an index.
        return StringDecoder.getInstance().decrypt(context.getString(R.string.str_hegaris));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ActivityHightingClass.applyStoredTheme(this);
        instance = this;
        initCrashReporting();
        io.fabric.sdk.android.c_2.a(new io.fabric.sdk.android.c_2.a_2(this).a(new com.c.a.a_2(), new com.c.a.a.a_2())
                .a(true).a());
    }

    /**
     * @return the singleton application instance
     */
    public static synchronized ActivityHightingClass getInstance() {
        return instance;
    }

    /**
     * The queue is created on the first call and then reused. It is built from the application
     * context, so it does not hold a reference to any activity.
     */
    public com.android.volley.RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    /**
     * Tags the request with TAG and hands it to the shared queue, creating the queue first if
     * needed.
     */
    public <T> void addToRequestQueue(com.android.volley.Request<T> req) {
        req.setTag((Object) TAG);
        getRequestQueue().add(req);
    }

    /**
     * Configures ACRA to send reports to a form URI built from two resource strings. The two parts
     * are also kept in Constants, where loadSettings later assigns them again from the same
     * resources.
     */
    public void initCrashReporting() {
        Constants.passeText = StringDecoder.getInstance().decrypt(getString(R.string.str_passe));
        Constants.hystereticText = StringDecoder.getInstance().decrypt(getString(R.string.str_hysteretic));
        org.acra.ACRAConfiguration config = new org.acra.ACRAConfiguration();
        config.setFormUri(Constants.passeText + Constants.hystereticText);

        // Reports contain only these fields. CUSTOM_DATA carries the entries added through
        // putCustomData, such as the language value below.
        config.setCustomReportContent(new org.acra.ReportField[] {
                org.acra.ReportField.PACKAGE_NAME,
                org.acra.ReportField.APP_VERSION_CODE,
                org.acra.ReportField.STACK_TRACE,
                org.acra.ReportField.BRAND,
                org.acra.ReportField.BUILD,
                org.acra.ReportField.PHONE_MODEL,
                org.acra.ReportField.PRODUCT,
                org.acra.ReportField.ANDROID_VERSION,
                org.acra.ReportField.CUSTOM_DATA
        });

        // ACRA.init must run before getErrorReporter is used on the next line.
        org.acra.ACRA.init(this, config);

        try {
            // Adds the default locale's language code, for example "en", to every report. A
            // failure is only printed so that application start-up continues.
            org.acra.ACRA.getErrorReporter().putCustomData(StringDecoder.getInstance().decrypt(getString(R.string.str_demagog)), Locale.getDefault().getLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the static text, key, path and drawable fields in Constants from resources, then
     * overrides user settings with the values stored in the default SharedPreferences. The order
     * matters: separators and markers are assigned before the lines that combine or split with
     * them, and the preference reads come last so that they replace the defaults set above.
     */
    public void loadSettings() {
        // The preferences are fetched once here but read only at the end, after all the keys they
        // need have been assigned.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        Constants.suburbanisesText = StringDecoder.getInstance().decrypt(getString(R.string.str_suburbanises));
        Constants.waspsText = StringDecoder.getInstance().decrypt(getString(R.string.str_wasps));
        Constants.chiefdomsText = StringDecoder.getInstance().decrypt(getString(R.string.str_chiefdoms));
        Constants.substitutesText = StringDecoder.getInstance().decrypt(getString(R.string.str_substitutes));
        Constants.tafiaText = StringDecoder.getInstance().decrypt(getString(R.string.str_tafia));
        Constants.desipramineText = StringDecoder.getInstance().decrypt(getString(R.string.str_desipramine));
        Constants.convivialText = StringDecoder.getInstance().decrypt(getString(R.string.str_convivial));
        // unescapeJava turns backslash sequences in the stored text into the real characters.
        // repeatSep has to be set before the collapsing replace calls further down use it.
        Constants.repeatSep = org.apache.commons.lang3.StringEscapeUtils.unescapeJava(StringDecoder.getInstance().decrypt(getString(R.string.str_resects)));
        Constants.cutenessesText = StringDecoder.getInstance().decrypt(getString(R.string.str_cutenesses));
        Constants.matesText = StringDecoder.getInstance().decrypt(getString(R.string.str_mates));
        // tokenSpace is used later by searText and by normalizeQuery, so it is assigned early.
        Constants.tokenSpace = StringDecoder.getInstance().decrypt(getString(R.string.str_hematological));
        Constants.conversionText = StringDecoder.getInstance().decrypt(getString(R.string.str_conversion));
        Constants.apostleshipsText = StringDecoder.getInstance().decrypt(getString(R.string.str_apostleships));
        // listSep is the split pattern for loadColorOrder, parseColorOrder and the instance list;
        // all of those run after this point.
        Constants.listSep = StringDecoder.getInstance().decrypt(getString(R.string.str_nephric));
        Constants.superfundsText = StringDecoder.getInstance().decrypt(getString(R.string.str_superfunds));
        Constants.morgensText = org.apache.commons.lang3.StringEscapeUtils.unescapeJava(StringDecoder.getInstance().decrypt(getString(R.string.str_morgens)));
        Constants.jauncingText = StringDecoder.getInstance().decrypt(getString(R.string.str_jauncing));
        Constants.delesText = StringDecoder.getInstance().decrypt(getString(R.string.str_deles));
        Constants.alightedText = StringDecoder.getInstance().decrypt(getString(R.string.str_alighted));
        Constants.teleconferencedText = org.apache.commons.lang3.StringEscapeUtils.unescapeJava(StringDecoder.getInstance().decrypt(getString(R.string.str_teleconferenced)));
        // unescapeHtml4 converts HTML entities in the decoded text into plain characters.
        Constants.mockersText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_mockers)));
        Constants.henceforwardText = StringDecoder.getInstance().decrypt(getString(R.string.str_henceforward));
        // pathSep must be set before findWritableStorage runs, because isWritableDirectory joins
        // the probe file name with it.
        Constants.pathSep = org.apache.commons.lang3.StringEscapeUtils.unescapeJava(StringDecoder.getInstance().decrypt(getString(R.string.str_unsettling)));
        // openMark, tagName and chiefdomsText together form the prefix that stripWrapper tests,
        // and all three are assigned before its first use further down.
        Constants.openMark = String.valueOf('<');
        Constants.closeMark = String.valueOf('>');
        Constants.tagName = StringDecoder.getInstance().decrypt(getString(R.string.str_dropworts));
        Constants.miscoinText = StringDecoder.getInstance().decrypt(getString(R.string.str_miscoin));
        Constants.selamlikText = StringDecoder.getInstance().decrypt(getString(R.string.str_selamlik));
        Constants.ensconcingText = StringDecoder.getInstance().decrypt(getString(R.string.str_ensconcing));
        Constants.addressedText = StringDecoder.getInstance().decrypt(getString(R.string.str_addressed));
        Constants.panmixesText = StringDecoder.getInstance().decrypt(getString(R.string.str_panmixes));
        Constants.unfeltText = StringDecoder.getInstance().decrypt(getString(R.string.str_unfelt));
        Constants.ritualismsText = StringDecoder.getInstance().decrypt(getString(R.string.str_ritualisms));
        // urlKey and, further down, pathKey name the JSON fields that exportSettings writes and
        // importSettings reads.
        Constants.urlKey = StringDecoder.getInstance().decrypt(getString(R.string.str_muddies));
        Constants.coveterText = StringDecoder.getInstance().decrypt(getString(R.string.str_coveter));
        Constants.heartinessText = StringDecoder.getInstance().decrypt(getString(R.string.str_heartiness));
        Constants.quinoidText = StringDecoder.getInstance().decrypt(getString(R.string.str_quinoid));
        Constants.wheelwrightText = StringDecoder.getInstance().decrypt(getString(R.string.str_wheelwright));
        Constants.counterpleasText = StringDecoder.getInstance().decrypt(getString(R.string.str_counterpleas));
        Constants.checkupText = StringDecoder.getInstance().decrypt(getString(R.string.str_checkup));
        Constants.accompanimentsText = StringDecoder.getInstance().decrypt(getString(R.string.str_accompaniments));
        Constants.undersizeText = StringDecoder.getInstance().decrypt(getString(R.string.str_undersize));
        Constants.nonsocialistText = StringDecoder.getInstance().decrypt(getString(R.string.str_nonsocialist));
        Constants.choregusText = StringDecoder.getInstance().decrypt(getString(R.string.str_choregus));
        Constants.gypsydomsText = StringDecoder.getInstance().decrypt(getString(R.string.str_gypsydoms));
        Constants.cliqueyText = StringDecoder.getInstance().decrypt(getString(R.string.str_cliquey));
        Constants.tusklessText = StringDecoder.getInstance().decrypt(getString(R.string.str_tuskless));
        Constants.wylesText = StringDecoder.getInstance().decrypt(getString(R.string.str_wyles));
        Constants.calamintsText = StringDecoder.getInstance().decrypt(getString(R.string.str_calamints));
        Constants.pathKey = StringDecoder.getInstance().decrypt(getString(R.string.str_agnomens));
        Constants.daubedText = StringDecoder.getInstance().decrypt(getString(R.string.str_daubed));
        Constants.resolvingText = StringDecoder.getInstance().decrypt(getString(R.string.str_resolving));
        Constants.ravenousText = StringDecoder.getInstance().decrypt(getString(R.string.str_ravenous));
        Constants.distributionalText = StringDecoder.getInstance().decrypt(getString(R.string.str_distributional));
        Constants.barberingText = StringDecoder.getInstance().decrypt(getString(R.string.str_barbering));
        Constants.lactaseText = StringDecoder.getInstance().decrypt(getString(R.string.str_lactase));
        Constants.halocarbonsText = StringDecoder.getInstance().decrypt(getString(R.string.str_halocarbons));
        Constants.antiglobulinText = StringDecoder.getInstance().decrypt(getString(R.string.str_antiglobulin));
        Constants.desirablesText = StringDecoder.getInstance().decrypt(getString(R.string.str_desirables));
        Constants.unarmoredText = StringDecoder.getInstance().decrypt(getString(R.string.str_unarmored));
        Constants.farcicallyText = StringDecoder.getInstance().decrypt(getString(R.string.str_farcically));
        Constants.cooledText = StringDecoder.getInstance().decrypt(getString(R.string.str_cooled));
        Constants.aurarText = StringDecoder.getInstance().decrypt(getString(R.string.str_aurar));
        Constants.surrebutterText = StringDecoder.getInstance().decrypt(getString(R.string.str_surrebutter));
        Constants.iradesText = StringDecoder.getInstance().decrypt(getString(R.string.str_irades));
        Constants.dehydrogenaseText = StringDecoder.getInstance().decrypt(getString(R.string.str_dehydrogenase));
        Constants.isobarText = StringDecoder.getInstance().decrypt(getString(R.string.str_isobar));
        Constants.ventlessText = StringDecoder.getInstance().decrypt(getString(R.string.str_ventless));
        Constants.drachmasText = StringDecoder.getInstance().decrypt(getString(R.string.str_drachmas));
        Constants.mossText = StringDecoder.getInstance().decrypt(getString(R.string.str_moss));
        Constants.cupuleText = StringDecoder.getInstance().decrypt(getString(R.string.str_cupule));
        Constants.loosesText = StringDecoder.getInstance().decrypt(getString(R.string.str_looses));
        Constants.gaingivingsText = StringDecoder.getInstance().decrypt(getString(R.string.str_gaingivings));
        Constants.moneybagText = StringDecoder.getInstance().decrypt(getString(R.string.str_moneybag));
        Constants.matelotesText = StringDecoder.getInstance().decrypt(getString(R.string.str_matelotes));
        Constants.malvasiaText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_malvasia)));
        Constants.stilbenesText = StringDecoder.getInstance().decrypt(getString(R.string.str_stilbenes));
        Constants.shistText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_shist)));
        Constants.countertradeText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_countertrade)));
        Constants.minnesingersText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_minnesingers)));
        Constants.mariaText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_maria)));
        Constants.whetstoneText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_whetstone)));
        Constants.waspilyText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_waspily)));
        Constants.scaursText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_scaurs)));
        Constants.windlassText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_windlass)));
        Constants.bentoniteText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_bentonite)));
        Constants.jitterbuggedText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_jitterbugged)));
        Constants.outsertText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_outsert)));
        Constants.recriminatingText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_recriminating)));
        Constants.baseUrl = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_punted)));
        // Each of these paths calls findWritableStorage again, which probes the candidate
        // directories anew. If none is writable, the path is the separator followed by the name.
        Constants.backfiredPath = findWritableStorage() + Constants.pathSep + StringDecoder.getInstance().decrypt(getString(R.string.str_backfired));
        Constants.settingsPath = findWritableStorage() + Constants.pathSep + StringDecoder.getInstance().decrypt(getString(R.string.str_helicopting));
        Constants.passeText = StringDecoder.getInstance().decrypt(getString(R.string.str_passe));
        Constants.shoalsText = StringDecoder.getInstance().decrypt(getString(R.string.str_shoals));
        Constants.bundtText = StringDecoder.getInstance().decrypt(getString(R.string.str_bundt));
        Constants.barbutsText = StringDecoder.getInstance().decrypt(getString(R.string.str_barbuts));
        Constants.sliestText = StringDecoder.getInstance().decrypt(getString(R.string.str_sliest));
        Constants.chebecsText = StringDecoder.getInstance().decrypt(getString(R.string.str_chebecs));
        // This is only the default download directory; a directory saved in preferences replaces
        // it when the preference reads run.
        Constants.directoryPath = findWritableStorage() + Constants.pathSep + StringDecoder.getInstance().decrypt(getString(R.string.str_metabolizing));
        Constants.cymoselyText = StringDecoder.getInstance().decrypt(getString(R.string.str_cymosely));
        Constants.credenzaText = StringDecoder.getInstance().decrypt(getString(R.string.str_credenza));
        Constants.cockledText = StringDecoder.getInstance().decrypt(getString(R.string.str_cockled));
        Constants.proetteText = StringDecoder.getInstance().decrypt(getString(R.string.str_proette));
        Constants.urbanerText = StringDecoder.getInstance().decrypt(getString(R.string.str_urbaner));
        Constants.exchangedText = StringDecoder.getInstance().decrypt(getString(R.string.str_exchanged));
        Constants.kebbucksText = StringDecoder.getInstance().decrypt(getString(R.string.str_kebbucks));
        Constants.leukoticText = StringDecoder.getInstance().decrypt(getString(R.string.str_leukotic));
        Constants.conceivablenessesText = StringDecoder.getInstance().decrypt(getString(R.string.str_conceivablenesses));
        Constants.jalapinsText = StringDecoder.getInstance().decrypt(getString(R.string.str_jalapins));
        Constants.eminencesText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_eminences)));
        Constants.dimityText = StringDecoder.getInstance().decrypt(getString(R.string.str_dimity));
        Constants.speedballingText = StringDecoder.getInstance().decrypt(getString(R.string.str_speedballing));
        Constants.stompText = StringDecoder.getInstance().decrypt(getString(R.string.str_stomp));
        Constants.misinterpretText = StringDecoder.getInstance().decrypt(getString(R.string.str_misinterpret));
        Constants.flimsierText = StringDecoder.getInstance().decrypt(getString(R.string.str_flimsier));
        Constants.pickaroonsText = StringDecoder.getInstance().decrypt(getString(R.string.str_pickaroons));
        Constants.lumberersText = StringDecoder.getInstance().decrypt(getString(R.string.str_lumberers));
        Constants.hymenopteranText = StringDecoder.getInstance().decrypt(getString(R.string.str_hymenopteran));
        Constants.fontAsset = StringDecoder.getInstance().decrypt(getString(R.string.str_ionospheres));
        // createFromAsset loads the font file named by fontAsset from the APK assets, so fontAsset
        // must be assigned first.
        Constants.buttonTypeface = Typeface.createFromAsset(getAssets(), Constants.fontAsset);
        Constants.firstButtonText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_ataraxics)));
        Constants.stemsText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_stems)));
        Constants.secondButtonText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_rovingly)));
        Constants.thirdButtonText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_cityfied)));
        Constants.hydrophytesText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_hydrophytes)));
        Constants.breechloadersText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_breechloaders)));
        Constants.curviestText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_curviest)));
        Constants.retroactionsText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_retroactions)));
        Constants.immovableText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_immovable)));
        Constants.italicText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_italic)));
        Constants.hockeysText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_hockeys)));
        Constants.quinelaText = StringDecoder.getInstance().decrypt(getString(R.string.str_quinela));
        // Taken directly from the platform's localised string rather than through StringDecoder.
        Constants.cancelText = getString(android.R.string.cancel);
        Constants.reproducibleText = StringDecoder.getInstance().decrypt(getString(R.string.str_reproducible));
        Constants.defenselesslyText = StringDecoder.getInstance().decrypt(getString(R.string.str_defenselessly));
        Constants.conjunctivasText = StringDecoder.getInstance().decrypt(getString(R.string.str_conjunctivas));
        Constants.armoursText = StringDecoder.getInstance().decrypt(getString(R.string.str_armours));
        Constants.cuspidationsText = StringDecoder.getInstance().decrypt(getString(R.string.str_cuspidations));
        Constants.overfilledText = StringDecoder.getInstance().decrypt(getString(R.string.str_overfilled));
        Constants.spikierText = StringDecoder.getInstance().decrypt(getString(R.string.str_spikier));
        Constants.palshipText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_palship)));
        Constants.cislunarText = StringDecoder.getInstance().decrypt(getString(R.string.str_cislunar));
        Constants.stackingText = StringDecoder.getInstance().decrypt(getString(R.string.str_stacking));
        Constants.notableText = StringDecoder.getInstance().decrypt(getString(R.string.str_notable));
        Constants.tippableText = StringDecoder.getInstance().decrypt(getString(R.string.str_tippable));
        Constants.casualnessesText = StringDecoder.getInstance().decrypt(getString(R.string.str_casualnesses));
        Constants.wickiupText = StringDecoder.getInstance().decrypt(getString(R.string.str_wickiup));
        // These four keys are shared by the preference reads below, exportSettings and
        // importSettings, so a setting keeps the same name in every store.
        Constants.dismissDownloadDialogKey = StringDecoder.getInstance().decrypt(getString(R.string.str_concertgoers));
        Constants.appendOrOverwriteKey = StringDecoder.getInstance().decrypt(getString(R.string.str_directions));
        Constants.appTabsKey = StringDecoder.getInstance().decrypt(getString(R.string.str_ornithologies));
        Constants.directoryKey = StringDecoder.getInstance().decrypt(getString(R.string.str_bilsteds));
        Constants.outstateText = StringDecoder.getInstance().decrypt(getString(R.string.str_outstate));
        Constants.carbonadoedText = StringDecoder.getInstance().decrypt(getString(R.string.str_carbonadoed));
        Constants.sipingText = StringDecoder.getInstance().decrypt(getString(R.string.str_siping));
        Constants.misrelyText = StringDecoder.getInstance().decrypt(getString(R.string.str_misrely));
        Constants.marathoningsText = StringDecoder.getInstance().decrypt(getString(R.string.str_marathonings));
        Constants.unromanticText = StringDecoder.getInstance().decrypt(getString(R.string.str_unromantic));
        Constants.collectednessText = StringDecoder.getInstance().decrypt(getString(R.string.str_collectedness));
        // The charset name is used by exportSettings when encoding the file and by normalizeQuery
        // when URL-encoding.
        Constants.charsetName = StringDecoder.getInstance().decrypt(getString(R.string.str_fractionating));
        Constants.demagogText = StringDecoder.getInstance().decrypt(getString(R.string.str_demagog));
        Constants.nonsupervisoryText = StringDecoder.getInstance().decrypt(getString(R.string.str_nonsupervisory));
        Constants.stiffnessText = StringDecoder.getInstance().decrypt(getString(R.string.str_stiffness));
        Constants.letterspaceText = StringDecoder.getInstance().decrypt(getString(R.string.str_letterspace));
        Constants.mindingText = StringDecoder.getInstance().decrypt(getString(R.string.str_minding));
        Constants.pawnsText = StringDecoder.getInstance().decrypt(getString(R.string.str_pawns));
        Constants.uncrownText = StringDecoder.getInstance().decrypt(getString(R.string.str_uncrown));
        Constants.inenarrableText = StringDecoder.getInstance().decrypt(getString(R.string.str_inenarrable));
        Constants.hopefulsText = StringDecoder.getInstance().decrypt(getString(R.string.str_hopefuls));
        Constants.rangerText = StringDecoder.getInstance().decrypt(getString(R.string.str_ranger));
        Constants.sandhiText = StringDecoder.getInstance().decrypt(getString(R.string.str_sandhi));
        Constants.subfamiliesText = StringDecoder.getInstance().decrypt(getString(R.string.str_subfamilies));
        // sortKey has to exist before the sort order preference is read.
        Constants.sortKey = StringDecoder.getInstance().decrypt(getString(R.string.str_apiarian));
        Constants.deshabilleText = StringDecoder.getInstance().decrypt(getString(R.string.str_deshabille));
        Constants.hystereticText = StringDecoder.getInstance().decrypt(getString(R.string.str_hysteretic));
        Constants.erotizesText = StringDecoder.getInstance().decrypt(getString(R.string.str_erotizes));
        Constants.endometritisesText = StringDecoder.getInstance().decrypt(getString(R.string.str_endometritises));
        Constants.meticulouslyText = StringDecoder.getInstance().decrypt(getString(R.string.str_meticulously));
        Constants.conciliarlyText = StringDecoder.getInstance().decrypt(getString(R.string.str_conciliarly));
        Constants.phenolicText = StringDecoder.getInstance().decrypt(getString(R.string.str_phenolic));
        Constants.siamangsText = StringDecoder.getInstance().decrypt(getString(R.string.str_siamangs));
        Constants.otherwhereText = StringDecoder.getInstance().decrypt(getString(R.string.str_otherwhere));
        Constants.embargoingText = StringDecoder.getInstance().decrypt(getString(R.string.str_embargoing));
        Constants.counterassaultsText = StringDecoder.getInstance().decrypt(getString(R.string.str_counterassaults));
        Constants.upflingsText = StringDecoder.getInstance().decrypt(getString(R.string.str_upflings));
        Constants.memosText = StringDecoder.getInstance().decrypt(getString(R.string.str_memos));
        Constants.eponymousText = StringDecoder.getInstance().decrypt(getString(R.string.str_eponymous));
        Constants.noncommunicatingText = StringDecoder.getInstance().decrypt(getString(R.string.str_noncommunicating));
        Constants.antihumanismsText = StringDecoder.getInstance().decrypt(getString(R.string.str_antihumanisms));
        Constants.buttonwoodsText = StringDecoder.getInstance().decrypt(getString(R.string.str_buttonwoods));
        Constants.idlesText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_idles)));
        Constants.ostracizedText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_ostracized)));
        // After stripWrapper, each doubled repeatSep becomes a single one. replace makes one
        // left-to-right pass, so three in a row become two, not one.
        Constants.imprecatingText = stripWrapper(StringDecoder.getInstance().decrypt(getString(R.string.str_imprecating))).replace(Constants.repeatSep + Constants.repeatSep, Constants.repeatSep);
        Constants.gastroscopiesText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_gastroscopies)));
        Constants.gentlemanlinessesText = StringDecoder.getInstance().decrypt(getString(R.string.str_gentlemanlinesses));
        Constants.bollwormText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_bollworm)));
        Constants.institutionalisesText = StringDecoder.getInstance().decrypt(getString(R.string.str_institutionalises));
        Constants.tafferelsText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_tafferels)));
        Constants.reconcilementText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_reconcilement)));
        Constants.princeletsText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_princelets)));
        Constants.grittedText = StringDecoder.getInstance().decrypt(getString(R.string.str_gritted));
        Constants.besnowedText = StringDecoder.getInstance().decrypt(getString(R.string.str_besnowed));
        Constants.devilingText = StringDecoder.getInstance().decrypt(getString(R.string.str_deviling));
        Constants.genealogistsText = StringDecoder.getInstance().decrypt(getString(R.string.str_genealogists));
        Constants.crucifixionsText = StringDecoder.getInstance().decrypt(getString(R.string.str_crucifixions));
        Constants.damnersText = StringDecoder.getInstance().decrypt(getString(R.string.str_damners));
        Constants.jitterinessText = StringDecoder.getInstance().decrypt(getString(R.string.str_jitteriness));
        // searText begins with tokenSpace, which is why tokenSpace is assigned earlier.
        Constants.searText = Constants.tokenSpace + StringDecoder.getInstance().decrypt(getString(R.string.str_sear));
        // Built from four parts, two of which (mockersText and henceforwardText) were assigned
        // above and must not be moved below this line.
        Constants.fabricsText = Constants.mockersText + StringDecoder.getInstance().decrypt(getString(R.string.str_fabrics)) + Constants.henceforwardText + StringDecoder.getInstance().decrypt(getString(R.string.str_chitchatting));
        Constants.antiphoniesText = StringDecoder.getInstance().decrypt(getString(R.string.str_antiphonies));
        Constants.invectivenessesText = org.apache.commons.lang3.StringEscapeUtils.unescapeJava(StringDecoder.getInstance().decrypt(getString(R.string.str_invectivenesses)));
        Constants.inconvenienciesText = StringDecoder.getInstance().decrypt(getString(R.string.str_inconveniencies));
        Constants.anthelionsText = StringDecoder.getInstance().decrypt(getString(R.string.str_anthelions));
        Constants.veniallyText = StringDecoder.getInstance().decrypt(getString(R.string.str_venially));
        // Same collapse of doubled repeatSep as the stripped fields, but without stripWrapper.
        Constants.optionText = StringDecoder.getInstance().decrypt(getString(R.string.str_option)).replace(Constants.repeatSep + Constants.repeatSep, Constants.repeatSep);
        Constants.motoricText = StringDecoder.getInstance().decrypt(getString(R.string.str_motoric));
        Constants.bioscopyText = StringDecoder.getInstance().decrypt(getString(R.string.str_bioscopy));
        Constants.lanoseText = StringDecoder.getInstance().decrypt(getString(R.string.str_lanose));
        Constants.razoredText = StringDecoder.getInstance().decrypt(getString(R.string.str_razored));
        Constants.dingeText = StringDecoder.getInstance().decrypt(getString(R.string.str_dinge));
        Constants.keystoneText = StringDecoder.getInstance().decrypt(getString(R.string.str_keystone));
        Constants.demythologizationText = StringDecoder.getInstance().decrypt(getString(R.string.str_demythologization));
        Constants.overinterpretationsText = StringDecoder.getInstance().decrypt(getString(R.string.str_overinterpretations));
        Constants.decrowningText = StringDecoder.getInstance().decrypt(getString(R.string.str_decrowning));
        Constants.substationText = StringDecoder.getInstance().decrypt(getString(R.string.str_substation));
        Constants.primenessesText = StringDecoder.getInstance().decrypt(getString(R.string.str_primenesses));
        Constants.ampereText = StringDecoder.getInstance().decrypt(getString(R.string.str_ampere));
        Constants.interinfluencedText = StringDecoder.getInstance().decrypt(getString(R.string.str_interinfluenced));
        Constants.dioxaneText = StringDecoder.getInstance().decrypt(getString(R.string.str_dioxane));
        Constants.overcommercializesText = StringDecoder.getInstance().decrypt(getString(R.string.str_overcommercializes));
        Constants.cofounderText = StringDecoder.getInstance().decrypt(getString(R.string.str_cofounder));
        Constants.humpedText = StringDecoder.getInstance().decrypt(getString(R.string.str_humped));
        Constants.bacteriologistText = StringDecoder.getInstance().decrypt(getString(R.string.str_bacteriologist));
        Constants.humpText = StringDecoder.getInstance().decrypt(getString(R.string.str_hump));
        Constants.hydrothermallyText = StringDecoder.getInstance().decrypt(getString(R.string.str_hydrothermally));
        Constants.flossText = StringDecoder.getInstance().decrypt(getString(R.string.str_floss));
        Constants.bossismsText = StringDecoder.getInstance().decrypt(getString(R.string.str_bossisms));
        Constants.undifferentiatedText = StringDecoder.getInstance().decrypt(getString(R.string.str_undifferentiated));
        Constants.vocationalText = StringDecoder.getInstance().decrypt(getString(R.string.str_vocational));
        Constants.smarmierText = StringDecoder.getInstance().decrypt(getString(R.string.str_smarmier));
        Constants.wispinessesText = StringDecoder.getInstance().decrypt(getString(R.string.str_wispinesses));
        Constants.lachrymoselyText = StringDecoder.getInstance().decrypt(getString(R.string.str_lachrymosely));
        Constants.scrummagedText = StringDecoder.getInstance().decrypt(getString(R.string.str_scrummaged));
        Constants.despondenciesText = StringDecoder.getInstance().decrypt(getString(R.string.str_despondencies));
        Constants.boogiesText = StringDecoder.getInstance().decrypt(getString(R.string.str_boogies));
        Constants.misshapedText = StringDecoder.getInstance().decrypt(getString(R.string.str_misshaped));
        Constants.disseisesText = StringDecoder.getInstance().decrypt(getString(R.string.str_disseises));
        Constants.verbosityText = StringDecoder.getInstance().decrypt(getString(R.string.str_verbosity));
        Constants.colyText = StringDecoder.getInstance().decrypt(getString(R.string.str_coly));
        Constants.listKey = StringDecoder.getInstance().decrypt(getString(R.string.str_cliques));
        Constants.successKey = StringDecoder.getInstance().decrypt(getString(R.string.str_bondmaids));
        Constants.linkKey = StringDecoder.getInstance().decrypt(getString(R.string.str_pieties));
        Constants.nameKey = StringDecoder.getInstance().decrypt(getString(R.string.str_aplite));
        Constants.extraKey = StringDecoder.getInstance().decrypt(getString(R.string.str_eraser));
        // Each of these fields goes through stripWrapper and then the doubled-separator collapse.
        // The one exception is darkedText, which is only stripped.
        Constants.songwriterText = stripWrapper(StringDecoder.getInstance().decrypt(getString(R.string.str_songwriter))).replace(Constants.repeatSep + Constants.repeatSep, Constants.repeatSep);
        Constants.equidistantlyText = stripWrapper(StringDecoder.getInstance().decrypt(getString(R.string.str_equidistantly))).replace(Constants.repeatSep + Constants.repeatSep, Constants.repeatSep);
        Constants.redesignsText = stripWrapper(StringDecoder.getInstance().decrypt(getString(R.string.str_redesigns))).replace(Constants.repeatSep + Constants.repeatSep, Constants.repeatSep);
        Constants.quantitatesText = stripWrapper(StringDecoder.getInstance().decrypt(getString(R.string.str_quantitates))).replace(Constants.repeatSep + Constants.repeatSep, Constants.repeatSep);
        Constants.deniablyText = stripWrapper(StringDecoder.getInstance().decrypt(getString(R.string.str_deniably))).replace(Constants.repeatSep + Constants.repeatSep, Constants.repeatSep);
        Constants.lonelyText = stripWrapper(StringDecoder.getInstance().decrypt(getString(R.string.str_lonely))).replace(Constants.repeatSep + Constants.repeatSep, Constants.repeatSep);
        Constants.darkedText = stripWrapper(StringDecoder.getInstance().decrypt(getString(R.string.str_darked)));
        Constants.mooniestText = stripWrapper(StringDecoder.getInstance().decrypt(getString(R.string.str_mooniest))).replace(Constants.repeatSep + Constants.repeatSep, Constants.repeatSep);
        Constants.naboberiesText = stripWrapper(StringDecoder.getInstance().decrypt(getString(R.string.str_naboberies))).replace(Constants.repeatSep + Constants.repeatSep, Constants.repeatSep);
        Constants.criminologistText = StringDecoder.getInstance().decrypt(getString(R.string.str_criminologist));
        // Called between the text fields because it depends on none of them; it only assigns the
        // shared drawables.
        buildDrawables();
        Constants.jeopardizedText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_jeopardized)));
        Constants.repairmanText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_repairman)));
        Constants.deceleratorsText = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(getString(R.string.str_decelerators)));

        // The preference reads start here and replace the defaults built above. The literal second
        // arguments are the values that apply on a first run, for example dismissDownloadDialog
        // true and appendOrOverwrite false.
        Constants.directoryPath = sharedPreferences.getString(Constants.directoryKey, Constants.directoryPath);
        Constants.dismissDownloadDialog = sharedPreferences.getBoolean(Constants.dismissDownloadDialogKey, true);
        Constants.appendOrOverwrite = sharedPreferences.getBoolean(Constants.appendOrOverwriteKey, false);
        Constants.showRelated = sharedPreferences.getBoolean(StringDecoder.getInstance().decrypt(getString(R.string.str_millefioris)), true);
        Constants.appTabs = sharedPreferences.getBoolean(Constants.appTabsKey, true);
        Constants.extraOptionEnabled = sharedPreferences.getBoolean(StringDecoder.getInstance().decrypt(getString(R.string.str_xerophytism)), false);
        Constants.qualityOption = sharedPreferences.getBoolean(StringDecoder.getInstance().decrypt(getString(R.string.str_subtilty)), false);
        Constants.playForYou = sharedPreferences.getBoolean(StringDecoder.getInstance().decrypt(getString(R.string.str_wains)), true);
        // A missing sort preference gives 1.
        Constants.sortOrder = sharedPreferences.getInt(Constants.sortKey, 1);
        // loadColorOrder needs listSep, which is already set, and resets the order whenever the
        // stored value is missing, unparsable or too short.
        loadColorOrder(this, sharedPreferences);
        // A list or page saved in preferences replaces the resource default; the split below uses
        // whichever value won.
        Constants.gentlemanlinessesText = sharedPreferences.getString(StringDecoder.getInstance().decrypt(getString(R.string.str_deficits)), Constants.gentlemanlinessesText);
        Constants.gastroscopiesText = sharedPreferences.getString(StringDecoder.getInstance().decrypt(getString(R.string.str_reprimanded)), Constants.gastroscopiesText);
        // The search reads the loaded instance list and results page.
        Constants.instances = Constants.gentlemanlinessesText.split(Constants.listSep);
        Constants.htmlSearchUrl = Constants.gastroscopiesText;
        // A mode the server removed falls back to the built-in one, not to the mode still set.
        Constants.appMode = Integer.parseInt(sharedPreferences.getString(StringDecoder.getInstance().decrypt(getString(R.string.str_promulgator)), String.valueOf(Constants.DEFAULT_APP_MODE)));
        // Read again here so that the index matches preferences even if importSettings or
        // saveTheme changed it since applyStoredTheme ran.
        Constants.themeIndex = sharedPreferences.getInt(StringDecoder.getInstance().decrypt(getString(R.string.str_passage)), 0);
        // Runs last; it only needs the preferences and the resource strings.
        loadNameList(this);
    }

    // Returns the first candidate directory that can be written to, or an empty string.
    private String findWritableStorage() {
        // Candidates are tried in a fixed order: the external storage root, the public Downloads
        // directory, the system root, the data directory, and finally the app's own files
        // directory. The first one that isWritableDirectory accepts wins, and each test may create
        // that directory.
        String result = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (isWritableDirectory(this, result)) {
            return result;
        } else {
            result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            if (isWritableDirectory(this, result)) return result;
            else {
                result = Environment.getRootDirectory().getAbsolutePath();
                if (isWritableDirectory(this, result)) return result;
                else {
                    result = Environment.getDataDirectory().getAbsolutePath();
                    if (isWritableDirectory(this, result)) return result;
                    else {
                        // The app-private files directory is the last candidate before giving up.
                        result = getFilesDir().getPath();
                        if (isWritableDirectory(this, result)) return result;
                        else {
                            // When every probe fails, the user sees a toast and callers receive an
                            // empty string, so the paths built from it begin with the separator.
                            Toast.makeText(this, "Cannot find writable storage", Toast.LENGTH_SHORT).show();
                            return "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the shared tab backgrounds and the blinking progress animation and stores them in
     * Constants. The cornerRadii array holds four (x, y) pairs, starting at the top-left corner
     * and going clockwise, so { 2, 2, 2, 2, 0, 0, 0, 0 } rounds only the two top corners by 2
     * pixels.
     */
    private void buildDrawables() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadii(new float[] { 2, 2, 2, 2, 0, 0, 0, 0 });
        // Opaque grey; the red and green below use the same shape and differ only in colour.
        drawable.setColor(Color.argb(255, 224, 224, 224));
        Constants.bgGrey = drawable;
        drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadii(new float[] { 2, 2, 2, 2, 0, 0, 0, 0 });
        drawable.setColor(Color.argb(255, 239, 83, 80));
        Constants.bgRed = drawable;
        drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadii(new float[]{2, 2, 2, 2, 0, 0, 0, 0});
        drawable.setColor(Color.argb(255, 102, 187, 106));
        Constants.bgGreen = drawable;

        GradientDrawable frameDrawable = new GradientDrawable();
        frameDrawable.setShape(GradientDrawable.RECTANGLE);
        frameDrawable.setCornerRadii(new float[]{2, 2, 2, 2, 0, 0, 0, 0});
        // The opaque yellow frame is not stored on its own; it is used only as the first animation
        // frame.
        frameDrawable.setColor(Color.argb(255, 255, 238, 88));

        drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadii(new float[]{2, 2, 2, 2, 0, 0, 0, 0});
        // Alpha 0 makes this second frame fully transparent, so the animation alternates between
        // yellow and nothing.
        drawable.setColor(Color.argb(0, 0, 0, 0));

        // Blinking animation alternating between the yellow frame and a transparent one.
        Constants.progressAnim = new AnimationDrawable();
        // Two 200 ms frames give a 400 ms cycle. An AnimationDrawable loops by default and only
        // runs after start is called on it.
        Constants.progressAnim.addFrame(frameDrawable, 200);
        Constants.progressAnim.addFrame(drawable, 200);
    }

    /**
     * Updates the in-memory index and persists it. Activities already running keep their old theme
     * until they are recreated, for example through restartActivity.
     */
    public static void saveTheme(Context context, int theme) {
        Constants.themeIndex = theme;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(StringDecoder.getInstance().decrypt(context.getString(R.string.str_passage)), theme).apply();
    }

    public static void showSnackbar(View view, String message, boolean longDuration) {
        // The duration follows the flag: LENGTH_LONG when true, LENGTH_SHORT otherwise.
        Snackbar snackbar = Snackbar.make(view, message, (longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT));
        // The background uses the theme's colorPrimary and the message uses its textColor, each
        // falling back to the paired colour resource when the current theme lacks the attribute.
        int [] colors = resolveColors(view.getContext(), new int []{R.attr.colorPrimary, android.R.attr.textColor},
                new int [] {R.color.customColorPrimary, R.color.customColorTextPrimaryBlack});
        if (colors.length == 2) {
            snackbar.getView().setBackgroundColor(colors[0]);
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(colors[1]);
        }
        snackbar.show();
    }

    /**
     * Returns one of two resource labels, chosen by the flag; both are passed through
     * StringDecoder.
     */
    public static String pickLabel(Context context, boolean cancel) {
        if (cancel) return StringDecoder.getInstance().decrypt(context.getString(R.string.str_canvasser));
        else return StringDecoder.getInstance().decrypt(context.getString(R.string.str_repellant));
    }

    /**
     * Converts density-independent pixels to physical pixels, rounding to the nearest whole pixel.
     * At density 2.0, 16 dp gives 32.5, which the cast truncates to 32. At density 1.5, 3 dp gives
     * 4.5 + 0.5 = 5.0, which becomes 5.
     */
    public static int dpToPx(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public static StateListDrawable createPressedDrawable(int color) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // The state change fades in over 100 ms and fades out over 300 ms, so a press appears
        // quickly and lingers briefly after release.
        stateListDrawable.setExitFadeDuration(300);
        stateListDrawable.setEnterFadeDuration(100);
        // An alpha of 30 out of 255, about 12 %, applies to the whole drawable, so the pressed
        // colour shows only as a faint tint.
        stateListDrawable.setAlpha(30);
        stateListDrawable.addState(new int [] {android.R.attr.state_pressed}, new ColorDrawable(color));
        // The empty state set matches every state. It is added last because a StateListDrawable
        // uses the first entry that matches, and putting it first would hide the pressed entry.
        stateListDrawable.addState(new int[] { }, new ColorDrawable(0));
        return stateListDrawable;
    }

    /**
     * Saves the order as a comma-joined list without brackets or spaces: {3, 1, 4, 2, 5, 0}
     * becomes "[3, 1, 4, 2, 5, 0]", then "[3,1,4,2,5,0]", then "3,1,4,2,5,0".
     */
    public static void saveColorOrder(Context context) {
        String orderString = Arrays.toString(Constants.colorOrder);
        orderString = orderString.replace(" ", "");
        orderString = orderString.substring(1, orderString.length() - 1);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(StringDecoder.getInstance().decrypt(context.getString(R.string.str_ultraheats)), orderString).apply();
    }

    /**
     * Restores Constants.colorOrder from the stored string by splitting it on listSep and parsing
     * each trimmed piece. A missing value, an unparsable piece or fewer than six entries all lead
     * to resetColorOrder.
     */
    public static void loadColorOrder(Context context, SharedPreferences sharedPreferences) {
        try {
            String result = sharedPreferences.getString(StringDecoder.getInstance().decrypt(context.getString(R.string.str_ultraheats)), null);
            if (result != null) {
                String[] split = result.split(Constants.listSep);
                Constants.colorOrder = new int[split.length];
                for (int i = 0; i < split.length; ++i) {
                    Constants.colorOrder[i] = Integer.parseInt(split[i].trim());
                }
                // Only too-short orders are rejected; an order with more than six entries is kept
                // as it is.
                if (Constants.colorOrder.length < 6) {
                    resetColorOrder(context);
                }
            } else {
                resetColorOrder(context);
            }
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            resetColorOrder(context);
        }
    }

    /**
     * Parses the bracketed form that exportSettings writes. The first and last characters are
     * removed whatever they are, so an input without brackets loses real digits, and an empty
     * string makes substring throw.
     */
    public static void parseColorOrder(Context context, String value) {
        if (value != null) {
            value = value.substring(1, value.length() - 1).trim();
            String[] split = value.split(Constants.listSep);
            Constants.colorOrder = new int[split.length];
            for (int i = 0; i < split.length; ++i) {
                // A non-numeric piece throws NumberFormatException, which propagates to the caller
                // because this method has no catch.
                Constants.colorOrder[i] = Integer.valueOf(split[i].trim());
            }
            // Same rule as loadColorOrder: fewer than six entries fall back to the default order.
            if (Constants.colorOrder.length < 6) {
                resetColorOrder(context);
            }
        } else {
            resetColorOrder(context);
        }
    }

    /**
     * Restores the default order {3, 1, 4, 2, 5, 0} and writes it to preferences at once, so the
     * next loadColorOrder finds a valid value.
     */
    public static void resetColorOrder(Context context) {
        Constants.colorOrder = new int [] {3, 1, 4, 2, 5, 0};
        saveColorOrder(context);
    }

    // Builds the name list; names stored in preferences come before the built-in ones.
    public static void loadNameList(Context context) {
        // The seven built-in names always come from resources, in this order.
        Constants.nameList = new String[] {
                StringDecoder.getInstance().decrypt(context.getString(R.string.str_fritt)),
                StringDecoder.getInstance().decrypt(context.getString(R.string.str_arrived)),
                StringDecoder.getInstance().decrypt(context.getString(R.string.str_mollify)),
                StringDecoder.getInstance().decrypt(context.getString(R.string.str_sodium)),
                StringDecoder.getInstance().decrypt(context.getString(R.string.str_troilite)),
                StringDecoder.getInstance().decrypt(context.getString(R.string.str_chemotherapists)),
                StringDecoder.getInstance().decrypt(context.getString(R.string.str_upholder))
        };
        // getStringSet returns null when nothing is stored, and then the list stays as the seven
        // built-in names.
        Set<String> tempSet = PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet(StringDecoder.getInstance().decrypt(context.getString(R.string.str_gyroscope)), null);
        if (tempSet != null) {
            // The combined array has room for the stored names followed by the built-ins. The
            // stored names come out of a Set, so their order is not guaranteed.
            String[] newArray = new String[Constants.nameList.length + tempSet.size()], tempArray = tempSet.toArray(new String[0]);
            int index = 0;
            for (String cfg : tempArray) {
                newArray[index++] = cfg;
            }
            for (int i = 0; i < Constants.nameList.length; ++i) {
                newArray[index + i] = Constants.nameList[i];
            }
            // With three stored names, the result has ten entries: the three stored names at
            // indices 0 to 2, then the built-ins at indices 3 to 9.
            Constants.nameList = newArray.clone();
        }
    }

    /**
     * Posts the notification to the Looper of the calling thread instead of calling it directly,
     * so it runs after the current work on that thread, such as an ongoing layout or scroll. new
     * Handler() throws on a thread without a Looper.
     */
    static void notifyAdapterChanged(final RecyclerView.Adapter adapter) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Same deferral as notifyAdapterChanged, but only for the single position given; the position
     * is captured when the call is made, not when the runnable runs.
     */
    static void notifyAdapterItemChanged(final RecyclerView.Adapter adapter, final int position) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyItemChanged(position);
            }
        });
    }

    /**
     * Works only when the context is an Activity that has a focused view; in every other case it
     * returns without doing anything.
     */
    static void hideKeyboard(Context context) {
        if ((context != null) && (context instanceof Activity)) {
            View view = ((Activity) context).getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly
                    // rather than through a focused text field.
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
    }

    /**
     * Sets or clears the window flag that keeps the display on while this activity is visible; a
     * null activity is ignored.
     */
    public static void setKeepScreenOn(Activity activity, boolean keepOn) {
        if (activity != null) {
            if (keepOn) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Lowercases the query and cuts it at the first occurrence of either marker. It then replaces
     * four fixed substrings with spaces and optionally URL-encodes the result. The marker fields
     * come from loadSettings, which must have run first.
     */
    public static String normalizeQuery(String query, boolean convert) {
        // toLowerCase uses the default locale, and the markers below are matched against the
        // lowercased text, so they only match in their lowercase form.
        query = query.toLowerCase();
        // Everything from the first marker onward is dropped, so text after it never reaches the
        // replacements below.
        if (query.contains(Constants.suburbanisesText)) {
            query = query.substring(0, query.indexOf(Constants.suburbanisesText));
        }
        if (query.contains(Constants.chiefdomsText)) {
            query = query.substring(0, query.indexOf(Constants.chiefdomsText));
        }
        // Each match becomes a single space, and the spaces are not collapsed, so a removed token
        // between two words can leave several spaces in a row.
        query = query.replace(Constants.lanoseText + Constants.tokenSpace, " ");
        query = query.replace(Constants.razoredText + Constants.tokenSpace, " ");
        query = query.replace(Constants.delesText, " ");
        query = query.replace(Constants.demythologizationText, " ");

        if (convert) {
            try {
                // URLEncoder turns spaces into '+' and escapes other reserved characters using
                // Constants.charsetName.
                query = URLEncoder.encode(query, Constants.charsetName);
            } catch (UnsupportedEncodingException usee) {
                usee.printStackTrace();
            }
        }
        return query;
    }
}
