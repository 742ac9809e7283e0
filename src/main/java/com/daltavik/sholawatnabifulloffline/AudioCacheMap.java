/*
 * Holds the entries in a HashMap plus an ordered key list for eviction, and every access to either
 * one takes the map's own lock. Setters create missing entries through obtain(), which puts a new
 * key at the front and then evicts past capacity. Eviction marks entries that have a file and
 * deletes the file through FileDeleteTask; that task's callback removes the entry afterwards.
 * writeTo and readFrom convert the map to and from a JSON array, and mergeInto folds in another
 * map. The status listener and the delete callback are always called outside the lock.
 */
package com.daltavik.sholawatnabifulloffline;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's entries by key (a track's address), kept in eviction order: position 0 is evicted
 * last, the end first. Past its capacity the map evicts from the end: an entry with a file on
 * disk is marked for delete and its file deleted, reported through deleteCallback; an entry
 * without one is dropped. A setter given a new key adds it at position 0. Safe to use from the
 * screen's background task and the workers' threads.
 */
public class AudioCacheMap {
    public interface CacheDeleteCallback {
        void onDeleteResult(String key, String fullPath, boolean success);
    }

    /**
     * Capacity is 0, so any entry that a setter adds here is evicted at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Where downloads are kept; set by AudioCacheService
    private static String directory = "";

    /**
     * Public and not guarded by the lock; setStatus reads it once, outside the lock, before
     * calling it.
     */
    public AudioCacheStatusListener statusListener;
    public CacheDeleteCallback deleteCallback;

    /**
     * Limits only the entries not marked for delete. Marked entries stay until their file is gone
     * and do not count.
     */
    private final int capacity;
    /**
     * items and order always hold the same keys; order decides eviction, with index 0 evicted
     * last.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    private final List<String> order = new ArrayList<>();

    public AudioCacheMap(int capacity, CacheDeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    static void setDirectory(String path) {
        directory = path;
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    // The entry itself, or an empty item when the key is not in the map
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.kept;
    }

    // The key's file name, or a plain file name (no '/') as it is
    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.fileName;
        }
        return key != null && key.indexOf('/') < 0 ? key : "";
    }

    // The key's file, or a plain file name, in the cache directory; empty when there is none
    public String getFilePath(String key) {
        String name = getFileName(key);
        // directory is read without the lock; only the name lookup is locked.
        return name.length() > 0 ? new File(directory, name).getPath() : "";
    }

    // Where a download of the key goes: a name made from the key, in the cache directory
    public String getTempPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, String.format("%08x_%s", key.hashCode(), name)).getPath();
    }

    // Records the key's file, which lives in the cache directory, by its name
    public synchronized void setFilePath(String key, String path) {
        // Only the name is stored, so the path must lie in the cache directory for getFilePath to
        // find the file again. A key not yet present is added at position 0.
        obtain(key).fileName = new File(path).getName();
    }

    // Keeps the key's file (true) or lets it go (false); either way it is no longer marked for delete
    public synchronized void setFlag(String key, boolean flag) {
        CacheItem item = obtain(key);
        item.kept = flag;
        item.markedForDelete = false;
    }

    public synchronized void setProgress(String key, int percent) {
        obtain(key).progress = percent;
    }

    /**
     * Progress is set under the lock, then setStatus takes the lock again and notifies outside it,
     * so the listener never runs while the lock is held.
     */
    public void setProgressAndStatus(String key, int percent, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).progress = percent;
        }
        setStatus(key, status);
    }

    // The listener hears of real changes only
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            // changed is worked out under the lock, so when two threads set the same status only
            // the first one notifies.
            changed = item.state != status;
            item.state = status;
        }
        AudioCacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    // Moves a key to the position in the eviction order (0 is evicted last); true if it moved
    public synchronized boolean setOrder(String key, int position) {
        int from = order.indexOf(key);
        if (from < 0) {
            return false;
        }
        order.remove(from);
        // The position is clamped after the removal. For example, in a 3-key list, moving index 0
        // to position 10 lands at 2 (the end, evicted first) and returns true; a key already at 2
        // asked for 5 stays put and returns false.
        position = Math.max(0, Math.min(position, order.size()));
        order.add(position, key);
        return position != from;
    }

    // This map takes the other's entries: where both have a key the other's entry wins, and the
    // other's keys come first in the eviction order, in their own order
    public void mergeInto(AudioCacheMap other) {
        List<String> keys;
        List<CacheItem> values = new ArrayList<>();
        // The other map's entries are copied under its lock and applied under this lock, so the
        // two locks are never held together.
        synchronized (other) {
            keys = new ArrayList<>(other.order);
            for (String key : keys) {
                values.add(copy(other.items.get(key)));
            }
        }
        synchronized (this) {
            // Walking the other map's keys backwards and inserting each one at 0 leaves them at
            // the front in their own order. For example, keys [a, b] merged into [c, a] give [a,
            // b, c].
            for (int i = keys.size() - 1; i >= 0; i--) {
                order.remove(keys.get(i));
                order.add(0, keys.get(i));
                items.put(keys.get(i), values.get(i));
            }
            // Eviction runs once, after the whole merge, so this map's keys at the end go before
            // the merged ones at the front.
            evict();
        }
    }

    // The file form: a JSON array of the entries in eviction order
    public void writeTo(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                // The JSON is built under the lock but written to the stream after the lock is
                // released, so slow I/O does not block other threads.
                for (String key : order) {
                    CacheItem item = items.get(key);
                    array.put(new JSONObject()
                            .put("key", key)
                            .put("state", item.state.name())
                            .put("kept", item.kept)
                            .put("markedForDelete", item.markedForDelete)
                            .put("fileName", item.fileName)
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Written as UTF-8, the same charset readFrom decodes.
        out.write(array.toString().getBytes("UTF-8"));
    }

    // Adds the entries of a file written by writeTo after those the map has
    public void readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // The whole stream is buffered before parsing; read returns -1 at the end.
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    // valueOf throws IllegalArgumentException for an unknown state name. That is
                    // reported as an IOException, like JSON errors, and the entries read before it
                    // stay in the map.
                    item.state = CacheItem.Status.valueOf(entry.getString("state"));
                    item.kept = entry.getBoolean("kept");
                    item.markedForDelete = entry.getBoolean("markedForDelete");
                    item.fileName = entry.getString("fileName");
                    item.progress = entry.getInt("progress");
                    String key = entry.getString("key");
                    // A key that is already present moves to the end and its entry is replaced, so
                    // a duplicate keeps only its last entry and position.
                    order.remove(key);
                    order.add(key);
                    items.put(key, item);
                }
                // Eviction runs once after the whole file is read, so a file over capacity loses
                // its last entries.
                evict();
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Callers hold the lock. A new key enters at position 0, then eviction may drop or mark an
     * entry from the end.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            order.add(0, key);
            evict();
        }
        return item;
    }

    private static CacheItem copy(CacheItem from) {
        CacheItem item = new CacheItem();
        item.state = from.state;
        item.kept = from.kept;
        item.markedForDelete = from.markedForDelete;
        item.fileName = from.fileName;
        item.progress = from.progress;
        return item;
    }

    // Called with the lock held. Entries already marked wait for their delete and are not counted.
    private void evict() {
        // For example, with capacity 2, live entries a, b, c in order and a marked entry d, live
        // is 3. The scan from the end skips d and evicts c, leaving live at 2.
        int live = 0;
        for (CacheItem item : items.values()) {
            if (!item.markedForDelete) {
                live++;
            }
        }
        for (int i = order.size() - 1; i >= 0 && live > capacity; i--) {
            String key = order.get(i);
            CacheItem item = items.get(key);
            if (item.markedForDelete) {
                continue;
            }
            live--;
            // An entry with no recorded file name, or whose file no longer exists, is removed at
            // once instead of being marked.
            File file = new File(directory, item.fileName);
            if (item.fileName.length() > 0 && file.exists()) {
                item.markedForDelete = true;
                // kept is cleared so that isCached stops reporting the file while its delete is
                // pending.
                item.kept = false;
                deleteFile(key, file.getPath());
            } else {
                // Removing at i while walking downward leaves the indexes still to be visited
                // unchanged.
                order.remove(i);
                items.remove(key);
            }
        }
    }

    // The entry leaves once its file is gone; if the delete fails it stays marked
    private void deleteFile(final String key, final String path) {
        // The delete task reports later, so the entry is looked up again under the lock. A setFlag
        // call in the meantime clears markedForDelete, and the entry then stays.
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onResult(boolean success) {
                synchronized (AudioCacheMap.this) {
                    CacheItem item = items.get(key);
                    if (success && item != null && item.markedForDelete) {
                        items.remove(key);
                        order.remove(key);
                    }
                }
                CacheDeleteCallback callback = deleteCallback;
                if (callback != null) {
                    // The callback runs outside the lock and also hears of failures. A failed
                    // delete leaves the entry marked and out of the live count.
                    callback.onDeleteResult(key, path, success);
                }
            }
        }).execute(path);
    }
}
