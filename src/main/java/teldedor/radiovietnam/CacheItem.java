/*
 * Holds the record an AudioCacheMap keeps for each episode: a bare file name, a CacheStatus, a
 * keep flag and a stored position. A new entry starts blank through newInstance(). Each status
 * maps to a string resource, which getDisplayText turns into the text a screen shows.
 */
package teldedor.radiovietnam;

import android.content.Context;

/**
 * One episode's entry in an AudioCacheMap: the file that holds it, its status, whether that file
 * is kept, and the playback position stored for it.
 */
public class CacheItem {

    /** Where an episode stands; broadcasts carry the constant's name. */
    public enum CacheStatus {
        NONE(0),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        /**
         * String resource id of the status text; 0 marks NONE, which has no text.
         */
        private final int textId;

        CacheStatus(int textId) {
            this.textId = textId;
        }

        /** The text a screen shows for this status; empty for NONE. */
        public String getDisplayText(Context context) {
            // 0 is not a resource id, so NONE returns "" without calling getString.
            return textId == 0 ? "" : context.getString(textId);
        }
    }

    /** The file's bare name inside the map's cache directory; empty when there is none. */
    public String fileName = "";
    /**
     * Starts at NONE, the one status with no display text.
     */
    public CacheStatus status = CacheStatus.NONE;
    /** True while a downloaded file of the episode is kept. */
    public boolean isProtected;
    /** The stored playback position in ms; -1 when none is stored. */
    int priority = -1;

    /** A blank entry: no file, status NONE, nothing kept, no position. */
    public static CacheItem newInstance() {
        return new CacheItem();
    }
}
