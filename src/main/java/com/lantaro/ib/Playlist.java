/*
 * Models one screen's track list: items holds the rows in natural order, order a shuffled
 * permutation, and currentIndex a row (not a position). next and previous walk positions through
 * rowAt and positionOf, so the shuffle mode picks which sequence they follow. PlaylistExpander
 * builds instances either from resource arrays or by downloading remote M3U lists on a worker
 * thread, and PlaylistLoader saves them as JSON by writing a temporary file and renaming it, then
 * reads them back with checks on every value.
 */
package com.lantaro.ib;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with its id (the activity's class name), asset folder, metadata,
 * modes, play order and current index. Rows keep the natural order; the play order is a
 * permutation of the rows, used while the shuffle mode is SHUFFLE.
 */
public class Playlist {

    /** Stored by name under PLAYLIST_MODE. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Stored by name under REPEAT_MODE. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL for the user's next and previous; AUTOMATIC for the end of a track. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    private static final Random RANDOM = new Random();
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public String id;
    public String folder;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * A private copy of the list handed in, so later changes to the caller's list never reach the
     * rows.
     */
    private final List<AudioItem> items;
    /** Shuffled play order: row indices, a permutation of 0..size-1. */
    private int[] order;
    /**
     * -1 means no current track; otherwise a row index into items, independent of the shuffle
     * mode.
     */
    private int currentIndex = -1;

    Playlist(String id, String folder, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.items = new ArrayList<>(items);
        // Starts with the identity order, so switching to SHUFFLE before any shuffle() keeps the
        // natural order.
        order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // A non-empty list starts at row 0; an empty one keeps -1.
        if (!this.items.isEmpty()) {
            currentIndex = 0;
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indices, including -1, return null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * No range check: an invalid index makes getCurrentItem null, and the next call of next or
     * previous restarts from the first position in play order.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so with duplicate items the later copies are never found.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            String u = items.get(i).uri;
            // Rows with a null uri are skipped, and a null argument matches nothing, giving -1.
            if (u != null && u.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same logical playlist: the same id. */
    public boolean matches(Playlist other) {
        // Two playlists with null ids match each other.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The same instance. */
    public boolean isSame(Playlist other) {
        return this == other;
    }

    /** True if other is this list, or holds the same items in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int k = 0; k < size(); k++) {
            // Each side is read in its own play order, so the same rows under SHUFFLE and
            // SEQUENTIAL compare equal only when the shuffled order happens to be the identity.
            if (!AudioItem.areSame(getItem(rowAt(k)), other.getItem(other.rowAt(k)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a new random play order with the current row first, so the rest of the list follows
     * it. Rows and the shuffle mode are left alone.
     */
    public void shuffle() {
        int n = items.size();
        int[] next = new int[n];
        for (int i = 0; i < n; i++) {
            next[i] = i;
        }
        // Fisher-Yates: each position from the end swaps with a random position at or before it,
        // so every permutation is equally likely; an empty list gets an empty order.
        for (int i = n - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int t = next[i];
            next[i] = next[j];
            next[j] = t;
        }
        // The current row is swapped into position 0: from [2, 0, 3, 1] with current row 3 the
        // result is [3, 0, 2, 1]. With no valid current row the order stays fully random.
        if (isValidIndex(currentIndex)) {
            for (int i = 0; i < n; i++) {
                if (next[i] == currentIndex) {
                    next[i] = next[0];
                    next[0] = currentIndex;
                    break;
                }
            }
        }
        // The order is rebuilt whatever the shuffle mode; under SEQUENTIAL it is used once the
        // mode switches to SHUFFLE.
        order = next;
    }

    /**
     * Steps back in play order. Before the first track it wraps to the last unless the repeat mode
     * is OFF, where it stays.
     */
    public void previous() {
        int n = items.size();
        if (n == 0) {
            currentIndex = -1;
        } else if (!isValidIndex(currentIndex)) {
            // With no valid current row, stepping back lands on the first position instead.
            currentIndex = rowAt(0);
        } else {
            // Example under SHUFFLE with order [3, 0, 2, 1]: current row 0 sits at position 1, so
            // previous makes row 3 current; from row 3 at position 0 it wraps to row 1 unless
            // repeat is OFF.
            int pos = positionOf(currentIndex);
            if (pos > 0) {
                currentIndex = rowAt(pos - 1);
            } else if (repeatMode != RepeatMode.OFF) {
                currentIndex = rowAt(n - 1);
            }
        }
    }

    /**
     * Steps forward in play order. ONE_TRACK keeps the track for an AUTOMATIC advance. After the
     * last track ALL_TRACKS wraps (so does a MANUAL step under ONE_TRACK); otherwise an AUTOMATIC
     * advance leaves no current index (-1, the end of the list) and a MANUAL one stays.
     */
    public void next(AdvanceType type) {
        int n = items.size();
        if (n == 0) {
            currentIndex = -1;
            return;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = rowAt(0);
            return;
        }
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        }
        int pos = positionOf(currentIndex);
        // Example, SEQUENTIAL, three rows, current row 2: ALL_TRACKS, or ONE_TRACK with MANUAL, go
        // to row 0; OFF with AUTOMATIC gives -1; OFF with MANUAL stays at 2.
        if (pos + 1 < n) {
            currentIndex = rowAt(pos + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS || repeatMode == RepeatMode.ONE_TRACK) {
            currentIndex = rowAt(0);
        } else if (type == AdvanceType.AUTOMATIC) {
            // -1 is also what makes a following next or previous start again from the first
            // position.
            currentIndex = -1;
        }
    }

    /** Row at a position of the play order of the current shuffle mode. */
    private int rowAt(int position) {
        // Precondition: position in 0..size-1; order always has size() entries, so SHUFFLE never
        // indexes past it.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Under SEQUENTIAL positions equal rows. Under SHUFFLE a valid row is always found because
     * order is a permutation; -1 comes only for a row outside 0..size-1.
     */
    private int positionOf(int row) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return row;
        }
        for (int k = 0; k < order.length; k++) {
            if (order[k] == row) {
                return k;
            }
        }
        return -1;
    }

    /**
     * True if any entry of the track arrays is a remote playlist; false if none is or an array is
     * missing.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        try {
            Resources res = context.getResources();
            // The types array may be shorter than files; at() supplies "" for missing entries and
            // AudioItem.Type.parse decides from the file alone.
            String[] types = res.getStringArray(typesResId);
            String[] files = res.getStringArray(filesResId);
            for (int i = 0; i < files.length; i++) {
                if (AudioItem.Type.parse(at(types, i), files[i]) == AudioItem.Type.PLAYLIST) {
                    return true;
                }
            }
        } catch (Resources.NotFoundException e) {
            return false;
        }
        return false;
    }

    /** Called before the identity tests of the service sync; there is nothing to check. */
    public static void verify() {
    }

    private static String at(String[] array, int i) {
        // Missing, null or out-of-range entries read as "", so arrays of different lengths or a
        // null array never throw here.
        return array != null && i < array.length && array[i] != null ? array[i] : "";
    }

    /**
     * Builds a Playlist: on the activity side from the track arrays at once (withTracks), on the
     * manager's worker thread by fetching the remote playlists of the arrays (expand).
     */
    public static class PlaylistExpander {
        /**
         * Lifecycle of one expander: PENDING until expand starts, RUNNING during it, then FINISHED
         * or FAILED.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int FINISHED = 2;
        private static final int FAILED = 3;
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String folder;
        public String description;
        public String author;
        public String category;
        public String artwork;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * cancelled and state are volatile because another thread sets or reads them while expand
         * runs on the worker.
         */
        private volatile boolean cancelled;
        private volatile int state = PENDING;

        public PlaylistExpander(Context context) {
            // Nothing of the context is needed beyond the resources read in withTracks.
            this.folder = "";
        }

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /** Appends one item per entry of the four arrays; no network. */
        public PlaylistExpander withTracks(Context context, int filesResId, int titlesResId,
                                           int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            // files decides the count; titles, descriptions and types shorter than it yield "".
            // withTracks leaves state PENDING, so build() afterwards never returns null.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Type.parse(at(types, i), files[i])));
            }
            return this;
        }

        /**
         * Worker thread: adds each entry, replacing a remote playlist by its entries. Stops at a
         * cancel; any failure marks the expander failed, so build() returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = RUNNING;
            boolean failed = false;
            int count = files != null ? files.length : 0;
            // The loop ends at the first failure or a cancel; items appended so far stay in the
            // expander.
            for (int i = 0; i < count && !cancelled && !failed; i++) {
                String file = at(files, i);
                AudioItem.Type type = AudioItem.Type.parse(at(types, i), file);
                if (type == AudioItem.Type.PLAYLIST) {
                    try {
                        fetchM3u(file, at(titles, i), at(descriptions, i));
                    } catch (IOException | RuntimeException e) {
                        // An exception while cancelled is not counted as a failure, so a cancelled
                        // expand ends FINISHED and build() still returns the items gathered before
                        // the cancel.
                        failed = !cancelled;
                    }
                } else {
                    items.add(new AudioItem(file, at(titles, i), at(descriptions, i), type));
                }
            }
            state = failed ? FAILED : FINISHED;
            return this;
        }

        /**
         * Adds the entries of an M3U list: each non-comment line is a URL (relative ones resolve
         * against the list's URL), titled by the #EXTINF line before it, else by the entry's title.
         */
        private void fetchM3u(String url, String title, String description) throws IOException {
            // The URL is trimmed first; a malformed one throws MalformedURLException, an
            // IOException, which marks the expand failed.
            URL base = new URL(url.trim());
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                // Entries are collected apart and appended only after the whole list is read, so a
                // list cut off by an error or a cancel adds none of its entries.
                List<AudioItem> entries = new ArrayList<>();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), UTF_8));
                try {
                    String extinfTitle = null;
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (cancelled) {
                            return;
                        }
                        // Removes a byte order mark, which would otherwise keep a first line
                        // "#EXTM3U" or "#EXTINF" from being recognised.
                        line = line.replace("\uFEFF", "").trim();
                        if (line.isEmpty()) {
                            continue;
                        }
                        if (line.startsWith("#")) {
                            // Case-insensitive #EXTINF: prefix; the title is everything after the
                            // first comma, so "#EXTINF:215,Artist - Song" gives "Artist - Song".
                            // Other comment lines leave a pending title in place.
                            if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                                int comma = line.indexOf(',');
                                extinfTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                            }
                            continue;
                        }
                        // Relative lines resolve against the list's own URL: "b.mp3" in a list at
                        // /lists/a.m3u becomes /lists/b.mp3 on the same host. A line that cannot
                        // form a URL throws and fails the expand.
                        String entryUri = new URL(base, line).toString();
                        String entryTitle = extinfTitle != null && !extinfTitle.isEmpty() ? extinfTitle : title;
                        entries.add(new AudioItem(entryUri, entryTitle, description, AudioItem.Type.REMOTE_FILE));
                        // The #EXTINF title applies to the next entry only.
                        extinfTitle = null;
                    }
                } finally {
                    reader.close();
                }
                items.addAll(entries);
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null after a failed expand. */
        public Playlist build() {
            // Only FAILED yields null; PENDING, RUNNING and FINISHED all build from the items
            // collected so far.
            if (state == FAILED) {
                return null;
            }
            // The Playlist copies the list, so later additions to this expander do not reach it.
            Playlist playlist = new Playlist(id, folder, items);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            // The new playlist starts at row 0, so shuffle() keeps row 0 first and shuffles the
            // rest.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isPending() {
            return state == PENDING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's private storage.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Written by the thread that calls open or save; another thread cancels by setting it to
         * CANCELLED directly, which open checks between steps.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** Save time in ms since the epoch, read from the file by open. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads and parses the file. FileNotFoundException when it is missing, IOException when it
         * is corrupt; returns early, leaving CANCELLED, when another thread cancels.
         */
        public void open(Context context, String filename) throws IOException {
            // A loader cancelled before open starts reads nothing and leaves playlist and
            // timestamp as they were.
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                String text;
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int n;
                    // Cancellation is checked after each 8 KiB chunk; read returns 0 only for a
                    // zero-length buffer, so > 0 ends the loop only at end of stream.
                    while ((n = in.read(chunk)) > 0) {
                        if (state == LoadState.CANCELLED) {
                            return;
                        }
                        buffer.write(chunk, 0, n);
                    }
                    text = new String(buffer.toByteArray(), UTF_8);
                } finally {
                    in.close();
                }
                if (state == LoadState.CANCELLED) {
                    return;
                }
                // Malformed JSON, a missing timestamp or items key, a bad enum name or a bad order
                // array throws here or in fromJson, and the catch below turns it into IOException.
                JSONObject json = new JSONObject(text);
                long time = json.getLong("timestamp");
                Playlist parsed = fromJson(json);
                if (state == LoadState.CANCELLED) {
                    return;
                }
                // timestamp and playlist change together, and only after a full parse with no
                // cancel seen.
                timestamp = time;
                playlist = parsed;
                state = LoadState.FINISHED;
            } catch (JSONException | RuntimeException e) {
                // A cancel during the read keeps CANCELLED, but the exception is still thrown to
                // the caller.
                if (state != LoadState.CANCELLED) {
                    state = LoadState.FAILED;
                }
                throw new IOException("Corrupt playlist file " + filename, e);
            } catch (IOException e) {
                if (state != LoadState.CANCELLED) {
                    state = LoadState.FAILED;
                }
                throw e;
            }
        }

        /** The playlist parsed by open, or null if open did not finish. */
        public Playlist read(Context context) {
            // Returns whatever playlist is held: the constructor's until a finished open replaces
            // it. The context is not used.
            return playlist;
        }

        /**
         * Writes the playlist with timestamp = now to a temporary file, then renames it over the
         * file. A CANCELLED state does not stop a save.
         */
        public void save(Context context, String filename) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            state = LoadState.RUNNING;
            try {
                // The time is taken before writing, so the file and the field hold the same value.
                timestamp = System.currentTimeMillis();
                byte[] data = toJson(playlist, timestamp).toString().getBytes(UTF_8);
                String tempName = filename + ".tmp";
                OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                    out.flush();
                    // Syncing before the rename forces the data to the device, so the renamed file
                    // is not left with only buffered content.
                    if (out instanceof FileOutputStream) {
                        ((FileOutputStream) out).getFD().sync();
                    }
                } finally {
                    out.close();
                }
                File temp = context.getFileStreamPath(tempName);
                // The target is only ever replaced by a rename of the complete, synced temporary
                // file.
                if (!temp.renameTo(context.getFileStreamPath(filename))) {
                    temp.delete();
                    throw new IOException("Could not rename " + tempName + " to " + filename);
                }
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                // The rename failure above also lands here, so state becomes FAILED; deleting a
                // temporary file that is already gone just returns false.
                context.deleteFile(filename + ".tmp");
                throw e;
            }
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so null fields are simply absent
            // from the file; string() reads absent keys back as null.
            json.put("timestamp", timestamp);
            json.put("id", p.id);
            json.put("folder", p.folder);
            json.put("description", p.description);
            json.put("author", p.author);
            json.put("category", p.category);
            json.put("artwork", p.artwork);
            json.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
            json.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
            // currentIndex and order are saved as row indices whatever the shuffle mode, so a
            // reloaded list resumes the same shuffled sequence.
            json.put("currentIndex", p.currentIndex);
            JSONArray order = new JSONArray();
            for (int row : p.order) {
                order.put(row);
            }
            json.put("order", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("type", item.type != null ? item.type.name() : null);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        /** Throws JSONException, or IllegalArgumentException for a bad name, on corrupt content. */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                String typeName = string(o, "type");
                // An unknown type name makes valueOf throw IllegalArgumentException, which open
                // reports as a corrupt file; a null type stays null.
                AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                        typeName != null ? AudioItem.Type.valueOf(typeName) : null);
                item.artist = string(o, "artist");
                item.album = string(o, "album");
                item.year = string(o, "year");
                items.add(item);
            }
            Playlist p = new Playlist(string(json, "id"), string(json, "folder"), items);
            p.description = string(json, "description");
            p.author = string(json, "author");
            p.category = string(json, "category");
            p.artwork = string(json, "artwork");
            String shuffle = string(json, "shuffleMode");
            String repeat = string(json, "repeatMode");
            p.shuffleMode = shuffle != null ? ShuffleMode.valueOf(shuffle) : ShuffleMode.SEQUENTIAL;
            p.repeatMode = repeat != null ? RepeatMode.valueOf(repeat) : RepeatMode.OFF;
            int current = json.optInt("currentIndex", -1);
            // An index outside the rows, or a missing one, becomes -1.
            p.currentIndex = p.isValidIndex(current) ? current : -1;
            JSONArray order = json.optJSONArray("order");
            // An order of the wrong length is ignored and the identity order from the constructor
            // kept.
            if (order != null && order.length() == items.size()) {
                int[] rows = new int[order.length()];
                List<Integer> seen = new ArrayList<>();
                for (int k = 0; k < rows.length; k++) {
                    rows[k] = order.getInt(k);
                    seen.add(rows[k]);
                }
                Collections.sort(seen);
                // After sorting, a permutation of n rows reads 0..n-1: [2, 0, 1] passes, while [0,
                // 0, 2] fails at k = 1.
                for (int k = 0; k < rows.length; k++) {
                    if (seen.get(k) != k) {
                        throw new JSONException("order is not a permutation of the items");
                    }
                }
                p.order = rows;
            }
            return p;
        }

        private static String string(JSONObject o, String key) throws JSONException {
            // isNull is true for both a missing key and JSON null, so neither throws.
            return o.isNull(key) ? null : o.getString(key);
        }
    }
}
