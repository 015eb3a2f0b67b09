/*
 * Keeps one CacheItem per URI in an LruCache ordered by access, and saves or restores that order
 * as JSON. Every lookup or setter counts as a use, so reads move an item to the most recently used
 * end. Adding an item past the map's size evicts the oldest one, and the entryRemoved hook then
 * deletes that item's file in the background. The status setters also tell statusListener. read
 * adds to whatever is already in the map, so reading a file equals merging it.
 */
package com.gardara.SoundsNature;

import android.net.Uri;
import android.util.LruCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The cache items, one per URI, least recently used first. Past its size the least recently used
 * item is dropped, its file deleted and deleteListener told. Cache files hold the items as a JSON
 * array in that order.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onItemDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * Stands for no map at all.
     */
    static final AudioCacheMap NULL_CACHE = new AudioCacheMap(1, null);

    /**
     * Assigned from outside the class; only setItemStatus and setItemSizeAndStatus call it.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;

    private final LruCache<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // sizeOf is not overridden, so the size counts entries: a map of size 2 holds two URIs.
        this.items = new LruCache<String, CacheItem>(size) {
            @Override
            protected void entryRemoved(boolean evicted, String fromUri, CacheItem oldItem, CacheItem newItem) {
                final String toPath = getFilePath(fromUri, oldItem);
                // Only evictions delete files; replacing a key through put (as merge and read do)
                // and items with no directory delete nothing.
                if(evicted && toPath.length() > 0) {
                    new FileDeleter((success) -> {
                        // The listener is read when the delete finishes, not at eviction, so the
                        // listener set at that moment is the one told.
                        DeleteListener listener = AudioCacheMap.this.deleteListener;
                        if(listener != null) {
                            listener.onItemDeleted(fromUri, toPath, success);
                        }
                    }).execute(toPath);
                }
            }
        };
    }

    /**
     * The put of a new item can evict the least recently used one, which deletes its file.
     */
    private CacheItem getOrCreate(String fromUri) {
        CacheItem item = items.get(fromUri);
        if(item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private void statusChanged(String fromUri, CacheItem.Status status) {
        if(statusListener != null) {
            statusListener.onItemStatusChange(fromUri, status);
        }
    }

    /**
     * Example: directory "/cache/a1" and URI ".../sounds/rain.mp3" give "/cache/a1/rain.mp3"; a
     * URI with no path segment gives the directory plus "/".
     */
    private static String getFilePath(String fromUri, CacheItem item) {
        if(item == null || item.directory.length() == 0) {
            return "";
        }
        String name = Uri.parse(fromUri).getLastPathSegment();
        return item.directory + "/" + (name != null ? name : "");
    }

    /**
     * items.get also marks the item as used, so this check changes the eviction order.
     */
    public boolean isItemAvailable(String fromUri) {
        return fromUri != null && items.get(fromUri) != null;
    }

    public boolean isItemInCache(String fromUri) {
        return getItem(fromUri).persistent;
    }

    /**
     * An unknown URI gets a fresh item that is not stored, so changes made to it are lost.
     */
    public CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public String getCacheDirectory() {
        return new File(SoundsNatureApp.getContext().getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * A new folder for the URI's file under the cache directory, made at once so that no other
     * download is given it.
     */
    public String newCachePath(String fromUri) {
        // Tries a1, a2, ... and returns the first folder that does not exist yet; the folder is
        // created, so the next call gets the next number.
        for(int n = 1; ; n++) {
            File folder = new File(getCacheDirectory(), "a" + n);
            if(!folder.exists()) {
                folder.mkdirs();
                return folder.getAbsolutePath();
            }
        }
    }

    public String getFilePath(String fromUri) {
        return fromUri != null ? getFilePath(fromUri, items.get(fromUri)) : "";
    }

    /**
     * Iterates a snapshot, so the search does not change the use order; returns "" when no item's
     * path matches exactly.
     */
    public String getKeyFor(String path) {
        for(Map.Entry<String, CacheItem> entry : items.snapshot().entrySet()) {
            if(getFilePath(entry.getKey(), entry.getValue()).equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Every setter creates the item when it is missing, so any setter can trigger an eviction.
     */
    public void setFileDirectory(String fromUri, String directory) {
        getOrCreate(fromUri).directory = directory;
    }

    public void setItemSize(String fromUri, int size) {
        getOrCreate(fromUri).size = size;
    }

    public void setItemPersistent(String fromUri, boolean persistent) {
        getOrCreate(fromUri).persistent = persistent;
    }

    public void setItemStatus(String fromUri, CacheItem.Status status) {
        getOrCreate(fromUri).status = status;
        statusChanged(fromUri, status);
    }

    public void setItemSizeAndStatus(String fromUri, int size, CacheItem.Status status) {
        CacheItem item = getOrCreate(fromUri);
        item.size = size;
        item.status = status;
        statusChanged(fromUri, status);
    }

    /**
     * Puts the other map's items into this one; where both have a URI, the other's item wins.
     */
    public void merge(AudioCacheMap other) {
        // The other map's item objects are put in, not copies, in its use order, so they end up
        // most recently used, and this map's oldest items may be evicted.
        for(Map.Entry<String, CacheItem> entry : other.items.snapshot().entrySet()) {
            items.put(entry.getKey(), entry.getValue());
        }
    }

    public void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // The snapshot is in use order, least recently used first, so the array keeps that
            // order.
            for(Map.Entry<String, CacheItem> entry : items.snapshot().entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("directory", item.directory)
                    .put("size", item.size)
                    .put("status", item.status.name())
                    .put("persistent", item.persistent));
            }
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } catch(JSONException e) {
            throw new IOException(e);
        }
    }

    public void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads to the end of the stream; the caller closes it.
        for(int count; (count = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for(int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.directory = object.getString("directory");
                item.size = object.getInt("size");
                // valueOf throws IllegalArgumentException for an unknown name; it is turned into
                // an IOException along with the JSON errors.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.persistent = object.getBoolean("persistent");
                // Putting in array order makes the last entry the most recently used, which
                // restores the saved order; an exception partway leaves the items read so far in
                // the map.
                items.put(object.getString("uri"), item);
            }
        } catch(JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
