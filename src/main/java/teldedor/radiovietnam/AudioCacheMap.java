/*
 * Keeps a bounded map from episode URL to CacheItem in access order, guarded by the object's own
 * lock, and hands out copies so that callers never touch the live entries. Each mutator updates an
 * entry under the lock. Then, outside the lock, it tells the status listener and calls trim, which
 * evicts from the least recently used end and deletes the evicted entry's file. save and load
 * write and read the map as a versioned binary file in app-private storage, and mergeFrom folds
 * another map's entries into this one. Reads such as getStatus also count as use, because the
 * LinkedHashMap is in access order.
 */
package teldedor.radiovietnam;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Records which episode, keyed by its URL, is stored in which file, with its status, whether the
 * file is kept and its stored playback position. Holds at most maxSize entries: past that, the
 * least recently used entry whose file is not kept is dropped and its file deleted. Safe to use
 * from several threads; the listeners are called outside the lock.
 */
public class AudioCacheMap {

    /** Told about a delete the map has done itself. */
    public interface DeleteListener {
        /**
         * success is the result of File.delete. The entry has already left the map either way.
         */
        void onDelete(String key, String path, boolean success);
    }

    /** A shared empty map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * save writes this number first and load checks it; a file with any other number is refused
     * with an IOException.
     */
    private static final int FILE_VERSION = 1;

    /** Told when an entry's status, or whether its file is kept, changes. */
    volatile StatusListener statusListener;
    /**
     * volatile, so a listener set on one thread is seen by trim on another thread without taking
     * the lock.
     */
    volatile DeleteListener deleteListener;

    /**
     * The limit on the number of entries. Kept entries and the entry being written can push the
     * size above it, because trim never drops those.
     */
    private final int maxSize;
    /** In access order, least recently used first. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * deleteListener may be null, and a map made by load always starts without one.
     */
    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /** True when there is any entry for key. */
    public synchronized boolean isInCache(String key) {
        // A blank entry that was made only by a status write also counts.
        return items.get(key) != null;
    }

    /** True when key's downloaded file is kept. */
    public synchronized boolean hasItem(String key) {
        CacheItem item = items.get(key);
        // trim never drops an entry whose isProtected is true.
        return item != null && item.isProtected;
    }

    /** A copy of key's entry; a blank item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Returning a copy stops callers from changing an entry outside the lock.
        return item != null ? copyOf(item) : CacheItem.newInstance();
    }

    /** key's status; NONE when there is no entry. */
    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /** Sets key's status, making the entry if needed; the status listener hears of a change. */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            // changed is worked out under the lock, but the listener is told only after the lock
            // is released.
            changed = item.status != status;
            item.status = status;
        }
        changed(key, changed);
    }

    /** Stores the playback position (ms), then the status. */
    public void setPriorityAndStatus(String key, int priority, CacheItem.CacheStatus status) {
        // The position and the status are written in two separate lock sections, so another thread
        // can see the new position together with the old status.
        synchronized (this) {
            entry(key).priority = priority;
        }
        // setStatus also runs trim, so no separate trim is needed here.
        setStatus(key, status);
    }

    /** Sets whether key's file is kept, making the entry if needed; the status listener hears of a change. */
    public void setProtected(String key, boolean value) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            changed = item.isProtected != value;
            item.isProtected = value;
        }
        changed(key, changed);
    }

    /** Stores the playback position in ms. Listeners are not told: positions change all the time. */
    public void setPriority(String key, int priority) {
        synchronized (this) {
            entry(key).priority = priority;
        }
        // The write can create a new entry, so the size is checked here too.
        trim(key);
    }

    /** The playback position stored for key, in ms; -1 when none is stored. */
    public synchronized int getProgressPercentage(String key) {
        CacheItem item = items.get(key);
        // Returns the priority field, which the setters fill with the playback position.
        return item != null ? item.priority : -1;
    }

    /** The full path of key's file; empty when there is none. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? pathOf(item) : "";
    }

    /** Records path as key's file; only its name is kept, inside the cache directory. */
    public void setPath(String key, String path) {
        synchronized (this) {
            // Only the last path segment is kept, and pathOf resolves it against
            // getCacheDirectory. Example: "/x/y/ep.mp3" is stored as "ep.mp3".
            entry(key).fileName = new File(path).getName();
        }
        trim(key);
    }

    /** The bare name of key's file; empty when there is none. */
    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /** The directory that holds downloaded episodes, on external storage. */
    public String getCacheDirectory() {
        // Computed on each call from the root of external storage.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/teldedor.radiovietnam/files/audio").getPath();
    }

    /**
     * A path in the cache directory for key's file: the name the URL suggests, after the URL's
     * hash, as many feeds call every episode by the same name.
     */
    public String generateFilePath(String key) {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores.
        // Example: two URLs that both end in "episode.mp3" get different hex prefixes from their
        // hash codes, so their files do not clash unless the hashes collide.
        String name = URLUtil.guessFileName(key, null, null).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * Copies other's entries, the newer ones, into this map. An entry of other with no file leaves
     * this map's file and its kept flag alone, and only a known status or position replaces this
     * map's one.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The snapshot of other is taken under other's lock before this map's lock is taken, so
        // the two maps are never locked at the same time.
        Map<String, CacheItem> newer = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : newer.entrySet()) {
                CacheItem from = e.getValue();
                CacheItem item = items.get(e.getKey());
                // A new key, or an entry of other that names a file, replaces this map's entry in
                // full, kept flag and position included. The put also moves the key to the most
                // recently used end.
                if (item == null || from.fileName.length() > 0) {
                    items.put(e.getKey(), from);
                }
                else {
                    if (from.status != CacheItem.CacheStatus.NONE) {
                        item.status = from.status;
                    }
                    // A position of -1 means none is stored, so it never erases a known position.
                    if (from.priority >= 0) {
                        item.priority = from.priority;
                    }
                }
            }
        }
        // Passing null protects no key, so the merge can evict any entry that is not kept.
        trim(null);
    }

    /**
     * Writes every entry to the app's private file filename. The data go to filename.tmp first,
     * which then replaces the file, so a reader never sees half a file.
     */
    public void save(Context context, String filename) throws IOException {
        // The snapshot is taken first so that the file writing happens outside the lock.
        Map<String, CacheItem> all = snapshot();
        File tmp = context.getFileStreamPath(filename + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
        try {
            out.writeInt(FILE_VERSION);
            // After the count, each entry is written as key, file name, status name, kept flag and
            // position, and load reads the fields in exactly this order.
            out.writeInt(all.size());
            for (Map.Entry<String, CacheItem> e : all.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.fileName);
                // The status is stored by its enum name, so renaming a CacheStatus constant makes
                // files written earlier fail to load.
                out.writeUTF(item.status.name());
                out.writeBoolean(item.isProtected);
                out.writeInt(item.priority);
            }
        }
        finally {
            out.close();
        }
        // If the rename fails, the temp file is removed and the caller gets an IOException. This
        // method does not touch the file named filename before the rename.
        if (!tmp.renameTo(context.getFileStreamPath(filename))) {
            tmp.delete();
            throw new IOException("Unable to replace " + filename);
        }
    }

    /**
     * Reads a map written by save from the app's private file filename. Throws
     * FileNotFoundException when there is no such file.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file, and callers tell that
        // case apart from other errors.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown version of " + filename);
            }
            // A loaded map gets the default size and no listeners. It is not trimmed while it is
            // read, so a file with more entries than the limit loads in full and is trimmed only
            // at the next write.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            // A count of zero or less reads no entries.
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                CacheItem item = CacheItem.newInstance();
                item.fileName = in.readUTF();
                // valueOf throws IllegalArgumentException for an unknown name, which is not an
                // IOException.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.isProtected = in.readBoolean();
                item.priority = in.readInt();
                // Entries are put in file order, which save wrote least recently used first, so
                // the access order is restored.
                map.items.put(key, item);
            }
            return map;
        }
        finally {
            in.close();
        }
    }

    /** key's entry, made blank if there is none. The caller holds the lock. */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.newInstance();
            // The new entry goes to the most recently used end, so it is the last candidate for
            // eviction.
            items.put(key, item);
        }
        return item;
    }

    private String pathOf(CacheItem item) {
        // An empty file name means the entry has no file, and the path is then empty too.
        return item.fileName.length() > 0 ? new File(getCacheDirectory(), item.fileName).getPath() : "";
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = CacheItem.newInstance();
        copy.fileName = item.fileName;
        copy.status = item.status;
        copy.isProtected = item.isProtected;
        copy.priority = item.priority;
        return copy;
    }

    /** Copies of all entries, least recently used first. */
    private synchronized Map<String, CacheItem> snapshot() {
        // A plain insertion-ordered map holds the access order of this moment, and later reads do
        // not reorder it.
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            copy.put(e.getKey(), copyOf(e.getValue()));
        }
        return copy;
    }

    /** Tells the status listener about a change of key's entry, then makes the map fit. */
    private void changed(String key, boolean changed) {
        // The field is read once into a local, so a concurrent change to it cannot turn it null
        // between the check and the call.
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            // getStatus takes the lock again, so the listener gets the status as it is at this
            // moment, which can be newer than the write that caused the change.
            listener.onStatusChanged(key, getStatus(key));
        }
        trim(key);
    }

    /**
     * Drops least recently used entries whose file is not kept, except keep's, until the map holds
     * maxSize entries, deleting their files and telling the delete listener.
     */
    private void trim(String keep) {
        while (true) {
            String key = null, path = "";
            synchronized (this) {
                // The size check and the choice of the entry to evict happen under the lock, while
                // the file delete runs outside it.
                if (items.size() <= maxSize) {
                    return;
                }
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    // Iteration starts at the least recently used entry, so the first match is the
                    // oldest entry that is not kept.
                    if (!e.getValue().isProtected && !e.getKey().equals(keep)) {
                        key = e.getKey();
                        path = pathOf(e.getValue());
                        break;
                    }
                }
                // Every remaining entry is either kept or is keep, so the map stays above maxSize.
                if (key == null) {
                    return;
                }
                items.remove(key);
            }
            File file = new File(path);
            DeleteListener listener = deleteListener;
            // An entry with no file, or whose file is already gone, is dropped without telling the
            // delete listener.
            if (path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (listener != null) {
                    listener.onDelete(key, path, success);
                }
            }
        }
    }
}
