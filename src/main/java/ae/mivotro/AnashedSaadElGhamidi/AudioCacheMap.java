/*
 * Keeps download records by track key in an access-ordered LinkedHashMap, so every read or write
 * of a key moves that key to the most recent end. Each setter updates the entry under the map's
 * lock and then calls evict. evict trims the oldest entries past capacity and deletes their files
 * through FileDeleteTask after the lock is released. The player and the cache services find files
 * with isAvailable and getFilePath, and downloads claim file names through createPendingPath and
 * setFilePath.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache: entries by key (the track url), least recently used first. When it holds more
 * than its capacity, the oldest entry goes and its file is deleted. It is saved whole with Java
 * serialization; the savers write it inside synchronized (map), so every access locks the map too.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * With capacity 0, any entry set on EMPTY is evicted by the same call that adds it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface CacheListener {
        void onFileDeleted(String key, String filePath, boolean deleted);
    }

    /**
     * Both listeners are transient, so a map read back from a file has them null until they are
     * assigned again.
     */
    public transient StatusListener statusListener;
    public transient CacheListener cacheListener;

    private final int capacity;
    /**
     * The third argument, true, orders entries by access rather than by insertion, so even getters
     * such as getStatus reorder the map.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheListener listener) {
        this.capacity = capacity;
        this.cacheListener = listener;
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/ae.mivotro.AnashedSaadElGhamidi/files/audio").getPath();
    }

    public String getFilePath(String keyOrFileName) {
        String fileName;
        synchronized (this) {
            CacheItem item = items.get(keyOrFileName);
            fileName = item != null ? item.fileName : null;
        }
        // A name with no slash that is not a key is taken as a file name: "ab12.mp3" gives <cache
        // dir>/ab12.mp3, while an uncached url gives "".
        if (fileName == null && keyOrFileName != null && keyOrFileName.length() > 0
                && keyOrFileName.indexOf('/') < 0) {
            fileName = keyOrFileName;
        }
        return fileName != null ? new File(getCacheDirectory(), fileName).getPath() : "";
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    public synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isAvailable(String key) {
        CacheItem item = items.get(key);
        // Needs both the pin and a non-empty file name; it does not check that the file exists.
        return item != null && item.pinned && item.fileName != null && item.fileName.length() > 0;
    }

    public void setPinned(String key, boolean pinned) {
        synchronized (this) {
            entry(key).pinned = pinned;
        }
        evict();
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        setProgressAndStatus(key, null, state);
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            entry(key).progress = progress;
        }
        evict();
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        // -1 means there is no entry for the key.
        return item != null ? item.progress : -1;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        setProgressAndStatus(key, Integer.valueOf(progress), state);
    }

    private void setProgressAndStatus(String key, Integer progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = entry(key);
            if (progress != null) {
                item.progress = progress;
            }
            item.state = state;
        }
        // The listener is read once into a local so that a concurrent reassignment cannot make it
        // null between the check and the call; the call runs outside the lock.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
        evict();
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * A new file path for the key: its hash in hex plus the url's extension, with "_1", "_2", ...
     * before the extension while the name is taken by a file or by another entry.
     */
    public String createPendingPath(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        // dot > 0 skips a segment that only starts with a dot; a null segment or a segment with no
        // dot gives ".mp3".
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        String extension = dot > 0 ? segment.substring(dot) : ".mp3";
        // For example, a key whose hashCode is 255 gives "ff.mp3"; a negative hash prints as eight
        // hex digits.
        String base = Integer.toHexString(key.hashCode());
        File dir = new File(getCacheDirectory());
        String name = base + extension;
        // If "ff.mp3" is taken, "ff_1.mp3", then "ff_2.mp3" and so on are tried until one is free.
        for (int n = 1; isTaken(dir, name); n++) {
            name = base + "_" + n + extension;
        }
        return new File(dir, name).getPath();
    }

    private synchronized boolean isTaken(File dir, String name) {
        // A leftover ".part" file also blocks the name.
        if (new File(dir, name).exists() || new File(dir, name + ".part").exists()) {
            return true;
        }
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    public void setFilePath(String key, String path) {
        synchronized (this) {
            // Only the last path part is kept; getFilePath rebuilds the full path under
            // getCacheDirectory.
            entry(key).fileName = new File(path).getName();
        }
        evict();
    }

    /**
     * Adds the other map's entries for keys this map lacks. Where both hold a key, this map's values
     * stay and only its empty ones (no position, no file, state NONE) are taken from the other.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            // The other map is copied under its own lock alone, so the two locks are never held
            // together.
            theirs = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                CacheItem from = e.getValue();
                CacheItem item = items.get(e.getKey());
                if (item == null) {
                    // The other map's CacheItem object itself is stored here, not a copy.
                    items.put(e.getKey(), from);
                    continue;
                }
                if (item.progress == -1) {
                    item.progress = from.progress;
                }
                if (item.fileName == null) {
                    item.fileName = from.fileName;
                    // The pin is taken together with the file name, so a merged pin always comes
                    // with the file it belongs to.
                    item.pinned = from.pinned;
                }
                if (item.state == CacheItem.CacheState.NONE) {
                    item.state = from.state;
                }
            }
        }
        evict();
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void evict() {
        List<String[]> removed = new ArrayList<String[]>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            // Pinned entries get no protection. The walk starts at the least recently used entry
            // and removes entries until the size is at most capacity; for example, capacity 2 with
            // 4 entries drops the two oldest.
            while (items.size() > capacity && it.hasNext()) {
                Map.Entry<String, CacheItem> e = it.next();
                if (e.getValue().fileName != null) {
                    removed.add(new String[] {e.getKey(), new File(getCacheDirectory(), e.getValue().fileName).getPath()});
                }
                it.remove();
            }
        }
        for (final String[] r : removed) {
            // An entry whose file is already gone is dropped without any callback.
            if (new File(r[1]).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean deleted) {
                        CacheListener listener = cacheListener;
                        if (listener != null) {
                            listener.onFileDeleted(r[0], r[1], deleted);
                        }
                    }
                }).execute(r[1]);
            }
        }
    }
}
