/*
 * Holds the ordered tracks of one podcast screen, with a cursor and the shuffle and repeat rules
 * that advance and previous apply. PlaylistExpander builds lists in two passes. First a screen
 * builds a template from resource arrays without reading feeds, and records its episode screen by
 * id in a static map. Later a manager builds the full list on a worker thread, fetching each feed
 * over HTTP and parsing its RSS items. PlaylistLoader writes a list, with its cursor and modes, as
 * JSON and reads it back. Both helpers use LoaderState, where CANCELLED, once set from any thread,
 * is never overwritten.
 */
package teldedor.radiovietnam;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An ordered list of tracks with a cursor on the current one. A PlaylistExpander builds it, from
 * the track resource arrays or by reading the feeds they name; a PlaylistLoader saves it to and
 * loads it from a JSON file in the app's private storage.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How the tracks are ordered: as the list gives them. */
    public enum PlaylistKind { MANUAL }

    /** Who moves the cursor on: the user, or the player at the end of a track. */
    public enum AdvanceSource { MANUAL, AUTOMATIC }

    /** The track type string of a feed, which a manager expands into the feed's episodes. */
    private static final String FEED_TRACK_TYPE = "feed";

    /** Identity of the list, for example "Podcast6562/podcast_playlist_5". */
    public String id;
    public String title;
    public String description;
    public String link;
    public String author;
    public String imageUrl;
    /** The assets folder of the asset tracks; null or empty means the uri is the whole path. */
    public String folder;
    /** The episode screen this list belongs to. */
    public String activityClassName;
    /** Part of the name of every screen class of this list's family; never null or empty. */
    public String activityTag;
    public PlaylistKind kind = PlaylistKind.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state as the screens last saw it for this list. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Never replaced after construction; build and fromJson hand in a list that nothing else
     * holds.
     */
    private final List<AudioItem> items;
    /**
     * Either -1 or a valid index: the constructor and setCurrentIndex keep it so, and advance and
     * previous set it only through indexAt.
     */
    private int currentIndex;
    /** The shuffled play order, made when first needed. */
    private List<Integer> shuffleOrder;

    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        // Defaults to the id; fromJson overwrites it with the saved folder.
        folder = id;
        activityTag = tagOf(id);
        // An empty list has no current track; any other list starts on its first track.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * The text of the id before its first '/'. A list with no such text gets "/", which no class
     * name contains, so no other screen takes it for its own.
     */
    private static String tagOf(String id) {
        // "Podcast6562/podcast_playlist_5" gives "Podcast6562", an id without '/' is its own tag,
        // and "/x" gives "" and so "/".
        String tag = id == null ? "" : id.indexOf('/') < 0 ? id : id.substring(0, id.indexOf('/'));
        return tag.length() == 0 ? "/" : tag;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** @return the track at index, or null for an index out of the list */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** @return the uri of the track at index, or null for an index out of the list */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** @return the current track's index, or -1 when there is none */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Takes a valid index, or -1 for no current track; any other value is ignored. */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    /** @return the current track, or null */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, though currentIndex itself may be -1.
        return index != -1 && index == currentIndex;
    }

    /** @return the index of the first track that is the same as item, or -1 */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by AudioItem.isSameAs, not by reference.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the index of the first track with this uri, or -1 */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The null check keeps a null uri from matching a track whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to the next track of the play order. At the end of a track the player
     * stays on it under ONE_TRACK; the user moves on. Past the last track ALL_TRACKS starts again
     * from the first one, and otherwise the cursor stays.
     *
     * @return the new current index, or -1 when there is no next track
     */
    public int advance(AdvanceSource source) {
        if (items.isEmpty()) {
            return -1;
        }
        // isValidIndex matters when there is no current track: ONE_TRACK then falls through and
        // the first track of the play order starts, instead of -1 being returned as the track.
        if (repeatMode == RepeatMode.ONE_TRACK && source != AdvanceSource.MANUAL && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track, positionOf gives -1, so play order position 0 comes next. For
        // example, sequential with three tracks, on index 2: position 3 is past the end, so OFF
        // returns -1 and ALL_TRACKS goes to index 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves the cursor to the track before the current one in the play order. From the first
     * track ALL_TRACKS goes to the last one, and otherwise the cursor stays on the first.
     *
     * @return the new current index, or -1 for an empty list
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // With no current track, position is -2, below zero, so the cursor lands on the first
        // track, or on the last under ALL_TRACKS.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** The place of a track index in the play order; -1 for none. */
    private int positionOf(int index) {
        // In shuffle mode a track's place is found by a linear search of the shuffled order.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().indexOf(index) : index;
    }

    private int indexAt(int position) {
        // Maps a place in the play order back to a track index; position must lie in 0..size()-1,
        // which advance and previous ensure.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().get(position) : position;
    }

    private List<Integer> playOrder() {
        if (shuffleOrder == null) {
            shuffleOrder = new ArrayList<Integer>();
            for (int i = 0; i < items.size(); i++) {
                shuffleOrder.add(i);
            }
            // Uses Collections.shuffle's default random source, so each list object gets its own
            // order.
            Collections.shuffle(shuffleOrder);
        }
        return shuffleOrder;
    }

    /** The same list, though maybe another copy of it: both have the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // A list without an id never counts as the same as another, not even as itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * True when a track of the arrays is a feed: such a list is loaded and expanded by its
     * playlist manager, and any other is built at once from the arrays.
     */
    public static boolean isExpandable(Context ctx, int trackTypesResId, int trackFilesResId) {
        Resources resources = ctx.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        // Only positions present in both arrays are checked, and a feed entry with an empty file
        // does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (FEED_TRACK_TYPE.equalsIgnoreCase(types[i].trim()) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Nothing needs preparing; the screens call it before comparing their list with the player's. */
    public static void prepare() {
    }

    /**
     * Builds a playlist. A screen builds one from the track resource arrays, leaving out feeds, or
     * with no tracks as the template a manager expands; a manager adds the tracks of the arrays
     * and the episodes of each feed they name, reading the feeds over HTTP. A manager may cancel
     * the expansion from another thread.
     */
    public static class PlaylistExpander {
        /**
         * Used as both the connect and the read timeout of each feed request: 15 s.
         */
        private static final int TIMEOUT_MS = 15000;
        /**
         * Namespace URI of the podcast tags that parseFeed names "itunes:" plus their local name.
         */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String id;
        public PlaylistKind kind = PlaylistKind.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String description;
        public String link;
        public String author;
        public String imageUrl;

        /** The episode screen of each list a screen has built, by list id. */
        private static final Map<String, String> EPISODE_SCREENS = new ConcurrentHashMap<String, String>();

        private String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() may write it from another thread while add and parseFeed poll
         * isCancelled().
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** A builder for a screen; set id and the modes, add tracks if any, then build. */
        public PlaylistExpander(Context context) {
        }

        /** An expander for the list with this id and title, for a manager. */
        public PlaylistExpander(String id, String title) {
            // The screen constructor leaves title null; for a manager's list a feed's channel
            // title then fills it in parseFeed.
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks the resource arrays name, leaving out feeds. */
        public PlaylistExpander addTracks(Context ctx, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            // Reads all four arrays at once; the types array decides which entries are feeds and
            // are skipped.
            Resources resources = ctx.getResources();
            return add(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId), false);
        }

        /**
         * Adds the tracks the arrays name and, for each feed, the episodes the feed holds. Missing
         * titles and descriptions are empty. Blocks while it reads the feeds, so it runs on a
         * worker thread; a feed that cannot be read makes build() return null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            return add(files, titles, descriptions, trackTypes, true);
        }

        private PlaylistExpander add(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes, boolean readFeeds) {
            // setState leaves a CANCELLED expander as it is, so a cancel that comes before add
            // still stops the loop.
            setState(PlaylistLoader.LoaderState.RUNNING);
            boolean failed = false;
            // Cancellation is checked before each entry, so a cancel takes effect between tracks
            // or feeds; parseFeed also checks it at every XML event.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Shorter arrays are padded: a missing type is null, which never matches "feed",
                // and a missing title is "".
                String trackType = i < trackTypes.length ? trackTypes[i].trim() : null;
                String trackTitle = i < titles.length ? titles[i] : "";
                if (!FEED_TRACK_TYPE.equalsIgnoreCase(trackType)) {
                    items.add(new AudioItem(files[i], trackTitle,
                            i < descriptions.length ? descriptions[i] : "", AudioItem.Type.fromString(trackType, files[i])));
                } else if (readFeeds && !TextUtils.isEmpty(files[i]) && !readFeed(files[i], trackTitle)) {
                    // One unreadable feed fails the whole list, but the loop goes on with the
                    // remaining entries.
                    failed = true;
                }
            }
            // A cancel during the loop stays CANCELLED rather than DONE.
            setState(failed ? PlaylistLoader.LoaderState.FAILED : PlaylistLoader.LoaderState.DONE);
            return this;
        }

        /** Adds the episodes of the feed at url; false when it cannot be read. */
        private boolean readFeed(String url, String feedTitle) {
            HttpURLConnection connection = null;
            try {
                connection = HttpDownloader.openConnection(url, null, null, TIMEOUT_MS, TIMEOUT_MS);
                // Any status but 200, including a redirect the connection did not follow, counts
                // as unreadable.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                InputStream in = connection.getInputStream();
                try {
                    // Episodes reach items only after the whole feed is parsed, so a feed that
                    // throws partway adds none of its episodes.
                    parseFeed(in, feedTitle);
                } finally {
                    in.close();
                }
                return true;
            } catch (IOException e) {
                return false;
            } catch (XmlPullParserException e) {
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Reads an RSS 2.0 feed: one remote track for each item with an enclosure. The channel's
         * metadata fills the fields that are still empty; its author and title stand in for an
         * episode's missing artist and for its album (else the feed's own title from the arrays).
         */
        private void parseFeed(InputStream in, String feedTitle) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // Namespaces on, so getNamespace tells the podcast tags apart from plain RSS elements
            // of the same local name.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            String channelTitle = null;
            String channelAuthor = null;
            String channelElement = null;
            AudioItem item = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                // Depths follow RSS 2.0: rss is 1, channel 2, the channel's children and item 3,
                // and item's children 4.
                int depth = parser.getDepth();
                // An end tag at depth 3 while an item is open closes that item; the item is kept
                // only when an enclosure url was seen.
                if (event == XmlPullParser.END_TAG && depth == 3 && item != null) {
                    if (item.uri != null) {
                        episodes.add(item);
                    }
                    item = null;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // Elements in any other namespace get the name "" and match nothing, so they are
                // ignored.
                String name = ITUNES.equals(parser.getNamespace()) ? "itunes:" + parser.getName()
                        : parser.getNamespace().length() == 0 ? parser.getName() : "";
                if (depth == 3) {
                    // Remembers which channel child is open, so a url at depth 4 is taken only
                    // inside image.
                    channelElement = name;
                    if (name.equals("item")) {
                        item = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
                    } else if (name.equals("title")) {
                        // nextText reads the element's text and moves to its end tag, so that end
                        // tag never reaches the item check above.
                        channelTitle = parser.nextText().trim();
                    } else if (name.equals("description") && description == null) {
                        description = parser.nextText().trim();
                    } else if (name.equals("link") && link == null) {
                        link = parser.nextText().trim();
                    } else if (name.equals("itunes:author")) {
                        channelAuthor = parser.nextText().trim();
                    } else if (name.equals("itunes:image") && imageUrl == null) {
                        imageUrl = parser.getAttributeValue(null, "href");
                    }
                } else if (depth == 4 && item != null) {
                    if (name.equals("enclosure")) {
                        // Only the url attribute is read; a later enclosure in the same item
                        // replaces the earlier one.
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if (name.equals("title")) {
                        item.title = parser.nextText().trim();
                    } else if (name.equals("description") || (name.equals("itunes:summary") && item.description == null)) {
                        item.description = parser.nextText().trim();
                    } else if (name.equals("pubDate")) {
                        item.date = parser.nextText().trim();
                    } else if (name.equals("itunes:author")) {
                        item.artist = parser.nextText().trim();
                    } else if (name.equals("itunes:duration")) {
                        // "1:02:03" gives 3723 and "45:10" gives 2710.
                        item.duration = seconds(parser.nextText().trim());
                    }
                } else if (depth == 4 && "image".equals(channelElement) && name.equals("url") && imageUrl == null) {
                    imageUrl = parser.nextText().trim();
                }
            }
            if (title == null) {
                // Filled after parsing, so with several feeds the first one read gives the list
                // its title and author.
                title = channelTitle;
            }
            if (author == null) {
                author = channelAuthor;
            }
            for (AudioItem episode : episodes) {
                episode.artist = episode.artist == null ? channelAuthor : episode.artist;
                // Each episode's album is its own channel's title, or else the feed's title from
                // the arrays; an episode's own author is kept over the channel's.
                episode.album = channelTitle == null ? feedTitle : channelTitle;
            }
            items.addAll(episodes);
        }

        /** "ss", "mm:ss" or "hh:mm:ss" as seconds; 0 for anything else. */
        private static int seconds(String duration) {
            int total = 0;
            try {
                for (String part : duration.split(":")) {
                    // Each part multiplies the total so far by 60: "1:02:03" is (1*60+2)*60+3 =
                    // 3723. Spaces around a part are trimmed, and an empty part, as in "1::03",
                    // gives 0.
                    total = total * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return total;
        }

        /** @return the playlist, or null when a feed could not be read */
        public Playlist build() {
            // A cancelled expander is not FAILED, so it still builds from the tracks added before
            // the cancel.
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            // The playlist gets its own copy of items, so later adds to this expander do not
            // change it.
            Playlist playlist = new Playlist(id, title, new ArrayList<AudioItem>(items));
            playlist.description = description;
            playlist.link = link;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            // A manager's expander is given only the id: it takes the episode screen of the
            // template a screen built for the same list.
            if (id != null && activityClassName != null) {
                EPISODE_SCREENS.put(id, activityClassName);
            }
            // For example, a screen builds "Podcast6562/podcast_playlist_5" with its class and
            // records it. A manager's expander for that id, built later in the same process, gets
            // the same class, or null if no screen built that id first.
            playlist.activityClassName = activityClassName != null || id == null ? activityClassName : EPISODE_SCREENS.get(id);
            playlist.kind = kind;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Stops the tracks being added; callable from any thread. */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** No tracks added yet. */
        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        /** Adding tracks. */
        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /** A cancel stays. */
        private void setState(PlaylistLoader.LoaderState next) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = next;
            }
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's private storage, or loads one from it. A
     * manager may set state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Written into every saved file; load does not check it.
         */
        private static final int VERSION = 1;

        /**
         * Volatile, so load and save see a CANCELLED that another thread sets.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;

        /**
         * The list to save, or the one load read; a loading instance holds null until a load
         * succeeds.
         */
        private Playlist playlist;

        /** A loader that loads. */
        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and the playlist in it, and the time it was saved.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or holds no playlist
         */
        public void load(Context ctx, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                // openFileInput looks only in the app's private files directory; a missing file
                // throws FileNotFoundException, which the catch below marks FAILED and rethrows.
                InputStream in = ctx.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancel during the read returns without error and leaves playlist and timestamp
                // as they were; the state stays CANCELLED.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp falls back to the file's modification time.
                timestamp = json.optLong("timestamp", new File(ctx.getFilesDir(), filename).lastModified());
                // fromJson throws JSONException for a missing key and IllegalArgumentException for
                // an enum name it does not know; both become IOExceptions below.
                playlist = fromJson(json);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IllegalArgumentException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            // setState does not overwrite CANCELLED, so a cancel that comes after the read but
            // before this line still leaves the state CANCELLED, with the playlist loaded.
            setState(LoaderState.DONE);
        }

        /** @return the playlist load read, or null */
        public Playlist getPlaylist(Context ctx) {
            // ctx is not used; the result is whatever the last successful load, or the saving
            // constructor, set.
            return playlist;
        }

        /**
         * Writes the playlist with the time now. It goes to a temporary file first, which then
         * replaces the old one, so an interrupted save leaves the old file whole.
         */
        public void save(Context ctx, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            File file = new File(ctx.getFilesDir(), filename);
            File temporary = new File(ctx.getFilesDir(), filename + ".tmp");
            try {
                // The time of this call is saved, and load later reports it as timestamp.
                byte[] bytes = toJson(playlist, System.currentTimeMillis()).toString().getBytes("UTF-8");
                FileOutputStream out = new FileOutputStream(temporary);
                try {
                    out.write(bytes);
                    // sync forces the bytes to storage before the rename, so the renamed file
                    // already holds all its data.
                    out.getFD().sync();
                } finally {
                    out.close();
                }
                // A failed rename throws here, and the catch below removes the temporary file.
                if (!temporary.renameTo(file)) {
                    throw new IOException("Cannot replace " + file);
                }
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Cannot write " + filename, e);
            } catch (IOException e) {
                temporary.delete();
                setState(LoaderState.FAILED);
                throw e;
            }
            setState(LoaderState.DONE);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Not started. */
        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** A cancel stays. */
        private void setState(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // JSONObject.put with a null value removes the key, so null fields are left out
                // and text() reads them back as null.
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("date", item.date)
                        .put("artist", item.artist).put("album", item.album)
                        .put("duration", item.duration).put("type", item.type.name()));
            }
            // The cursor and all three modes are saved, so a reloaded list resumes on the same
            // track with the same rules; the shuffle order is not saved and is drawn again.
            return new JSONObject().put("version", VERSION).put("timestamp", timestamp)
                    .put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("link", playlist.link)
                    .put("author", playlist.author).put("imageUrl", playlist.imageUrl)
                    .put("folder", playlist.folder).put("activityClassName", playlist.activityClassName)
                    .put("kind", playlist.kind.name()).put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                AudioItem item = new AudioItem(text(object, "uri"), text(object, "title"),
                        text(object, "description"), AudioItem.Type.valueOf(object.getString("type")));
                item.date = text(object, "date");
                item.artist = text(object, "artist");
                item.album = text(object, "album");
                // optInt gives 0 for a missing duration.
                item.duration = object.optInt("duration");
                items.add(item);
            }
            Playlist playlist = new Playlist(text(json, "id"), text(json, "title"), items);
            playlist.description = text(json, "description");
            playlist.link = text(json, "link");
            playlist.author = text(json, "author");
            playlist.imageUrl = text(json, "imageUrl");
            // The saved folder replaces the id that the constructor copied into it.
            playlist.folder = text(json, "folder");
            playlist.activityClassName = text(json, "activityClassName");
            playlist.kind = PlaylistKind.valueOf(json.getString("kind"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // setCurrentIndex ignores a saved index that is out of range for the loaded items,
            // keeping the constructor's 0 or -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", playlist.currentIndex));
            return playlist;
        }

        private static String text(JSONObject json, String key) {
            // isNull is true both for a missing key and for a JSON null, so absent fields come
            // back as null rather than "".
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
