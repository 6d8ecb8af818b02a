/*
 * Keeps, per track key, the state, file name, downloaded flag and progress of a cached file, and
 * stores them in a binary cache file. Writers go through entry, which makes an entry on first use,
 * while readers such as isCached and getStatus never add one. State changes reach statusListener,
 * and mergeFrom removes files that merged entries replace, reporting each through deleteListener.
 * write and read share one field order, so a change to one needs the same change to the other.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one audio cache file, by key (the track's URL): state, file name, downloaded
 * flag and progress of each. The files themselves live in {@link #getDirectory()}. The loader,
 * saver and updater services read and write the map on their own threads, so the entries are
 * kept in a concurrent map.
 */
public class AudioCacheMap {

    /** Gets the result of deleting the file of an entry. */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /** Stands for no map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Told of each change of an entry's state. */
    AudioCacheController.StatusListener statusListener;
    /** Told of the result of each file the map deletes. */
    DeleteListener deleteListener;

    /**
     * A concurrent map, so the services' threads may read and change it at once, and iterating it
     * while it changes does not throw.
     */
    private final Map<String, CacheItem> entries = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The entry of key; a new one (state NONE, no file) if the map had none. */
    private CacheItem entry(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
        }
        return item;
    }

    /**
     * Makes the entry if needed; progress is stored as given, with no range check.
     */
    public void updateProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /** Sets the entry's state; a real change is passed on to statusListener. */
    public void updateStatus(String key, CacheItem.CacheState status) {
        CacheItem item = entry(key);
        if (item.state != status) {
            item.state = status;
            // Read once into a local so the null check and the call see the same listener even if
            // another thread changes the field.
            AudioCacheController.StatusListener listener = statusListener;
            if (listener != null) listener.onStatusChanged(key, status);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public boolean isCached(String key) {
        CacheItem item = entries.get(key);
        // An entry that exists with the flag false counts as not cached, unlike hasEntry.
        return item != null && item.downloaded;
    }

    public boolean hasEntry(String key) {
        return entries.containsKey(key);
    }

    public CacheItem.CacheState getStatus(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** The entry itself, or an empty item for a key the map does not know. */
    public CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The absolute path of the key's file ("" when the entry has none). A name that is not a key is
     * taken as a file name in the cache directory, as the activities pass CacheItem.fileName.
     */
    public String getPath(String key) {
        CacheItem item = entries.get(key);
        String name = item != null ? item.fileName : key;
        // Example: an entry with file name a.mp3 gives the cache directory path followed by
        // /a.mp3.
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /** Records the key's file, which lies in the cache directory, by its name. */
    public void setPath(String key, String path) {
        // Only the last name is kept; the directory part of path is dropped, so getPath later
        // rebuilds it from getDirectory.
        entry(key).fileName = new File(path).getName();
    }

    /** The folder of the cached files: the app's files folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom/files/audio_cache")
                .getPath();
    }

    /**
     * A path in the cache directory for the key's file: the key's hash, then the last segment of
     * its path, so equal names from different addresses do not meet.
     */
    public String buildPath(String key) {
        String last = Uri.parse(key).getLastPathSegment();
        // Example: a key whose last segment is my song.mp3 gives the hex hash, an underscore and
        // my_song.mp3; with no path segment the name ends in the underscore.
        String name = Integer.toHexString(key.hashCode()) + "_"
                + (last != null ? last.replaceAll("[^A-Za-z0-9._-]", "_") : "");
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Takes every entry of other, in place of this map's entry of the same key. A replaced entry's
     * downloaded file that the new entry does not use is deleted, and deleteListener told.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.entries.entrySet()) {
            final String key = e.getKey();
            // The other map's CacheItem object itself is stored, so both maps then share it.
            CacheItem old = entries.put(key, e.getValue());
            // A file is deleted only if the old entry was downloaded and its name differs; an
            // entry with the same file name keeps the file.
            if (old != null && old.downloaded && !old.fileName.equals(e.getValue().fileName)) {
                final String path = new File(getDirectory(), old.fileName).getPath();
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean result) {
                        // The listener is read when the delete finishes, so a listener set after
                        // the merge still hears of it.
                        DeleteListener listener = deleteListener;
                        if (listener != null) listener.onDeleteResult(key, path, result);
                    }
                }).execute(path);
            }
        }
    }

    /** Writes the entries to a cache file. */
    void write(File file) throws IOException {
        // A snapshot, so the count written first matches the number of entries that follow even if
        // other threads change the map meanwhile.
        Map<String, CacheItem> copy = new HashMap<>(entries);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            // Layout: entry count, then per entry key, file name and state name as modified UTF-8,
            // the downloaded flag and progress; read follows the same order.
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /** Reads a cache file written by {@link #write(File)}; the map has no listeners yet. */
    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // A count of zero or less gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                map.entries.put(key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }
}
