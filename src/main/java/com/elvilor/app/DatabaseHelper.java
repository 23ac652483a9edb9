/*
 * Keeps one SQLite database with two tables. The history table holds finished items, where each
 * key can carry up to two values. The progress table holds running downloads keyed by key plus a
 * type flag. Table names, column names and SQL templates come from string resources passed through
 * StringDecoder into static fields on first construction, so every query depends on loadStrings
 * having run. Callers share the single helper from getInstance. History rows are written by the
 * upsert methods and read by getHistory, while progress rows are written by saveProgress or
 * saveItem and read back by getProgressItems and getProgressItem.
 */
package com.elvilor.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * These start as the Constants values and are static, so they are shared by every query;
     * loadStrings overwrites them only when tableName starts out null.
     */
    private static String idColumn = Constants.idColumn;
    private static String keyColumn = Constants.keyColumn;
    private static String valueColumn = Constants.valueColumn;
    private static String sortColumn = Constants.sortColumn;
    private static String timestampColumn = Constants.timestampColumn;
    private static String secondaryValueColumn = Constants.secondaryValueColumn;
    private static String databaseName = Constants.databaseName;
    private static String tableName = Constants.tableName;
    private static String progressTable = Constants.progressTable;

    /**
     * Schema version handed to SQLiteOpenHelper; raising it makes onUpgrade run with the stored
     * older version.
     */
    private static int databaseVersion = 3;
    /**
     * Shared helper built by getInstance; the instance methods query through it rather than
     * through this.
     */
    private static DatabaseHelper instance = null;
    private static String flagColumn = Constants.flagColumn;
    private static String totalColumn = Constants.totalColumn;
    private static String currentColumn = Constants.currentColumn;
    private static String pathColumn = Constants.pathColumn;
    private static String labelColumn = Constants.labelColumn;
    private static String urlColumn = Constants.urlColumn;
    private final Context context;


    private DatabaseHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
        this.context = context;
        loadStrings();
    }

    /**
     * Synchronized so two threads can't each build a helper; the application context is what the
     * static instance keeps, not the caller's context.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Fills in the table names, column names, SQL templates and database name from resources. It
     * runs only while tableName is still null, first when the helper is made.
     */
    private void loadStrings() {
        if (tableName == null) {
            tableName = StringDecoder.getInstance().decrypt(context.getString(R.string.str_tuskless));
            progressTable = StringDecoder.getInstance().decrypt(context.getString(R.string.str_wyles));
            idColumn = StringDecoder.getInstance().decrypt(context.getString(R.string.str_muddies));
            keyColumn = StringDecoder.getInstance().decrypt(context.getString(R.string.str_unfelt));
            valueColumn = StringDecoder.getInstance().decrypt(context.getString(R.string.str_ritualisms));
            sortColumn = StringDecoder.getInstance().decrypt(context.getString(R.string.str_agnomens));
            timestampColumn = StringDecoder.getInstance().decrypt(context.getString(R.string.str_daubed));
            flagColumn = StringDecoder.getInstance().decrypt(context.getString(R.string.str_resolving));
            totalColumn = StringDecoder.getInstance().decrypt(context.getString(R.string.str_ravenous));
            currentColumn = StringDecoder.getInstance().decrypt(context.getString(R.string.str_distributional));
            secondaryValueColumn = StringDecoder.getInstance().decrypt(context.getString(R.string.str_halocarbons));
            labelColumn = StringDecoder.getInstance().decrypt(context.getString(R.string.str_barbering));
            pathColumn = StringDecoder.getInstance().decrypt(context.getString(R.string.str_undersize));
            urlColumn = StringDecoder.getInstance().decrypt(context.getString(R.string.str_nonsocialist));
            databaseName = StringDecoder.getInstance().decrypt(context.getString(R.string.str_calamints));
            // After decoding, the placeholder is Java-unescaped and the SQL templates are
            // HTML-unescaped, so the resources can hold those characters in escaped form.
            Constants.placeholder = org.apache.commons.lang3.StringEscapeUtils.unescapeJava(StringDecoder.getInstance().decrypt(context.getString(R.string.str_teleconferenced)));
            Constants.equalsSign = StringDecoder.getInstance().decrypt(context.getString(R.string.str_henceforward));
            Constants.historyTableSql = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(context.getString(R.string.str_jeopardized)));
            Constants.progressTableSql = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(context.getString(R.string.str_repairman)));
            Constants.selectSql = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(StringDecoder.getInstance().decrypt(context.getString(R.string.str_decelerators)));
            Constants.andOperator = StringDecoder.getInstance().decrypt(context.getString(R.string.str_lactase));
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Repeated here so the names and templates are set before the create statements use them;
        // once tableName is filled the call does nothing.
        loadStrings();
        // historyTableSql takes seven format arguments in this order: table, id, key, sort, value,
        // timestamp and secondary value, so the order must match its placeholders.
        sqLiteDatabase.execSQL(String.format(Constants.historyTableSql, tableName, idColumn, keyColumn, sortColumn, valueColumn, timestampColumn, secondaryValueColumn));
        // progressTableSql takes eleven arguments, starting with the progress table name and
        // ending with the url column, in the order its placeholders expect.
        sqLiteDatabase.execSQL(String.format(Constants.progressTableSql, progressTable, idColumn, keyColumn, flagColumn, valueColumn, totalColumn, currentColumn, sortColumn, pathColumn, labelColumn, urlColumn));
    }


    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // For stored versions 1 and 2, a statement read from resources is run with the progress
        // table name appended after a space.
        if (oldVersion < 3) {
            sqLiteDatabase.execSQL(StringDecoder.getInstance().decrypt(context.getString(R.string.str_ataxias)) + " " + progressTable);
        }

        // Only a stored version of 1 reaches this step; version 2 runs the block above alone.
        if (oldVersion < 2) {
            sqLiteDatabase.execSQL(String.format(Constants.progressTableSql, progressTable, idColumn, keyColumn, flagColumn, valueColumn, totalColumn, currentColumn, sortColumn, pathColumn, labelColumn, urlColumn));
        }

        // Every upgrade ends by running the same create statements as a fresh install.
        onCreate(sqLiteDatabase);
    }

    /**
     * Reads all history rows ordered by the sort column. A row with both values yields two items
     * with the same key and sort text, one carrying the value and one the secondary value, while a
     * row with neither value yields none.
     */
    ArrayList<VideoItem> getHistory() {
        ArrayList<VideoItem> history= new ArrayList<>();

        Cursor cursor = instance.getReadableDatabase().query(tableName,
                new String[]{keyColumn, sortColumn, valueColumn, secondaryValueColumn},
                null, null, null, null, sortColumn);

        // The column indexes follow the projection: 0 key, 1 sort, 2 value and 3 secondary value.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (cursor.getString(2) != null) history.add(new VideoItem(cursor.getString(0), cursor.getString(1), cursor.getString(2), null));
                if (cursor.getString(3) != null) history.add(new VideoItem(cursor.getString(0), cursor.getString(1), null, cursor.getString(3)));
            } while (cursor.moveToNext());
        }

        // Every history row is a finished file, and audio rows carry the negated id, as the
        // downloads list keeps them.
        for (VideoItem item : history) {
            item.progress = 100;
            if (item.audioPath != null) item.id *= -1;
        }

        if (cursor != null) cursor.close();

        return history;
    }

    /**
     * Reads every progress row ordered by the sort column and builds one in-progress item per row,
     * splitting on the flag column.
     */
    ArrayList<VideoItem> getProgressItems() {
        ArrayList<VideoItem> items = new ArrayList<>();

        Cursor cursor = instance.getReadableDatabase().query(progressTable,
                new String[]{keyColumn, sortColumn, valueColumn, flagColumn, totalColumn, currentColumn, pathColumn, urlColumn},
                null, null, null, null, sortColumn);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                // A flag of 1 (the service's action 1) is read as audio and gets its sign flipped.
                // Any other flag marks a video entry: value into the video slot, path into videoPath.
                if (cursor.getInt(3) != 1) {
                    // The column indexes follow the projection: 0 key, 1 sort, 2 value, 3 flag, 4
                    // total, 5 current, 6 path and 7 url.
                    VideoItem item = new VideoItem(cursor.getString(0), cursor.getString(1), cursor.getString(2), null);
                    item.inProgress = true;
                    item.total = cursor.getInt(4);
                    item.current = cursor.getInt(5);
                    item.videoPath = cursor.getString(6);
                    item.url = cursor.getString(7);
                    // The float division gives a percentage; for example current 30 and total 120
                    // gives 25. A total not known yet gives 0.
                    item.percent = item.total > 0 ? (int) ((float) item.current / (float) item.total * 100) : 0;
                    // The downloads list binds progress and status.
                    item.progress = item.percent;
                    // The status reads prefix, a space, the percent and the suffix; for 25 that is
                    // the prefix, " 25" and then the suffix.
                    item.status = Constants.progressPrefix + " " + item.percent + Constants.percentSuffix;
                    items.add(item);
                } else {
                    VideoItem item = new VideoItem(cursor.getString(0), cursor.getString(1), null, cursor.getString(2));
                    // Negated after construction, so this item's id becomes the opposite sign of
                    // what the constructor set, as with audio items from getHistory.
                    item.id *= -1;
                    item.inProgress = true;
                    item.total = cursor.getInt(4);
                    item.current = cursor.getInt(5);
                    item.audioPath = cursor.getString(6);
                    item.url = cursor.getString(7);
                    item.percent = item.total > 0 ? (int) ((float) item.current / (float) item.total * 100) : 0;
                    item.progress = item.percent;
                    item.status = Constants.progressPrefix + " " + item.percent + Constants.percentSuffix;
                    items.add(item);
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) cursor.close();

        return items;
    }

    /**
     * Looks up the history row by postKey. If it is found, only the value column changes, and the
     * sort text and timestamp stay as they were. Otherwise a new row stores postKey, key as the
     * value, result as the sort text and the current time in milliseconds.
     */
    void upsertValue(String postKey, String key, String result) {
        // The where clause is the key column, the equals sign and the placeholder joined, with
        // postKey bound as its one argument.
        Cursor cursor = instance.getReadableDatabase().query(DatabaseHelper.tableName, new String[]{idColumn}, keyColumn + Constants.equalsSign + Constants.placeholder, new String[]{postKey}, null, null, null);
        if (cursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            values.put(valueColumn, key);
            // The cursor only served the existence check, so it is closed in each branch before
            // the write.
            cursor.close();
            instance.getWritableDatabase().update(DatabaseHelper.tableName, values, keyColumn + Constants.equalsSign + Constants.placeholder, new String[] {postKey});
        } else {
            ContentValues values = new ContentValues();
            values.put(keyColumn, postKey);
            values.put(valueColumn, key);
            values.put(sortColumn, result);
            values.put(timestampColumn, System.currentTimeMillis());
            cursor.close();
            instance.getWritableDatabase().insert(DatabaseHelper.tableName, null, values);
        }
    }

    /**
     * Same as upsertValue but writes the secondary value column, so one history row can gain its
     * second value later without touching the first.
     */
    void upsertSecondaryValue(String postKey, String key, String result) {
        Cursor cursor = instance.getReadableDatabase().query(DatabaseHelper.tableName, new String[]{idColumn}, keyColumn + Constants.equalsSign + Constants.placeholder, new String[]{postKey}, null, null, null);
        if (cursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            values.put(secondaryValueColumn, key);
            cursor.close();
            instance.getWritableDatabase().update(DatabaseHelper.tableName, values, keyColumn + Constants.equalsSign + Constants.placeholder, new String[] {postKey});
        } else {
            ContentValues values = new ContentValues();
            values.put(keyColumn, postKey);
            values.put(secondaryValueColumn, key);
            values.put(sortColumn, result);
            values.put(timestampColumn, System.currentTimeMillis());
            cursor.close();
            instance.getWritableDatabase().insert(DatabaseHelper.tableName, null, values);
        }
    }

    /**
     * Returns which of the two value columns of the first matching row are non-null, as {value,
     * secondary}; both stay false when no row has the key.
     */
    boolean[] hasValues(String key) {
        boolean[] values = {false, false};
        // selectSql is formatted with the two value columns, the table and the key column, and the
        // equals sign and placeholder are appended to finish its condition, with key bound to it.
        Cursor cursor = instance.getReadableDatabase().rawQuery(String.format(Constants.selectSql, valueColumn, secondaryValueColumn, tableName, keyColumn) + Constants.equalsSign + Constants.placeholder, new String[]{key});
        boolean hasValue = cursor.getCount() > 0;

        if (hasValue) {
            cursor.moveToFirst();
            if (cursor.getString(0) != null) values[0] = true;
            if (cursor.getString(1) != null) values[1] = true;
        }
        cursor.close();

        return values;
    }

    /**
     * Returns {value, secondary value} for the key. When several rows match, the last one read
     * wins. A missing key or a failed read leaves both entries null.
     */
    String[] getValues(String key) {
        String[] values = new String[2];
        Cursor cursor = instance.getReadableDatabase().query(DatabaseHelper.tableName, new String[]{valueColumn, secondaryValueColumn}, keyColumn + Constants.equalsSign + Constants.placeholder, new String[]{key}, null, null, null);
        try {
            if (cursor!= null && cursor.moveToFirst()) {
                do {
                    values[0] = cursor.getString(0);
                    values[1] = cursor.getString(1);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return values;
    }

    /**
     * Sets the value column to null on every row with the key and reports whether any row changed.
     * The row and its secondary value stay in place, and an exception is printed and gives false.
     */
    boolean clearValue(String key) {
        try {
            ContentValues values = new ContentValues();
            values.put(valueColumn, (String) null);
            return instance.getWritableDatabase().update(DatabaseHelper.tableName, values, keyColumn + Constants.equalsSign + Constants.placeholder, new String[]{key}) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Mirror of clearValue for the secondary value column, leaving the first value in place.
     */
    boolean clearSecondaryValue(String key) {
        try {
            ContentValues values = new ContentValues();
            values.put(DatabaseHelper.secondaryValueColumn, (String) null);
            return instance.getWritableDatabase().update(DatabaseHelper.tableName, values, keyColumn + Constants.equalsSign + Constants.placeholder, new String[]{key}) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * The progress entry is keyed by key and flag, as getProgressItem and removeProgressItem match
     * it, so the audio and the video entry of one key are kept apart.
     */
    void saveProgress(String key, String value, String title, int type, long total, long current, String path, String url) {
        // The entry matches on key and flag together, with the key and the type as a decimal
        // string bound to the two placeholders.
        String where = keyColumn + Constants.equalsSign + Constants.placeholder + " " + Constants.andOperator + " " + flagColumn + Constants.equalsSign + Constants.placeholder;
        Cursor cursor = instance.getReadableDatabase().query(DatabaseHelper.progressTable, new String[]{idColumn}, where, new String[]{key, String.valueOf(type)}, null, null, null);
        try {
            // For an existing row every column is rewritten, including key and flag with the same
            // values they matched on.
            if (cursor.getCount() > 0) {
                ContentValues values = new ContentValues();
                values.put(keyColumn, key);
                values.put(valueColumn, value);
                values.put(sortColumn, title);
                values.put(flagColumn, type);
                values.put(totalColumn, total);
                values.put(currentColumn, current);
                values.put(pathColumn, path);
                values.put(urlColumn, url);
                cursor.close();
                // The update uses the same where clause and arguments as the lookup, so only the
                // row found above changes.
                instance.getWritableDatabase().update(DatabaseHelper.progressTable, values, where, new String[] {key, String.valueOf(type)});
            } else {
                ContentValues values = new ContentValues();
                values.put(keyColumn, key);
                values.put(valueColumn, value);
                values.put(sortColumn, title);
                values.put(flagColumn, type);
                values.put(totalColumn, total);
                values.put(currentColumn, current);
                values.put(pathColumn, path);
                values.put(urlColumn, url);
                cursor.close();
                instance.getWritableDatabase().insert(DatabaseHelper.progressTable, null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the progress row for the key and flag as a VideoItem, or null when none matches or
     * the read throws.
     */
    VideoItem getProgressItem(String key, int flag) {
        VideoItem item;
        Cursor cursor = instance.getReadableDatabase().query(DatabaseHelper.progressTable,
                new String[]{keyColumn, sortColumn, flagColumn, valueColumn, totalColumn, currentColumn, pathColumn, urlColumn},
                keyColumn + Constants.equalsSign + Constants.placeholder + " " + Constants.andOperator + " " + flagColumn + Constants.equalsSign + Constants.placeholder,
                new String[]{key, String.valueOf(flag)}, null, null, null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only the key goes to the constructor here; the title, URL, counts and path are
                // filled in from the columns afterwards.
                item = new VideoItem(cursor.getString(0));
                item.title = cursor.getString(1);
                if (cursor.getInt(2) == 1) {
                    item.videoUrl = cursor.getString(3);
                } else {
                    item.audioUrl = cursor.getString(3);
                }
                item.total = cursor.getInt(4);
                item.current = cursor.getInt(5);
                // The path column goes into audioPath for audio rows and videoPath otherwise, as
                // getProgressItems reads it.
                if (cursor.getInt(2) == 1) {
                    item.audioPath = cursor.getString(6);
                } else {
                    item.videoPath = cursor.getString(6);
                }
                item.url = cursor.getString(7);
            } else {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            cursor.close();
        }

        return item;
    }

    /**
     * Stores the item's progress row again, with the columns getProgressItem read it from.
     */
    void saveItem(VideoItem item) {
        // An item counts as video when videoUrl is non-null and non-empty. That test picks flag 1
        // and videoUrl; otherwise the entry gets flag 0 and audioUrl.
        boolean video = item.videoUrl != null && !item.videoUrl.isEmpty();
        saveProgress(item.rowId, video ? item.videoUrl : item.audioUrl, item.title, video ? 1 : 0, item.total, item.current, video ? item.audioPath : item.videoPath, item.url);
    }

    /**
     * Deletes the progress row whose key is the item's rowId and whose flag follows the same test
     * as saveItem: 1 for a non-empty videoUrl, 0 otherwise.
     */
    void removeProgressItem(VideoItem item) {
        instance.getReadableDatabase().delete(DatabaseHelper.progressTable, keyColumn + Constants.equalsSign + Constants.placeholder + " " + Constants.andOperator + " " + flagColumn + Constants.equalsSign + Constants.placeholder,
                new String[]{item.rowId, item.videoUrl != null && !item.videoUrl.isEmpty() ? String.valueOf(1) : String.valueOf(0)});
    }
}
