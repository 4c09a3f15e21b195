/*
 * Saves one registered cache map per request on the IntentService worker thread, so saves never
 * run at the same time. The service goes to the foreground on every start command, before the work
 * is queued, and the result is carried in the suffix of the broadcast action.
 */
package teldedor.radiovietnam;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map AudioCacheService has registered under a file name (extra FILENAME) to
 * that file in the app's private files, then broadcasts SAVED, or ERROR when there is no such
 * map or the write fails, with the file name. It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification a helper started with startForegroundService shows while it works, on
     * AudioCacheService's channel.
     */
    static Notification buildNotification(Context context) {
        // On API 26 and later, the channel "audio_cache" must already exist for this notification
        // to be shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground is called on every start, before super queues the intent, so a service
        // started with startForegroundService enters the foreground even when earlier requests are
        // still waiting in the queue.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("teldedor.radiovietnam.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR is the default, so a file name with no registered map also reports ERROR.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            }
            catch (IOException ex) {
                // The failure is only printed; receivers learn of it from the ERROR action.
                ex.printStackTrace();
            }
        }
        Intent reply = new Intent("teldedor.radiovietnam.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("teldedor.radiovietnam.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
