/*
 * An immutable value for what a track-info lookup produced. A live stream builds one through
 * fromStatus, with listener counts, bitrate and song title; a file builds one through fromTags,
 * with its metadata tags. When nothing is known, the one shared EMPTY instance is returned. Text
 * fields are never null, because the constructor turns null into "".
 */
package teldedor.radiovietnam;

import android.media.MediaMetadataRetriever;

/**
 * What a track-info task found: a live stream's status (listeners, bitrate, song title) or a
 * file's tags (title, artist, album, year).
 */
final class MediaResult {
    /**
     * All counts 0 and all text empty; fromTags returns this very object when no tag has text, so
     * a comparison by reference with empty() holds.
     */
    private static final MediaResult EMPTY = new MediaResult(0, 0, 0, 0, 0, 0, "", "", "", "");

    /** 1 when the stream's source is online, 0 when not. */
    final int online;
    /** Listeners connected now. */
    final int currentListeners;
    /** Distinct listeners connected now. */
    final int uniqueListeners;
    /** Most listeners connected at once. */
    final int peakListeners;
    /** Listeners the server admits. */
    final int maxListeners;
    /** The stream's bitrate in kbit/s. */
    final int bitrate;
    private final String title;
    private final String artist;
    private final String album;
    private final String year;

    /**
     * Parameter order differs from field order: currentListeners comes before online, and
     * uniqueListeners after maxListeners; fromStatus passes its arguments in this same order.
     */
    private MediaResult(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String title, String artist, String album, String year) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Null tags from extractMetadata become "", so the getters never return null.
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /** The one shared "no data" result; the screens compare with it by reference. */
    static MediaResult empty() {
        return EMPTY;
    }

    /** A live stream's status, with its song title. */
    static MediaResult fromStatus(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String title) {
        return new MediaResult(currentListeners, online, peakListeners, maxListeners, uniqueListeners,
                bitrate, title, "", "", "");
    }

    /** The title, artist, album and year tags of a retriever's source, or empty() when none is there. */
    static MediaResult fromTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A tag of only spaces counts as missing, but once any tag has text all four are kept as
        // read, spaces included.
        if (isBlank(title) && isBlank(artist) && isBlank(album) && isBlank(year)) {
            return EMPTY;
        }
        // Listener counts and bitrate are zero for a file.
        return new MediaResult(0, 0, 0, 0, 0, 0, title, artist, album, year);
    }

    private static boolean isBlank(String tag) {
        return tag == null || tag.trim().length() == 0;
    }

    /** The stream's song title or the file's title tag; "" when there is none. */
    String getTitle() {
        return title;
    }

    /** The file's artist tag, or "". */
    String getArtist() {
        return artist;
    }

    /** The file's album tag, or "". */
    String getAlbum() {
        return album;
    }

    /** The file's year tag, or "". */
    String getYear() {
        return year;
    }

    /** Always "": neither a status page nor the file tags read carry a description. */
    String getDescription() {
        return "";
    }
}
