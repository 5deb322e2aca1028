/*
 * Maps track source URIs to CacheItem entries and keeps them on disk in a simple binary layout.
 * Setters create an entry on first use through entry, while getters go through find, never create
 * an entry, and return defaults for unknown or null URIs. makeFileName picks a free download path,
 * merge folds in another map and deletes clashing files, and load and save share one record
 * layout: a count, then per entry the URI, path, cached flag and state name.
 */
package com.GalviTra.music;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloaded tracks by source URI. The services read and write it on their worker threads while
 * AudioCacheService changes it on the main thread, so entries sit in a concurrent map.
 */
public class AudioCacheMap {
    /**
     * Told of each file that merge deletes, with whether the delete succeeded.
     */
    public interface CacheEventListener {
        void onFileDeleted(String fileName, String path, boolean deleted);
    }

    /** One shared empty map, standing for no map at all. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * Given to the constructor and used in this class only by merge.
     */
    CacheEventListener eventListener;
    /**
     * Null unless set; setState checks for null before calling it.
     */
    CacheListener cacheListener;

    public AudioCacheMap(CacheEventListener eventListener) {
        this.eventListener = eventListener;
    }

    private CacheItem find(String uri) {
        // ConcurrentHashMap rejects null keys, so a null URI is answered as no entry instead of
        // being looked up.
        return uri != null ? items.get(uri) : null;
    }

    private CacheItem entry(String uri) {
        // Creates the entry atomically if it is missing, so two threads setting the same URI share
        // one entry; the URI must be non-null.
        return items.computeIfAbsent(uri, key -> CacheItem.empty());
    }

    void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    /** Tells cacheListener when the entry's state changes. */
    void setState(String uri, CacheItem.CacheState state) {
        CacheItem item = entry(uri);
        // Setting the state an entry already has does not notify.
        if (item.state != state) {
            item.state = state;
            if (cacheListener != null) {
                cacheListener.onStatusChanged(uri, state);
            }
        }
    }

    void setCached(String uri, boolean cached) {
        entry(uri).cached = cached;
    }

    void setFileName(String uri, String path) {
        entry(uri).filePath = path;
    }

    boolean isCached(String uri) {
        CacheItem item = find(uri);
        return item != null && item.cached;
    }

    boolean hasEntry(String uri) {
        return find(uri) != null;
    }

    String getFilePath(String uri) {
        CacheItem item = find(uri);
        // An unknown URI gives the empty path, just as an empty entry would.
        return item != null ? item.filePath : "";
    }

    CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        // Unknown URIs get a fresh empty item that is not stored, so changing it changes nothing
        // in the map.
        return item != null ? item : CacheItem.empty();
    }

    /** The device's Music folder, where tracks are downloaded to. */
    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the URI's last segment, with "-1", "-2"... before the
     * extension while that name is on disk or held by another entry.
     */
    String makeFileName(String uri) {
        // Example: ".../songs/tune.mp3" gives tune.mp3, then tune-1.mp3, tune-2.mp3 and so on
        // while each is on disk or belongs to another URI.
        String name = Uri.parse(uri).getLastPathSegment();
        // With no last segment, as for a bare host, the name falls back to track.
        if (name == null || name.length() == 0) {
            name = "track";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot, as in ".hidden", in the base with no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // isTaken skips the entry for uri itself, but a file already on disk still moves the name
        // on, even if it is that entry's own file.
        for (int n = 1; file.exists() || isTaken(file.getPath(), uri); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getPath();
    }

    private boolean isTaken(String path, String uri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Scans every entry on each try, so cost grows with map size times collisions.
            if (!entry.getKey().equals(uri) && path.equals(entry.getValue().filePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the other map's entries that this one lacks. Where both hold a URI with different
     * files, this map's entry stays and the other file is deleted.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // putIfAbsent keeps this map's entry when both hold the URI; mine is null when the
            // other entry was taken over.
            CacheItem mine = items.putIfAbsent(entry.getKey(), entry.getValue());
            String otherPath = entry.getValue().filePath;
            // Equal paths mean the same file, which is kept; only a different path is deleted.
            if (mine != null && !mine.filePath.equals(otherPath)) {
                File otherFile = new File(otherPath);
                if (otherFile.exists()) {
                    // The listener hears the result whether or not the delete worked; a file that
                    // is already missing is skipped without a report.
                    boolean deleted = otherFile.delete();
                    if (eventListener != null) {
                        eventListener.onFileDeleted(entry.getKey(), otherPath, deleted);
                    }
                }
            }
        }
    }

    /** Reads a map that save wrote to the private file fileName. */
    static AudioCacheMap load(Context context, String fileName, CacheEventListener eventListener) throws IOException {
        AudioCacheMap map = new AudioCacheMap(eventListener);
        // A missing file surfaces as FileNotFoundException from openFileInput, which callers
        // handle apart from other read errors.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // A count of zero or less reads no entries.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = CacheItem.empty();
                String uri = in.readUTF();
                item.filePath = in.readUTF();
                item.cached = in.readBoolean();
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // rethrown below as an IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                map.items.put(uri, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(fileName + " holds no audio cache", e);
        }
        return map;
    }

    /** Writes the entries to the private file fileName. */
    void save(Context context, String fileName) throws IOException {
        // Entries are copied first so the count written matches the records that follow, even if
        // the map changes meanwhile.
        ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().filePath);
                out.writeBoolean(entry.getValue().cached);
                out.writeUTF(entry.getValue().state.name());
            }
        }
    }
}
