/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step also writes a PlaylistStatus name
 * to private shared preferences, which the static isLoading, isSaving and isExpanding helpers read
 * back from any component. The static current playlist links the requests: a successful load
 * stores it, an expand reads it and replaces it with the expanded copy, and a save writes it to a
 * file. Cancel requests are caught in onStartCommand on the main thread, which flags the service
 * and cancels the active loader or expander while the worker is still busy.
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

public class Audio616144_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.lantaro.ib.Audio616144.PlaylistManager.";
    /**
     * ACTION_PREFIX is a constant expression, so it already holds its value when these later
     * static initialisers call getActionPrefix.
     */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";
    private static final String BROADCAST_ACTION_PREFIX =
            getActionPrefix() + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX = "com.lantaro.ib.PlaylistManager.";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    /**
     * Drops the trailing dot from the action prefix, giving
     * "com.lantaro.ib.Audio616144.PlaylistManager" as the preferences file name.
     */
    private static final String PREFS_NAME =
            getActionPrefix().substring(0, getActionPrefix().length() - 1);
    private static final String PREFS_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * These volatile fields are written on the worker thread and read or changed on the main
     * thread by onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives each service instance and is shared with callers of
     * setLoadedPlaylist and getLoadedPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio616144_PlaylistManager() {
        super("Audio616144_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is read.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD, null, packageContext, Audio616144_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the read playlist or null; on null the status tells why, except after a cancelled or
     * failed open, which leaves the status untouched (LOADING when called from onHandleIntent).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The clock is read before open, so time spent opening does not count toward the
                // age.
                long now = System.currentTimeMillis();
                store.open(this, filename);
                if (store.isCancelled() || store.isFailed()) {
                    return null;
                }
                long age = now - store.timestamp;
                // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
                // age exceeds the limit and the result is STALE; a timestamp after now gives a
                // negative age and is also STALE.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = store.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, falling back to UNKNOWN when the key was never
     * written; setStatus stores status.name(), which valueOf maps back to the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (settings != null
                && settings.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // broadcast
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps the success path from reaching the error tail below, which
                // an IOException falls through to.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so a getStatus call made after this returns already sees
        // the new value. Callers set the status before broadcasting, because broadcastError and
        // the not-loaded broadcast copy this field.
        this.status = status;
        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever the caller set just before, such as ERROR_SAVING or
        // CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so every broadcast path on the worker thread, which runs after onCreate,
        // has a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled; a running or pending expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING
                && store != null
                && (store.isRunning() || store.isPending())) {
            store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist loadedPlaylist = null;
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted before any work so isLoading reports true for the whole load.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86,400,000 ms, one day; createLoadIntent passes
                // 0, which disables the check.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals wins over a result, so a playlist read just
                    // before a cancel is discarded and CANCELLED_LOADING is reported.
                    if (cancelled
                            || (store != null
                            && store.isCancelled())
                            || (expander != null
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes the static current playlist before the
                            // broadcast goes out, so receivers can fetch it with
                            // getLoadedPlaylist.
                            setLoadedPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename is treated as a load error without touching
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works from the playlist stored by the last successful load or expand;
                // with none, ERROR_EXPANDING is broadcast with no filename or id.
                loadedPlaylist =
                        getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;
                    final Playlist basePlaylist = loadedPlaylist;
                    // These resource ids name the string arrays for files, titles, descriptions
                    // and track types handed to expand.
                    final int filesResID = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist later receives null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)
                                    && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;
                    // A cancel that arrived before expanding starts stops here with
                    // CANCELLED_EXPANDING and the base playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(
                                    basePlaylist.id, basePlaylist.folder);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResID);
                                String[] titles = r.getStringArray(titlesResID);
                                String[] descriptions = r.getStringArray(descriptionsResID);
                                String[] trackTypes = r.getStringArray(trackTypesResID);
                                // The expander starts from the base playlist's id and folder and
                                // copies its description, author, category and artwork before
                                // building the expanded playlist.
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.description = basePlaylist.description;
                                currentExpander.author = basePlaylist.author;
                                currentExpander.category = basePlaylist.category;
                                currentExpander.artwork = basePlaylist.artwork;
                                playlist = currentExpander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancelled expander overrides any playlist it produced.
                    if ((expander != null
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also becomes the
                        // static current playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving moves the status on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING, after the expanded broadcast has already gone out.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // A null result, for instance when getResources returned null, is reported
                        // as ERROR_EXPANDING with the base id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes the current static playlist to the filename extra; savePlaylist rejects a
                // missing playlist or filename with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                loadedPlaylist = getLoadedPlaylist();
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(Audio616144_PlaylistManager.EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
				/*
				 * Handled directly in onStartCommand()
				 */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it, so a
        // cancel reaches a loader or expander the worker thread is still running.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag stays set for this instance, so later load and expand requests it
                // handles are reported as cancelled.
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels again anything still running; the
                // cancel intent itself still goes to super and reaches onHandleIntent, where it
                // does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
