package com.mivorio.dev230101.app214349;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.mivorio.dev230101.app214349.CacheItem.CacheState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: a CacheItem for each id (an audio URL), kept in least recently used order.
 * Past its capacity the least recently used item is dropped and its file deleted. Its file form,
 * in the app's private files, is plain text: a line an item, least recently used first, holding
 * the id, state, progress, pinned flag and path, separated by tabs.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDeleteResult(String from, String to, boolean deleted);
    }

    /** A shared instance; a service never attaches its listeners to it. */
    static final AudioCacheMap defaultMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity) {
                return false;
            }
            deleteFile(eldest.getKey(), eldest.getValue().path);
            return true;
        }
    };

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private void deleteFile(final String id, final String path) {
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(id, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /** The item for id, added when the map has none. The caller holds the lock. */
    private CacheItem item(String id) {
        CacheItem item = items.get(id);
        if (item == null) {
            item = new CacheItem();
            items.put(id, item);
        }
        return item;
    }

    void setState(String id, CacheState state) {
        synchronized (this) {
            item(id).state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(id, state);
        }
    }

    synchronized void setProgress(String id, int percent) {
        item(id).progress = percent;
    }

    void setProgressState(String id, int percent, CacheState state) {
        setProgress(id, percent);
        setState(id, state);
    }

    synchronized void setPinned(String id, boolean pinned) {
        item(id).pinned = pinned;
    }

    synchronized void setPath(String id, String path) {
        item(id).path = path;
    }

    synchronized CacheItem getItem(String id) {
        CacheItem item = items.get(id);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isCached(String id) {
        return items.containsKey(id);
    }

    synchronized String getCachedPath(String id) {
        CacheItem item = items.get(id);
        return item != null && item.path != null ? item.path : "";
    }

    String getCacheFilename(String id) {
        return new File(getCachedPath(id)).getName();
    }

    synchronized boolean isDownloading(String id) {
        CacheItem item = items.get(id);
        return item != null && (item.state == CacheState.QUEUED || item.state == CacheState.DOWNLOADING);
    }

    /** The app's folder in external storage, as Context.getExternalCacheDir gives it, then "audio". */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /** A path in the cache folder named from the URL alone, with the URL's extension. */
    String createFilename(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), extension.isEmpty() ? name : name + "." + extension).getPath();
    }

    /** Adds the other map's items; they win where both hold an id. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> added;
        synchronized (other) {
            added = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(added);
        }
    }

    /** Adds the items of a file in the app's private files; a missing file is FileNotFoundException. */
    void load(Context context, String filename) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Unreadable line in " + filename + ": " + line);
                }
                CacheItem item = new CacheItem();
                try {
                    item.state = CacheState.valueOf(fields[1]);
                    item.progress = Integer.parseInt(fields[2]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unreadable line in " + filename + ": " + line, e);
                }
                item.pinned = Boolean.parseBoolean(fields[3]);
                item.path = fields[4];
                synchronized (this) {
                    items.put(fields[0], item);
                }
            }
        }
    }

    synchronized void save(Context context, String filename) throws IOException {
        try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.write(entry.getKey() + "\t" + item.state + "\t" + item.progress + "\t" + item.pinned + "\t" + item.path + "\n");
            }
        }
    }
}
