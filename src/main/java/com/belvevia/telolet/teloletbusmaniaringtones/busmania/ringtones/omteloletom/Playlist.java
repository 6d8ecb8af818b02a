/*
 * Holds one screen's ordered tracks, a current index and an optional shuffled play order, and
 * moves the current index for playback. PlaylistBuilder makes a list from a screen's parallel
 * resource arrays or plain arrays, and can be cancelled from another thread. PlaylistStore writes
 * a list's tracks and descriptive fields to a private JSON file and reads them back. The play
 * modes, the current index and the shuffled order are not saved, so a reloaded list starts with
 * the defaults and no current track. The shuffled order is made lazily the first time navigation
 * runs in SHUFFLE mode, and again whenever the track count has changed.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen, with a current index and a play order.
 *
 * Identity, content and order are three different tests:
 * - isSameAs: the same logical list (the same id), e.g. the empty template, the expanded list and the
 *   list reloaded from JSON of one screen;
 * - matches: the same content (id, tracks and current index), so nothing needs carrying across;
 * - hasSameOrder: the same tracks in the same play order, so shuffling one already shuffled the other.
 *
 * Navigation (next, previous) moves the current index along the play order: the shuffled order while
 * playlistMode is SHUFFLE, the track order otherwise. It plays nothing; AudioService plays the item
 * at the current index after moving it.
 */
public class Playlist {

    /**
     * SHUFFLE takes effect only through navigation; setting it alone does not build an order until
     * next or previous runs.
     */
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK and OFF change only the COMPLETED advance in next(); manual moves always wrap.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** The list advances by itself from track to track (the only mode there is). */
    public enum LoadMode { AUTOMATIC }

    /**
     * Why next() is called: MANUAL = the user asked for the next track; COMPLETED = the current track
     * ended (AudioService), which repeats it under ONE_TRACK and ends the list under OFF.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The identity of the list (the builder's path). */
    public String id;
    public String name;
    /** The asset sub-folder of the tracks: an asset opens as folder + "/" + uri. */
    public String folder;
    public String ownerClassName;
    public String description;
    public String author;
    public String artwork;
    public String tags;
    /**
     * Kept when build() is given no mode, and always the value of a list read back from JSON.
     */
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's state while it plays this list (drawn by the rows, saved by the activities). */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Stored as given by the constructor, not copied; the builder and the store both pass a fresh
     * list.
     */
    private final List<AudioItem> items;
    /** The shuffled play order (item indexes), or null before the first shuffle. */
    private int[] order;
    /**
     * Either -1 or a valid index; setCurrentIndex and the navigation methods keep it that way.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** No state needs preparing before lists are compared. */
    public static void validate() {
    }

    /**
     * Whether the screen's arrays hold tracks for the manager to expand (in the background, with a
     * JSON copy and the refresh action); false makes the screen build its (empty) list at once.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Both arrays must exist and have the same non-zero length. For example, 3 files with 3
        // types gives true, 3 files with 2 types gives false, and a missing resource gives false.
        try {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArrayRes);
            return files.length > 0 && resources.getStringArray(typesArrayRes).length == files.length;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves no track current. */
    public void setCurrentIndex(int index) {
        // For example, with 3 tracks, setCurrentIndex(5) or setCurrentIndex(-7) both leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // False whenever no track is current, because -1 is never a valid index.
        return isValidIndex(index) && index == currentIndex;
    }

    /** The index of this very item, -1 when absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by identity, so an equal item that is a different instance is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first track with this uri, -1 when absent. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first track
            // whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical list (same id); false for null. */
    public boolean isSameAs(Playlist other) {
        // Two distinct instances whose ids are both null are never the same list.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The same content: same id, same tracks in the same order, same current index. */
    public boolean matches(Object object) {
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) object;
        // Ignores the name, the modes, the player state and the shuffled order. Two null ids count
        // as equal here, unlike in isSameAs.
        return other == this || (TextUtils.equals(id, other.id) && currentIndex == other.currentIndex
                && hasSameTracks(other));
    }

    /** The same tracks in the same play order (true for the same instance). */
    public boolean hasSameOrder(Playlist other) {
        // Arrays.equals treats two null orders as equal, so two never-shuffled lists with the same
        // tracks share an order.
        return other != null && (other == this || (hasSameTracks(other) && Arrays.equals(order, other.order)));
    }

    private boolean hasSameTracks(Playlist other) {
        if (other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            AudioItem a = items.get(i);
            AudioItem b = other.items.get(i);
            // Only uri, title, description and type are compared, in list order.
            if (!TextUtils.equals(a.uri, b.uri) || !TextUtils.equals(a.title, b.title)
                    || !TextUtils.equals(a.description, b.description) || a.type != b.type) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order that starts with the current track, so the others all follow it. */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        // Every index is shuffled first; the current one is then moved to the front.
        Collections.shuffle(shuffled);
        if (currentIndex != -1) {
            // Integer.valueOf makes this remove the value, not the position. For example, with 4
            // tracks and current 2, [3,0,2,1] becomes [3,0,1], then [2,3,0,1].
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        order = new int[shuffled.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /**
     * Moves to the next track of the play order; from no track, to the first one. At the end it
     * wraps to the first, except when a track COMPLETED under RepeatMode.OFF: then no track is current
     * (-1), which ends the playback. A COMPLETED track stays current under ONE_TRACK.
     */
    public void next(AdvanceReason reason) {
        // A completed track repeats only if one is current; with none current, ONE_TRACK moves on
        // like a manual next.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        // positionOf(-1) is -1, so from no track this starts at position 0.
        int position = positionOf(currentIndex) + 1;
        // For 3 sequential tracks with current 2: MANUAL wraps to 0, while COMPLETED under OFF
        // leaves -1. ALL_TRACKS and ONE_TRACK without a current track also wrap.
        if (position >= items.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        // When shuffled with order [2,0,1] and current 0, the position is 1+1=2, so the new
        // current is order[2]=1.
        currentIndex = itemAtPosition(position);
    }

    /** Moves to the previous track of the play order, wrapping from the first to the last. */
    public void previous() {
        // From -1 or from position 0, this gives a negative value, which wraps to the last place.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            // On an empty list this is -1, and itemAtPosition then returns -1 before using it.
            position = items.size() - 1;
        }
        currentIndex = itemAtPosition(position);
    }

    /** The place of an item index in the play order (-1 for -1). */
    private int positionOf(int index) {
        // The -1 test comes first, so a move from no track does not shuffle here; itemAtPosition
        // will.
        if (index == -1 || !isShuffled()) {
            return index;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** The item index at a place of the play order (-1 for an empty list). */
    private int itemAtPosition(int position) {
        if (items.isEmpty()) {
            return -1;
        }
        // Expects a position from 0 to size-1, which the callers ensure by wrapping.
        return isShuffled() ? order[position] : position;
    }

    /** Shuffle mode follows the shuffled order; a list put in that mode without one gets one now. */
    private boolean isShuffled() {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return false;
        }
        // Reshuffles when tracks were added or removed since the last order. The new order starts
        // with the current track, so the current position becomes 0.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    /**
     * Builds a Playlist from the four parallel string arrays of a screen (files, titles, descriptions,
     * types). The type tokens are the names of AudioItem.TrackType: ASSET, FILE (a remote file that
     * can be downloaded) or STREAM (a live stream).
     *
     * addTracks may run on a worker thread while cancel() comes from the main thread: it then stops
     * adding, and build() returns what it has (callers test isCancelled() first).
     */
    public static class PlaylistBuilder {

        /** Identity and asset folder of the list ("AudioNNNNNN/playlist_..."); build() gives it to both. */
        public String path;
        public String ownerClassName;
        /** AUTOMATIC is the only load mode, so the list carries none. */
        public LoadMode loadMode;
        public PlaylistMode playlistMode;
        public RepeatMode repeatMode;
        public String description;
        public String author;
        public String artwork;
        public String tags;

        /**
         * Set only by the (id, name) constructor; with the Context constructor both stay null.
         */
        private String id;
        private String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because addTracks runs on a worker thread while cancel and the state queries
         * come from the main thread.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean built;

        /** A builder for an activity; the context is not kept (fromResources takes its own). */
        public PlaylistBuilder(Context context) {
        }

        /** A builder for a new copy of the list with this id (which is also its folder) and name. */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // All four arrays are read before any track is added.
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * The arrays are parallel and indexed by the files array. A shorter titles, descriptions
         * or types array throws ArrayIndexOutOfBoundsException. An unknown type token throws
         * IllegalArgumentException from valueOf; surrounding spaces are allowed by the trim. On
         * any throw, the finally block still clears running, and the tracks added so far are kept.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            running = true;
            try {
                // Cancellation is checked before each track, so tracks added before cancel remain
                // in the builder.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i],
                            AudioItem.TrackType.valueOf(types[i].trim())));
                }
            } finally {
                running = false;
            }
            return this;
        }

        public Playlist build() {
            // A copy, so a later addTracks does not change lists already built, and build may run
            // again.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = path != null ? path : id;
            // The asset folder always equals the id, so asset uris open under the list's path.
            playlist.folder = playlist.id;
            playlist.name = name;
            playlist.ownerClassName = ownerClassName;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.tags = tags;
            // A null mode leaves the Playlist default: SEQUENTIAL, and OFF for repeat.
            if (playlistMode != null) {
                playlist.playlistMode = playlistMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            built = true;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not built yet, and neither building nor cancelled. */
        public boolean isPending() {
            // Becomes false for good once build, cancel or addTracks has started.
            return !built && !running && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a Playlist as a JSON file in app-private storage and loads it back. load() reads the file
     * and its save time (timestamp); read() then gives the Playlist. Setting mode to CANCELLED (from
     * any thread) stops a load or a save that has not written yet.
     */
    public static class PlaylistStore {

        /** NORMAL until someone cancels the store. */
        public enum StoreMode { NORMAL, CANCELLED }

        /**
         * Volatile so that a cancel from another thread is seen by the loop in load and by the
         * check at the start of save.
         */
        public volatile StoreMode mode = StoreMode.NORMAL;
        /** The save time, epoch ms. */
        public long timestamp;

        /**
         * Only the one-argument constructor sets it; save needs it.
         */
        private Playlist playlist;
        /**
         * Set only by a load that finished uncancelled; read() needs one first.
         */
        private JSONObject json;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean failed;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when it is not a playlist. */
        public void load(Context context, String filename) throws IOException {
            loading = true;
            try {
                // A missing file throws FileNotFoundException here, before anything is read; the
                // finally still clears loading.
                FileInputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Checked before each 8 KB read, so a cancel stops within one buffer. A
                    // cancelled load returns without touching json or timestamp.
                    while (!isCancelled() && (count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a numeric timestamp throws JSONException, which is reported as
                // not a playlist.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                // Only content errors set failed here; I/O errors from opening or reading pass
                // through unchanged.
                failed = true;
                throw new IOException("Not a playlist: " + filename, e);
            } finally {
                loading = false;
            }
        }

        /** The playlist of the loaded file. */
        public Playlist read(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // save leaves out null fields, because putting null removes the key. optString
                    // with a null fallback turns such a missing key back into null.
                    items.add(new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null),
                            AudioItem.TrackType.valueOf(track.getString("type"))));
                }
                // The loaded list has no current track and default modes, since neither is saved.
                Playlist loaded = new Playlist(items);
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.tags = json.optString("tags", null);
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException("Not a playlist", e);
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            // Cancellation is checked only before writing; once writing has started, the file is
            // written in full.
            if (isCancelled()) {
                return;
            }
            saving = true;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                timestamp = System.currentTimeMillis();
                // Null fields are dropped by put, which is why read() falls back to null for them.
                JSONObject out = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("artwork", playlist.artwork).put("tags", playlist.tags).put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of this name.
                FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    file.write(out.toString().getBytes("UTF-8"));
                } finally {
                    file.close();
                }
            } catch (JSONException e) {
                // A JSON error becomes an IOException, with failed set so callers can tell the
                // save went wrong.
                failed = true;
                throw new IOException("Cannot write the playlist", e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                saving = false;
            }
        }

        public boolean isCancelled() {
            return mode == StoreMode.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }
    }
}
