/*
 * Loads pages of video entries for a list screen on a background thread and hands them to a
 * ListCallback. A reset load starts a new query, either a category name or free text, while a
 * follow-up load asks for the next page of that query using a stored continuation token. The
 * loader keeps the base URL, token, end flag, page index and host index between calls, so a
 * follow-up load returns nothing until an earlier load has stored a token. The background step
 * tries a JSON source that moves through Constants.instances on failure, then falls back to an
 * HTML page parsed with Jsoup, and in one app mode uses a separate JSON source instead. Entries
 * are checked against DatabaseHelper for stored files before the list is posted back on the UI
 * thread.
 */
package com.elvilor.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class FeedLoader {
    private final Context context;
    private final ListCallback listener;
    /**
     * Base URL of the current query's first page. Both sources build a follow-up URL by appending
     * the token to it, so it is replaced only when a new query starts.
     */
    private String firstUrl = null;
    /**
     * Index into Constants.instances for the JSON source. It is not reset between loads, so a
     * later load starts at the last host that answered, and onPostExecute reports this host to the
     * listener.
     */
    private int hostIndex = 0;
    /**
     * Set from the JSON continuation key or the HTML pattern. While it is null, a follow-up load
     * returns null without a request.
     */
    private String continuationToken = null;
    /**
     * Set when a page arrives without a continuation, so the next follow-up load stops before
     * fetching.
     */
    private boolean endReached = false;
    /**
     * Starts at -1, becomes 0 on each reset load and goes up by one per follow-up load. The JSON
     * path uses it to give entries a list position.
     */
    private int pageIndex = -1;
    private boolean enabled = false;

    FeedLoader(ListCallback listener, Context context, boolean adultEnabled) {
        this.listener = listener;
        this.context = context;
        this.enabled = adultEnabled;
    }

    /**
     * With reset true the paging state is cleared and the query is passed as the task parameter.
     * With reset false the task runs with no parameters, which the fetch methods read as a request
     * for the next page. pageIndex is raised even if that page turns out not to exist.
     */
    void load(String query, boolean reset) {
        if (reset) {
            continuationToken = null;
            endReached = false;
            pageIndex = 0;
            new FeedLoadTask(true).execute(query);
        } else {
            pageIndex++;
            new FeedLoadTask(false).execute();
        }
    }

    /**
     * AsyncTask runs doInBackground on a worker thread and the pre and post hooks on the UI
     * thread. The fetch methods read and write the outer loader's paging fields from that worker
     * thread.
     */
    private class FeedLoadTask extends AsyncTask<String, byte[], ArrayList<VideoItem>> {

        private final boolean reset;

        FeedLoadTask(boolean reset) {
            this.reset = reset;
        }

        @Override
        protected void onPreExecute() {
            // Passes the reset flag so the listener can tell a fresh list from a page that will be
            // appended.
            listener.setLoading(reset);
            super.onPreExecute();
        }

        @Override
        @SuppressLint("SimpleDateFormat")
        protected ArrayList<VideoItem> doInBackground(String... params) {
            // Mode 98 skips the restricted-mode check and both regular sources.
            // A follow-up load runs with no parameters.
            if (Constants.appMode == 98) return fetchSpecial(params.length > 0 ? params[0] : null);
            // Returns an empty list rather than null, so onPostExecute still calls onItemsLoaded
            // instead of clearSelection.
            if (Settings.getInstance(context).restrictedMode) return new ArrayList<>();
            ArrayList<VideoItem> results = fetchJsonList(params);
            // Only a null from the JSON source triggers the HTML fallback. An empty but non-null
            // list is returned as it is.
            return results != null ? results : fetchHtmlList(params);
        }

        /**
         * Builds the request URL from the search or the stored token, fetches it, moves to other
         * hosts on failure, then maps each JSON item to a VideoItem. It returns null if the URL
         * cannot be built, every host fails or any item cannot be read, which makes doInBackground
         * try the HTML source.
         */
        private ArrayList<VideoItem> fetchJsonList(String[] searches) {
            ArrayList<VideoItem> items = new ArrayList<>();
            String search = null;
            String searchUrl;
            try {
                if (searches.length > 0)
                    search = searches[0];

                // A null search means a follow-up page. It needs a stored token and a page that
                // was not marked as the last one.
                if (search == null) {
                    if (endReached)
                        return null;
                    if (continuationToken == null)
                        return null;
                    // The next-page URL is the base URL followed by the separator, the
                    // continuation parameter, the assign sign and the token.
                    searchUrl = firstUrl + Constants.paramSeparator + Constants.continuationParam
                            + Constants.paramAssign + continuationToken;
                } else if (search.equals(Constants.firstCategory)) {
                    searchUrl = Constants.firstCategoryPrefix + Constants.instances[hostIndex];
                    // A new query clears the base URL and token so that the check below stores
                    // this URL as the new base.
                    firstUrl = null;
                    continuationToken = null;
                } else if (search.equals(Constants.secondCategory)) {
                    searchUrl = Constants.secondCategoryPrefix + Constants.instances[hostIndex];
                    firstUrl = null;
                    continuationToken = null;
                } else if (search.equals(Constants.thirdCategory)) {
                    searchUrl = Constants.thirdCategoryPrefix + Constants.instances[hostIndex];
                    firstUrl = null;
                    continuationToken = null;
                } else if (search.equals(Constants.fourthCategory)) {
                    searchUrl = Constants.fourthCategoryPrefix + Constants.instances[hostIndex];
                    firstUrl = null;
                    continuationToken = null;
                } else if (search.equals(Constants.fifthCategory)) {
                    searchUrl = Constants.fifthCategoryPrefix + Constants.instances[hostIndex];
                    firstUrl = null;
                    continuationToken = null;
                } else {
                    // Free text is URL-encoded with Constants.charset. An encoding failure is
                    // caught below and returns null.
                    searchUrl = Constants.searchPrefix + Constants.instances[hostIndex] + Constants.paramSeparator
                            + Constants.searchParam + Constants.paramAssign
                            + URLEncoder.encode(search, Constants.charset);
                    firstUrl = null;
                    continuationToken = null;
                }

                // The suffix is added before the base URL is stored, so the base of a new query
                // already carries it.
                if (Settings.getInstance(context).restrictedMode)
                    searchUrl += Constants.restrictedSuffix;
                if (firstUrl == null)
                    firstUrl = searchUrl;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            String result;
            try {
                // On OutOfMemoryError the request is retried once after System.gc(), and a failed
                // retry returns null. Any other exception leaves result null, which sends control
                // into the host loop below.
                result = HttpUtils.fetchContent(searchUrl);
            } catch (OutOfMemoryError ofm) {
                try {
                    ofm.printStackTrace();
                    System.gc();
                    result = HttpUtils.fetchContent(searchUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    result = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }

            JSONObject data;
            JSONArray content;
            Date created;
            SimpleDateFormat dateFormat;
            DatabaseHelper dbHelper;
            try {
                data = result != null ? new JSONObject(result) : null;
                // move on to the next instance while the request failed or answered with an error
                while (result == null
                        || (result != null && data.has(Constants.errorKey) && hostIndex < Constants.instances.length - 1)) {
                    hostIndex++;
                    if (hostIndex >= Constants.instances.length) {
                        hostIndex = 0;
                        return null;
                    }
                    // Rebuilds the URL for the new host index by the same rules as the block
                    // above. The two blocks have to be changed together.
                    if (search == null) {
                        if (endReached)
                            return null;
                        if (continuationToken == null)
                            return null;
                        searchUrl = firstUrl + Constants.paramSeparator + Constants.continuationParam
                                + Constants.paramAssign + continuationToken;
                    } else if (search.equals(Constants.firstCategory)) {
                        searchUrl = Constants.firstCategoryPrefix + Constants.instances[hostIndex];
                        firstUrl = null;
                        continuationToken = null;
                    } else if (search.equals(Constants.secondCategory)) {
                        searchUrl = Constants.secondCategoryPrefix + Constants.instances[hostIndex];
                        firstUrl = null;
                        continuationToken = null;
                    } else if (search.equals(Constants.thirdCategory)) {
                        searchUrl = Constants.thirdCategoryPrefix + Constants.instances[hostIndex];
                        firstUrl = null;
                        continuationToken = null;
                    } else if (search.equals(Constants.fourthCategory)) {
                        searchUrl = Constants.fourthCategoryPrefix + Constants.instances[hostIndex];
                        firstUrl = null;
                        continuationToken = null;
                    } else if (search.equals(Constants.fifthCategory)) {
                        searchUrl = Constants.fifthCategoryPrefix + Constants.instances[hostIndex];
                        firstUrl = null;
                        continuationToken = null;
                    } else {
                        searchUrl = Constants.searchPrefix + Constants.instances[hostIndex] + Constants.paramSeparator
                                + Constants.searchParam + Constants.paramAssign
                                + URLEncoder.encode(search, Constants.charset);
                        firstUrl = null;
                        continuationToken = null;
                    }

                    if (Settings.getInstance(context).restrictedMode)
                        searchUrl += Constants.restrictedSuffix;
                    if (firstUrl == null)
                        firstUrl = searchUrl;
                    // This fetch has no OutOfMemoryError retry, and an exception from it returns
                    // null through the catch below. A null result keeps the loop going with the
                    // old data.
                    result = HttpUtils.fetchContent(searchUrl);
                    if (result != null)
                        data = new JSONObject(result);
                }

                // With no continuation key the page is treated as the last one, and the next
                // follow-up load returns null before any request.
                if (data.has(Constants.continuationKey)) {
                    continuationToken = data.getString(Constants.continuationKey);
                    endReached = false;
                } else {
                    endReached = true;
                }

                content = data.getJSONArray(Constants.itemsKey);
                // A new formatter is made on each call, so no SimpleDateFormat instance is shared
                // between tasks.
                dateFormat = new SimpleDateFormat(Constants.datePattern);
                dateFormat.setTimeZone(TimeZone.getTimeZone(Constants.timeZoneId));
                // created starts as the current time. A date that fails to parse leaves it at
                // whatever value it held before that item.
                created = new Date();
                dbHelper = DatabaseHelper.getInstance(context);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

            // Any exception not caught inside an item returns null for the whole page and drops
            // the entries already built.
            for (int i = 0; i < content.length(); ++i) {
                try {
                    JSONObject item, snippet;
                    String duration, videoId, uploadedString, views, title, desc, link, thumbnailUrl, preferredThumbnail;
                    item = (JSONObject) content.get(i);
                    // Items without the id object are skipped, but i still counts them.
                    if (item.has(Constants.idObjectKey)) {
                        snippet = item.getJSONObject(Constants.snippetKey);
                    } else continue;

                    try {
                        created = dateFormat.parse(snippet.getString(Constants.publishedKey));
                    } catch (ParseException px) {
                        px.printStackTrace();
                    }
                    preferredThumbnail = "";
                    // The JSON gives no duration or view count here, so both are set to "0".
                    duration = String.valueOf(0);
                    views = String.valueOf(0);
                    videoId = "";
                    try {
                        // The video id is used for the link, the list flags and the item id.
                        videoId = item.getJSONObject(Constants.idObjectKey).getString(Constants.videoIdKey);
                    } catch (Exception e) {
                        // a missing id falls back to the snippet below
                    }
                    // If the fallback id object is also missing, the exception reaches the item
                    // catch and the page becomes null.
                    if (videoId == null || videoId.isEmpty())
                        videoId = snippet.getJSONObject(Constants.fallbackIdObjectKey).getString(Constants.videoIdKey);
                    try {
                        // The minimum resolution is one day, so an upload from earlier the same
                        // day is not shown in hours or minutes.
                        uploadedString = DateUtils.getRelativeTimeSpanString(
                                created.getTime(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                        uploadedString = "";
                    }
                    try {
                        title = snippet.getString(Constants.titleKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                        title = "";
                    }
                    try {
                        desc = snippet.getString(Constants.descriptionKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                        desc = "";
                    }
                    link = Constants.videoLinkPrefix + videoId;
                    try {
                        // The default-size thumbnail becomes an empty string when any key on the
                        // path is missing.
                        thumbnailUrl = snippet.getJSONObject(Constants.thumbnailsKey)
                                .getJSONObject(Constants.defaultThumbnailKey).getString(Constants.urlKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                        thumbnailUrl = "";
                    }
                    // The preferred thumbnail is tried first and the fallback size is used only
                    // when it is missing. Both end up in preferredThumbnail.
                    try {
                        preferredThumbnail = snippet.getJSONObject(Constants.thumbnailsKey)
                                .getJSONObject(Constants.preferredThumbnailKey).getString(Constants.urlKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (preferredThumbnail.equals(""))
                        try {
                            preferredThumbnail = snippet.getJSONObject(Constants.thumbnailsKey)
                                    .getJSONObject(Constants.fallbackThumbnailKey).getString(Constants.urlKey);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    // hasValues returns two flags for the id. When either is set, the stored video
                    // and audio paths are loaded by the entry's rowId.
                    boolean[] resultArray = dbHelper.hasValues(videoId);
                    VideoItem entry = new VideoItem(1, videoId, uploadedString, title, desc, link, thumbnailUrl,
                            0.0f, duration, views, resultArray[0], resultArray[1]);
                    // pages hold 20 entries
                    entry.position = pageIndex * 20 + i;
                    if (resultArray[0] || resultArray[1]) {
                        String[] paths = dbHelper.getValues(entry.rowId);
                        entry.videoPath = paths[0];
                        entry.audioPath = paths[1];
                    }
                    entry.preferredThumbnail = preferredThumbnail;
                    items.add(entry);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            return items;
        }

        /**
         * HTML fallback that keeps the same paging state as the JSON source but uses fixed
         * category pages, a separate search URL and its own continuation parameter, with no host
         * switching. It returns null when the URL cannot be built, the fetch gives nothing or no
         * further page is expected. A parse error is logged and the entries collected so far are
         * returned.
         */
        private ArrayList<VideoItem> fetchHtmlList(String[] searches) {
            ArrayList<VideoItem> items = new ArrayList<>();
            String search = searches.length > 0 ? searches[0] : null;
            String searchUrl;
            if (search == null) {
                if (endReached)
                    return null;
                if (continuationToken == null)
                    return null;
                // Same base-plus-token scheme as the JSON source, but with the HTML continuation
                // parameter name.
                searchUrl = firstUrl + Constants.paramSeparator + Constants.htmlContinuationParam
                        + Constants.paramAssign + continuationToken;
            } else if (search.equals(Constants.firstCategory)) {
                searchUrl = Constants.firstCategoryPage;
                firstUrl = null;
                continuationToken = null;
            } else if (search.equals(Constants.secondCategory)) {
                searchUrl = Constants.secondCategoryPage;
                firstUrl = null;
                continuationToken = null;
            } else if (search.equals(Constants.thirdCategory)) {
                searchUrl = Constants.thirdCategoryPage;
                firstUrl = null;
                continuationToken = null;
            } else if (search.equals(Constants.fourthCategory)) {
                searchUrl = Constants.fourthCategoryPage;
                firstUrl = null;
                continuationToken = null;
            } else if (search.equals(Constants.fifthCategory)) {
                searchUrl = Constants.fifthCategoryPage;
                firstUrl = null;
                continuationToken = null;
            } else {
                try {
                    searchUrl = Constants.htmlSearchUrl + URLEncoder.encode(search, Constants.charset);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
                firstUrl = null;
                continuationToken = null;
            }

            if (firstUrl == null)
                firstUrl = searchUrl;

            // There is no retry here, so a null page returns null and onPostExecute clears the
            // selection.
            String result = HttpUtils.fetchContent(searchUrl);
            if (result == null)
                return null;

            // Group 1 of the pattern is the token. With no match, endReached is set and the old
            // token is kept. With one match, that match gives the token. With two or more matches,
            // the second match replaces it.
            Matcher continuationMatcher = Pattern.compile(Constants.continuationPattern).matcher(result);
            // A page without the pattern is the last one.
            endReached = !continuationMatcher.find();
            if (!endReached)
                continuationToken = continuationMatcher.group(1);
            if (continuationMatcher.find())
                continuationToken = continuationMatcher.group(1);
            Document doc = Jsoup.parse(result);
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
            try {
                // Descendant selector: result items that sit inside the result container.
                Elements elements = doc.select(
                        Constants.resultContainerSelector + " " + Constants.resultItemSelector);
                for (Element el : elements) {
                    String videoName = "", videoAuthor = "", videoId = "",
                            videoThumb = Constants.defaultThumbnail, videoDuration = String.valueOf(0),
                            videoUploaded = "";
                    Elements titleEls = el.select(
                            Constants.linkSelector);
                    // The second link in a row is read as the title link, so rows with fewer than
                    // two links are skipped.
                    if (titleEls.size() <= 1)
                        continue;
                    String href = titleEls.get(1).attr(
                            Constants.hrefAttribute);
                    // Only links whose href contains the video path are turned into entries. Other
                    // rows add nothing.
                    if (href.contains(Constants.pathSeparator + Constants.videoPath + Constants.videoPathSuffix)) {
                        videoName = titleEls.get(1).text().trim();
                        Elements td = el.select(
                                Constants.cellSelector);
                        // The third cell holds the author. A row with fewer cells throws into the
                        // outer catch, which stops the loop but keeps the entries found so far.
                        videoAuthor = td.get(2).text();
                        try {
                            android.net.Uri ret = android.net.Uri.parse(href);
                            // The id is taken from the href's query parameter. A parse failure
                            // leaves it as an empty string.
                            videoId = ret.getQueryParameter(Constants.videoIdParam);
                        } catch (Exception e) {
                            videoId = "";
                            e.printStackTrace();
                        }
                        Elements imgEls = el.select(Constants.imageSelector);
                        // Runs only when the row has at least one image. It removes every double
                        // path separator from the source and puts the image scheme, the delimiter
                        // and two separators in front.
                        for (Element img : imgEls)
                            videoThumb = Constants.imageScheme + Constants.schemeDelimiter
                                    + Constants.pathSeparator + Constants.pathSeparator
                                    + imgEls.attr(Constants.imageSourceAttribute)
                                            .replace(Constants.pathSeparator + Constants.pathSeparator, "");
                        String vidLink = Constants.videoLinkPrefix + videoId;
                        boolean[] resultArray = dbHelper.hasValues(videoId);
                        // Where the JSON path passes duration and views, this passes the empty
                        // upload string and the author.
                        VideoItem entry = new VideoItem(1, videoId, videoUploaded, videoName,
                                "", vidLink, videoThumb, 0.f, videoUploaded, videoAuthor,
                                resultArray[0], resultArray[1]);
                        if (resultArray[0] || resultArray[1]) {
                            String[] paths = dbHelper.getValues(entry.rowId);
                            entry.videoPath = paths[0];
                            entry.audioPath = paths[1];
                        }
                        items.add(entry);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return items;
        }

        /**
         * Builds its URL by joining two resource strings run through StringDecoder and reads the
         * response as a JSON array of objects. Each object becomes a type-2 VideoItem. A null
         * response returns null, while a JSON error is logged and the entries built so far are
         * returned.
         */
        private ArrayList<VideoItem> fetchSpecial(String search) {
            ArrayList<VideoItem> items = new ArrayList<>();
            String searchUrl = StringDecoder.getInstance().decrypt(context.getString(R.string.str_passe))
                            + StringDecoder.getInstance().decrypt(context.getString(R.string.str_nebula));
            String result = HttpUtils.fetchContent(searchUrl);
            if (result == null)
                return null;
            try {
                JSONArray arr = new JSONArray(result);
                for (int i = 0; i < arr.length(); ++i) {
                    JSONObject item = arr.getJSONObject(i);
                    // The author is read with thumbnailsKey minus its last character as the key.
                    String videoName = item.getString(Constants.titleKey), videoAuthor = item
                            .getString(Constants.thumbnailsKey.substring(0, Constants.thumbnailsKey.length() - 1)),
                            videoId = "", uploadDate = "",
                            viewcountString = "";
                    float percentageWatched = 0.f;
                    // Compared with the other paths, the name fills both the id and the title
                    // slots, the author fills the thumbnail slot, and the views value comes from
                    // viewsKey.
                    VideoItem entry = new VideoItem(2,
                            videoName,
                            uploadDate,
                            videoName,
                            viewcountString,
                            videoId,
                            videoAuthor,
                            percentageWatched,
                            uploadDate,
                            item.getString(Constants.viewsKey),
                            false,
                            false);
                    entry.url = item.getString(Constants.urlKey);
                    // Unlike the other paths, the lookup uses the entry's rowId, and the two flags
                    // are copied into altDone and done.
                    boolean[] resultArray = DatabaseHelper.getInstance(context).hasValues(
                            entry.rowId);
                    if (resultArray[0] || resultArray[1]) {
                        entry.altDone = resultArray[0];
                        entry.done = resultArray[1];
                    }
                    items.add(entry);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<VideoItem> items) {
            // A null result from any source clears the selection, while an empty list is still
            // delivered. The current host is reported even when the HTML or special source
            // supplied the items.
            if (items != null)
                listener.onItemsLoaded(items, Constants.instances[hostIndex]);
            else
                listener.clearSelection();
            super.onPostExecute(items);
        }
    }
}
