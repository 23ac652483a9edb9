/*
 * Serves search suggestions by taking the recent-query history from the superclass and adding rows
 * to it in the same column layout. With an empty query it puts five fixed suggestions from
 * Constants ahead of the history. With text it fetches suggestions from a remote address and
 * appends them after the history. Any failure falls back to a plain history cursor.
 */
package com.elvilor.app;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;

import java.net.URLEncoder;

import org.json.JSONArray;

public class ActivityParklikeModified extends SearchRecentSuggestionsProvider {
    public ActivityParklikeModified() {
        // Mode 1 keeps one line of text per saved query. The same authority string names the
        // history that this provider reads back.
        setupSuggestions("com.krac.elvilor.ActivityParklikeModified", 1);
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Returning null gives no suggestions at all: no history, no fixed rows and no remote
        // ones.
        if(!Constants.suggestionsEnabled) return null;
        // The typed text comes from the first selection argument. A null or empty string picks the
        // fixed-suggestion branch.
        String text = selectionArgs[0];
        Cursor cursor = null;

        try {
            cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                // The width of the history cursor decides the layout: five columns include an icon
                // column and four do not. The added rows must match it column for column so the
                // MergeCursor lines them up.
                if (cursor.getColumnCount() == 5) {
                    if (text == null || text.length() == 0) {
                        MatrixCursor m = new MatrixCursor(new String[]{SearchManager.SUGGEST_COLUMN_FORMAT, SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_QUERY, "_id"});

                        m.addRow(new Object[]{null, null, Constants.firstSuggestion, Constants.firstSuggestion, 0});
                        m.addRow(new Object[]{null, null, Constants.secondSuggestion, Constants.secondSuggestion, 1});
                        m.addRow(new Object[]{null, null, Constants.thirdSuggestion, Constants.thirdSuggestion, 2});
                        m.addRow(new Object[]{null, null, Constants.fourthSuggestion, Constants.fourthSuggestion, 3});
                        m.addRow(new Object[]{null, null, Constants.fifthSuggestion, Constants.fifthSuggestion, 4});

                        // The fixed rows come first, with ids 0 to 4, and the history rows follow.
                        return new MergeCursor(new Cursor[]{m, cursor});
                    }

                    // New ids start after the first history row's _id, which sits in the last
                    // column. For example, a first _id of 7 gives ids 8, 9 and 10 for three remote
                    // results. An empty history leaves maxID at 1.
                    int maxID = 1;
                    if (cursor.moveToFirst()) {
                        maxID = cursor.getInt(4) + 1;
                    }

                    MatrixCursor m = new MatrixCursor(new String[]{SearchManager.SUGGEST_COLUMN_FORMAT, SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_QUERY, "_id"});

                    String query = URLEncoder.encode(text, Constants.urlEncoding);
                    String jsonArray = HttpUtils.fetchContent(Constants.suggestUrl + query);

                    // The response must be a JSON array whose element at index 1 is itself an
                    // array of strings. Anything else throws and lands in the catch below.
                    JSONArray parts = (JSONArray) new JSONArray(jsonArray).get(1);

                    // Each remote string serves both as the shown text and as the query sent when
                    // it is picked.
                    for (int i = 0; i < parts.length(); i++)
                        m.addRow(new Object[]{null, null, parts.getString(i), parts.getString(i), (maxID + i)});

                    // Here the history rows come first and the remote ones follow.
                    return new MergeCursor(new Cursor[]{cursor, m});
                } else if (cursor.getColumnCount() == 4) {
                    if (text == null || text.length() == 0) {
                        MatrixCursor m = new MatrixCursor(new String[]{SearchManager.SUGGEST_COLUMN_FORMAT, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_QUERY, "_id"});

                        m.addRow(new Object[]{null, Constants.firstSuggestion, Constants.firstSuggestion, 0});
                        m.addRow(new Object[]{null, Constants.secondSuggestion, Constants.secondSuggestion, 1});
                        m.addRow(new Object[]{null, Constants.thirdSuggestion, Constants.thirdSuggestion, 2});
                        m.addRow(new Object[]{null, Constants.fourthSuggestion, Constants.fourthSuggestion, 3});
                        m.addRow(new Object[]{null, Constants.fifthSuggestion, Constants.fifthSuggestion, 4});

                        return new MergeCursor(new Cursor[]{m, cursor});
                    }

                    int maxID = 1;
                    if (cursor.moveToFirst()) {
                        maxID = cursor.getInt(3) + 1;
                    }

                    MatrixCursor m = new MatrixCursor(new String[]{SearchManager.SUGGEST_COLUMN_FORMAT, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_QUERY, "_id"});

                    String query = URLEncoder.encode(text, Constants.urlEncoding);
                    String jsonArray = HttpUtils.fetchContent(Constants.suggestUrl + query);

                    JSONArray parts = (JSONArray) new JSONArray(jsonArray).get(1);

                    for (int i = 0; i < parts.length(); i++)
                        m.addRow(new Object[]{null, parts.getString(i), parts.getString(i), (maxID + i)});

                    return new MergeCursor(new Cursor[]{cursor, m});
                }

                // A cursor of any other width is passed back unchanged, with nothing added.
                return cursor;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The history cursor of the failed attempt is closed; a new one is returned below.
            if (cursor != null) cursor.close();
        }

        // Reached when super.query gave null or when anything above threw. The history is queried
        // again and returned without additions.
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

}
