/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step's PlaylistStatus in shared preferences and announces outcomes through
 * LocalBroadcastManager. A LOAD reads a file through PlaylistLoader and, if it is fresh enough,
 * makes it the static current playlist. An EXPAND builds a new playlist from the current one's
 * metadata plus string-array resources, and may then save it. A SAVE writes the current playlist.
 * Other components follow progress through the static readStatus helpers, and a CANCEL intent sets
 * flags in onStartCommand on the main thread that the worker checks after each long step.
 */
package com.lantaro.ib;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on its worker thread
 * and reports the results through local broadcasts.
 */
public class Audio616149_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that updateStatus writes and readStatus reads; the status is
     * kept under the key "STATUS".
     */
    public static final String PREFS_NAME = "com.lantaro.ib.Audio616149.PlaylistManager";

    public static final String ACTION_LOAD = "com.lantaro.ib.Audio616149.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.lantaro.ib.Audio616149.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.lantaro.ib.Audio616149.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.lantaro.ib.Audio616149.PlaylistManager.action.CANCEL";

    /**
     * The extra keys use a prefix without the Audio616149 segment, so getPrefix matches the action
     * and broadcast names but not these.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.lantaro.ib.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.lantaro.ib.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.lantaro.ib.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.lantaro.ib.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.lantaro.ib.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantaro.ib.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantaro.ib.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantaro.ib.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.lantaro.ib.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.lantaro.ib.Audio616149.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lantaro.ib.Audio616149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.lantaro.ib.Audio616149.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lantaro.ib.Audio616149.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.lantaro.ib.Audio616149.PlaylistManager.broadcast.ERROR";


    /** The current playlist.  Valid until replaced with another. */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value passed to updateStatus; it is volatile because onDestroy reads it on
     * the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent on the main thread and read by the worker; nothing clears it, so
     * it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader was created last, by loadPlaylist or savePlaylist, so onDestroy and
     * CANCEL can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate, so every broadcast depends on the service having been created first.
     */
    private LocalBroadcastManager broadcaster;

    public Audio616149_PlaylistManager() {
        super("Audio616149_PlaylistManager");
    }


    /**
     * The maximum age is 0, and loadPlaylist checks age only when it is above 0, so a load started
     * with this intent never reports STALE, unlike the one-day default used when the extra is
     * absent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio616149_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns the read playlist, or null if the loader was cancelled or failed (status left at
     * LOADING), the file is stale (STALE), missing (NOT_FOUND) or unreadable (ERROR_LOADING); on
     * success it sets FRESH and notifies AudioService before returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader != null) {
            try {
                // The clock is read before open, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                fileLoader.open(this, filename);
                if (fileLoader.isCancelled() || fileLoader.isFailed()) {
                    return null;
                }

                long age = now - fileLoader.timestamp;
                // For example, with the one-day limit of 86400000 and a file stamped 90000000 ms
                // before now, age exceeds the limit and the load stops as STALE; a timestamp later
                // than now gives a negative age and is also treated as stale.
                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = fileLoader.read(this);

                updateStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException ex) {
                updateStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Wraps the playlist in a new PlaylistLoader and writes it. Success sets SAVED and sends
     * PLAYLIST_SAVED with the filename, while a null playlist, a null or empty filename, or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }

            try {
                fileLoader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                // Returning here keeps a successful save from reaching the error path below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Stores the status in shared preferences so that it can be read back with readStatus().
     */
    private void updateStatus(PlaylistStatus stat) {
        status = stat;

        // The same file and mode as readStatus. commit() is synchronous, so the
        // status is stored before any broadcast that follows.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", stat.name());
                editor.commit();
            }
        }
    }


    /**
     * Carries the current status name so receivers can tell which step failed; the filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }


    /**
     * Static, so it is shared by every caller and service instance; it is replaced only by a
     * successful LOAD or EXPAND, or by setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Returns UNKNOWN when no status has been stored; the stored string must be a PlaylistStatus
     * constant name, as updateStatus writes it, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }


    /**
     * Common prefix of the action and broadcast names above.
     */
    public static String getPrefix() {
        return "com.lantaro.ib.Audio616149.PlaylistManager.";
    }


    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }


    /**
     * These checks read the committed status, so they answer from the worker's last step without
     * holding a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus stat = readStatus(cw);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus stat = readStatus(cw);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // If this service is destroyed while loading or expanding a playlist,
        // abort the work to save resources.
        if (status != PlaylistStatus.SAVING) {
            // A loader is left to finish during SAVING so a save in progress is not cut off; in
            // any other state a running or pending loader is marked CANCELLED.
            if (fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())) {
                fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * A CANCEL intent sets the cancelled flag, cancels the loader and the expander
     * and stops the service.  Every intent is then handed on to the IntentService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can reach a load or
        // expansion already running on the worker; the CANCEL intent is still handed on and does
        // nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Each action stores an in-progress status first and ends with at least one broadcast:
        // success, PLAYLIST_NOT_LOADED, SAVED or ERROR.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age: one day
                final long  maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loading because a CANCEL can arrive mid-load; CANCELLED_LOADING
                // overrides whatever status loadPlaylist set, and an expander cancelled by an
                // earlier EXPAND also counts.
                if (cancelled ||
                        (fileLoader != null && fileLoader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Without cancellation, a null result sends NOT_LOADED with the status
                // loadPlaylist left, such as STALE or NOT_FOUND, or LOADING if the loader failed.
                if (playlist == null) {
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoaded);
                    return;
                }

                Intent success = new Intent();
                success.setAction(BROADCAST_PLAYLIST_LOADED);
                success.addCategory(Intent.CATEGORY_DEFAULT);

                // The current playlist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist see the new one.
                currentPlaylist = playlist;

                success.putExtra(EXTRA_FILENAME, filename);
                success.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(success);

            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the current playlist, so a LOAD must have succeeded earlier or
                // setCurrentPlaylist must have been called.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist;
                Resources res;
                // Each resource id defaults to 0 when its extra is missing and is passed straight
                // to getStringArray, so callers must supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the extra set and a non-empty filename; a null filename passes this
                // test and is then rejected by savePlaylist as ERROR_SAVING.
                final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                expandedPlaylist = null;
                // A CANCEL that arrived before this intent was dequeued stops the expansion before
                // any resources are read.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The expander takes the current playlist's metadata, and
                            // expand then adds the tracks from the resource arrays.
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.artwork = playlist.artwork;

                            // expand runs synchronously, and onDestroy or CANCEL may cancel the
                            // expander during it, which the check below catches.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                if (expandedPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the current playlist is swapped and the
                    // broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        // Announce the expanded playlist.
                        Intent success = new Intent();
                        success.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        success.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist becomes current, so a later SAVE writes the
                        // expanded version.
                        currentPlaylist = expandedPlaylist;
                        success.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(success);
                    }

                    if (saveAfterExpand) {
                        // The save's own status and broadcast follow EXPANDED, so receivers get
                        // the expansion result first.
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid, and ERROR_SAVING
                // otherwise.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

}
