/*
 * Opens HTTP GET connections with timeouts and headers, checks a response's media type, and
 * streams a response body into a file. A caller opens a connection with openConnection and may
 * check it with hasContentTypeIn. It then passes the same connection to downloadToFile, which
 * disconnects it in every case. A DownloadProgressListener first learns the size, then receives
 * progress and may stop the copy; a stopped copy leaves the target file unchanged.
 */
package teldedor.radiovietnam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

/**
 * Fetches a file over HTTP(S) into local storage, reporting progress as it goes.
 */
final class HttpDownloader {
    private HttpDownloader() {
    }

    /** Follows a transfer and may stop it. */
    interface DownloadProgressListener {

        /** The number of bytes between two progress reports. */
        int getBufferSize();

        /** Bytes received so far; returns true to stop the transfer now. */
        boolean onProgress(long progressBytes);

        /** The size of the file, 0 when the server does not say. */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Prepares a GET of url with the given Accept header (none when null), further request headers
     * (may be null) and timeouts in ms. Never returns null: a URL that is not HTTP throws.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
                                            int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // openConnection does not connect yet, so a scheme that is not HTTP is refused before any
        // request is made.
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP address: " + url);
        }
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Accept is set first, so an Accept entry in headers overrides acceptHeader.
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return (HttpURLConnection) connection;
    }

    /**
     * True when the response is a success whose media type (without its parameters, in any case)
     * is one of types. An error response is not the file, so its type does not count.
     */
    static boolean hasContentTypeIn(HttpURLConnection connection, Collection<String> types) throws IOException {
        // getResponseCode sends the request if it has not been sent; 4xx and 5xx responses give
        // null and so false.
        String type = connection.getResponseCode() < 400 ? connection.getContentType() : null;
        if (type == null) {
            return false;
        }
        // Drops the parameters: "audio/mpeg; charset=UTF-8" is compared as "audio/mpeg".
        type = type.split(";")[0].trim();
        for (String t : types) {
            if (t.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to file, telling listener the size first and then the bytes
     * received, at least every getBufferSize() bytes and once at the end. The body goes to
     * file.part, which becomes file only when the whole body has come and the transfer was not
     * stopped; otherwise it is deleted. An HTTP error status throws an IOException naming it.
     */
    static void downloadToFile(HttpURLConnection connection, File file, DownloadProgressListener listener)
            throws IOException {
        File part = new File(file.getPath() + ".part");
        try {
            int status = connection.getResponseCode();
            // Checked before the size is reported, so a failed request never reaches the listener.
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            // getContentLength is -1 when the server sends no length; max turns that into 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            InputStream in = connection.getInputStream();
            // Writing to the .part file leaves any existing file untouched until the rename.
            OutputStream out = new FileOutputStream(part);
            boolean stopped = false;
            try {
                byte[] buffer = new byte[8192];
                long received = 0, reported = 0;
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    received += n;
                    // If getBufferSize() returns 65536 and each read fills the 8192-byte buffer, a
                    // report comes every eighth read; reported holds the count at the last report.
                    if (received - reported >= listener.getBufferSize()) {
                        reported = received;
                        stopped = listener.onProgress(received);
                    }
                }
                // The last report covers the bytes received since the one before it; the listener
                // may still stop here, and the part file is then dropped.
                if (!stopped) {
                    stopped = listener.onProgress(received);
                }
            }
            finally {
                // Both streams are closed before the rename, so the written bytes are flushed to
                // the part file before it takes the target's name.
                out.close();
                in.close();
            }
            if (!stopped && !part.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        }
        finally {
            // After a successful rename no part file is left and this does nothing; otherwise it
            // removes the partial data.
            part.delete();
            connection.disconnect();
        }
    }
}
