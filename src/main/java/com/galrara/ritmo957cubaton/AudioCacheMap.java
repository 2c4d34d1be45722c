/*
 * Keeps per-address cache records (copy path, size, finished flag, state) in an access-ordered
 * LinkedHashMap capped at a capacity, so the least recently touched record is evicted first and
 * its file deleted. Readers fall back to CacheItem.empty() for unknown addresses, while setters
 * create the record on demand through item(), which can trigger trimming. Most methods lock on the
 * map itself, and setStatus calls its status listener outside that lock. read and write convert
 * the map to and from a JSON object holding an items array.
 */
package com.galrara.ritmo957cubaton;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by source address, at most a given number of them: adding one more
 * drops the least recently used item and deletes its copy. It is saved to and read from a JSON
 * file in the app's files.
 */
public class AudioCacheMap {

    /**
     * Told of each evicted item that had a path, with whether its file is now absent, either
     * already missing or just deleted.
     */
    public interface DeleteListener {
        void onItemDeleted(String fromUri, String toPath, boolean success);
    }

    /** The map of no cache at all. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile because trim and setStatus read each listener once into a local before the null
     * check, and may run on threads other than the one that assigned it.
     */
    public volatile DeleteListener deleteListener;
    public volatile PlaylistLoader.StatusListener statusListener;
    private final int capacity;
    /**
     * The true argument selects access order: get and put move a key to the end, so iteration
     * starts at the least recently used entry, which trim relies on; containsKey does not change
     * the order.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    /**
     * With a capacity of 0, as in EMPTY, each new item is evicted as soon as item() creates it, so
     * setters on EMPTY leave nothing behind.
     */
    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** The item for the address, an empty item when there is none. */
    public synchronized CacheItem getItem(String fromUri) {
        // get counts as an access, so even reading an item makes it the most recently used one.
        CacheItem item = items.get(fromUri);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    public synchronized String getFileName(String fromUri) {
        return new File(getPath(fromUri)).getName();
    }

    /** Whether the item's copy is complete. */
    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).finished;
    }

    public String getDirectory() {
        return new File(currentApplication().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * Calls ActivityThread.currentApplication by reflection, so no Context has to be passed in;
     * any reflective failure becomes an IllegalStateException.
     */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A path in the cache directory for the address, unique to it. */
    public String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + (name != null ? name : "audio")).getAbsolutePath();
    }

    public void setStatus(String fromUri, CacheItem.CacheState status) {
        // The record changes under the lock, but the listener is called after the lock is
        // released, so a listener runs without holding this map.
        synchronized (this) {
            item(fromUri).state = status;
        }
        PlaylistLoader.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    public synchronized void setSize(String fromUri, int size) {
        item(fromUri).size = size;
    }

    /**
     * Size and state are set in two locked steps, so another thread can see the new size before
     * the new state.
     */
    public void setSizeAndStatus(String fromUri, int size, CacheItem.CacheState status) {
        setSize(fromUri, size);
        setStatus(fromUri, status);
    }

    public synchronized void setFinished(String fromUri, boolean finished) {
        item(fromUri).finished = finished;
    }

    /** Adds the other map's items that this one lacks. */
    public void merge(AudioCacheMap other) {
        // other is copied under its own lock, which is released before this map's lock is taken,
        // so the two locks are never held together.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // Existing items win: an address already present keeps its record, and added
                // entries are the same CacheItem objects that other holds.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // New keys were appended, so they are evicted only after the older ones; for example, with
        // capacity 2, this map holding A and B and other holding C, the merge gives A, B, C and
        // trim evicts A.
        trim();
    }

    /**
     * Creates the record on first use; trim may then evict older records, or with capacity 0 the
     * new one itself, which is still returned but is no longer in the map.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem(fromUri);
            items.put(fromUri, item);
            trim();
        }
        return item;
    }

    /** Drops the least recently used items over capacity, deleting their copies. */
    private synchronized void trim() {
        // Iteration visits the least recently used entries first, and removing through the
        // iterator keeps the loop valid while the map shrinks.
        Iterator<CacheItem> eldest = items.values().iterator();
        while (items.size() > capacity && eldest.hasNext()) {
            CacheItem item = eldest.next();
            eldest.remove();
            // An item with an empty path has no copy, so it is dropped without deleting a file or
            // notifying anyone.
            if (item.path.length() > 0) {
                File file = new File(item.path);
                // A file that is already gone counts as deleted.
                boolean deleted = !file.exists() || file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    // The delete listener runs while this map's lock is held.
                    listener.onItemDeleted(item.file, item.path, deleted);
                }
            }
        }
    }

    /** Reads a saved map; a missing file throws FileNotFoundException. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        String text = Playlist.PlaylistLoader.readFile(context, fileName);
        try {
            JSONArray saved = new JSONObject(text).getJSONArray("items");
            // A read map gets the default capacity and no delete listener, and item() trims as
            // entries are added, so a file with more entries than that keeps only the last ones,
            // and the evicted entries' copies are deleted.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            for (int i = 0; i < saved.length(); ++i) {
                JSONObject entry = saved.getJSONObject(i);
                CacheItem item = map.item(entry.getString("file"));
                item.path = entry.getString("path");
                item.size = entry.getInt("size");
                item.finished = entry.getBoolean("finished");
                // valueOf throws IllegalArgumentException for an unknown state name, which is
                // rethrown as IOException like a JSON error.
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Entries are written least recently used first, so read recreates them in the same recency
     * order.
     */
    synchronized void write(Context context, String fileName) throws IOException {
        try {
            JSONArray saved = new JSONArray();
            for (CacheItem item : items.values()) {
                saved.put(new JSONObject().put("file", item.file).put("path", item.path).put("size", item.size)
                        .put("finished", item.finished).put("state", item.state.name()));
            }
            // MODE_PRIVATE replaces any existing file, and try-with-resources closes the stream
            // even when the write fails.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(new JSONObject().put("items", saved).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
