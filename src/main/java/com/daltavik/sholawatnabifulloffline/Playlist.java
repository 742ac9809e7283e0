/*
 * Keeps a track list with its selected index, its shuffle and repeat modes, and a shuffle order,
 * and moves the selection in play order: positionOf maps an item index to its place in that order
 * and indexAt maps back. Builder collects fields, and build() copies them into a Playlist.
 * PlaylistFile turns a playlist into a JSON file and back. Expander makes a Builder from parallel
 * arrays. Both go through a PENDING, RUNNING, result state machine that can be cancelled. A static
 * cache records which playlist files exist.
 */
package com.daltavik.sholawatnabifulloffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of tracks with its play position and modes. The id is the owner's class name,
 * which the audio service's playlist registry and the PLAYLIST_ID extras use.
 */
public class Playlist {
    /**
     * Only advance() with AUTOMATIC reads the repeat mode.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL is the user's next, which wraps at the end; AUTOMATIC follows the repeat mode. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    // Asset tracks of this app live under assets/audio.
    static final String DEFAULT_FOLDER = "audio";

    // Answers of hasSaved() by file name; a save sets its own, resetCache() forgets them all.
    private static final Map<String, Boolean> savedCache = new HashMap<>();

    /**
     * Same value as ownerClassName, so two playlists built for the same owner share an id.
     */
    public final String id;
    public final String name;
    public final String ownerClassName;
    public final ExpandMode expandMode;
    public final String folderPath;
    public final Builder.LoadState loadState;
    public final long timestamp;
    /**
     * A list of its own, copied from the builder's, so later edits to the builder's list do not
     * reach it.
     */
    public final List<AudioItem> items;
    public final String source;
    public final String description;
    public final String category;
    public final String version;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * Item indexes in play order while shuffling; entry i is the index played i-th.
     */
    public List<Integer> shuffleOrder;
    /**
     * Read by the adapter to mark the current row as playing or paused.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Is -1 or a valid index whenever it is set through setCurrentIndex, advance or previous.
     */
    private int currentIndex = -1;

    /**
     * Mutable fields with defaults: automatic expand, sequential order, no repeat, the assets
     * audio folder, and LOADING.
     */
    public static class Builder {
        public enum LoadState { LOADING, LOADED, CANCELLED }

        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String folderPath = DEFAULT_FOLDER;
        public List<AudioItem> items;
        public LoadState loadState = LoadState.LOADING;
        public long timestamp;
        public String source;
        public String description;
        public String category;
        public String version;

        /** The owner defaults to the building context's class. */
        public Builder(Context context) {
            // A null context, as Expander passes, leaves the owner unset for the caller to fill
            // in.
            if (context != null) {
                ownerClassName = context.getClass().getName();
            }
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    private Playlist(Builder builder) {
        id = builder.ownerClassName;
        name = builder.name;
        ownerClassName = builder.ownerClassName;
        expandMode = builder.expandMode;
        folderPath = builder.folderPath;
        loadState = builder.loadState;
        timestamp = builder.timestamp;
        // A null items list becomes an empty one, so size() and the index checks never meet null.
        items = builder.items != null ? new ArrayList<>(builder.items) : new ArrayList<AudioItem>();
        source = builder.source;
        description = builder.description;
        category = builder.category;
        version = builder.version;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        // A playlist built in SHUFFLE gets its order at once instead of on its first advance.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    public Playlist(PlaylistFile file, Context context) {
        // The file's builder is set only after load() has parsed the whole file, so this needs a
        // completed load.
        this(file.builder);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** A row can be played when it holds a playable track. */
    public boolean isSelectable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.isPlayable();
    }

    /** -1 when no track is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any other value, such as 5 in a three-track list, is ignored and the old index is kept.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Same playlist: same name and same owner, whatever its contents. */
    public boolean isSameAs(Playlist other) {
        // Names and owners may be null; two nulls count as a match.
        return other != null && ObjectUtils.equal(name, other.name) && ObjectUtils.equal(ownerClassName, other.ownerClassName);
    }

    /** Makes a new random play order of all the tracks. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Collections.shuffle draws from its own default random source, so each call gives a new
        // order.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. AUTOMATIC stays on the track for ONE_TRACK and wraps
     * at the end only for ALL_TRACKS; it returns false at the end of the list.
     */
    public boolean advance(AdvanceType type) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // Repeating one track leaves the index unchanged and reports success; with no current
        // track it falls through to the first track in play order.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // No current track gives position -1 + 1 = 0, the first track in play order.
        int position = positionOf(currentIndex) + 1;
        // Example: three tracks, current at position 2, so position becomes 3. MANUAL wraps to
        // position 0. AUTOMATIC wraps only with ALL_TRACKS; otherwise it returns false and leaves
        // the index at 2.
        if (position >= count) {
            if (type == AdvanceType.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping to the last one. */
    public boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // From position 0, or with no current track (-1 - 1 = -2), this wraps to the last
        // position, count - 1.
        int position = positionOf(currentIndex) - 1;
        currentIndex = indexAt(position < 0 ? count - 1 : position);
        return true;
    }

    // SHUFFLE plays by shuffleOrder, made anew when it is missing or does not fit the tracks.
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // A size mismatch arises when items change after the order was made; rebuilding then gives
        // a fresh random order.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    // -1 for no current track
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // indexOf scans the order, so when shuffled this takes time linear in the track count.
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        // position must lie in 0..size-1; advance and previous bring it into that range before
        // calling.
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /** Whether the context has saved its playlist: "<class simple name>_playlist.json". */
    public static boolean hasSaved(Context context) {
        // The simple name drops the package, so classes with the same simple name in different
        // packages share one file.
        String fileName = context.getClass().getSimpleName() + "_playlist.json";
        // Locked because save() also writes this map.
        synchronized (savedCache) {
            Boolean saved = savedCache.get(fileName);
            // Only the first call per file touches the disk; the answer, true or false, is kept
            // until resetCache() or a save.
            if (saved == null) {
                saved = new File(context.getFilesDir(), fileName).exists();
                savedCache.put(fileName, saved);
            }
            return saved;
        }
    }

    /** Forgets the hasSaved() answers, so the next call looks at the files again. */
    public static void resetCache() {
        synchronized (savedCache) {
            savedCache.clear();
        }
    }

    /**
     * A playlist as a JSON file in the app's files directory. The state is written by another
     * thread to cancel a load.
     */
    public static class PlaylistFile {
        public enum State { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * Goes from PENDING to RUNNING, then to FINISHED or FAILED; CANCELLED may be written at
         * any point, and end() keeps it.
         */
        public volatile State state = State.PENDING;
        public long timestamp;
        /**
         * Set only by a load that parses the whole file; read by the Playlist(PlaylistFile,
         * Context) constructor.
         */
        private Builder builder;
        /**
         * The playlist to save; null for a file made for loading.
         */
        private final Playlist playlist;

        public PlaylistFile() {
            playlist = null;
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, a read error IOException;
         * a file that is not a playlist ends FAILED.
         */
        public void load(Context context, String fileName) throws FileNotFoundException, IOException {
            // A file already cancelled, or one already run, is not read.
            if (!begin()) {
                return;
            }
            String text;
            InputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // Cancellation is checked between 8192-byte reads, so a cancel stops the copy
                // without reading to the end of the file.
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
            // A cancelled read returns with the state CANCELLED and no builder.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // The loader's context class becomes the default owner, then the stored value
                // replaces it, even when that value is null.
                Builder result = new Builder(context);
                result.name = json.getString("name");
                // optString turns a missing value or a JSON null into Java null, matching how
                // save() writes nulls.
                result.ownerClassName = optString(json, "ownerClassName");
                result.folderPath = optString(json, "folderPath");
                // valueOf throws IllegalArgumentException for an unknown name, and the catch below
                // turns that into FAILED.
                result.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.timestamp = json.getLong("timestamp");
                result.source = optString(json, "source");
                result.description = optString(json, "description");
                result.category = optString(json, "category");
                result.version = optString(json, "version");
                JSONArray array = json.getJSONArray("items");
                result.items = new ArrayList<>(array.length());
                // A cancel partway through the list stops parsing with a partial list, which the
                // check below discards.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem.Builder item = new AudioItem.Builder();
                    item.url = entry.getString("url");
                    // Missing text fields come back as empty strings, since JSONObject.optString
                    // defaults to "".
                    item.title = entry.optString("title");
                    item.description = entry.optString("description");
                    item.type = AudioItem.TrackType.valueOf(entry.getString("type"));
                    item.artist = entry.optString("artist");
                    item.album = entry.optString("album");
                    item.year = entry.optString("year");
                    result.items.add(item.build());
                }
                if (isCancelled()) {
                    return;
                }
                result.loadState = Builder.LoadState.LOADED;
                timestamp = result.timestamp;
                // The builder and timestamp are set before end(), so a FINISHED state always has
                // them.
                builder = result;
                end(State.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                // Also covers a missing required key, which getString and the other getters report
                // as JSONException.
                end(State.FAILED);
            }
        }

        /** Writes the playlist given to the constructor, replacing the file. */
        public void save(Context context, String fileName) throws IOException {
            // Writes at most once: a second call finds the state past RUNNING and returns.
            if (!begin()) {
                return;
            }
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("name", playlist.name);
                // orNull writes an absent field as an explicit JSON null, because put with a null
                // value removes the key.
                json.put("ownerClassName", orNull(playlist.ownerClassName));
                json.put("folderPath", orNull(playlist.folderPath));
                json.put("expandMode", playlist.expandMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("timestamp", playlist.timestamp);
                json.put("source", orNull(playlist.source));
                json.put("description", orNull(playlist.description));
                json.put("category", orNull(playlist.category));
                json.put("version", orNull(playlist.version));
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("url", item.url);
                    // Item text fields are put as they are, so a null one is left out of the
                    // entry.
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("type", item.type.name());
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    array.put(entry);
                }
                json.put("items", array);
                // Indented by 2 spaces so the file is readable.
                text = json.toString(2);
            } catch (JSONException e) {
                // A serialising error marks the file FAILED and reaches the caller as an
                // IOException.
                end(State.FAILED);
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file and keeps it private to this app.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            synchronized (savedCache) {
                // Marks the name as saved, so hasSaved() answers true without touching the disk;
                // this matches only if fileName has the <simple name>_playlist.json form.
                savedCache.put(fileName, true);
            }
            end(State.FINISHED);
        }

        // PENDING becomes RUNNING unless the file was cancelled first.
        private synchronized boolean begin() {
            // Any state other than PENDING or RUNNING, including CANCELLED, makes begin return
            // false.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            return state == State.RUNNING;
        }

        private synchronized void end(State result) {
            // Only a running file takes a result, so a cancel that arrived during the work stays
            // CANCELLED.
            if (state == State.RUNNING) {
                state = result;
            }
        }

        private static String optString(JSONObject json, String key) {
            // isNull is true both for a missing key and for a JSON null.
            return json.isNull(key) ? null : json.optString(key);
        }

        private static Object orNull(String value) {
            return value != null ? value : JSONObject.NULL;
        }
    }

    /** Builds a playlist from four parallel arrays of files, titles, descriptions and types. */
    public static class Expander {
        public enum State { PENDING, RUNNING, CANCELLED, FINISHED }

        public volatile State state = State.PENDING;
        public String source;
        public String description;
        public String category;
        public String version;
        private final String id;
        private final String name;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Each type is an AudioItem.TrackType name. Arrays of different lengths give no items.
         * A cancelled expansion returns a builder marked CANCELLED.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel that comes before this point keeps the state CANCELLED, so the loop below
            // adds nothing.
            synchronized (this) {
                if (state == State.PENDING) {
                    state = State.RUNNING;
                }
            }
            // A null context leaves ownerClassName unset, so the next line fills it from id.
            Builder builder = new Builder(null);
            builder.ownerClassName = id;
            builder.name = name;
            builder.source = source;
            builder.description = description;
            builder.category = category;
            builder.version = version;
            builder.items = new ArrayList<>();
            // Null arrays are treated the same way as arrays of unequal length.
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Builder item = new AudioItem.Builder();
                    item.url = files[i];
                    item.title = titles[i];
                    item.description = descriptions[i];
                    // An unknown type name throws IllegalArgumentException out of expand.
                    item.type = AudioItem.TrackType.valueOf(types[i]);
                    builder.items.add(item.build());
                }
            }
            builder.timestamp = System.currentTimeMillis();
            // Decided under the lock, so a cancel cannot slip in between the check and setting
            // FINISHED.
            synchronized (this) {
                if (isCancelled()) {
                    builder.loadState = Builder.LoadState.CANCELLED;
                } else {
                    builder.loadState = Builder.LoadState.LOADED;
                    state = State.FINISHED;
                }
            }
            return builder;
        }
    }
}
