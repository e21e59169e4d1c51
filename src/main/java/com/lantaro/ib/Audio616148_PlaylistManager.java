/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job by action strings built from getActionPrefix. Each job records its progress
 * through setStatus, which keeps the status in a field and writes its name to private
 * SharedPreferences, so the static readStatus, isLoading, isExpanding and isSavingOrExpanding
 * helpers can query it from any Context. Results go out as local broadcasts, and a successful load
 * or expand also replaces the static currentPlaylist, which a later expand or save reads. A CANCEL
 * intent is handled in onStartCommand on the main thread: it flags the running loader or expander,
 * and the worker thread checks that flag after the loader or expander call returns.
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
 * An {@link IntentService} subclass for handing asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio616148_PlaylistManager extends IntentService {
    /**
     * Preference file that holds the persisted status under the key STATUS; setStatus writes it
     * and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.lantaro.ib.Audio616148.PlaylistManager";
    /**
     * Prefix for extra keys. Unlike getActionPrefix it lacks the Audio616148 part, so senders and
     * receivers must use this exact string for extras.
     */
    private static final String EXTRA_PREFIX = "com.lantaro.ib.PlaylistManager.";
    /**
     * Static, so the last loaded or expanded playlist outlives a single service instance;
     * onHandleIntent replaces it only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy read and change them on the
     * main thread while onHandleIntent may be running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    /**
     * Only ever set to true, in onStartCommand, so it stays set for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses the name passed to super for its worker thread.
     */
    public Audio616148_PlaylistManager() {
        super("Audio616148_PlaylistManager");
        // Starts as UNKNOWN in memory only; nothing is written to preferences until the first
        // setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request for the given file. The max age is set to 0, which loadPlaylist treats
     * as no age limit, so the saved playlist is read however old it is; intents without this extra
     * get a 24-hour limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audio616148_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        loadIntent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Opens the file and reads it only if its stored timestamp is fresh enough. Returns null on
     * cancel, loader failure, staleness, a missing file or an IO error. On cancel or loader
     * failure no status is set here, so the LOADING status set by onHandleIntent remains.
     */
    private Playlist loadPlaylist(String filename,
                                         long maxStaleDuration) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before open, so the age is measured from when this load started.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.isFailed()) {
                        long playlistAge = now - loader.timestamp;
                        // Example: with maxStaleDuration 86400000 and a timestamp 3600000 ms old,
                        // the age is in range and the playlist is read. At 90000000 ms old, or
                        // with a timestamp later than now (negative age), the status becomes
                        // STALE. A limit of 0 or less skips the check.
                        if (maxStaleDuration <= 0
                                || (playlistAge >= 0
                                && playlistAge <= maxStaleDuration)) {
                            playlist = loader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told about the playlist before onHandleIntent sets
                            // currentPlaylist and broadcasts.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus and falls back to UNKNOWN when the key has never
     * been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String statusStr =
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                final PlaylistStatus readStatus = PlaylistStatus.valueOf(statusStr);
                if (readStatus != null) {
                    status = readStatus;
                }
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.lantaro.ib.Audio616148.PlaylistManager.";
    }

    /**
     * Lets other code in the package replace the shared playlist that EXPAND and SAVE start from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader built around it. On success it sets SAVED and
     * broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or
     * an IOException all end at ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        if (playlist != null && filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigning the shared loader field lets onStartCommand reach this save; onDestroy
            // leaves the loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME",
                        filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here keeps the success path from reaching the error status and
                // broadcast below.
                return;
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, then the name is stored with commit, which writes synchronously,
     * so a readStatus call from another component right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast carrying the current status name, so callers must call setStatus
     * before this. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * isExpanding, isLoading and isSavingOrExpanding all read the persisted status rather than the
     * instance field, so they work from any Context without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        final PlaylistStatus status = readStatus(context);
        if (status != null) {
            expanding = status == PlaylistStatus.EXPANDING;
        }
        return expanding;
    }

    static boolean isLoading(ContextWrapper context) {
        boolean loading = false;
        final PlaylistStatus status = readStatus(context);
        if (status != null) {
            // EXPANDING counts as loading too, so this is true during both LOAD and EXPAND jobs.
            loading = status == PlaylistStatus.LOADING ||
                    status == PlaylistStatus.EXPANDING;
        }
        return loading;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;
        final PlaylistStatus status = readStatus(context);
        if (status != null) {
            savingOrExpanding = status == PlaylistStatus.SAVING ||
                    status == PlaylistStatus.EXPANDING;
        }
        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager is set here because onCreate runs before any job, and every result and error
        // path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader keeps running; otherwise a running or pending
        // load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING, checks the filename, loads, then reports exactly one outcome:
            // cancelled, loaded or not loaded.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // Defaults to 24 hours (86400000 ms) when the extra is absent; createLoadIntent
                // always supplies 0 instead.
                final long maxStaleDuration =
                        intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
                                86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxStaleDuration);
                // Cancellation is checked after loadPlaylist returns, so a cancel that arrives
                // mid-load means a playlist already read is neither stored as current nor
                // broadcast. The expander check also covers an expander left over from an earlier
                // EXPAND on this instance.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, so a failed load keeps the
                        // previous playlist for EXPAND and SAVE.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                        broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra tells receivers why the load failed: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader failed without an exception.
                    broadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                    broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the shared currentPlaylist, so a LOAD must have succeeded first,
                // or setCurrentPlaylist must have been called.
                final Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                final String playlistId = original.id;
                final int filesResId =
                        intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                final String filename =
                        intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // Saving after expansion is skipped for an empty filename. A missing filename
                // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX +
                                "extra.SAVE_AFTER_EXPANDING", false);
                // Only the cancelled flag is checked before work starts; a cancel during expansion
                // is caught by the expander check below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else if (original != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(original.id,
                                original.folder);
                        if (expander != null) {
                            final String[] allFiles = resources.getStringArray(filesResId);
                            final String[] allTitles = resources.getStringArray(titlesResId);
                            final String[] allDescriptions =
                                    resources.getStringArray(descriptionsResId);
                            final String[] allTrackTypes =
                                    resources.getStringArray(trackTypesResId);
                            // The original's metadata is copied onto the expander before expand
                            // and build produce the new playlist; id and folder were already
                            // passed to the constructor.
                            expander.description = original.description;
                            expander.author = original.author;
                            expander.category = original.category;
                            expander.artwork = original.artwork;
                            playlist = expander.expand(allFiles, allTitles, allDescriptions,
                                    allTrackTypes).build();
                        }
                    }
                }
                // playlistId was taken from the original before expansion, so error broadcasts
                // name the playlist that was being expanded.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, before currentPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() +
                                "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist here, before the optional save, means a later
                        // SAVE request writes the expanded version.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PREFIX +
                                "extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // When saving follows, the final persisted status is SAVED or ERROR_SAVING
                    // rather than EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes the shared currentPlaylist; savePlaylist sets SAVING again and
                // handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename =
                        intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * CANCEL can reach a job already running on the worker thread. The intent is still passed to
     * super, so the CANCEL is queued as well and reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null && (loader != null)) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests that the service stop; onDestroy then repeats the cancellation for any
                // loader or expander that is still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
