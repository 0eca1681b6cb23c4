package com.fendanor.ghostsoundsoffline;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * Thread-safe index of the cache: sound URI → CacheItem, with the directory the downloaded files
 * live in. Every real change of an entry is reported to itemStateListener.
 */
public class AudioCacheMap {

    /**
     * Told of each file the map deletes, as (uri, path, success).
     */
    public interface CacheMapListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /**
     * A map with no listeners.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are read once into a local before use, so a concurrent set to null cannot
     * land between the check and the call.
     */
    public volatile CacheMapListener cacheMapListener;
    public volatile StatusListener itemStateListener;
    /**
     * Guarded by this; every read and write of items happens under the map's lock.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(CacheMapListener cacheMapListener) {
        this.cacheMapListener = cacheMapListener;
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the entry names a file and is pinned or downloaded.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // fileName is read with no null check, so entries must hold "" rather than null.
        return item != null && item.fileName.length() > 0
                && (item.pinned || item.state == CacheItem.CacheState.DOWNLOADED);
    }

    /**
     * The entry's file in the directory, "" when it names none.
     */
    public synchronized String getCachedPath(String key) {
        CacheItem item = items.get(key);
        // For example, fileName "a.mp3" gives "<filesDir>/audio_cache/a.mp3".
        return item == null || item.fileName.length() == 0 ? "" : new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * The entry itself, or a new empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item returned is not put in the map, so changing it does not change the map.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getItemState(String key) {
        return getItem(key).state;
    }

    /**
     * The comparison and the write share one lock; the listener is called after the lock is
     * released. An unchanged value returns without a report; a new key gains an entry and is
     * reported.
     */
    public void setItemState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null && item.state == state) return;
            entry(key).state = state;
        }
        changed(key);
    }

    public void setItemPinned(String key, boolean pinned) {
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null && item.pinned == pinned) return;
            entry(key).pinned = pinned;
        }
        changed(key);
    }

    public void setItemProgress(String key, int progress) {
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null && item.progress == progress) return;
            entry(key).progress = progress;
        }
        changed(key);
    }

    /**
     * Names the entry's file. A file the entry named before is replaced, so it is deleted.
     */
    public void setFileName(String key, String fileName) {
        String oldPath;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null && item.fileName.equals(fileName)) return;
            // Taken under the lock before fileName changes, so it is the path of the file being
            // replaced.
            oldPath = getCachedPath(key);
            entry(key).fileName = fileName;
        }
        // The old file is deleted on DeleteFileTask's worker, outside the lock; the listener hears
        // the outcome there.
        if (oldPath.length() > 0 && new File(oldPath).exists()) {
            new DeleteFileTask(success -> {
                CacheMapListener listener = cacheMapListener;
                if (listener != null) listener.onFileDeleted(key, oldPath, success);
            }).execute(oldPath);
        }
        changed(key);
    }

    /**
     * A file name for uri's download: the last segment of its path in letters, digits, '.', '-'
     * and '_', numbered when a file in the directory or another entry has that name already.
     */
    public synchronized String createFileName(String uri) {
        // For example, ".../My Song!.mp3" gives "My_Song_.mp3"; if that name is taken,
        // "My_Song_-1.mp3", then "My_Song_-2.mp3".
        String name = Uri.parse(uri).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // A name made only of dots, or an empty one, becomes "audio".
        if (name.replace(".", "").length() == 0) name = "audio";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base: ".mp3" is numbered ".mp3-1", not "-1.mp3".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        // Each try is built from base, so suffixes never pile up; the loop ends at the first name
        // no file and no other entry uses. The entry for the same uri does not count.
        for (int i = 1; new File(getDirectory(), name).exists() || isNamedByOther(uri, name); i++) {
            name = base + "-" + i + extension;
        }

        return name;
    }

    /**
     * The directory of the downloaded files, in the app's private storage.
     */
    public String getDirectory() {
        // This only builds the path; it does not create the directory.
        return new File(AndromoApplication.getContext().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * Copies other's entries in; for a key both have, other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Items are copied under other's lock and added under this lock; the two locks are never
        // held together, and the maps never share CacheItem objects.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
        // Every merged key is reported, even one whose entry did not change.
        for (String key : copies.keySet()) changed(key);
    }

    /**
     * One line per entry: state, pinned, progress, file name and URI, separated by tabs.
     */
    synchronized void writeTo(OutputStream out) throws IOException {
        // The writer is flushed, not closed; the caller owns and closes the stream.
        Writer writer = new OutputStreamWriter(out, "UTF-8");

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(item.state.name() + '\t' + item.pinned + '\t' + item.progress + '\t'
                    + item.fileName + '\t' + entry.getKey() + '\n');
        }

        writer.flush();
    }

    /**
     * Adds the entries written by writeTo.
     */
    void readFrom(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

        for (String line; (line = reader.readLine()) != null; ) {
            // The limit of 5 leaves any tabs in the URI field. A bad line throws, but entries read
            // before it stay in the map.
            String[] fields = line.split("\t", 5);
            if (fields.length < 5) throw new IOException("Bad cache entry: " + line);
            CacheItem item = new CacheItem();
            // valueOf throws IllegalArgumentException for an unknown state name.
            item.state = CacheItem.CacheState.valueOf(fields[0]);
            // Any value other than "true" (ignoring case) reads as false.
            item.pinned = Boolean.parseBoolean(fields[1]);
            item.progress = Integer.parseInt(fields[2]);
            item.fileName = fields[3];
            synchronized (this) {
                items.put(fields[4], item);
            }
        }
    }

    /**
     * Callers must hold the lock. A new empty item is stored under key.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }

        return item;
    }

    /**
     * Callers must hold the lock; this walks items.
     */
    private boolean isNamedByOther(String uri, String fileName) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && entry.getValue().fileName.equals(fileName)) return true;
        }

        return false;
    }

    /**
     * Called outside the lock; it reports the key's state as it is at call time.
     */
    private void changed(String key) {
        StatusListener listener = itemStateListener;
        if (listener != null) listener.onStatusChanged(key, getItemState(key));
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.pinned = item.pinned;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }
}
