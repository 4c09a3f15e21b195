/*
 * Takes an AudioItem from an intent and makes its audio the system default for the requested sound
 * type. open picks the audio source, an asset, a stored or downloaded web file, or a device file.
 * store copies it into the public folder for that type and registers it in the media store.
 * onHandleIntent then sets the default, reads it back to confirm it, and broadcasts RINGTONE_SET
 * with the type and uri, or ERROR with a message. Requests run one at a time on the IntentService
 * worker thread.
 */
package teldedor.radiovietnam;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Sets an episode as the ringtone, the notification sound or the alarm sound. It copies the
 * episode's audio into the public folder for that kind of sound, adds the copy to the media store
 * and makes it the default, then reports RINGTONE_SET, or ERROR with a message, as a local
 * broadcast. Extras: AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (the playlist's asset folder) and
 * RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "teldedor.radiovietnam.SetRingtoneService.";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /**
     * Applies to both the connect and the read timeout of a download.
     */
    private static final int TIMEOUT_MS = 15000;
    /** The shared map of stored episodes. */
    private static final String CACHE_FILE = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /** Copies, registers and sets the episode's audio; any failure is broadcast as ERROR. */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type is -1, which matches no sound type, so the request fails with the
        // could-not-get-item message.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        Intent result;
        try {
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
            if (item == null || TextUtils.isEmpty(item.uri) || directory == null) {
                throw new IOException(getString(R.string.error_could_not_get_selected_item));
            }
            Uri uri;
            // The stream is closed after store returns, and also when it throws.
            InputStream in = open(item, folder);
            try {
                uri = store(in, directory, item, type);
            } finally {
                in.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // If reading the default back gives another uri, the request fails instead of
            // reporting success.
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                throw new IOException("The system did not take " + uri);
            }
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            // An extra, not the data: the screens' filters name actions only, so data would keep them from matching.
            result.putExtra(PREFIX + "RINGTONE_URI", uri);
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            // A message-less exception is described by its toString, so the error text is never
            // "null".
            result.putExtra("teldedor.radiovietnam.extra.ERROR_MESSAGE",
                    getString(R.string.error_message, e.getMessage() != null ? e.getMessage() : e.toString()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes the audio into the public folder for the sound type and adds it to the media store as
     * such a sound, in place of the entry an earlier copy of the same name had. Up to Android 9 the
     * file is written there and registered by its path; from Android 10, which allows no path,
     * the store makes the entry in that folder and the audio is written through it.
     *
     * @return the media store uri, or the file's own uri when the store gives none
     */
    private Uri store(InputStream in, String directory, AudioItem item, int type) throws IOException {
        String extension = extensionOf(item.uri);
        String name = fileName(item, extension);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        // When no MIME type is known for the extension, a type is built from it, for example
        // "audio/opus".
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/" + extension);
        // Exactly one of these three flags is true, matching the requested type, and IS_MUSIC is
        // false so the copy stays out of music lists.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        File file = null;
        Uri contentUri;
        String selection;
        String[] selectionArgs;
        // From Android 10 an entry is identified by folder and display name. Before that it is
        // identified by its full file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // The trailing slash matches the form used in the query below.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
            selectionArgs = new String[] { directory + "/", name };
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            file = new File(dir, name);
            // Chooses the media store table that covers this file's volume.
            contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getPath());
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            selection = MediaStore.MediaColumns.DATA + "=?";
            selectionArgs = new String[] { file.getPath() };
        }
        // Finds entries left from an earlier copy with the same name in the same folder, so that
        // setting the same episode twice does not leave duplicates.
        Cursor earlier = getContentResolver().query(contentUri, new String[] { BaseColumns._ID }, selection, selectionArgs, null);
        try {
            while (earlier != null && earlier.moveToNext()) {
                getContentResolver().delete(ContentUris.withAppendedId(contentUri, earlier.getLong(0)), null, null);
            }
        } catch (SecurityException e) {
            // An entry this app may not replace stays; the store adds the new one beside it.
        } finally {
            if (earlier != null) {
                earlier.close();
            }
        }
        // Before Android 10 the file is written first and then registered. If the store returns no
        // uri, the plain file uri is used.
        if (file != null) {
            // Written only now: deleting an earlier entry may delete its file, which has this path.
            copy(in, new FileOutputStream(file));
            Uri uri = getContentResolver().insert(contentUri, values);
            return uri != null ? uri : Uri.fromFile(file);
        }
        Uri uri = getContentResolver().insert(contentUri, values);
        // From Android 10 the audio can only be written through the store entry's own stream.
        OutputStream out = uri != null ? getContentResolver().openOutputStream(uri) : null;
        if (out == null) {
            throw new IOException("Unable to add " + name + " to the media store");
        }
        try {
            copy(in, out);
        } catch (IOException e) {
            // A failed copy removes the half-written entry before the error is passed on.
            getContentResolver().delete(uri, null, null);
            throw e;
        }
        return uri;
    }

    /**
     * The episode's audio: an asset under the folder; a remote file's stored copy, or else the
     * file itself over HTTP; a device file from its path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset is read from under the folder, or from the asset root when no folder is
            // given.
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        } else if (item.isRemote()) {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
            // The stored copy is used only when the map lists the uri and the file still exists.
            // Otherwise the audio is downloaded.
            if (cache != null && cache.hasItem(item.uri) && new File(cache.getPath(item.uri)).isFile()) {
                return new FileInputStream(cache.getPath(item.uri));
            }
            HttpURLConnection connection = HttpDownloader.openConnection(item.uri, null, null, TIMEOUT_MS, TIMEOUT_MS);
            int status = connection.getResponseCode();
            // Error statuses end the request. Redirects and other codes below 400 are read as the
            // audio.
            if (status >= 400) {
                connection.disconnect();
                throw new IOException("HTTP " + status + " " + item.uri);
            }
            return connection.getInputStream();
        } else if (item.isLocalFile()) {
            // A file uri is reduced to its path, and anything else is used as a path already.
            return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        }
        // This is reached when the item is not an asset, not remote and not a local file.
        throw new IOException(getString(R.string.unable_to_determine_filename));
    }

    /** Writes the rest of in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    /** The extension of the uri's last path segment, lower case, without the dot; "mp3" when it has none. */
    private static String extensionOf(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        // Examples: "Ep1.MP3" gives "mp3", and "ep1" or "ep1." gives the default "mp3" because no
        // character follows a dot.
        return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase(Locale.US) : "mp3";
    }

    /** The item's title, or else the uri's last path segment, made safe as a file name, with the extension. */
    private static String fileName(AudioItem item, String extension) {
        String base = item.title;
        if (TextUtils.isEmpty(base)) {
            base = Uri.parse(item.uri).getLastPathSegment();
            // A dot at index 0 is kept, so a segment ".mp3" stays whole.
            if (base != null && base.lastIndexOf('.') > 0) {
                base = base.substring(0, base.lastIndexOf('.'));
            }
        }
        // Characters not allowed in file names and control characters become "_". For example
        // "A/B: C?" becomes "A_B_ C_".
        base = base == null ? "" : base.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (base.length() > 64) {
            base = base.substring(0, 64).trim();
        }
        // A name that is empty after cleaning becomes "sound", so a blank title with an .ogg uri
        // gives "sound.ogg".
        return (base.length() > 0 ? base : "sound") + "." + extension;
    }
}
