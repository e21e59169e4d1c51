/*
 * A background service that loads, expands and saves the shared playlist, taking LOAD, EXPAND and
 * SAVE intents one at a time in the order they arrive. Each step records its progress through
 * setStatus, which keeps the status both in memory and in private shared preferences, so the
 * static isLoading, isExpanding and isSaving queries can read it from any context. Results go out
 * as local broadcasts carrying the filename, playlist id or status name. CANCEL is handled in
 * onStartCommand as soon as it arrives: it sets volatile flags that the queued load or expand work
 * checks once its step returns.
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

public class Audio616143_PlaylistManager extends IntentService {
    /**
     * Kept by the class rather than by one service instance, so an EXPAND or SAVE works on
     * whatever the last LOAD, EXPAND or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by CANCEL in onStartCommand while the queued work runs on another thread, so the flags
     * and task fields are volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private LocalBroadcastManager broadcaster;

    /**
     * The name given to IntentService names its worker thread; the status starts UNKNOWN in memory
     * only, while the stored status stays as it was.
     */
    public Audio616143_PlaylistManager() { super("Audio616143_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        // The max age of 0 turns off the age check in loadPlaylist; an intent without this extra
        // gets the one-day default (86400000 ms) read in onHandleIntent instead.
        Intent intent = new Intent("com.lantaro.ib.Audio616143.PlaylistManager.action.LOAD", null, ctx, Audio616143_PlaylistManager.class);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null when the file is stale, missing, unreadable, cancelled or
     * failed. A cancelled or failed open returns null with no new status, so the status stays
     * LOADING for onHandleIntent to judge.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        PlaylistStatus playlistStatus;
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                long currentTime = System.currentTimeMillis();
                fileTask.open(this, filename);
                if (!fileTask.isCancelled() && !fileTask.isFailed()) {
                    long fileAge = currentTime - fileTask.timestamp;

                    // a positive maximum age rejects files from the future or older than it
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = fileTask.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the playlist before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                return playlist;
            }
            catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playlistStatus);
        }
        return playlist;
    }

    /**
     * Reads the status stored by setStatus and gives UNKNOWN when none was ever stored. A stored
     * string that is not a constant name makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sprefs = ctx.getSharedPreferences("com.lantaro.ib.Audio616143.PlaylistManager", Context.MODE_PRIVATE);
        if (sprefs != null && sprefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sprefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Every action and broadcast name used here begins with this prefix; the extra keys use a
     * different prefix and do not.
     */
    public static String getActionPrefix() {
        return "com.lantaro.ib.Audio616143.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist, a null or empty filename or an IOException from save all end in
     * ERROR_SAVING and an error broadcast. SAVING is only set once the arguments pass the check.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask == null) return;
            try {
                fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.lantaro.ib.Audio616143.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcast);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit writes the preference at once and blocks, which is why it runs on the worker thread;
     * the in-memory copy is what broadcastError and the NOT_LOADED broadcast report.
     */
    private void setStatus(PlaylistStatus ps) {
        status = ps;
        final SharedPreferences sprefs = getSharedPreferences("com.lantaro.ib.Audio616143.PlaylistManager", Context.MODE_PRIVATE);
        if (sprefs != null) {
            SharedPreferences.Editor prefsEditor = sprefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", ps.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the failure status before calling this. The
     * filename and playlist id are only added when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lantaro.ib.Audio616143.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.lantaro.ib.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.lantaro.ib.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or an expand is in progress, since both report through LOADING and
     * EXPANDING.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = getStatus(ctx);
        if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * True for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = getStatus(ctx);
        if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled, but only when the status is not SAVING,
        // so a save in progress is not flagged.
        if (status != PlaylistStatus.SAVING
                && fileTask != null
                && (fileTask.isRunning() || fileTask.isPending())) {
            fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expandTask != null
                && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lantaro.ib.Audio616143.PlaylistManager.action.LOAD".equals(action)) {
                String filename;
                Playlist playlist;
                Intent broadcast;
                // LOADING is stored before the filename is checked, so status readers see the
                // request as soon as it starts.
                this.setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.lantaro.ib.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                playlist = this.loadPlaylist(filename, maxAge);
                // Checked after the load returns: a CANCEL that arrived during it wins over any
                // result, and the loaded playlist is then dropped without being stored in
                // currentPlaylist.
                if (cancelled
                        || (fileTask != null && fileTask.isCancelled())
                        || (expandTask != null && expandTask.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction("com.lantaro.ib.Audio616143.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The static current playlist is replaced only on success, so a failed
                        // load keeps the earlier one for later EXPAND or SAVE intents.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.lantaro.ib.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    broadcast = new Intent();
                    broadcast.setAction("com.lantaro.ib.Audio616143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // The status carried here tells the receiver why: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the open failed without an exception.
                    broadcast.putExtra("com.lantaro.ib.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else if ("com.lantaro.ib.Audio616143.PlaylistManager.action.EXPAND".equals(action)) {
                Intent broadcast;
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                boolean save = false;
                String filename = null;
                // The id is kept before expanding so cancel and error broadcasts can name the
                // source playlist even when no expanded playlist is built.
                String playlistid = playlist.id;
                // Resource ids default to 0, and none of the four is checked before
                // getStringArray, so the sender must supply all four.
                int filesResId = intent.getIntExtra("com.lantaro.ib.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.lantaro.ib.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descResId = intent.getIntExtra("com.lantaro.ib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("com.lantaro.ib.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, so with SAVE_AFTER_EXPANDING set savePlaylist
                // is still called and ends in ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra("com.lantaro.ib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    save = true;
                }
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] types = null;

                Playlist expanded = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        this.expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if (this.expandTask != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descResId);
                            types = resources.getStringArray(typesResId);
                            // The expander takes the author, description, category and artwork of
                            // the current playlist, so the expanded playlist keeps that metadata.
                            this.expandTask.author = playlist.author;
                            this.expandTask.description = playlist.description;
                            this.expandTask.category = playlist.category;
                            this.expandTask.artwork = playlist.artwork;

                            expanded = this.expandTask.expand(files, titles, descriptions, types).build();
                        }
                    }
                }

                // A CANCEL during expand overrides the result even if a playlist was built, and
                // currentPlaylist is left as it was.
                if (this.expandTask != null
                        && this.expandTask.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistid);
                    return;
                }

                if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist; currentPlaylist is replaced
                    // with it just below.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        broadcast = new Intent();
                        broadcast.setAction("com.lantaro.ib.Audio616143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        broadcast.putExtra("com.lantaro.ib.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // With save, the status moves on from EXPANDED to SAVING and then SAVED or
                    // ERROR_SAVING, and PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
                    if (save) {
                        this.savePlaylist(expanded, filename);
                        return;
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistid);
                }
            } else {
                if ("com.lantaro.ib.Audio616143.PlaylistManager.action.SAVE".equals(action)) {
                    String filename;
                    // SAVING is stored before savePlaylist runs, so even a save rejected for a
                    // null playlist or filename shows SAVING briefly before ERROR_SAVING.
                    this.setStatus(PlaylistStatus.SAVING);
                    Playlist playlist = currentPlaylist;
                    filename = intent.getStringExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME");
                    this.savePlaylist(playlist, filename);
                    return;
                }
                // cancelling is handled in onStartCommand
                if ("com.lantaro.ib.Audio616143.PlaylistManager.action.CANCEL".equals(action));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread as the intent arrives, before it reaches the queue, so
            // a load or expand already running sees the flags; stopSelf then ends the service and
            // onDestroy cancels whatever task is still marked running or pending.
            if ("com.lantaro.ib.Audio616143.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                this.stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on and queued for onHandleIntent, which
        // does nothing with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
