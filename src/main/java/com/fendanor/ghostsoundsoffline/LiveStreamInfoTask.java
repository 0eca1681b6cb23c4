package com.fendanor.ghostsoundsoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's status on its SHOUTcast server: the page {@code /7.html} of the
 * stream's host, whose body is "currentListeners,streamStatus,peakListeners,maxListeners,
 * uniqueListeners,bitrate,songTitle" (the song title may hold commas). Execute it with the
 * stream uri.
 */
public class LiveStreamInfoTask extends TrackInfoLoader<String> {

    /** The page is no stream status page, or the server answered with an HTTP error. */
    static final int NOT_A_STATUS_PAGE = -1;
    /** No answer or a broken one; the stream may answer later. */
    private static final int NETWORK_ERROR = -2;
    /** The page has the status page's shape but its numbers cannot be read. */
    static final int UNPARSEABLE = -3;

    /** A SHOUTcast server sends its status page only to a browser. */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 8.1.0) AppleWebKit/537.36 (KHTML, like Gecko)"
                    + " Chrome/64.0.3282.137 Mobile Safari/537.36";
    private static final int TIMEOUT_MILLIS = 15000;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ResultListenerHolder.ResultListener listener;

    public LiveStreamInfoTask(ResultListenerHolder.ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Runnable doInBackground(String... uris) {
        final String uri = uris[0];
        int code;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Redirects and HTTP errors alike count as no status page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                code = NOT_A_STATUS_PAGE;
            } else {
                final TrackMetadata metadata = parse(read(connection.getInputStream()));
                if (metadata != null) {
                    // The listener is called only from the returned Runnable, never from this
                    // background method itself.
                    return () -> listener.onResult(metadata);
                }
                code = NOT_A_STATUS_PAGE;
            }
        } catch (NumberFormatException e) {
            // Thrown by parse when one of the six counts is not an integer.
            code = UNPARSEABLE;
        } catch (IOException e) {
            code = NETWORK_ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Copied to a final local so that the lambda can capture it.
        final int error = code;
        return () -> listener.onError(uri, error);
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            // The whole body is held in memory and decoded as UTF-8, whatever charset the server
            // declares.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * @return the status the page gives, null when it is no status page
     * @throws NumberFormatException when a count is not a number
     */
    private static TrackMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps commas inside the song title: "1,1,5,32,1,128,A, B" gives the title
        // "A, B".
        String[] values = body.group(1).split(",", 7);
        // Fewer than seven fields means some other page, not a parse error.
        if (values.length < 7) {
            return null;
        }
        int[] counts = new int[6];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Integer.parseInt(values[i].trim());
        }
        return new TrackMetadata(counts[0], counts[1], counts[2], counts[3], counts[4], counts[5],
                values[6].trim());
    }
}
