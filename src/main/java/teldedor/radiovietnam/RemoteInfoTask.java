/*
 * Reads an audio file's tags off the caller's thread and hands them, or an empty result, to the
 * listener that TrackInfoTask holds.
 */
package teldedor.radiovietnam;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of an audio file on the web or on the device.
 */
final class RemoteInfoTask extends TrackInfoTask<String> {
    RemoteInfoTask(Listener listener) {
        super(listener);
    }

    /** Reads the tags of uris[0]; MediaResult.empty() if that fails or no tag is found. */
    @Override
    protected MediaResult doInBackground(String... uris) {
        // Only the first uri is read, and any others are ignored.
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String scheme = Uri.parse(uri).getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                // Web streams are read through the retriever's url-and-headers form, with no extra
                // headers.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                // A file uri is reduced to its path. Any other text is passed on unchanged as a
                // path.
                retriever.setDataSource("file".equalsIgnoreCase(scheme) ? Uri.parse(uri).getPath() : uri);
            }
            // Any exception, including one from a bad uri or source, becomes an empty result
            // instead of reaching the listener.
            return MediaResult.fromTags(retriever);
        } catch (Exception e) {
            return MediaResult.empty();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // The tags are read; a retriever that will not release changes nothing.
            }
        }
    }
}
