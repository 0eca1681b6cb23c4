package com.fendanor.ghostsoundsoffline;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The sounds of one screen, with the current one, the play order and the repeat and shuffle modes.
 */
public class Playlist extends PlaylistInfo {

    public enum PlaylistType { MANUAL, AUTOMATIC }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Why the playlist moves on: the user asked (wraps around at the end), or the current sound
     * finished (follows the repeat mode).
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by all lists, so each shuffle() call gives a new order.
     */
    private static final Random random = new Random();

    /** Identity of the list, "AudioNNNNNN/playlist_..."; the managers report it as PLAYLIST_ID. */
    public String id;
    public String name;
    /** Sub-folder of the assets that the asset sounds are in; null or "" for the top. */
    public String folder;
    public String ownerClassName;
    public PlaylistType type = PlaylistType.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public int playbackPosition;
    /** The order the sounds play in: indexes into the list. */
    public int[] playOrder;
    /** The player's state and position, carried over to a new copy of the list. */
    public Bundle playbackContext;

    private final List<AudioItem> items;
    /**
     * -1 means no current sound. setCurrentIndex does not check the range, so getCurrentItem can
     * return null.
     */
    private int currentIndex = -1;

    /**
     * The list is kept as given, not copied; both builders pass a list of their own.
     */
    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.name = id;
        this.items = items;
        playOrder = new int[items.size()];
        for (int i = 0; i < playOrder.length; i++) {
            playOrder[i] = i;
        }
    }

    /**
     * True when some entry of the arrays is a playlist file that the manager's EXPAND must read.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Only the track types array is read.
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before playlists are compared; they need no preparing.
     */
    public static void prepare() {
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

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The uri of an item, which is also its key in the audio cache; null out of range.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact match on the uri; the first match wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next sound of the play order. Returns false, staying put, when the list is
     * empty or a finished sound was the last one and nothing repeats.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one keeps the index and returns true, so the caller plays the same sound again. A
        // manual next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current sound, orderPosition() gives -1, so this starts at playOrder[0].
        int position = orderPosition() + 1;
        if (position >= playOrder.length) {
            // Only a finished sound with repeat off stops at the end. Repeat-all and manual moves
            // wrap to the first sound.
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * Moves to the previous sound of the play order, wrapping around at the start.
     */
    public void previous() {
        if (!items.isEmpty()) {
            // With no current sound, -1 - 1 = -2 is below zero, so this goes to the last sound of
            // the order.
            int position = orderPosition() - 1;
            currentIndex = playOrder[position < 0 ? playOrder.length - 1 : position];
        }
    }

    /**
     * Position of the current index within playOrder, or -1 when it is not in it.
     */
    private int orderPosition() {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the sounds in a new random order, the current one first.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The current index is left out here so it can be put in front below.
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, random);
        // With 4 items and current 2, the order becomes e.g. [2, 3, 0, 1]. With no valid current,
        // all items are shuffled.
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        // order holds exactly one entry per item, so it fills the whole array.
        for (int i = 0; i < playOrder.length; i++) {
            playOrder[i] = order.get(i);
        }
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares index sequences only, not the items behind them.
        return other != null && Arrays.equals(playOrder, other.playOrder);
    }

    /**
     * True when the other list has the same identity (it may be another copy of it).
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id is never the same playlist, not even as itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True only for this very object.
     */
    public boolean matches(Object other) {
        // Identity only; copies with the same id do not match.
        return this == other;
    }

    /**
     * Reads an entry that is a playlist file (M3U: one uri a line, "#EXTINF:length,title" before
     * it) from the assets or the network, into the items it names.
     */
    private static List<AudioItem> readPlaylistFile(String folder, String uri, String description)
            throws IOException {
        // Built only to ask whether the uri is remote.
        AudioItem entry = new AudioItem(uri, null, null, AudioItem.TrackType.PLAYLIST);
        InputStream in = entry.isRemote() ? new URL(uri).openStream()
                : AndromoApplication.getContext().getAssets().open(folder == null || folder.isEmpty() ? uri : folder + "/" + uri);
        List<AudioItem> tracks = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String title = null;
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    // "#EXTINF:12,Owl" gives "Owl". Without a comma, indexOf gives -1 and the
                    // whole line becomes the title.
                    title = line.substring(line.indexOf(',') + 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    AudioItem track = new AudioItem(line, title, description, AudioItem.TrackType.ASSET);
                    if (track.isRemote()) {
                        // Remote uris play as files; all others are assets relative to the folder.
                        track.type = AudioItem.TrackType.FILE;
                    }
                    if (track.title == null) {
                        // No #EXTINF title: "sounds/owl.mp3" gives "owl.mp3".
                        track.title = line.substring(line.lastIndexOf('/') + 1);
                    }
                    tracks.add(track);
                    // A title applies only to the uri line right after it.
                    title = null;
                }
            }
        }
        return tracks;
    }

    /**
     * Builds a playlist from a screen's resource arrays, or an empty one for the manager to expand.
     */
    public static class PlaylistBuilder {
        /** Identity string of the list; becomes its id. */
        public String name;
        /** The screen that the player's notification opens. */
        public String ownerClassName;
        public PlaylistType type = PlaylistType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        /**
         * Adds an item for each entry of the four parallel arrays: files, titles, descriptions and
         * track types.
         */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // The arrays are parallel. Titles, descriptions and types must be at least as long as
            // files, or ArrayIndexOutOfBoundsException. Repeated calls append.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        public Playlist build() {
            // Copied, so later fromResources calls do not change a built list. name becomes both
            // id and name.
            Playlist playlist = new Playlist(name, new ArrayList<>(items));
            playlist.ownerClassName = ownerClassName;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Builds the expanded list: each playlist-file entry of the resource arrays replaced by the
     * sounds it names. The copied descriptive fields go on to the list.
     */
    public static class PlaylistExpander extends PlaylistInfo {
        public String folder;
        private final String id;
        public String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = trackTypes;
            return this;
        }

        /**
         * The expanded list, keeping the id; null when a playlist file can't be read or the
         * expansion was cancelled.
         */
        public Playlist build() {
            running = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                // Cancelling is checked before each entry; a playlist file already being read is
                // not interrupted.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // Any unreadable playlist file lands in the catch below and drops the
                        // whole list.
                        items.addAll(readPlaylistFile(folder, files[i], descriptions[i]));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist(id, items);
                playlist.name = name != null ? name : id;
                playlist.folder = folder;
                // Hands on the descriptive fields the manager set on this expander.
                playlist.copyInfo(this);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // In finally, so isRunning() turns false after a cancel, an IOException or a
                // runtime error.
                running = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * True while the arrays are given and the build has not started.
         */
        public boolean isPending() {
            // files stays null until expand() is called.
            return files != null && !running && !cancelled;
        }
    }

    /**
     * Reads a saved playlist from, or writes one to, a JSON file in the app's private storage,
     * with the time it was saved.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load or a save. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was saved, in epoch milliseconds. */
        public long timestamp;
        private Playlist playlist;
        /**
         * Set only by the constructor; decides whether a run counts as loading or saving.
         */
        private final boolean saving;

        /** A loader, for {@link #load}. */
        public PlaylistLoader() {
            saving = false;
        }

        /** A saver of the given list, for {@link #save}. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            saving = true;
        }

        /**
         * Reads the file; FileNotFoundException when there is none, IOException when it can't be
         * read. Stops early if cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    // Lines are joined without separators, which the JSON parse does not need.
                    text.append(line);
                }
                JSONObject json = new JSONObject(text.toString());
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                // Cancelling is checked between items.
                for (int i = 0; i < array.length() && state != LoaderState.CANCELLED; i++) {
                    items.add(AudioItem.fromJson(array.getJSONObject(i)));
                }
                if (state == LoaderState.CANCELLED) {
                    // The state stays CANCELLED and playlist stays null, so createPlaylist throws.
                    return;
                }
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), items);
                playlist.name = json.optString("name", playlist.id);
                // A missing key gives null. save drops the key when the value is null, since
                // org.json's put removes a key for a null value.
                playlist.folder = json.optString("folder", null);
                playlist.ownerClassName = json.optString("ownerClassName", null);
                // An unknown type name throws IllegalArgumentException, reported below as a bad
                // file.
                playlist.type = PlaylistType.valueOf(json.getString("type"));
                state = LoaderState.FINISHED;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                // A missing file arrives here as FileNotFoundException, also marked FAILED.
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        /**
         * Writes the list with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONArray array = new JSONArray();
                // A cancel before the write below leaves any existing file as it was.
                for (int i = 0; i < playlist.size() && state != LoaderState.CANCELLED; i++) {
                    array.put(playlist.getItem(i).toJson());
                }
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                timestamp = System.currentTimeMillis();
                // Only these fields and the items are stored. A loaded list starts with default
                // modes, order, position and descriptive fields.
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("type", playlist.type.name()).put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.FINISHED;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * The list that {@link #load} read.
         */
        public Playlist createPlaylist(Context context) throws IOException {
            // A saver returns the list it was given; a cancelled or failed loader throws.
            if (playlist == null) {
                throw new IOException("No playlist loaded");
            }
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isLoading() {
            return isRunning() && !saving;
        }

        public boolean isSaving() {
            return isRunning() && saving;
        }
    }
}
