/*
 * Runs on the single worker thread of IntentService, so loads never overlap. The outcome is
 * carried in the suffix of the broadcast action, and MERGE_AND_DELETE is passed through unchanged
 * for the receiver.
 */
package teldedor.radiovietnam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file (extra FILENAME) from the app's private files and registers the map with
 * AudioCacheService under that name. Then it broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * file name and the request's MERGE_AND_DELETE flag. Files are read one at a time, in the order
 * asked.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("teldedor.radiovietnam.extra.FILENAME");
        String result = "LOADED";
        try {
            // putCache runs only when load returns, so a failed read never registers a map.
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
        }
        catch (FileNotFoundException ex) {
            // A missing file is reported apart from other read errors. FileNotFoundException is an
            // IOException, so this catch has to come first.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | RuntimeException ex) {
            // RuntimeException covers, for example, a stored status name that CacheStatus.valueOf
            // rejects.
            result = "ERROR";
        }
        Intent reply = new Intent("teldedor.radiovietnam.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("teldedor.radiovietnam.extra.FILENAME", filename);
        // Defaults to false when the request did not set the flag.
        reply.putExtra("teldedor.radiovietnam.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("teldedor.radiovietnam.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
