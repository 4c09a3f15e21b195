/*
 * Carries one track's descriptive fields and its source Type between screens and services.
 * Identity depends on the values of uri and title, not on the object reference. The Type comes
 * from the resource's track type string, with the uri inspected as a fallback, and it travels in a
 * parcel as its ordinal.
 */
package teldedor.radiovietnam;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in intents and saved state as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The track type strings of the resource arrays name these kinds;
     * the type "feed" names no track but a feed a playlist manager expands into remote tracks.
     */
    public enum Type {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET("asset"),
        /** A file on the device. */
        LOCAL_FILE("file"),
        /** A file on a web server, which can be streamed or downloaded. */
        REMOTE("remote"),
        /** A live radio stream. */
        LIVE_STREAM("stream");

        /**
         * fromString matches this string without regard to case.
         */
        private final String trackType;

        Type(String trackType) {
            this.trackType = trackType;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The kind a track type string names, in any case. An unknown or missing type is taken
         * from the uri: http and https are remote files, file uris and absolute paths device files,
         * anything else an asset.
         */
        static Type fromString(String trackType, String uri) {
            // The constants are tried in declaration order, and a null trackType matches none of
            // them.
            for (Type type : values()) {
                if (type.trackType.equalsIgnoreCase(trackType)) {
                    return type;
                }
            }
            if (isHttp(uri)) {
                return REMOTE;
            }
            if (uri != null && (uri.startsWith("/") || uri.regionMatches(true, 0, "file:", 0, 5))) {
                return LOCAL_FILE;
            }
            return ASSET;
        }
    }

    /**
     * Its type is null, so isRemote, isLocalFile and isAsset are all false for it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String uri;
    public String title;
    public String description;
    /** The date as the feed or the resources give it; DateParser reads it. */
    public String date;
    public String artist;
    public String album;
    /** In seconds; 0 when unknown. */
    public int duration;
    /** Null only for the empty item. */
    public Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A network file that is not a live stream: it can be downloaded, cached and streamed. */
    public boolean isRemote() {
        // The type alone is not enough: a REMOTE item whose uri is not http or https does not
        // count as remote.
        return type == Type.REMOTE && isHttp(uri);
    }

    /** A file on the device, played as it is. */
    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    /** A file in the app's assets; its path is the playlist folder and the uri. */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * The same track by value, so a copy that came through a parcel still counts: the same uri
     * and the same title.
     */
    public boolean isSameAs(AudioItem other) {
        // Both fields must match, and two nulls count as equal. Description, date and the other
        // fields are ignored.
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    /** Like a.isSameAs(b), and false when a is null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null on either side gives false.
        return a != null && a.isSameAs(b);
    }

    /** The one placeholder for "no track": it has no uri, so it is the same as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static boolean isHttp(String uri) {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The read order must match writeToParcel exactly: uri, title, description, then date,
            // artist, album, duration and type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.date = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.duration = in.readInt();
            int type = in.readInt();
            // -1 stands for a null type. The ordinal depends on declaration order, so reordering
            // the Type constants changes the meaning of parcels written before the change.
            item.type = type < 0 ? null : Type.values()[type];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(date);
        out.writeString(artist);
        out.writeString(album);
        out.writeInt(duration);
        out.writeInt(type == null ? -1 : type.ordinal());
    }
}
