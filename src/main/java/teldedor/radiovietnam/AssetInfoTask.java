/*
 * Reads tag metadata from a packaged audio asset in doInBackground and returns it as a
 * MediaResult. The descriptor passed in is closed here whether or not the read succeeds, so the
 * caller must not use it afterwards.
 */
package teldedor.radiovietnam;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title, artist, album and year tags of an audio file among the app's assets.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetInfoTask(Listener listener) {
        super(listener);
    }

    /** Reads the tags of fds[0] and closes it; MediaResult.empty() if that fails or no tag is found. */
    @Override
    protected MediaResult doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor can point into a larger file, so the start offset and length limit
            // the read to this asset alone.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return MediaResult.fromTags(retriever);
        } catch (Exception e) {
            // Any failure, including a file in a format the retriever cannot read, gives an empty
            // result instead of an exception.
            return MediaResult.empty();
        } finally {
            try {
                fd.close();
            } catch (Exception e) {
                // The tags are read; a descriptor that will not close changes nothing.
            }
            try {
                retriever.release();
            } catch (Exception e) {
                // Nor does a retriever that will not release.
            }
        }
    }
}
