/*
 * Holds one cache file's items in memory, adds items on demand whenever a field is set, and
 * converts them to and from a versioned binary file. merge brings in another map's items and
 * deletes downloaded files that a replaced item no longer points to, reporting each deletion to
 * the delete listener. Status changes are reported to the status listener outside the lock. Item
 * access is synchronized on the map itself, and listener calls and file deletions happen after the
 * lock is released.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by track URI. The downloaded files live in one folder
 * on external storage. The loader, saver and updater services use it from their worker threads,
 * so every access to the items is synchronized.
 */
public class AudioCacheMap {

    /**
     * Told when a cached file was deleted because a merge replaced its item.
     */
    public interface DeleteListener {
        /**
         * result is the outcome of the delete; filename is the full path that was deleted.
         */
        void onDeleted(String key, String filename, boolean result);
    }

    /** A shared empty map, never given listeners. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Version of the file format written by {@link #write}. */
    private static final int FILE_VERSION = 1;

    /**
     * LinkedHashMap keeps insertion order, so write stores items in the order they were added and
     * read restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Both listeners are package-private and read without the lock, so each use copies the field
     * into a local variable first.
     */
    DeleteListener deleteListener;
    StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public final synchronized boolean hasItem(String fileUri) {
        return items.containsKey(fileUri);
    }

    /**
     * Returns the item, or an empty item when there is none.
     */
    public final synchronized CacheItem getItem(String fileUri) {
        CacheItem item = items.get(fileUri);
        return item != null ? item : CacheItem.empty();
    }

    public final synchronized CacheItem.Status getStatus(String fileUri) {
        CacheItem item = items.get(fileUri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Sets the status, adding the item when missing, and tells the status listener.
     */
    public final void setStatus(String fileUri, CacheItem.Status status) {
        // Only the update holds the lock; the listener is called after it is released, so a
        // listener can call back into this map.
        synchronized (this) {
            obtain(fileUri).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fileUri, status);
        }
    }

    public final synchronized boolean isInCache(String fileUri) {
        CacheItem item = items.get(fileUri);
        return item != null && item.saved;
    }

    public final synchronized void setInCache(String fileUri, boolean saved) {
        obtain(fileUri).saved = saved;
    }

    public final synchronized void setFilename(String fileUri, String fileName) {
        obtain(fileUri).fileName = fileName;
    }

    public final synchronized void setProgress(String fileUri, int position) {
        obtain(fileUri).progress = position;
    }

    /**
     * Full path of the item's file, "" when the item has no file name.
     */
    public final synchronized String getPath(String fileUri) {
        CacheItem item = items.get(fileUri);
        // An item with no file name gives "", the same as a missing item.
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    /**
     * The cache folder: "AudioCache" on external storage.
     */
    public final String getDirectory() {
        // For example, a storage root of /storage/emulated/0 gives /storage/emulated/0/AudioCache;
        // the result is not stored, so it follows the current storage root.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A file name for the URI, the same for the same URI: the URI's hash and its last path
     * segment, e.g. "http://h/a/b.mp3?x=1" gives "1a2b3c4d_b.mp3".
     */
    public final String generateFilename(String fileUri) {
        String name = fileUri;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) end = query;
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) end = fragment;
        name = name.substring(0, end);
        // Characters other than letters, digits, '.', '_' and '-' become '_'. For example, "my
        // song.mp3" gives "my_song.mp3".
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        // toHexString writes a negative hash as its 8-digit two's-complement form, so the prefix
        // never has a minus sign.
        return Integer.toHexString(fileUri.hashCode()) + "_" + name;
    }

    /**
     * Takes over the items of another map. An item of the other map with a file name replaces
     * this map's item; one without only brings its status and position. When a replaced item had
     * a cached file of another name, that file is deleted and the delete listener told.
     */
    public final void merge(AudioCacheMap other) {
        // The other map's items are copied while only its lock is held, so the two maps are never
        // locked at once and the items added below share no objects with the other map.
        Map<String, CacheItem> others = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                others.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        final List<String> orphanKeys = new ArrayList<>();
        final List<String> orphanPaths = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                // An item with a new key is added as it is.
                if (mine == null) {
                    items.put(entry.getKey(), theirs);
                } else if (theirs.fileName.length() == 0) {
                    mine.status = theirs.status;
                    mine.progress = theirs.progress;
                } else {
                    // Only a saved file under a different name is orphaned. For example, mine
                    // "a.mp3" saved and theirs "b.mp3" deletes a.mp3; theirs "a.mp3" deletes
                    // nothing.
                    if (mine.saved && mine.fileName.length() > 0 && !mine.fileName.equals(theirs.fileName)) {
                        orphanKeys.add(entry.getKey());
                        orphanPaths.add(new File(getDirectory(), mine.fileName).getAbsolutePath());
                    }
                    items.put(entry.getKey(), theirs);
                }
            }
        }
        // Deletions start only after the lock is released; the two lists stay aligned by index.
        for (int i = 0; i < orphanKeys.size(); i++) {
            final String key = orphanKeys.get(i);
            final String path = orphanPaths.get(i);
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean result) {
                    // The listener is read when the delete finishes, so it is the one set at that
                    // time, not at merge time.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(key, path, result);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Writes the map: version, count, then per item key, file name, saved, status name, position.
     */
    final synchronized void write(DataOutputStream out) throws IOException {
        // The field order here must match read exactly; the status is written by enum name, so
        // renaming a Status constant makes older files unreadable.
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.saved);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads a map written by {@link #write}; the new map has no listeners.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        int version = in.readInt();
        // Any other version makes the whole load fail, which the loader reports as ERROR.
        if (version != FILE_VERSION) {
            throw new IOException("Unknown audio cache file version " + version);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.saved = in.readBoolean();
            String status = in.readUTF();
            // An unknown status name is turned into an IOException, so a bad file fails like a
            // truncated one instead of throwing an unchecked exception.
            try {
                item.status = CacheItem.Status.valueOf(status);
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache status " + status);
            }
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * The item for the key, added when missing. Callers hold the lock.
     */
    private CacheItem obtain(String fileUri) {
        // Items created here start with CacheItem's defaults, so a setter called for a new key
        // adds a full item to the map.
        CacheItem item = items.get(fileUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fileUri, item);
        }
        return item;
    }

    /**
     * Copies all four fields, so changes to the result never reach the original item.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem result = new CacheItem();
        result.fileName = item.fileName;
        result.saved = item.saved;
        result.status = item.status;
        result.progress = item.progress;
        return result;
    }
}
