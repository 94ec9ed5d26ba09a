/*
 * Holds an ordered list of AudioItem tracks, a selected index and the shuffle and repeat modes.
 * next and previous walk a play order: the list order in SEQUENTIAL mode, or shuffleOrder in
 * SHUFFLE mode, which playOrder redraws when it is missing or its size differs from the item
 * count. Builder copies resource arrays into a playlist as they are. Expander fetches each podcast
 * feed over HTTP and replaces the feed entry with the feed's episodes. PlaylistFile turns a
 * playlist into JSON with toJson and back with fromJson. Expander and PlaylistFile work on a
 * worker thread and share a volatile state field with the main thread, which may cancel them.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks the activity lists and AudioService plays, with the selected track and the shuffle
 * and repeat modes that decide which track comes next. Built from resource arrays (Builder), from
 * a saved file (PlaylistFile) or by expanding podcast feeds into their episodes (Expander).
 */
public class Playlist {

    private static final String TAG = "Playlist";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Type { AUTOMATIC }

    /** MANUAL: the next button; AUTOMATIC: the end of a track. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    public String name;
    public String folder;
    /**
     * Holds the Builder's TrackSource name; it stays null for a playlist built by Expander.
     */
    public String source;
    public String tag;
    public Type type;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The index selected before the current one, -1 when none. */
    public int lastIndex = -1;
    /** The current track, -1 when none is selected. */
    public int selectedIndex = -1;
    /**
     * Copied through JSON and Expander; no Playlist method changes it.
     */
    public int playbackPosition;
    /**
     * Indices into this list are what selectedIndex, lastIndex and shuffleOrder refer to, so
     * changing its size invalidates them.
     */
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order of the item indices in SHUFFLE mode. */
    public List<Integer> shuffleOrder;
    /** The player's state for this playlist; not saved, a loaded playlist starts Stopped. */
    public AudioService.State playerState = AudioService.State.Stopped;

    private Playlist() {
    }

    /** Builds the playlist that file has just loaded. */
    Playlist(PlaylistFile file, Context context) {
        // The lists items and shuffleOrder are taken over from the loaded playlist, not copied, so
        // both playlists share them; playerState is not copied and stays Stopped.
        Playlist loaded = file.playlist;
        id = loaded.id;
        title = loaded.title;
        name = loaded.name;
        folder = loaded.folder;
        source = loaded.source;
        tag = loaded.tag;
        type = loaded.type;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        lastIndex = loaded.lastIndex;
        selectedIndex = loaded.selectedIndex;
        playbackPosition = loaded.playbackPosition;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
    }

    /** True when the track types hold a podcast feed, which has to be expanded into episodes. */
    static boolean isExpandable(Context context) {
        // A single feed type anywhere in the array is enough to need Expander instead of Builder.
        String[] types = context.getResources().getStringArray(R.array.Audio517825_track_types);
        for (String type : types) {
            if (AudioItem.TrackType.fromName(type).isPodcastFeed()) {
                return true;
            }
        }
        return false;
    }

    static void verify() {
        // Nothing to check: a playlist holds no state that could be inconsistent before comparing.
    }

    public AudioItem getItem(int index) {
        // Any index out of range, including -1, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.uri;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public int getCurrentIndex() {
        return selectedIndex;
    }

    public void setCurrentIndex(int index) {
        // The index is not checked, so -1 or a stale index can be stored. The old selection moves
        // to lastIndex even when the index does not change.
        lastIndex = selectedIndex;
        selectedIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(selectedIndex);
    }

    public boolean isCurrent(int index) {
        // The range check keeps -1 from counting as current, even when nothing is selected.
        return isValidIndex(index) && index == selectedIndex;
    }

    /** True when other is the same playlist: same id. */
    public boolean isSame(Playlist other) {
        // Only the id is compared, so two playlists with equal ids but different tracks count as
        // the same, and two null ids match.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** Draws a new random play order over the item indices. */
    public void shuffle() {
        List<Integer> order = indices();
        // A new list is shuffled in place and then assigned, so the old order object is never
        // changed.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The item indices in list order. */
    private List<Integer> indices() {
        // For 3 items this gives [0, 1, 2].
        List<Integer> order = new ArrayList<Integer>(size());
        for (int index = 0; index < size(); index++) {
            order.add(index);
        }
        return order;
    }

    /**
     * Selects the track after the current one in play order and returns its index. At the end of
     * a track (AUTOMATIC) ONE_TRACK keeps the current track, and past the last track only
     * ALL_TRACKS wraps to the first; otherwise -1 is returned and the selection stays. The next
     * button (MANUAL) always wraps.
     */
    public int next(AdvanceType advanceType) {
        int count = size();
        // With no items nothing is selected and the selection is left as it is.
        if (count == 0) {
            return -1;
        }
        // ONE_TRACK applies only at the end of a track and only with a valid selection; the next
        // button still moves on.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(selectedIndex)) {
            return selectedIndex;
        }
        List<Integer> order = playOrder();
        // With nothing selected indexOf gives -1, so the first track in play order comes next.
        int position = order.indexOf(selectedIndex) + 1;
        // Example: order [2, 0, 1] with track 1 selected gives position 3, which equals count.
        // AUTOMATIC with OFF returns -1; MANUAL or ALL_TRACKS wraps to order[0], which is track 2.
        if (position >= count) {
            if (advanceType == AdvanceType.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        // setCurrentIndex also moves the old selection into lastIndex.
        setCurrentIndex(order.get(position));
        return selectedIndex;
    }

    /** Selects the track before the current one in play order, wrapping to the last. */
    public int previous() {
        int count = size();
        if (count == 0) {
            return -1;
        }
        List<Integer> order = playOrder();
        // With nothing selected indexOf gives -1, so position is -2 and the last track in play
        // order is chosen. Example: order [2, 0, 1] with track 2 selected wraps to track 1.
        int position = order.indexOf(selectedIndex) - 1;
        if (position < 0) {
            position = count - 1;
        }
        setCurrentIndex(order.get(position));
        return selectedIndex;
    }

    /** The item indices in the order they play; a missing or outdated shuffle order is redrawn. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Example: after the item count grows from 3 to 4 the stored order is redrawn. An
            // order of the right size is kept as it is.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Rebuilt on every call, so in SEQUENTIAL mode shuffleOrder is neither read nor changed.
        return indices();
    }

    private JSONObject toJson() throws JSONException {
        // put with a null value leaves the name out, and a missing name reads back as null.
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("name", name);
        json.put("folder", folder);
        json.put("source", source);
        json.put("tag", tag);
        // Enums are stored by name, and getEnum reads them back with valueOf, so a renamed
        // constant makes old files fail to load.
        json.put("type", type == null ? null : type.name());
        json.put("shuffleMode", shuffleMode == null ? null : shuffleMode.name());
        json.put("repeatMode", repeatMode == null ? null : repeatMode.name());
        json.put("lastIndex", lastIndex);
        json.put("selectedIndex", selectedIndex);
        json.put("playbackPosition", playbackPosition);
        JSONArray jsonItems = new JSONArray();
        for (AudioItem item : items) {
            JSONObject jsonItem = new JSONObject();
            jsonItem.put("uri", item.uri);
            jsonItem.put("title", item.title);
            jsonItem.put("description", item.description);
            jsonItem.put("artist", item.artist);
            jsonItem.put("album", item.album);
            jsonItem.put("year", item.year);
            jsonItem.put("trackType", item.trackType == null ? null : item.trackType.name());
            jsonItems.put(jsonItem);
        }
        json.put("items", jsonItems);
        // Left out when null, so fromJson keeps it null and playOrder draws a new order when it is
        // needed.
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /** Throws JSONException, or IllegalArgumentException for an unknown enum name. */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = getString(json, "id");
        playlist.title = getString(json, "title");
        playlist.name = getString(json, "name");
        playlist.folder = getString(json, "folder");
        playlist.source = getString(json, "source");
        playlist.tag = getString(json, "tag");
        playlist.type = getEnum(json, "type", Type.class);
        playlist.shuffleMode = getEnum(json, "shuffleMode", ShuffleMode.class);
        playlist.repeatMode = getEnum(json, "repeatMode", RepeatMode.class);
        // These three numbers and items are required: a missing one throws JSONException, and load
        // then ends in FAILED.
        playlist.lastIndex = json.getInt("lastIndex");
        playlist.selectedIndex = json.getInt("selectedIndex");
        playlist.playbackPosition = json.getInt("playbackPosition");
        JSONArray jsonItems = json.getJSONArray("items");
        for (int index = 0; index < jsonItems.length(); index++) {
            JSONObject jsonItem = jsonItems.getJSONObject(index);
            AudioItem item = new AudioItem();
            item.uri = getString(jsonItem, "uri");
            item.title = getString(jsonItem, "title");
            item.description = getString(jsonItem, "description");
            item.artist = getString(jsonItem, "artist");
            item.album = getString(jsonItem, "album");
            item.year = getString(jsonItem, "year");
            item.trackType = getEnum(jsonItem, "trackType", AudioItem.TrackType.class);
            playlist.items.add(item);
        }
        // isNull is true for a missing name and for a JSON null, so either case leaves
        // shuffleOrder null.
        if (!json.isNull("shuffleOrder")) {
            JSONArray jsonOrder = json.getJSONArray("shuffleOrder");
            playlist.shuffleOrder = new ArrayList<Integer>(jsonOrder.length());
            for (int index = 0; index < jsonOrder.length(); index++) {
                playlist.shuffleOrder.add(jsonOrder.getInt(index));
            }
        }
        return playlist;
    }

    private static String getString(JSONObject json, String name) throws JSONException {
        // A missing name or a JSON null gives Java null instead of the exception getString would
        // throw.
        return json.isNull(name) ? null : json.getString(name);
    }

    private static <T extends Enum<T>> T getEnum(JSONObject json, String name, Class<T> enumType)
            throws JSONException {
        // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name, which
        // load catches like malformed JSON.
        return json.isNull(name) ? null : Enum.valueOf(enumType, json.getString(name));
    }

    /**
     * Builds a playlist from the activity's resource arrays, one track per file entry.
     */
    public static class Builder {

        /** Where the tracks come from. */
        public enum TrackSource { RESOURCES }

        public String id;
        public TrackSource trackSource;
        public Type type;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String tag;

        /**
         * Copied into each playlist that build creates, so the builder can be reused without
         * changing playlists already built.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /** The caller reads the arrays itself, so the context is not kept. */
        public Builder(Context context) {
        }

        /** Adds one track per entry of files; a podcast feed stays one entry here. */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A second call replaces the tracks rather than adding to them.
            items.clear();
            // titles, descriptions and types must be at least as long as files, or an
            // ArrayIndexOutOfBoundsException stops the build.
            for (int index = 0; index < files.length; index++) {
                items.add(new AudioItem(files[index], titles[index], descriptions[index],
                        AudioItem.TrackType.fromName(types[index])));
            }
            return this;
        }

        /** The playlist, nothing selected; with a shuffle order in SHUFFLE mode. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.source = (trackSource == null) ? null : trackSource.name();
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.tag = tag;
            playlist.items.addAll(items);
            // In SHUFFLE mode the order is drawn here, so next works right away without redrawing
            // it.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * A playlist saved as JSON in the app's private files, with the time it was written.
     * Audio517825_PlaylistManager reads and writes it on its worker thread and may set state to
     * CANCELLED from the main thread.
     */
    public static class PlaylistFile {

        public enum State { READING, WRITING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile, so the worker's isCancelled checks see a CANCELLED set on the main thread.
         */
        public volatile State state;
        public long savedAtMillis;
        /**
         * Null until load finishes, unless it was given to the constructor.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the named file: state FINISHED, or FAILED when its content is no saved playlist.
         * Throws FileNotFoundException when the file does not exist. A cancel stops the read.
         */
        public void load(Context context, String name) throws IOException {
            // Every load starts from READING.
            state = State.READING;
            InputStream in = null;
            try {
                in = context.openFileInput(name);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Returning here leaves playlist and savedAtMillis unchanged; state keeps the
                    // CANCELLED value set from outside.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                // The whole file is decoded at once, so a multi-byte UTF-8 character split across
                // two 8192-byte reads still decodes correctly.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = fromJson(json);
                // A file without savedAtMillis fails with JSONException, and load ends in FAILED.
                long savedAt = json.getLong("savedAtMillis");
                // Checked again after parsing, so a cancel that arrives during parsing still
                // leaves the old playlist in place.
                if (isCancelled()) {
                    return;
                }
                playlist = loaded;
                savedAtMillis = savedAt;
                state = State.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Malformed playlist file " + name, e);
                state = State.FAILED;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } finally {
                // Also runs on the early returns after a cancel, so the stream is always closed.
                if (in != null) {
                    in.close();
                }
            }
        }

        /** Writes the playlist as UTF-8 JSON stamped with the current time. */
        public void write(DataOutputStream out) throws IOException {
            // The time is taken once, so the stamp in the file and savedAtMillis always agree.
            long now = System.currentTimeMillis();
            try {
                // playlist must be set, or this throws NullPointerException; a PlaylistFile made
                // with the no-argument constructor has to load first.
                JSONObject json = playlist.toJson();
                json.put("savedAtMillis", now);
                // The caller owns out: it is neither flushed nor closed here.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSON errors are wrapped so callers handle a single exception type.
                throw new IOException(e);
            }
            // Updated only after the bytes were written, so a failed write keeps the earlier time.
            savedAtMillis = now;
        }
    }

    /**
     * Builds a playlist from the resource arrays, turning each podcast feed entry into its RSS
     * episodes. Runs on the manager's worker thread; cancel() may come from the main thread.
     */
    public static class Expander {

        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Applied to connecting and to each read separately, so a slow feed can take longer than
         * 10 seconds in total.
         */
        private static final int TIMEOUT_MILLIS = 10000;

        /**
         * volatile for the lock-free isCancelled reads; changes to it go through the synchronized
         * cancel and moveTo.
         */
        public volatile State state = State.PENDING;
        /**
         * Set by the caller before build; the value is checked against the expanded item count
         * there.
         */
        public int selectedIndex = -1;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int playbackPosition;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Synchronized with moveTo, so a cancel cannot land between moveTo's check and its write
         * and then be lost.
         */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Moves to the next state unless cancelled, so a cancel is never overwritten. */
        private synchronized void moveTo(State next) {
            if (state != State.CANCELLED) {
                state = next;
            }
        }

        /**
         * Adds the entries in order; a podcast feed adds its episodes, or none when it can't be
         * read. Stops at a cancel.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            moveTo(State.RUNNING);
            // Checked before each entry; a feed already being parsed stops at parseFeed's own
            // check.
            for (int index = 0; index < files.length && !isCancelled(); index++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromName(types[index]);
                // The title and description given for a feed entry are not used; each episode
                // takes its own from the feed.
                if (type.isPodcastFeed()) {
                    try {
                        items.addAll(readFeed(files[index]));
                    } catch (IOException | XmlPullParserException e) {
                        // A failed feed is skipped, so the other entries are still added.
                        Log.w(TAG, "Cannot read podcast feed " + files[index], e);
                    }
                } else {
                    items.add(new AudioItem(files[index], titles[index], descriptions[index], type));
                }
            }
            return this;
        }

        /** The expanded playlist, or null when cancelled or no track came out. */
        public Playlist build() {
            // After a cancel moveTo leaves the state at CANCELLED, so a caller can tell a cancel
            // from an empty result.
            if (isCancelled() || items.isEmpty()) {
                moveTo(State.FINISHED);
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.items.addAll(items);
            // The selection may come from before expansion. Example: selectedIndex 5 with 3
            // expanded tracks becomes -1.
            playlist.selectedIndex = playlist.isValidIndex(selectedIndex) ? selectedIndex : -1;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.playbackPosition = playbackPosition;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            moveTo(State.FINISHED);
            return playlist;
        }

        private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
            // No status check is made; an HTTP error status makes getInputStream throw
            // IOException, which addTracks logs.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                InputStream in = connection.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                // Runs after the stream is closed, also when parsing throws.
                connection.disconnect();
            }
        }

        /**
         * Reads an RSS 2.0 feed: each item with an enclosure becomes an episode (title,
         * description, enclosure url).
         */
        private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(in, null);
            AudioItem episode = null;
            // Depth of the open item element. Example: in rss > channel > item > title, item is at
            // depth 3 and its fields at 4.
            int itemDepth = 0;
            int event = parser.getEventType();
            // A cancel ends parsing early with the episodes found so far; build then returns null
            // anyway.
            while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                // Only un-prefixed RSS elements count; itunes: and other extensions are skipped.
                if (event == XmlPullParser.START_TAG && isPlainRss(parser)) {
                    String tagName = parser.getName();
                    // Elements outside an item, such as the channel's own title, are ignored
                    // because no episode is open.
                    if (episode == null) {
                        if ("item".equals(tagName)) {
                            episode = new AudioItem();
                            itemDepth = parser.getDepth();
                        }
                    } else if (parser.getDepth() == itemDepth + 1) {
                        if ("title".equals(tagName)) {
                            // nextText leaves the parser on the title's end tag, which is at
                            // itemDepth + 1 and is not mistaken for the item's end.
                            episode.title = parser.nextText();
                        } else if ("description".equals(tagName)) {
                            episode.description = parser.nextText();
                        } else if ("enclosure".equals(tagName)) {
                            // An enclosure without a url attribute leaves uri null, and the
                            // episode is then dropped.
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && episode != null
                        && parser.getDepth() == itemDepth) {
                    // Items without an enclosure, such as text-only posts, are left out of the
                    // playlist.
                    if (episode.uri != null) {
                        episodes.add(episode);
                    }
                    episode = null;
                }
                event = parser.next();
            }
            return episodes;
        }

        private static boolean isPlainRss(XmlPullParser parser) {
            String namespace = parser.getNamespace();
            // When the parser does not process namespaces, a prefix stays in the name, so
            // "itunes:title" fails the colon test; the namespace test covers a parser that does
            // process them.
            return (namespace == null || namespace.isEmpty()) && parser.getName().indexOf(':') < 0;
        }
    }
}
