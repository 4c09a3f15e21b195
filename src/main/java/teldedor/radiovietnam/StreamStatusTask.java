/*
 * Fetches a SHOUTCAST server's one-line status page on an AsyncTask worker thread and turns it
 * into a MediaResult, which TrackInfoTask then hands to its listener on the main thread.
 * doInBackground derives the page's address from the stream URL, reads a bounded amount of the
 * reply and passes the text to parse. parse is static, so it can also be called without a task.
 * Every failure, from a bad URL or a non-200 answer to a missing or non-numeric field, becomes
 * MediaResult.empty().
 */
package teldedor.radiovietnam;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from the SHOUTCAST status page "/7.html" on the stream's server.
 */
final class StreamStatusTask extends TrackInfoTask<String> {
    /**
     * Passed to openConnection in both of its timeout positions.
     */
    private static final int TIMEOUT_MS = 10000;
    /** The page is one short line; a server that sends its audio instead is read no further. */
    private static final int MAX_PAGE_BYTES = 16384;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    StreamStatusTask(Listener listener) {
        super(listener);
    }

    /** Fetches the status page of uris[0]'s host and port; MediaResult.empty() on any failure. */
    @Override
    protected MediaResult doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uris[0]);
            // Keeps the stream's scheme, host and port and replaces only the path, so a stream at
            // host:8000/live yields host:8000/7.html. A URL without a port gives -1, which this
            // URL constructor takes as the protocol's default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            // A SHOUTCAST server sends the audio stream, not the page, to agents other than browsers.
            connection = HttpDownloader.openConnection(statusUrl.toString(), null,
                    Collections.singletonMap("User-Agent", "Mozilla/5.0"), TIMEOUT_MS, TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return MediaResult.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The size cap is checked before each 4096-byte read, so up to 16,384 + 4,095 bytes
            // may be kept. Cancellation is checked between reads so that a cancelled task stops
            // early.
            while (!isCancelled() && page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            in.close();
            // A task cancelled mid-read returns empty rather than parsing a partial page.
            return isCancelled() ? MediaResult.empty() : parse(page.toString("UTF-8"));
        } catch (Exception e) {
            return MediaResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads "current,online,peak,max,unique,bitrate,title" from the page's body (the whole text
     * when it has no body tags); the title may hold commas. MediaResult.empty() if a field is
     * missing or not a number.
     */
    static MediaResult parse(String page) {
        Matcher body = BODY.matcher(page);
        // The limit of 7 stops splitting after the sixth comma. For example,
        // "12,3,40,100,9,128,News, weather" gives the six numbers and the whole title "News,
        // weather" in fields[6].
        String[] fields = (body.find() ? body.group(1) : page).trim().split(",", 7);
        if (fields.length < 7) {
            return MediaResult.empty();
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return MediaResult.empty();
        }
        // fromHtml turns entities such as &amp; back into characters before the title is trimmed.
        String title = Html.fromHtml(fields[6]).toString().trim();
        return MediaResult.fromStatus(values[0], values[1], values[2], values[3], values[4], values[5], title);
    }
}
