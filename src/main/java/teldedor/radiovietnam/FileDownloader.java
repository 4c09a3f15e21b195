/*
 * Downloads one file per request on the IntentService worker thread and reports each stage through
 * local broadcasts: DOWNLOADING before the connection opens, PROGRESS while bytes arrive, then
 * DOWNLOADED, ERROR or CANCELLED. onHandleIntent reads the request extras and calls downloadFile,
 * which resolves the target file, holds a Wi-Fi lock and passes the connection to HttpDownloader
 * with a ProgressReporter as listener. Cancel requests are handled in onStartCommand on the main
 * thread while the worker may still be downloading, by setting _cancelled and the reporter's
 * cancelled flag. Broadcasts copy the request intent's extras, so receivers can match them to the
 * request they sent.
 */
package teldedor.radiovietnam;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    /**
     * Acted on only in onStartCommand, where it is matched against the running download by
     * EXTRA_FROM_URI and EXTRA_TIMESTAMP.
     */
    public static final String ACTION_CANCEL = "teldedor.radiovietnam.FileDownloader.action.CANCEL";
    public static final String BROADCAST_ERROR = "teldedor.radiovietnam.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "teldedor.radiovietnam.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "teldedor.radiovietnam.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "teldedor.radiovietnam.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "teldedor.radiovietnam.FileDownloader.broadcast.PROGRESS";

    /**
     * When the target path is an existing directory, a file name is guessed from the source
     * address. EXTRA_PROGRESS_BYTES, EXTRA_TOTAL_BYTES and EXTRA_ERROR_MESSAGE are written only by
     * this service into its broadcasts.
     */
    public static final String EXTRA_FROM_URI = "teldedor.radiovietnam.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "teldedor.radiovietnam.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "teldedor.radiovietnam.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "teldedor.radiovietnam.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "teldedor.radiovietnam.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "teldedor.radiovietnam.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "teldedor.radiovietnam.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "teldedor.radiovietnam.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "teldedor.radiovietnam.extra.ERROR_MESSAGE";

    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in
     * onStartCommand, hence volatile. _fromUri and _timestamp identify the request that a cancel
     * must match.
     */
    private volatile boolean _cancelled;
    private volatile String _fromUri;
    private volatile long _timestamp;
    /**
     * A new reporter is made for each download; onStartCommand and onDestroy set its cancelled
     * flag from the main thread.
     */
    ProgressReporter _progressReporter;

    LocalBroadcastManager _broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /* Blocking function to download the requested file. On completion,
     * Returns a File handle if the request was successful.
     * Returns null, if the request was unsuccessful for any reason.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent originalIntent) {
        if (fromUri != null && toPath != null) {
            File result = null, file = new File(toPath);

            // A directory target gets a file name guessed from the source address.
            if (file.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, fileName);
            }
            // With overwrite false, an existing file is returned untouched and no broadcast is
            // sent here; onHandleIntent then reports it as DOWNLOADED.
            if (overwrite || !file.exists()) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees the lock
                        // however many times it was acquired.
                        wifiLock.setReferenceCounted(false);

                        try {
                            // If acquiring throws UnsupportedOperationException, the download
                            // still goes ahead without the lock.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException uoe) {
                            uoe.printStackTrace();
                        }
                    }

                    String toFilePath = file.getAbsolutePath();
                    Intent broadcastStartedIntent = new Intent();

                    broadcastStartedIntent.setAction(BROADCAST_DOWNLOADING);
                    broadcastStartedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null) {
                        broadcastStartedIntent.putExtras(originalIntent.getExtras());
                    }
                    broadcastStartedIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcastStartedIntent.putExtra(EXTRA_TO_PATH, toFilePath);
                    _broadcastManager.sendBroadcast(broadcastStartedIntent);
                    // The reporter gets a copy of the request intent, so each PROGRESS broadcast
                    // carries the same extras as the other broadcasts.
                    _progressReporter = new ProgressReporter(fromUri,
                                                        new Intent(originalIntent));
                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader,
                                    null, 30000, 60000);
                    if (connection != null) {
                        // The content type is checked before any bytes are written. A match
                        // becomes an IOException, so it takes the same error path and ERROR
                        // broadcast as network failures.
                        if (unacceptableMimeTypes != null
                                && HttpDownloader.hasContentTypeIn(connection, unacceptableMimeTypes)) {
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        HttpDownloader.downloadToFile(connection, file, _progressReporter);
                    }
                    result = file;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    broadcastError(fromUri, ex.getMessage(), originalIntent);
                } finally {
                    // The release sits in finally, so the lock is dropped whether the download
                    // succeeds or throws.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else { // Don't overwrite existing file
                result = file;
            }

            return result;
        }
        return null;
    }

    /**
     * Copies the extras of the given intent when it has any, then sets EXTRA_FROM_URI to the
     * address passed in; callers pass the running download's address.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastCancelledIntent = new Intent();

        broadcastCancelledIntent.setAction(BROADCAST_CANCELLED);
        broadcastCancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            broadcastCancelledIntent.putExtras(originalIntent.getExtras());
        }
        broadcastCancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
        _broadcastManager.sendBroadcast(broadcastCancelledIntent);
    }

    /**
     * Sent both for invalid request parameters and for IOExceptions during the download.
     * errorMessage may be null, because an exception's getMessage can return null.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastErrorIntent = new Intent();

        broadcastErrorIntent.setAction(BROADCAST_ERROR);
        broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastErrorIntent.putExtras(originalIntent.getExtras());
        }
        broadcastErrorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastErrorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        _broadcastManager.sendBroadcast(broadcastErrorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled, since both onStartCommand and the worker thread
        // broadcast through it.
        _broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /* In case the destroy call comes before onHandleIntent exits. */
        _cancelled = true;

        if (_progressReporter != null) {
            _progressReporter.cancelled = true; // Tell the HttpDownloader to bail immediately.
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel has done its work in onStartCommand; it requests no download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        _fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which disables the timestamp comparison in
        // onStartCommand.
        _timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (_fromUri == null || toPath == null) {
            broadcastError(_fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = downloadFile(_fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                                    overwrite, intent);

            // This is checked after downloadFile returns, so a cancel that arrived mid-download
            // reports CANCELLED rather than DOWNLOADED, even when a file was returned.
            if (_cancelled) {
                broadcastCancelled(_fromUri, intent);
            } else if (file != null) {
                Intent broadcastDownloadedIntent = new Intent();

                broadcastDownloadedIntent.setAction(BROADCAST_DOWNLOADED);
                broadcastDownloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastDownloadedIntent.putExtras(intent.getExtras());
                }
                broadcastDownloadedIntent.putExtra(EXTRA_FROM_URI, _fromUri);
                broadcastDownloadedIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
                _broadcastManager.sendBroadcast(broadcastDownloadedIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    // Timestamps let a stale cancel be ignored. With the running download stamped
                    // 2000, a cancel stamped 1500 sets cancel to false. A stamp of 2500, or a
                    // stamp of 0 on either side, leaves it true.
                    long cancellationTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    boolean cancel = true; // Assume cancellation
                    if (cancellationTimestamp != 0 && _timestamp != 0 &&
                            cancellationTimestamp < _timestamp) {
                        // The cancellation was broadcast at a time before the current download started
                        // so it's invalid.
                        cancel = false;
                    }
                    /* A null fromUri cancels regardless of the timestamps. Otherwise the fromUri
                        must match the current download and the timestamps must allow cancelling.
                    */
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(_fromUri) && cancel)) {
                        _cancelled = true;
                        if (_progressReporter != null) {
                            _progressReporter.cancelled = true; // Tell the HttpDownloader to bail immediately.
                        }
                        // The broadcast names the running download's address, because the cancel
                        // intent's own EXTRA_FROM_URI is overwritten with _fromUri.
                        broadcastCancelled(_fromUri, intent);
                        // Stops the whole service, not just the matched download.
                        stopSelf();
                    }
                }
            }
        }
        // The cancel intent is still handed to IntentService, which queues it; onHandleIntent
        // skips it if it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listener handed to HttpDownloader. It turns byte counts into PROGRESS broadcasts and answers
     * each one with the cancelled flag.
     */
    final class ProgressReporter implements HttpDownloader.DownloadProgressListener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        /**
         * Set on the main thread by onStartCommand or onDestroy and read on the worker thread in
         * onProgress.
         */
        boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but at least 2097152 bytes. A total of 100,000,000 gives
            // 5,000,000, while 10,000,000 gives 500,000, so the 2097152 floor applies. Before
            // setTotalBytes runs, totalBytes is 0 and the floor applies as well.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent and true is returned to the
            // caller.
            if (!cancelled) {
                Intent originalIntent = this.originalIntent;
                Intent broadcastProgressIntent = new Intent();

                broadcastProgressIntent.setAction(BROADCAST_PROGRESS);
                broadcastProgressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcastProgressIntent.putExtras(originalIntent.getExtras());
                }
                broadcastProgressIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastProgressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                // This stays 0 until setTotalBytes has been called.
                broadcastProgressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                _broadcastManager.sendBroadcast(broadcastProgressIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
