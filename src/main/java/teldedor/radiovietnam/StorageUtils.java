/*
 * Reads Environment.getExternalStorageState on every call and caches nothing. Both methods return
 * true only for MEDIA_MOUNTED, so read-only, removed or shared storage makes each of them answer
 * false.
 */
package teldedor.radiovietnam;

import android.os.Environment;

/**
 * Whether the shared storage that holds downloaded episodes can be used.
 */
final class StorageUtils {
    private StorageUtils() {
    }

    /** True when external storage is mounted for reading and writing. */
    static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when downloads may be written to external storage, that is when it is mounted writable. */
    static boolean isDownloadAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
