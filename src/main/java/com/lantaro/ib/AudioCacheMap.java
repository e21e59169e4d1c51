/*
 * Holds the url-to-CacheItem entries of the audio cache, persists them in a versioned binary file
 * and deletes audio files that no entry names any more. All access to the entries holds this
 * object's monitor, while listener calls and file deletion run after it is released. Reads hand
 * out copies through getItem and snapshot, so a caller never shares a mutable CacheItem with the
 * map. The inert flag turns every mutator into a no-op.
 */
package com.lantaro.ib;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Cache entries keyed by audio url. Thread-safe: read by background tasks and the saver while
 * the service changes it. Files live in getDirectory(); the map file itself (see load and save)
 * lives in the app-private files dir.
 */
public class AudioCacheMap {

    /**
     * Told about files the map deletes because no entry refers to them any more.
     */
    public interface CacheDeleteListener {
        /**
         * path is the absolute path in getDirectory(), and deleted is the result FileDeleter
         * reports for it.
         */
        void onDeleteResult(String url, String path, boolean deleted);
    }

    /**
     * Inert sentinel: compared with ==, never changed and never given listeners.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null, true);

    /**
     * Cache file format: VERSION, entry count, then per entry url, fileName, cached, status name
     * and progress.
     */
    private static final int VERSION = 1;

    /**
     * Each use first copies this field into a local, so another thread can replace or clear it
     * between the null check and the call.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile CacheDeleteListener deleteListener;

    /**
     * Guarded by this; every read and write holds the monitor.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Only EMPTY has this set, and then every mutator returns without a change.
     */
    private final boolean inert;

    public AudioCacheMap(CacheDeleteListener listener) {
        this(listener, false);
    }

    private AudioCacheMap(CacheDeleteListener listener, boolean inert) {
        deleteListener = listener;
        this.inert = inert;
    }

    /**
     * Copies every entry of other into this map; other wins, except that an entry of other
     * without a file keeps this map's file name and kept flag. A file of this map that other
     * replaces with another one is deleted.
     */
    public void merge(AudioCacheMap other) {
        if (inert || other == null || other == this)
            return;

        // Taken before locking this, so the two maps are never locked together and the items put
        // below are copies that other does not share.
        Map<String, CacheItem> snapshot = other.snapshot();
        Map<String, String> orphans = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem old = items.get(entry.getKey());
                // Example: this map has a.mp3 kept, and other's item has no file, so the result
                // keeps a.mp3 and kept. If other's item names b.mp3 instead, a.mp3 becomes an
                // orphan candidate.
                if (old != null && !old.fileName.isEmpty()) {
                    if (item.fileName.isEmpty()) {
                        item.fileName = old.fileName;
                        item.cached = old.cached;
                    } else if (!item.fileName.equals(old.fileName)) {
                        orphans.put(entry.getKey(), old.fileName);
                    }
                }
                items.put(entry.getKey(), item);
            }
            // An old file that some entry still names after the merge is not deleted.
            for (Iterator<String> it = orphans.values().iterator(); it.hasNext(); ) {
                if (isFileNameUsed(it.next()))
                    it.remove();
            }
        }
        // Deletion runs after the lock is released; the listener hears the result later.
        for (Map.Entry<String, String> orphan : orphans.entrySet())
            deleteFile(orphan.getKey(), orphan.getValue());
    }

    /**
     * Stores the resume position of an existing entry.
     */
    public synchronized void setProgress(String url, int progress) {
        CacheItem item = items.get(url);
        // Unlike setStatus and setCached, no entry is created here, so an unknown url is ignored.
        if (item != null && !inert)
            item.progress = progress;
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    /**
     * getDirectory() plus the entry's file name for a url key, or plus the name itself for a bare
     * file name; "" for null or empty, for an entry without a file and for an unknown url.
     */
    public String getPath(String urlOrFileName) {
        if (urlOrFileName == null || urlOrFileName.isEmpty())
            return "";

        String name;
        synchronized (this) {
            CacheItem item = items.get(urlOrFileName);
            // A url key wins; a string that is not a key is taken as a file name.
            name = item != null ? item.fileName : urlOrFileName;
        }
        if (name.isEmpty() || name.indexOf('/') >= 0)
            return "";
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Creates the entry if absent, sets its status and tells the status listener.
     */
    public void setStatus(String url, CacheItem.Status status) {
        if (inert || url == null)
            return;
        synchronized (this) {
            getOrCreate(url).status = status;
        }
        // The listener runs outside the lock, even when the status was already the same.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(url, status);
    }

    /**
     * NONE for an absent entry.
     */
    public synchronized CacheItem.Status getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Absolute path of the cache folder (external app storage, see CachePreferences).
     */
    public String getDirectory() {
        return CachePreferences.getDirectory().getAbsolutePath();
    }

    /**
     * The entry's file name if it has one; otherwise a new bare name made of the url's last path
     * segment (extension kept) and a hash of the url, unique in this map.
     */
    public synchronized String makeFilename(String url) {
        CacheItem item = items.get(url);
        if (item != null && !item.fileName.isEmpty())
            return item.fileName;

        String segment = url != null ? Uri.parse(url).getLastPathSegment() : null;
        if (segment == null || segment.isEmpty())
            segment = "audio";
        segment = segment.replaceAll("[^A-Za-z0-9._-]", "_");
        // dot > 0 keeps a leading dot in the base, so .mp3 alone is a base with no extension.
        int dot = segment.lastIndexOf('.');
        String ext = dot > 0 ? segment.substring(dot) : "";
        String base = dot > 0 ? segment.substring(0, dot) : segment;
        // Cutting the base at 48 before the hash bounds the name at 48 characters, '_', up to 8
        // hex digits and the extension.
        if (base.length() > 48)
            base = base.substring(0, 48);
        // A null url hashes as "null"; a negative hash prints as its two's complement, at most 8
        // hex digits.
        base += "_" + Integer.toHexString(String.valueOf(url).hashCode());

        String name = base + ext;
        // A clash gets -2, -3 and so on until no entry uses the name; only this map's entries are
        // checked, not the files on disk.
        for (int n = 2; isFileNameUsed(name); n++)
            name = base + "-" + n + ext;
        return name;
    }

    /**
     * Creates the entry if absent and sets its file name; a different file it had is deleted.
     */
    public void setFilename(String url, String fileName) {
        if (inert || url == null)
            return;
        String old;
        synchronized (this) {
            CacheItem item = getOrCreate(url);
            old = item.fileName;
            item.fileName = fileName != null ? fileName : "";
            // The old file is kept when there was none, when it is unchanged, or when another
            // entry still names it.
            if (old.isEmpty() || old.equals(item.fileName) || isFileNameUsed(old))
                old = null;
        }
        if (old != null)
            deleteFile(url, old);
    }

    /**
     * Creates the entry if absent and sets its kept flag; never deletes a file.
     */
    public synchronized void setCached(String url, boolean cached) {
        if (!inert && url != null)
            getOrCreate(url).cached = cached;
    }

    /**
     * A copy of the entry, or a new empty item; never null.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A copy, so changes a caller makes never reach the map.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    /**
     * Reads the cache file of that name from the app-private files dir into a new map without
     * listeners. Unknown status names read as NONE; a download cut off by the end of the process
     * reads as QUEUED.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when it cannot be read or is not a cache file
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // Filled without locking, since no other thread can see map until it is returned.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(context.getFileStreamPath(filename))))) {
            int version = in.readInt();
            if (version != VERSION)
                throw new IOException("Unknown cache file version " + version);
            // A count of zero or less reads no entries; a file cut short ends in EOFException,
            // which is an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                String url = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                item.status = statusOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(url, item);
            }
        }
        return map;
    }

    /**
     * Writes a snapshot of this map to the cache file of that name in the app-private files dir,
     * through a temporary file that then replaces it.
     */
    void save(Context context, String filename) throws IOException {
        Map<String, CacheItem> snapshot = snapshot();
        File file = context.getFileStreamPath(filename);
        // Created next to the target so that renameTo only moves it within one folder.
        File temp = File.createTempFile("." + filename + "-", ".tmp", file.getParentFile());
        try {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
                out.writeInt(VERSION);
                out.writeInt(snapshot.size());
                for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.fileName);
                    out.writeBoolean(item.cached);
                    out.writeUTF(item.status.name());
                    out.writeInt(item.progress);
                }
            }
            // A failed rename throws, and the finally then removes the temporary file.
            if (!temp.renameTo(file))
                throw new IOException("Unable to replace " + file);
        } finally {
            // After a successful rename temp no longer exists, so this only matters when something
            // failed.
            temp.delete();
        }
    }

    private static CacheItem.Status statusOf(String name) {
        for (CacheItem.Status status : CacheItem.Status.values()) {
            if (status.name().equals(name))
                return status == CacheItem.Status.DOWNLOADING ? CacheItem.Status.QUEUED : status;
        }
        return CacheItem.Status.NONE;
    }

    /**
     * Deep copy made under the lock, so save and merge can iterate without holding it.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            copy.put(entry.getKey(), entry.getValue().copy());
        return copy;
    }

    /**
     * Callers hold the monitor.
     */
    private CacheItem getOrCreate(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    /**
     * Linear scan of all entries; callers hold the monitor.
     */
    private boolean isFileNameUsed(String name) {
        for (CacheItem item : items.values()) {
            if (item.fileName.equals(name))
                return true;
        }
        return false;
    }

    private void deleteFile(final String url, String fileName) {
        final String path = new File(getDirectory(), fileName).getAbsolutePath();
        // A file that is already gone is skipped, and the delete listener is not told.
        if (!new File(path).exists())
            return;
        new FileDeleter(new FileDeleter.DeleteResultListener() {
            @Override
            public void onResult(boolean res) {
                // Read when the result arrives, so a listener set after the delete started still
                // hears it.
                CacheDeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleteResult(url, path, res);
            }
        }).execute(path);
    }
}
