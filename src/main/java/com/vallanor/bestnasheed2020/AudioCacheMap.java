/*
 * Keeps CacheItems in an access-ordered LinkedHashMap whose removeEldestEntry enforces the size
 * bound, deletes an evicted item's file through FileDeleteTask and reports the result to
 * deleteListener. The setters create missing items through item() while holding the map's lock,
 * and setStatus then notifies statusListener outside that lock. write stores each item's key,
 * path, flag and status as a JSON array in a private app file, and read rebuilds a map from it;
 * progress is not stored. mergeFrom copies another map's items in, and createTempPath picks unused
 * audioN file names in the cache directory.
 */
package com.vallanor.bestnasheed2020;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items by key, at most size of them: past that the least recently used item is
 * dropped and its file deleted in the background. It reads and writes itself to an app file.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * With a size of 0, every insertion leaves size() at 1, which is greater than 0, so the only
     * entry is evicted at once and EMPTY never holds an item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile and are copied into a local before the null check, so a
     * concurrent reassignment cannot slip in between the check and the call.
     */
    public volatile CacheHost.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, selects access order: get and put move an entry to the end, so
        // the eldest entry is the least recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // For example, with size 2, inserting a third key makes size() 3, which is greater
                // than 2, so the eldest entry is removed and its file is deleted.
                if (size() <= size) return false;
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final CacheItem item) {
        // An item with an empty path, or whose file is already gone, starts no task, and
        // deleteListener is not called for it.
        if (item.path.length() > 0 && new File(item.path).exists()) {
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onDeleted(boolean success) {
                    // This runs on the main thread once the background delete finishes, so it can
                    // happen after the item has already left the map.
                    DeleteListener listener = deleteListener;
                    if (listener != null) listener.onFileDeleted(item.key, item.path, success);
                }
            }).execute(item.path);
        }
    }

    /**
     * The caller must hold the lock. The put can trigger an eviction, and with it a file deletion.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * containsKey does not count as an access, so unlike getItem it leaves the eviction order
     * unchanged.
     */
    public boolean containsItem(String key) {
        return hasItem(key);
    }

    /**
     * A missing key gives a new empty item that is not stored, so changing its fields does not
     * affect the map; a hit moves the key to most recent.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The listener is called on the caller's thread after the lock is released.
        CacheHost.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        // Only the status change is reported to statusListener; the progress change is not.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public String getFileName(String key) {
        return AudioCacheService.baseName(getFilePath(key));
    }

    public String getDirectory() {
        // The directory is only named here, not created; the test calls mkdirs before using it.
        return new File(AudioApplication.getContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A new file in the cache directory that no item uses yet, keeping the URL's extension.
     */
    public synchronized String createTempPath(String url) {
        String name = AudioCacheService.baseName(Uri.parse(url).getPath());
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        List<String> used = new ArrayList<>();
        for (CacheItem item : items.values()) used.add(item.path);
        // Tries audio0, audio1 and so on, skipping paths that items use or files that exist. The
        // file is not created here, so until the caller creates it or stores it as an item's path,
        // the next call returns the same name.
        for (int n = 0; ; n++) {
            String path = new File(getDirectory(), "audio" + n + extension).getAbsolutePath();
            if (!used.contains(path) && !new File(path).exists()) return path;
        }
    }

    /**
     * Takes in the other map's items, replacing items of the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> taken;
        // The other map's items are copied under its lock, and then inserted under this map's
        // lock, so the two locks are never held together. The CacheItem objects themselves are
        // shared, and insertions can evict items and delete their files.
        synchronized (other) {
            taken = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : taken) items.put(item.key, item);
        }
    }

    public void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The lock covers only the building of the JSON; the file is written after it is
            // released.
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    array.put(new JSONObject().put("key", item.key).put("path", item.path)
                            .put("flag", item.flag).put("status", item.status.name()));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map written by write. A missing file throws FileNotFoundException.
     */
    public static AudioCacheMap read(Context context, String filename) throws IOException {
        // The buffer is sized from the file's length; for a missing file that length is 0, and
        // openFileInput then throws FileNotFoundException.
        byte[] data = new byte[(int) context.getFileStreamPath(filename).length()];
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            in.readFully(data);
        }
        // The map has no deleteListener. If the file holds more items than the default size, the
        // earliest ones are evicted while reading, and their files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = map.item(o.getString("key"));
                item.path = o.getString("path");
                item.flag = o.getBoolean("flag");
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // rethrown as IOException; progress stays 0 for every item read.
                item.status = CacheItem.Status.valueOf(o.getString("status"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
