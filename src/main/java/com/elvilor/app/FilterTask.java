package com.elvilor.app;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Completes a batch of new rows: the search answer carries no duration and no view count, so
 * they are asked, by the rows' keys, from the instance that answered the search. The values are
 * put into the rows on the main thread, and the list is then refreshed while the adapter still
 * shows rows. A new search cancels the task.
 */
class FilterTask extends AsyncTask<Void, Void, Map<String, String[]>> {

    /** The details request takes at most this many keys. */
    private static final int BATCH_SIZE = 50;
    /** An ISO 8601 duration, for example PT1H2M3S. */
    private static final Pattern DURATION_PATTERN = Pattern.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

    private final String instance;
    private final ListCallback listener;
    private final VideoListFragment.VideoAdapter adapter;
    private final ArrayList<VideoItem> items;

    FilterTask(String instance, ListCallback listener, VideoListFragment.VideoAdapter adapter, ArrayList<VideoItem> items) {
        this.instance = instance;
        this.listener = listener;
        this.adapter = adapter;
        // Only the list is copied, so the caller may change its own list meanwhile. The VideoItem
        // objects are shared, so onPostExecute writes into the rows the adapter shows.
        this.items = new ArrayList<>(items);
    }

    @Override
    protected Map<String, String[]> doInBackground(Void... voids) {
        Map<String, String[]> details = new HashMap<>();
        ArrayList<String> keys = new ArrayList<>();
        for (VideoItem item : items) {
            // Null, empty and repeated keys are skipped, so each key is asked for once.
            if (item.rowId != null && !item.rowId.isEmpty() && !keys.contains(item.rowId)) keys.add(item.rowId);
        }
        // With 120 keys this sends batches of 50, 50 and 20. A cancel takes effect between
        // batches, never inside one.
        for (int start = 0; start < keys.size() && !isCancelled(); start += BATCH_SIZE) {
            StringBuilder ids = new StringBuilder();
            for (String key : keys.subList(start, Math.min(keys.size(), start + BATCH_SIZE))) {
                if (ids.length() > 0) ids.append(',');
                ids.append(key);
            }
            try {
                String answer = HttpUtils.fetchContent(Constants.detailsPrefix + instance + Constants.paramSeparator
                        + "id" + Constants.paramAssign + URLEncoder.encode(ids.toString(), Constants.charset));
                // A failed batch is skipped, and the batches after it are still asked.
                if (answer == null) continue;
                JSONArray found = new JSONObject(answer).getJSONArray(Constants.itemsKey);
                for (int i = 0; i < found.length(); i++) {
                    JSONObject entry = found.getJSONObject(i);
                    String duration = formatDuration(entry.getJSONObject("contentDetails").getString("duration"));
                    // The count gets the device locale's grouping, for example 1234567 as
                    // 1,234,567 in an English locale.
                    String views = NumberFormat.getIntegerInstance().format(entry.getJSONObject("statistics").getLong("viewCount"));
                    details.put(entry.getString("id"), new String[]{duration, views});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return details;
    }

    @Override
    protected void onPostExecute(Map<String, String[]> details) {
        super.onPostExecute(details);
        // A cancelled task never gets here, because AsyncTask calls onCancelled instead. Rows from
        // a new search are therefore never written into.
        if (details.isEmpty()) return;
        for (VideoItem item : items) {
            String[] values = details.get(item.rowId);
            if (values != null) {
                item.duration = values[0];
                // values[0] is the duration and values[1] the formatted view count; the count goes
                // into size.
                item.size = values[1];
            }
        }
        // A list emptied for a new load has nothing left to redraw.
        if (adapter.getVideoAt(0) != null) listener.refreshList();
    }

    /** PT4M13S gives 4:13, PT1H2M3S gives 1:02:03; a value that does not parse is kept. */
    private static String formatDuration(String isoDuration) {
        Matcher matcher = DURATION_PATTERN.matcher(isoDuration);
        // A bare "P" or "PT" also matches, with every group empty, and gives 0:00.
        if (!matcher.matches()) return isoDuration;
        // Each day counts as 24 hours: P1DT2H3M4S gives 26:03:04.
        long hours = number(matcher.group(1)) * 24 + number(matcher.group(2));
        long minutes = number(matcher.group(3));
        long seconds = number(matcher.group(4));
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        // Under an hour, minutes are not padded and are not carried into hours: PT45S gives 0:45
        // and PT75M gives 75:00.
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    private static long number(String digits) {
        // A digit run too long for a long throws NumberFormatException. That ends the current
        // batch in doInBackground.
        return digits == null ? 0 : Long.parseLong(digits);
    }
}
