/*
 * Looks up a text for a search query in two HTTP steps off the main thread. The first fetch gets a
 * search page for the normalized query; a regex match on it yields a path plus two names. The
 * second request goes to that path, and the text between start and end markers is gathered line by
 * line. The callback gets onStart before the work, then either onResult or onEmpty on the main
 * thread.
 */
package com.elvilor.app;

import android.os.AsyncTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SearchTask extends AsyncTask<String, Void, String[]> {
    /**
     * Called only from onPreExecute and onPostExecute, so its methods run on the main thread.
     */
    private final ResultCallback callback;

    interface ResultCallback {
        void onStart();
        void onResult(String result, String title);
        void onEmpty();
    }

    SearchTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        this.callback.onStart();
        super.onPreExecute();
    }

    protected String[] fetchDetails(String... params) {
        try {
            // Only the first parameter is used; any further strings passed to execute are ignored.
            String normalizedQuery = ActivityHightingClass.normalizeQuery(params[0], true);
            String searchResponse = HttpUtils.fetchContent(Constants.BASE_URL + Constants.SEARCH_PATH + Constants.QUERY_PARAM + normalizedQuery);

            if (searchResponse != null) {
                Matcher matcher = Pattern.compile(Constants.SEARCH_PATTERN).matcher(searchResponse);
                // Only the first match is used. Group 1 is appended to BASE_URL, while groups 3
                // and 2 form the title.
                if (matcher.find()) {
                    String searchEndpoint = matcher.group(1);
                    String artistName = matcher.group(2);
                    String songName = matcher.group(3);

                    // The second request is a POST with no form data.
                    String lyricsResponse = HttpUtils.postForm(Constants.BASE_URL + searchEndpoint, null, null);
                    if (lyricsResponse != null && !lyricsResponse.equals("")) {
                        String lyrics = "";
                        // Collects the text between each start marker and its end marker, one per line
                        while (lyricsResponse.contains(Constants.RESULT_START)) {
                            // Each pass cuts the text up to the next start marker and then past
                            // the next RESULT_TAG_END, so the loop always moves forward. A missing
                            // RESULT_END makes indexOf return -1, which makes substring throw; the
                            // outer catch then returns null.
                            String temp = lyricsResponse.substring(lyricsResponse.indexOf(Constants.RESULT_START));
                            lyricsResponse = temp.substring(temp.indexOf(Constants.RESULT_TAG_END) + 1);
                            lyrics += lyricsResponse.substring(0, lyricsResponse.indexOf(Constants.RESULT_END)) + "\n";
                        }
                        // No marker found means nothing to show: the result is null.
                        if (!lyrics.isEmpty())
                            return new String[]{lyrics + "\n\n", songName + " " + Constants.SEPARATOR + " " + artistName};
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure yields null, which deliverResult turns into onEmpty.
            ex.printStackTrace();
        }
        return null;
    }

    protected void deliverResult(String[] result) {
        // The empty check looks only at a zero-length first element. Because fetchDetails appends
        // newlines to any text it found, a null result is what normally leads to onEmpty.
        if (result == null || (result.length == 2 && result[0].length() == 0)) {
            this.callback.onEmpty();
        } else {
            this.callback.onResult(result[0], result[1]);
        }
        super.onPostExecute(result);
    }

    @Override
    protected String[] doInBackground(String... params) {
        return fetchDetails(params);
    }

    @Override
    protected void onPostExecute(String[] result) {
        deliverResult(result);
    }
}
