package com.elvilor.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plain HttpURLConnection helpers. Every connection carries the two request headers from
 * Constants. The text calls return the response body, or null when the request fails.
 */
class HttpUtils {

    /**
     * 10 s to connect. The read timeout below is the wait for each read to deliver data, not a
     * limit on the whole body.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 60000;

    /** GET; the body as text, or null on any failure, an error status included. */
    static String fetchContent(String url) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection(url, true);
            connection.setRequestMethod("GET");
            return readBody(connection);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure. connection is still null only when openConnection
            // itself threw.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * POST of the form fields (URL-encoded; null sends an empty form) with the given extra request
     * headers (null for none). The body as text, or null on any failure.
     */
    static String postForm(String url, Map<String, String> formData, Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            if (formData != null) {
                for (Map.Entry<String, String> field : formData.entrySet()) {
                    // Fields are joined in the map's iteration order. A null key or value makes
                    // encode throw, and the whole call returns null.
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(field.getKey(), Constants.CHARSET_NAME)).append('=')
                            .append(URLEncoder.encode(field.getValue(), Constants.CHARSET_NAME));
                }
            }
            // The body is encoded before any connection opens, so an encoding failure sends
            // nothing.
            byte[] body = form.toString().getBytes(Constants.CHARSET_NAME);

            connection = openConnection(url, true);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // This is set before the caller's headers, so a Content-Type entry in headers replaces
            // it.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + Constants.CHARSET_NAME);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // The length must be fixed before getOutputStream, and exactly body.length bytes must
            // then be written. The body is not buffered again.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                // Closed in finally, so a failed write still releases the stream before the outer
                // catch.
                out.close();
            }
            return readBody(connection);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Asks for the bytes of url from the given offset on. True when the server answers with a
     * partial content (206); the connection, already answered, is then put into connectionRef
     * unless disconnect is set. Otherwise, or on an error, the connection is closed and false
     * returned.
     */
    static boolean checkRangeSupport(String url, boolean followRedirects, boolean disconnect, long fromByte,
                                     AtomicReference<HttpURLConnection> connectionRef) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection(url, followRedirects);
            // For fromByte 1000 this sends "bytes=1000-", from that byte to the end. A server that
            // ignores Range answers 200 with the whole file, which returns false.
            connection.setRequestProperty("Range", "bytes=" + fromByte + "-");
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                // When kept, the caller owns the open connection and must disconnect it. With
                // disconnect false, connectionRef must not be null: the NullPointerException is
                // caught and the call returns false.
                keepOrClose(connection, disconnect, connectionRef);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached both for a status other than 206 and after an exception.
        if (connection != null) connection.disconnect();
        return false;
    }

    /**
     * Opens url and checks that the server reports a content length of at least minLength bytes.
     * On success the connection, already answered, is put into connectionRef unless disconnect is
     * set. Otherwise, or on an error, the connection is closed and false returned.
     */
    static boolean checkContentLength(String url, boolean followRedirects, boolean disconnect,
                                      AtomicReference<HttpURLConnection> connectionRef, long minLength) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection(url, followRedirects);
            connection.connect();
            // getContentLength is -1 when the length is unknown or larger than Integer.MAX_VALUE.
            // Such an answer passes only when minLength is -1 or less, so a minLength of 0 still
            // rejects an unknown length.
            if (connection.getContentLength() >= minLength) {
                keepOrClose(connection, disconnect, connectionRef);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (connection != null) connection.disconnect();
        return false;
    }

    /**
     * Every request gets both timeouts and the two Constants headers. Only redirect following
     * differs per call.
     */
    private static HttpURLConnection openConnection(String url, boolean followRedirects) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setInstanceFollowRedirects(followRedirects);
        connection.setRequestProperty(Constants.HEADER_NAME_1, Constants.HEADER_VALUE_1);
        connection.setRequestProperty(Constants.HEADER_NAME_2, Constants.HEADER_VALUE_2);
        return connection;
    }

    private static void keepOrClose(HttpURLConnection connection, boolean disconnect,
                                    AtomicReference<HttpURLConnection> connectionRef) {
        if (disconnect) connection.disconnect();
        else connectionRef.set(connection);
    }

    /** Reads the whole body; getInputStream throws for an error status. */
    private static String readBody(HttpURLConnection connection) throws IOException {
        // Decoded with Constants.CHARSET_NAME, whatever charset the response declares.
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), Constants.CHARSET_NAME));
        try {
            StringBuilder body = new StringBuilder();
            // Read in 8192-char chunks; the whole body is held in memory with no size limit.
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                body.append(buffer, 0, read);
            }
            return body.toString();
        } finally {
            reader.close();
        }
    }
}
