/*
 * Applies a finished download to a cache map on the IntentService worker thread and saves the map
 * at once. The map is looked up in this order: the registered map, then the file, then a new map.
 * A map read or created here is registered, so later requests for the same file name reuse it.
 */
package teldedor.radiovietnam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (extras KEY and PATH) as kept and DOWNLOADED in a cache map file
 * that is not the current one (extra AUDIO_CACHE_FILENAME): in its registered map, else in the
 * map read from the file, else in a new one, which is then written back. It broadcasts SAVED, or
 * ERROR when that fails, with all the request's extras. It is started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the same foreground pattern as AudioCacheSaver, but with its own notification id.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("teldedor.radiovietnam.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("teldedor.radiovietnam.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                }
                catch (FileNotFoundException ex) {
                    // Only a missing file leads to a new map; any other read error goes to the
                    // outer catch and reports ERROR.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                // The map is registered before the writes, so a later request finds this map.
                AudioCacheService.putCache(filename, map);
            }
            // Each setter trims with key as the entry to keep, so this entry survives even before
            // it is marked as kept.
            map.setPath(key, intent.getStringExtra("teldedor.radiovietnam.extra.PATH"));
            map.setProtected(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // The map is saved straight away, so the file records the download even if the process
            // ends.
            map.save(this, filename);
        }
        catch (IOException | RuntimeException ex) {
            result = "ERROR";
        }
        Intent reply = new Intent("teldedor.radiovietnam.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras are copied, so receivers get KEY, PATH and the file name back.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
