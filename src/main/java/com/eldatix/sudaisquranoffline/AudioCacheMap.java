/*
 * Keeps one cache's download state per URI and moves it between memory, a JSON file and the audio
 * files on disk. Readers get copies of entries, and every setter creates the entry on first use.
 * When setFilePath or merge replaces a path, a FileDeleteTask deletes the old file, and
 * deletionCallback hears the result later in onPostExecute. Lock-held work only touches items,
 * while listener calls and file checks run after the lock is released.
 */
package com.eldatix.sudaisquranoffline;

import android.net.Uri;
import android.os.Environment;

import com.eldatix.sudaisquranoffline.CacheItem.CacheStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache of audio files: an entry per URI with its status, progress, downloaded flag and file
 * path. The service changes it on the main thread while a helper service's worker reads or writes
 * it, so every access holds the map's lock; callbacks are called outside it.
 */
public class AudioCacheMap
{
    /**
     * Receives the result of deleting a file that an entry stopped using; success is false when
     * File.delete failed.
     */
    public interface DeletionCallback
    {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * A shared instance with no deletion callback and, until something is set on it, no entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Package-private so tests can assign it; it is read once into a local before each call, and
     * null means no one is told.
     */
    volatile StatusListener statusCallback;
    /**
     * Read when a deletion finishes, not when it starts, so a callback set after setFilePath still
     * hears that deletion.
     */
    volatile DeletionCallback deletionCallback;
    /**
     * Guarded by this map's monitor; because CacheItem fields are mutable, entries leave the map
     * only as copies made by copy().
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeletionCallback deletionCallback)
    {
        this.deletionCallback = deletionCallback;
    }

    /**
     * Returns a copy of the entry, or CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized boolean hasEntry(String key)
    {
        return items.containsKey(key);
    }

    public void setStatus(String key, CacheStatus status)
    {
        synchronized (this) {
            // entry() first creates a READY entry, so setting a status on an unknown key adds it,
            // which hasEntry then shows.
            entry(key).status = status;
        }
        // The listener is called after the lock is released, so a slow listener does not hold up
        // other threads that lock the map.
        StatusListener listener = statusCallback;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Like setStatus, this creates a missing entry, but it tells no listener.
     */
    public synchronized void setProgress(String key, int progress)
    {
        entry(key).progress = progress;
    }

    public synchronized void setFlag(String key, boolean downloaded)
    {
        entry(key).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        // An unknown key gives the empty string, the same as a known entry that has no file yet.
        return item != null ? item.filePath : "";
    }

    /**
     * An existing file at the path that is replaced is deleted, and the deletion callback is told.
     */
    public void setFilePath(String key, String path)
    {
        // The old path is captured under the lock, and the deletion check starts only after the
        // lock is released.
        String oldPath;
        synchronized (this) {
            CacheItem item = entry(key);
            oldPath = item.filePath;
            item.filePath = path;
        }
        deleteReplaced(key, oldPath, path);
    }

    /**
     * The folder that the audio files are downloaded into.
     */
    public String getDirectory()
    {
        // Computed anew on each call from the external storage root; no method of this class
        // creates the folder.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A path in getDirectory() that no entry uses and no file holds, with the extension of the
     * URI's file.
     */
    public synchronized String newFilePath(String key)
    {
        String name = Uri.parse(key).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        // The key's hex hash is the base name, so the same URI asks for the same name first, and
        // two URIs with equal hashes are told apart by the suffix loop.
        String base = Integer.toHexString(key.hashCode());
        // Tries base.ext, then base_1.ext, base_2.ext and so on; the path is not reserved until
        // setFilePath stores it, so two calls before that return the same path.
        for (int i = 0; ; i++) {
            String path = new File(getDirectory(), base + (i > 0 ? "_" + i : "") + extension).getAbsolutePath();
            // usesPath relies on the lock this method holds; a path that an entry holds with no
            // file yet on disk is also skipped.
            if (!new File(path).exists() && !usesPath(path)) {
                return path;
            }
        }
    }

    /**
     * Takes in other's entries. For a key both maps hold, other's entry wins unless only this
     * map's entry is downloaded; a file that the winning entry replaces is deleted.
     */
    public void merge(AudioCacheMap other)
    {
        // other is copied under its own lock, and that lock is released before this map's lock is
        // taken, so the two locks are never held together.
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new HashMap<>();
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                others.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        Map<String, String> replaced = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                // Example: mine downloaded and theirs queued keeps mine, while mine queued and
                // theirs downloaded, or both downloaded, takes theirs.
                if (mine != null && mine.downloaded && !theirs.downloaded) {
                    continue;
                }
                if (mine != null) {
                    // The old path of each replaced entry is recorded so that its file can be
                    // deleted after the lock is released.
                    replaced.put(entry.getKey(), mine.filePath);
                }
                items.put(entry.getKey(), theirs);
            }
        }
        for (Map.Entry<String, String> entry : replaced.entrySet()) {
            // deleteReplaced returns early when the winner keeps the same path or the old path is
            // empty, so merging equal entries deletes nothing.
            deleteReplaced(entry.getKey(), entry.getValue(), others.get(entry.getKey()).filePath);
        }
    }

    /**
     * Writes the entries to the file as a JSON object keyed by URI.
     */
    public void write(File file) throws IOException
    {
        // The JSON is built under the lock, but the file is written after the lock is released, so
        // the file holds the state as of that snapshot.
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("status", item.status.name())
                            .put("progress", item.progress)
                            .put("downloaded", item.downloaded)
                            .put("path", item.filePath));
                }
            }
        } catch (JSONException e) {
            // A JSONException, such as one for a null key, is reported as an IOException so that
            // callers catch one type.
            throw new IOException(e);
        }
        // FileOutputStream truncates an existing file, and try-with-resources closes it even when
        // the write throws.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map that write() wrote. A file that is not such a map gives an IOException.
     */
    public static AudioCacheMap read(File file) throws IOException
    {
        // The length is taken before the file is opened; readFully needs exactly that many bytes
        // and throws EOFException, an IOException, if the file has shrunk.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        // The returned map has neither a status nor a deletion callback; the caller sets them if
        // it needs them.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // An unknown status name makes valueOf throw IllegalArgumentException, and a
                // missing or mistyped field throws JSONException; either one fails the whole read
                // with no partial map.
                item.status = CacheStatus.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                item.downloaded = entry.getBoolean("downloaded");
                item.filePath = entry.getString("path");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + file, e);
        }
        return map;
    }

    /**
     * Callers hold the lock; an unknown key gets a new entry that is READY, with progress 0, no
     * flag and an empty path.
     */
    private CacheItem entry(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * A linear scan over every entry, called under the lock from newFilePath.
     */
    private boolean usesPath(String path)
    {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A field-by-field copy, so callers can change what they get without touching the map.
     */
    private static CacheItem copy(CacheItem item)
    {
        CacheItem copy = new CacheItem();
        copy.status = item.status;
        copy.progress = item.progress;
        copy.downloaded = item.downloaded;
        copy.filePath = item.filePath;
        return copy;
    }

    private void deleteReplaced(final String key, final String oldPath, String newPath)
    {
        // Nothing is deleted, and the callback is not called, when there was no old path, when the
        // new path is the same string, or when the old file is already gone.
        if (oldPath.length() == 0 || oldPath.equals(newPath) || !new File(oldPath).exists()) {
            return;
        }
        // The callback reports the old path and the key regardless of what that key's entry holds
        // by the time the deletion ends.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteResult(boolean success)
            {
                DeletionCallback callback = deletionCallback;
                if (callback != null) {
                    callback.onDeleted(key, oldPath, success);
                }
            }
        }).execute(oldPath);
    }
}
