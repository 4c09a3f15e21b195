package teldedor.radiovietnam;

/**
 * Told when an entry of an AudioCacheMap changes its status or whether its file is kept.
 */
public interface StatusListener {

    /** filename is the entry's key, the episode URL; status is its status now. */
    void onStatusChanged(String filename, CacheItem.CacheStatus status);
}
