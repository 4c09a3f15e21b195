/*
 * Runs an Android service that owns the active audio cache map, starts downloads through the
 * FileDownloader service, and saves, loads or merges named cache files through the
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Callers act through the public
 * methods, a binder, or actions sent to onStartCommand, and those calls only send intents. The
 * four inner receivers, registered on the local broadcast manager in onCreate and removed in
 * onDestroy, handle the result broadcasts: they update item statuses, the pending-download set and
 * the foreground count, and re-send AudioCache broadcasts. Status changes stamp lastChangeTime and
 * SAVED results stamp lastSaveTime, so saveIfChanged writes only after a newer change. A static
 * registry from file name to map, used through putCache and getCache, passes maps between steps by
 * name rather than inside intents.
 */
package teldedor.radiovietnam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves two kinds of client: bound clients get a ServiceBinder wrapping this instance, and
 * started clients send action intents. Both reach the same active cache, held in the cache field.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Passed as the constructor argument of each AudioCacheMap this class creates: at field init,
     * in switchCache and in onCreate.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Names of the cache files whose save or load is in progress, or empty. startSaving and
     * startLoading drop a second request for the same name until a result broadcast clears the
     * field. onCreate sets both to "".
     */
    private String savingFileName, loadingFileName;
    /**
     * currentFileName names the file the active map belongs to and stays "" until setCurrentFile
     * picks one. While queuedFileName is not empty, it is loaded once the in-progress save ends
     * with SAVED, CANCELLED or ERROR.
     */
    private String currentFileName = "", queuedFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Set in onCreate. Every broadcast sent or received here goes through this
     * LocalBroadcastManager, so it stays inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Wall-clock milliseconds compared by hasUnsavedChanges. Both start at 0, so a new instance
     * reports nothing to save until a status change is stamped.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Number of download holds on the shared foreground notification. It is raised in
     * showForegroundNotification and lowered, with a floor of 0, in hideForegroundNotification.
     */
    private int foregroundCount;
    /**
     * Keys of the downloads this service is waiting on. The set is created on first add and reset
     * to null whenever it becomes empty, so code that reads it must treat null as empty, as
     * isPending does.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional extra listener. Each status change is passed to it after the STATUS_CHANGE
     * broadcast has been sent.
     */
    private StatusListener statusListener;

    /**
     * Static, so it is shared by every instance and outlives onDestroy. putCache creates it on
     * first use as a ConcurrentHashMap. That map rejects null keys and values, which is why
     * putCache removes the entry when the map is null instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Installed on each map this service adopts. A failed delete inside the map becomes an ERROR
     * broadcast with a formatted message, and a successful one becomes a DELETED broadcast.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Declared after deleteListener so that the listener is already assigned when this initializer
     * runs; declared in the other order, the map would get null. The status listener is attached
     * later, in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Attached to whichever map is active, so any status change in that map reaches this service.
     */
    private StatusListener broadcastStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheStatus status) {
            // Stamping the time here makes every status change count as unsaved work for
            // saveIfChanged.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("teldedor.radiovietnam.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status goes out as its enum name string and the key goes out in the FILE extra.
            intent.putExtra("teldedor.radiovietnam.extra.STATUS", status.name());
            intent.putExtra("teldedor.radiovietnam.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Every call passes the same notification id, so concurrent downloads share one notification
     * and each call replaces its content.
     */
    private void showForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ends one download's hold on the foreground. Only when the last one ends is the cache saved
     * and the shared notification removed. A download started elsewhere is still made pending by
     * the DOWNLOADING handler without raising the count, so its end can take the count below zero;
     * the clamp resets it to 0.
     */
    private void hideForegroundNotification() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * With a live instance, the save happens directly and only if there are unsaved changes.
     * Without one, the service is started with SAVE_CACHE and ONLY_IF_CHANGED and no FILENAME, so
     * onStartCommand falls back to currentFileName. In a freshly created instance both timestamps
     * are 0, so the check fails and nothing is written.
     */
    static void requestSave(Context context, AudioCacheService cacheService) {
        if (cacheService != null) {
            cacheService.saveIfChanged();
        }
        else {
            Intent i = new Intent("teldedor.radiovietnam.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            i.putExtra("teldedor.radiovietnam.extra.ONLY_IF_CHANGED", true);
            context.startService(i);
        }
    }

    /**
     * Ignores a null or empty name. A null map removes that name's entry, so registering null is
     * how a name is forgotten.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Writes notfound_<filename> = true into the private "AudioCacheService" preferences.
     * mergeAndDelete reads that flag and skips starting the loader for a name already merged or
     * found missing. apply() writes the change asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under its name before the saver starts, because the intent carries
     * only the name. A request for the name already being saved is dropped, not queued.
     * ContextCompat starts a foreground service on Android O and later and a plain service below
     * that.
     */
    private void startSaving(String filename, AudioCacheMap items) {
        if (filename != null && filename.length() > 0 && items != null) {
            if (!filename.equals(savingFileName)) {
                Intent i = new Intent(this, AudioCacheSaver.class);
                putCache(filename, items);
                i.putExtra("teldedor.radiovietnam.extra.FILENAME", filename);
                savingFileName = filename;
                ContextCompat.startForegroundService(this, i);
            }
        }
    }

    /**
     * If no map is registered under filename, a fresh map is created and registered, the outgoing
     * map is merged into it when saveChanges is set, and the loader is started. When LOADED
     * arrives for the current name, this method runs again with saveChanges true: it takes
     * whatever map is registered by then and merges the interim map into it.
     */
    private void switchCache(String filename, boolean saveChanges) {

        AudioCacheMap otherCache = getCache(filename);

        if (otherCache == null) {
            AudioCacheMap outgoing = cache;
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = broadcastStatusListener;
            if (saveChanges && outgoing != null) {
                cache.mergeFrom(outgoing);
            }
            putCache(filename, cache);
            startLoading(filename);
        }
        else {
            // The registered map gets this service's listeners so that its events are broadcast.
            // The merge is skipped when both references are the same object, so a map is never
            // merged into itself.
            otherCache.deleteListener = deleteListener;
            otherCache.statusListener = broadcastStatusListener;
            if (saveChanges && cache != null && otherCache != cache) {
                otherCache.mergeFrom(cache);
            }
            cache = otherCache;
        }

        // Set in both branches so that later loader and downloader results tagged with this name
        // are treated as current.
        currentFileName = filename;

    }

    /**
     * Returns null for a null or empty name, and before any putCache has created the registry.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Saves the active map under currentFileName. startSaving ignores an empty name, so nothing is
     * written before setCurrentFile has run.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Sent by download when the existing file for the key is already on disk and no download
     * starts.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("teldedor.radiovietnam.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", key);
        intent.putExtra("teldedor.radiovietnam.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses a strict comparison, so equal stamps, including the starting 0 and 0, mean no unsaved
     * changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is created once and reused, and its channel id matches the channel created in
     * onCreate on Android O and later. Because the builder is shared, text and progress set for
     * one build carry over to the next unless they are set again. download resets only the content
     * text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Saves the active map under the given name whether or not changes are pending. setCurrentFile
     * uses it to write the outgoing map before switching, and SAVE_CACHE uses it.
     */
    private void saveFile(String filename) {
        startSaving(filename, cache);
    }

    /**
     * ArraySet ignores duplicates, so adding a key that is already pending changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns "" once onDestroy has nulled the cache; the same null guard makes the other
     * accessors return their defaults.
     */
    public final String getCacheDirectory() {
        String result = "";
        if (cache != null) {
            result = cache.getCacheDirectory();
        }
        return result;
    }

    /**
     * Returns -1 when there is no active cache; otherwise the map reports the percentage for the
     * key.
     */
    @Override
    public final int getProgress(String key) {
        int result = -1;
        if (cache != null) {
            result = cache.getProgressPercentage(key);
        }
        return result;
    }

    /**
     * Like the other setters below, it does nothing once the cache has been released.
     */
    public final void setPriority(String key, int priority) {
        if (cache != null) {
            cache.setPriority(key, priority);
        }
    }

    public final void setPriorityAndStatus(String key, int priority, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setPriorityAndStatus(key, priority, status);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Sent after a completed download for the current map, and on every SAVED result from
     * AudioCacheUpdater.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", key);
        intent.putExtra("teldedor.radiovietnam.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A convenience form: it never overwrites and passes no pending intent.
     */
    public final boolean download(String key, boolean autoplay) {
        return download(key, false, autoplay, null);
    }

    /**
     * Each call that passes the pending check raises the foreground count first. Every early
     * return lowers the count again, so a hold remains only for a download actually handed to
     * FileDownloader. Outcomes: already pending gives true with no change; no cache or an empty
     * key gives false; a file already on disk gives READY and true; no external storage gives
     * false; otherwise the key is QUEUED, the downloader starts, and the method returns true.
     */
    public final boolean download(String key, boolean overwriteExisting, boolean autoplay, PendingIntent pendingIntent) {

        // Tested before the notification is shown, so a repeated request for a pending key does
        // not add a second hold that no result would release.
        if (isPending(key)) {
            return true;
        }
        else {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            showForegroundNotification(notification);
        }

        if (cache == null || key == null || key.length() == 0) {
            hideForegroundNotification();
            return false;
        }

        String path;

        // A known item whose recorded file is missing falls through and is downloaded again to a
        // newly generated path.
        if (!overwriteExisting && cache.hasItem(key)) {

            path = cache.getPath(key);

            if (new File(path).exists()) {
                cache.setStatus(key, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(key, path);
                hideForegroundNotification();
                return true;
            }
        }

        if (!StorageUtils.isExternalStorageAvailable()) {
            hideForegroundNotification();
            return false;
        }

        // Set to QUEUED before the downloader starts because cancelDownload acts only on QUEUED or
        // DOWNLOADING items.
        cache.setStatus(key, CacheItem.CacheStatus.QUEUED);

        // The result of mkdirs is ignored; it is false when the directory already exists as well
        // as when creation fails.
        new File(cache.getCacheDirectory()).mkdirs();
        // A new path is generated even when overwriting. It is stored in the map first, and
        // TO_PATH is then read back from the map.
        path = cache.generateFilePath(key);
        cache.setPath(key, path);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", key);
        intent.putExtra("teldedor.radiovietnam.extra.TO_PATH", cache.getPath(key));
        intent.putExtra("teldedor.radiovietnam.extra.ACCEPT_HEADER", "audio/*");
        // When the DOWNLOADED broadcast echoes the AUTOPLAY flag, the pending intent is sent.
        intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY", autoplay);
        // Tags the request with the cache file active now. FileDownloaderReceiver compares this
        // tag with currentFileName to decide whether a result belongs to the active map or must go
        // to AudioCacheUpdater.
        intent.putExtra("teldedor.radiovietnam.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("teldedor.radiovietnam.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
            intent.putExtra("teldedor.radiovietnam.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        // Always false for the downloader; overwriteExisting only changes the cache lookup above.
        intent.putExtra("teldedor.radiovietnam.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("teldedor.radiovietnam.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        startService(intent);

        // Added after the downloader starts. The DOWNLOADING broadcast adds the key again, which
        // does nothing because it is already in the set.
        addPendingDownload(key);

        return true;
    }

    /**
     * Returns NONE when the cache has been released.
     */
    @Override
    public final CacheItem.CacheStatus getStatus(String key) {
        CacheItem.CacheStatus result = CacheItem.CacheStatus.NONE;
        if (cache != null) {
            result = cache.getStatus(key);
        }
        return result;
    }

    /**
     * Used by deleteListener and by the deleteCached callback, with the key in FROM_URI and the
     * file path in TO_PATH.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("teldedor.radiovietnam.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", key);
        intent.putExtra("teldedor.radiovietnam.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setProtected(String key, boolean value) {
        if (cache != null) {
            cache.setProtected(key, value);
        }
    }

    /**
     * Unlike broadcastErrorMessage, this carries no message and an empty FILE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("teldedor.radiovietnam.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("teldedor.radiovietnam.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A name already being loaded is not reloaded. If the name was queued, the queue is cleared so
     * the saver receiver does not load it a second time. loadingFileName is cleared by LOADED for
     * the current file, by CANCELLED, and by FILE_NOT_FOUND or ERROR outside merge requests.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("teldedor.radiovietnam.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(i);
                if (filename.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    final void broadcastErrorMessage(String file, String msg) {
        Intent intent = new Intent();
        intent.setAction("teldedor.radiovietnam.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE", msg);
        intent.putExtra("teldedor.radiovietnam.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE. The loader receiver then
     * merges the active map into that file's map, adopts the result as the current map and deletes
     * the other file. loadingFileName is neither checked nor set here, so this can run beside a
     * normal load.
     */
    public final void mergeAndDelete(String filename) {

        if (filename.length() > 0) {

            boolean notFound = false;

            if (filename.length() > 0) {

                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            // A name flagged by markNotFound is skipped. The current name is skipped too, because
            // the LOADED handler ignores merge results for the current name.
            if (!notFound && !filename.equals(currentFileName)) {

                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("teldedor.radiovietnam.extra.FILENAME", filename);
                i.putExtra("teldedor.radiovietnam.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    /**
     * Nothing happens if the name is already current. On the first choice (currentFileName empty),
     * items gathered so far are merged into the new file's map. Otherwise the outgoing map is
     * registered and saved under its own name and the switch does not merge. For example, going
     * from "a" to "b" registers and saves "a", then loads "b" without carrying items from "a".
     */
    public final void setCurrentFile(String filename) {

        if (filename.length() > 0) {

            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                else {
                    if (currentFileName == null || currentFileName.length() <= 0) {
                        switchCache(filename, true);
                        return;
                    }
                    putCache(currentFileName, cache);
                    saveFile(currentFileName);
                }
            }

            switchCache(filename, false);
        }
    }

    /**
     * Returns false when the set is null or the key is null, which covers the lazy set creation
     * and its reset to null.
     */
    final boolean isPending(String key) {

        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Cancels only items that are QUEUED or DOWNLOADING. The intent carries the key, a timestamp
     * and the current cache name. The status changes only when the downloader's CANCELLED
     * broadcast arrives.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("teldedor.radiovietnam.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("teldedor.radiovietnam.extra.FROM_URI", key);
                intent.putExtra("teldedor.radiovietnam.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("teldedor.radiovietnam.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once a known entry is found while storage is available, before the delete
     * finishes; the outcome arrives later as DELETED or ERROR. If the file is already gone, or the
     * path is empty, no delete task runs. In the missing-file case protection is cleared and the
     * status set to READY without any broadcast.
     */
    public final boolean deleteCached(String key) {
        boolean result = false;
        if (cache != null && key != null && key.length() > 0 && StorageUtils.isExternalStorageAvailable() && cache.hasItem(key)) {
            result = true;
            final String filePath = cache.getPath(key);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    // The callback reads the cache field when the result arrives, so it updates
                    // whichever map is active at that moment.
                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cache.setProtected(key, false);
                                cache.setStatus(key, CacheItem.CacheStatus.READY);
                                broadcastDeleted(key, filePath);
                            }
                            else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deleter.execute(filePath);
                }
                else {
                    cache.setProtected(key, false);
                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                }
            }
        }
        return result;
    }

    /**
     * After onDestroy this returns a new empty item from CacheItem.newInstance, not null.
     */
    public final CacheItem getCacheItem(String key) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(key);
        }
        else {
            result = CacheItem.newInstance();
        }
        return result;
    }

    public final boolean isInCache(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.isInCache(key);
        }
        return result;
    }

    public final boolean hasEntry(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.hasItem(key);
        }
        return result;
    }

    /**
     * Joins the cache directory with the key itself, not with the path stored for the key. For
     * example, a directory "/d" and key "x.mp3" give "/d/x.mp3".
     */
    public final String getFilePath(String key) {
        String result = "";
        if (cache != null) {
            result = new File(cache.getCacheDirectory(), key).getPath();
        }
        return result;
    }

    public final String getFileName(String key) {
        String result = "";
        if (cache != null) {
            result = cache.getFileName(key);
        }
        return result;
    }

    /**
     * Sent for a normal load of the current file, and for a merge with the merged file's name.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("teldedor.radiovietnam.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("teldedor.radiovietnam.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("teldedor.radiovietnam.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("teldedor.radiovietnam.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder around this instance. Because onUnbind returns true,
     * Android calls onRebind for later binds instead of onBind.
     */
    @Override
    public IBinder onBind(Intent workIntent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcast manager is fetched first because receiver registration and every broadcast
     * need it. Each receiver is registered only while its field is null, so a second onCreate on
     * the same instance cannot register it twice.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null or shared EMPTY map is replaced before the status listener is attached, so the
        // listener is never set on AudioCacheMap.EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        cache.statusListener = broadcastStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.radiovietnam.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("teldedor.radiovietnam.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("teldedor.radiovietnam.FileDownloader.broadcast.PROGRESS");
            filter.addAction("teldedor.radiovietnam.FileDownloader.broadcast.CANCELLED");
            filter.addAction("teldedor.radiovietnam.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.radiovietnam.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("teldedor.radiovietnam.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("teldedor.radiovietnam.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared with the registration so no name is left over from an earlier lifetime
                // of the static registry.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.radiovietnam.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("teldedor.radiovietnam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("teldedor.radiovietnam.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("teldedor.radiovietnam.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.radiovietnam.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("teldedor.radiovietnam.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("teldedor.radiovietnam.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed first so no result runs against the cache after it is released. The
     * save is started while the cache is still set, because startSaving needs the map, but its
     * SAVED reply is no longer received. Listeners are detached because the map can stay in the
     * static registry after this instance is gone.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // With cache null, the public methods become no-ops that return their defaults.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action string. START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY means the system does not restart the service after killing it unless start
     * intents are still pending.
     */
    @Override
    public int onStartCommand(Intent workIntent, int flags, int startId) {

        String action = workIntent.getAction();

        if (action.equals("teldedor.radiovietnam.AudioCache.action.START")) {
            // no-op
        }
        else if (action.equals("teldedor.radiovietnam.AudioCache.action.SAVE_CACHE")) {
            // When FILENAME is missing or empty and a current file exists, the current file is
            // used instead.
            String filename = workIntent.getStringExtra("teldedor.radiovietnam.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // ONLY_IF_CHANGED defaults to false, so an explicit SAVE_CACHE writes even when
            // nothing changed.
            boolean ifChanged = workIntent.getBooleanExtra("teldedor.radiovietnam.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        }
        else if (action.equals("teldedor.radiovietnam.AudioCache.action.LOAD_CACHE")) {
            // The loader starts, but its LOADED result replaces the active map only when the name
            // is still current on arrival.
            String filename = workIntent.getStringExtra("teldedor.radiovietnam.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            startLoading(filename);
        }
        else if (action.equals("teldedor.radiovietnam.AudioCache.action.SET_ITEM")) {
            // no-op
        }
        else if (action.equals("teldedor.radiovietnam.AudioCache.action.DOWNLOAD")) {
            // Reads the same four inputs that download takes; a missing AUTOPLAY_INTENT arrives as
            // null.
            String key = workIntent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
            boolean overwrite = workIntent.getBooleanExtra("teldedor.radiovietnam.extra.OVERWRITE", false);
            boolean autoplay = workIntent.getBooleanExtra("teldedor.radiovietnam.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = workIntent.getParcelableExtra("teldedor.radiovietnam.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("teldedor.radiovietnam.AudioCache.action.DELETE")) {
            // A missing FROM_URI gives a null key, which deleteCached rejects by returning false.
            String key = workIntent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
            deleteCached(key);
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent workIntent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * A result counts as current when its AUDIO_CACHE_FILENAME tag equals currentFileName. A
     * result for another file still updates the active map when that map reports the key through
     * isInCache. DOWNLOADED for another file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("teldedor.radiovietnam.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = false;
            if (cacheFilename != null && cacheFilename.equals(currentFileName)) {
                isCurrent = true;
            }
            if ("teldedor.radiovietnam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.isInCache(key)) {
                        String path = intent.getStringExtra("teldedor.radiovietnam.extra.TO_PATH");
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                        // The key is marked pending here too, so a download started elsewhere
                        // still has its completion, cancellation or error handled like one started
                        // by this service.
                        addPendingDownload(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("teldedor.radiovietnam.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("teldedor.radiovietnam.extra.FROM_URI", key);
                        downloadingIntent.putExtra("teldedor.radiovietnam.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // Order: protect the item, set DOWNLOADED, send any echoed autoplay intent, decide
            // whether to release the hold, remove the key from pending, broadcast DOWNLOADED, then
            // release.
            if ("teldedor.radiovietnam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.isInCache(key)) {
                        boolean hide = false;
                        String path = intent.getStringExtra("teldedor.radiovietnam.extra.TO_PATH");
                        cache.setProtected(key, true);
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("teldedor.radiovietnam.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("teldedor.radiovietnam.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {
                                    // NO-OP
                                }
                            }
                        }
                        // Checked before the key is removed below; after the removal isPending
                        // would always be false and the hold would never be released.
                        if (isCurrent || isPending(key)) {
                            hide = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (hide) {
                            // Each download that raised foregroundCount in
                            // showForegroundNotification is matched by one decrement here.
                            hideForegroundNotification();
                        }
                    }
                    // For a non-current result this runs even when the block above has already
                    // updated the active map. It needs a cache name, key and path. All downloader
                    // extras are copied, including AUTOPLAY and its pending intent, then the cache
                    // name, KEY and PATH extras are added. The updater's reply comes back to
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("teldedor.radiovietnam.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty()
                                && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("teldedor.radiovietnam.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("teldedor.radiovietnam.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("teldedor.radiovietnam.extra.KEY", key);
                            updaterIntent.putExtra("teldedor.radiovietnam.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            // Shows only the last path segment, split on '/' or, if there is none, on '\\'. For
            // example, "/sd/cache/ep1.mp3" shows "ep1.mp3".
            if ("teldedor.radiovietnam.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.isInCache(key)) {
                        long progress = intent.getLongExtra("teldedor.radiovietnam.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("teldedor.radiovietnam.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("teldedor.radiovietnam.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            filename = path;
                            int separator = filename.lastIndexOf('/');
                            if (separator < 0) {
                                separator = filename.lastIndexOf('\\');
                            }
                            if (separator >= 0) {
                                filename = filename.substring(separator + 1);
                            }
                        }
                        // setProgress takes ints, so both byte counts are cast. Notifying with the
                        // foreground id updates the same notification that startForeground showed.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            // Marks the item CANCELLED. The hold is released only for a current or pending key,
            // the same rule used for completion, so each hold is released at most once per key.
            if ("teldedor.radiovietnam.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.isInCache(key)) {
                        cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                        boolean hide = false;
                        if (isCurrent || isPending(key)) {
                            hide = true;
                        }
                        if (hide) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            hideForegroundNotification();
                        }
                    }
                }
                return;
            }
            // Marks the item ERROR. A non-empty downloader message is forwarded with the key;
            // otherwise the generic error without a message is sent.
            if ("teldedor.radiovietnam.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("teldedor.radiovietnam.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.isInCache(key)) {
                        cache.setStatus(key, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("teldedor.radiovietnam.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("teldedor.radiovietnam.extra.FROM_URI", key);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        boolean hide = false;
                        if (isCurrent || isPending(key)) {
                            hide = true;
                        }
                        if (hide) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            hideForegroundNotification();
                        }
                    }
                }
            }
        }
    }

    /**
     * Results are honoured only when FILENAME matches savingFileName, so replies for an older or
     * different save are ignored. Each of SAVED, CANCELLED and ERROR clears savingFileName, which
     * lets the same name be saved again, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("teldedor.radiovietnam.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("teldedor.radiovietnam.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Stamping here makes hasUnsavedChanges false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("teldedor.radiovietnam.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("teldedor.radiovietnam.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // startLoading also clears queuedFileName when the name matches, so
                        // clearing it again right after is harmless.
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("teldedor.radiovietnam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("teldedor.radiovietnam.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("teldedor.radiovietnam.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("teldedor.radiovietnam.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * The MERGE_AND_DELETE extra, echoed back by the loader, separates normal loads from merge
     * requests started by mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("teldedor.radiovietnam.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("teldedor.radiovietnam.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("teldedor.radiovietnam.extra.MERGE_AND_DELETE", false);
                    if (!mergeAndDelete) {
                        // A normal LOADED is used only if its name is still current. A load that
                        // finishes after the user has switched files is ignored, and
                        // loadingFileName keeps its value.
                        if (filename.equals(currentFileName)) {
                            switchCache(filename, true);
                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            // Marked as changed because the map now holds the loaded items merged
                            // with the interim ones, which saveIfChanged should write.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                    else {
                        boolean mergeSucceeded = false;
                        // A merge needs another file's map registered under its name. Without one,
                        // nothing changes and no LOADED broadcast is sent.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap otherCache = getCache(filename);
                            if (otherCache != null) {
                                if (otherCache != null) {
                                    otherCache.deleteListener = deleteListener;
                                    otherCache.statusListener = broadcastStatusListener;
                                    if (otherCache != cache && cache != null) {
                                        otherCache.mergeFrom(cache);
                                    }
                                    // The other file's map becomes the active map and is
                                    // registered under the current name, so the current name now
                                    // points at the merged content.
                                    cache = otherCache;
                                    putCache(currentFileName, cache);
                                }
                                // The other cache file is looked up in the app's private files
                                // directory and deleted in the background when it exists.
                                File file = getFileStreamPath(filename);
                                final String deletePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // The result of deleting the merged file is ignored
                                        }
                                    }).execute(deletePath);
                                }
                                // Flagged so a later mergeAndDelete for this name does not start
                                // the loader again, and its registry entry is dropped so the old
                                // name no longer resolves.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                mergeSucceeded = true;
                            }
                        }
                        if (mergeSucceeded) {
                            // Stamped so the merged map counts as unsaved. LOADED then reports the
                            // name of the file that was merged in.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                }
            }
            else if ("teldedor.radiovietnam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("teldedor.radiovietnam.extra.FILENAME");
                // Only a cancellation of the name being loaded is reported.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("teldedor.radiovietnam.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("teldedor.radiovietnam.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("teldedor.radiovietnam.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("teldedor.radiovietnam.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("teldedor.radiovietnam.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("teldedor.radiovietnam.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests are silent; only a failed normal load of the pending
                // name is reported.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of recording a finished download into a cache file other than the current
     * one, forwarded by FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("teldedor.radiovietnam.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("teldedor.radiovietnam.extra.KEY");

                if (key != null && key.length() > 0) {

                    String path;

                    boolean found = false;

                    path = intent.getStringExtra("teldedor.radiovietnam.extra.PATH");

                    // Autoplay is sent as soon as the updater has saved, whether or not the key is
                    // pending here.
                    boolean autoplay = intent.getBooleanExtra("teldedor.radiovietnam.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("teldedor.radiovietnam.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                                // NO-OP
                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED exactly once. Only a key still pending
                    // here also releases its foreground hold, so a key already cleared by the
                    // downloader receiver does not release a second one.
                    if (isPending(key)) {
                        found = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                    }

                    if (found) {
                        hideForegroundNotification();
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("teldedor.radiovietnam.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation from the updater sends no broadcast; it only clears the pending key
                // and its hold.
                String key = intent.getStringExtra("teldedor.radiovietnam.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean found = false;
                    if (isPending(key)) {
                        found = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
                    if (found) {
                        hideForegroundNotification();
                    }
                }
            }
            else if ("teldedor.radiovietnam.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same as cancellation: the pending key and hold are cleared with no broadcast,
                // and keys not pending here are ignored.
                String key = intent.getStringExtra("teldedor.radiovietnam.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean found = false;
                    if (isPending(key)) {
                        found = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
                    if (found) {
                        hideForegroundNotification();
                    }
                }
            }
        }
    }
}
