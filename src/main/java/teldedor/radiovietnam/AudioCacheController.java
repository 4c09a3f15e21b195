package teldedor.radiovietnam;

/**
 * What the episode lists ask the cache service about an episode, by its URL.
 */
public interface AudioCacheController {

    /** The playback position stored for the episode, in ms, or -1 when none is stored. */
    int getProgress(String key);

    /** The episode's status; NONE when the cache knows nothing of it. */
    CacheItem.CacheStatus getStatus(String key);

    /** True when a downloaded file of the episode is kept. */
    boolean hasEntry(String key);

    /** A copy of the episode's entry; a blank item when there is none. */
    CacheItem getCacheItem(String key);
}
