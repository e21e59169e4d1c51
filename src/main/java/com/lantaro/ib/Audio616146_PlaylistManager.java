/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatching on the intent action in onHandleIntent and reporting each outcome through local
 * broadcasts that carry the filename, playlist id or status. Every step records a PlaylistStatus
 * both in a field and in private shared preferences, so static helpers such as
 * isLoadingOrExpanding can answer from any context. The loaded or expanded playlist is kept in a
 * static field that expand and save read, so an expand or save needs an earlier load or a call to
 * setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread and passed
 * to the worker through volatile fields.
 */
package com.lantaro.ib;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lantaro.ib.Playlist.PlaylistExpander;
import com.lantaro.ib.Playlist.PlaylistLoader;
import com.lantaro.ib.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that manages the playlist.
 */
public class Audio616146_PlaylistManager extends IntentService {
	/** the action to use when loading a playlist */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = 
								getActionPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND_PLAYLIST = 
								getActionPrefix() + "action.EXPAND";

	public static final String BROADCAST_PREFIX = 
								getActionPrefix() + "broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
										+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/** the prefix of the intent extra keys */
	public static final String EXTRA_PREFIX = "com.lantaro.ib.PlaylistManager.extra.";

	/** the constant to use when specifying a filename. */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "FILENAME";
	/**
	 * Read as a long; 0 or less turns off the staleness check, and a load intent that lacks this
	 * extra gets the default given in onHandleIntent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
	        + "PLAYLIST_ID";
	public static final String EXTRA_DESC_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	/**
	 * Carries PlaylistStatus.name() in error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX
	                                        + "STATUS";
	/**
	 * Honoured only on an expand intent that also has a non-empty EXTRA_FILENAME.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
	        + "SAVE_AFTER_EXPANDING";

	/* Shared preferences */
	private static final String SHARED_PREFS_NAME = 
		"com.lantaro.ib.Audio616146.PlaylistManager";

	/**
	 * Key under which setStatus stores the status name and getStatus reads it back.
	 */
	private static final String SHARED_PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcaster;

	/** the last status set */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The current loader instance */
	private volatile PlaylistLoader loader;
	
	/** The current expander instance */
	private volatile PlaylistExpander expander;

	/**
	 * Static, so it outlives a single service instance; set after a successful load or expand and
	 * read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	/** whether a cancel request has been received */
	private volatile boolean cancelled;

	public Audio616146_PlaylistManager() {
		super("Audio616146_PlaylistManager");
	}

	/**
	 * Creates an intent to load the specified file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent aimed at this service; the max age of 0 written below means loads
		// started this way never report STALE.
		Intent result = new Intent(ACTION_LOAD, null, context,
				Audio616146_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Loads the playlist
	 * 
	 * @param filename
	 *            the name of the file
	 * @param maxAgeMillisecs
	 *            the maximum age of the stored playlist; a value of 0 or less
	 *            disables the age check
	 * @return null if the list could not be loaded or if it is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader == null)
			return playlist;
		try {
			// The time is taken before open, so the age is measured from the moment the load
			// began.
			long nowMillisecs = System.currentTimeMillis();
			loader.open(this, filename);
			// Neither case sets a status here, so status stays LOADING unless onHandleIntent later
			// records a cancel.
			if (loader.isCancelled() || loader.isFailed()) {
				return playlist;
			}
			// Example: with maxAgeMillisecs 1000 and a timestamp 1500 ms old, age 1500 > 1000
			// gives STALE; a timestamp in the future gives a negative age, also STALE; with
			// maxAgeMillisecs 0 neither test runs.
			long ageMillisecs = nowMillisecs - loader.timestamp;
			boolean isLoadedPlaylistStale = maxAgeMillisecs > 0 &&
			    (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs);
			if (isLoadedPlaylistStale) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			// read runs only after the age check has passed, so a stale file is never parsed.
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
	        AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND rather than as a load error; both cases
			// return null.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/** gets the last status stored in the prefs */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when nothing has been stored yet, such as before the first
		// setStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREF_STATUS))
			status = PlaylistStatus.valueOf(
					prefs.getString(SHARED_PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return "com.lantaro.ib.Audio616146.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {		
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING;
		// broadcastError leaves out the filename extra when it is null.
		if (playlist == null || filename == null || "".equals(filename))
		{
		    setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader built around the playlist goes into the shared field, which onDestroy leaves
		// alone while status is SAVING.
		loader = new PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			// Status is committed before the SAVED broadcast is sent, so a receiver calling
			// getStatus sees SAVED.
			setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
		    broadcaster.sendBroadcast(intent);
            return;
		} catch (IOException e) {
			e.printStackTrace();
		}
        // Reached only when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	/** sets the given status and commits the key and value to the prefs */
	private void setStatus(PlaylistStatus status) {
		// The field is what broadcastError and the not-loaded broadcast report; the prefs copy
		// serves the static queries.
		this.status = status;
		SharedPreferences prefs = 
		    getSharedPreferences(SHARED_PREFS_NAME, // name
					Context.MODE_PRIVATE);
		if (prefs == null)
			return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putString(SHARED_PREF_STATUS, status.name());
        // commit writes synchronously, so a getStatus call made right after from another component
        // reads the new value.
        editor.commit();
	}

	/**
	 * Reads the current status field, so every caller sets the status before calling this.
	 */
	private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || 
		    status == PlaylistStatus.EXPANDING;
	}

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || 
            status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Every result of this service is sent through this manager, so receivers must register
		// with LocalBroadcastManager to get them.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
        // A loader is flagged CANCELLED only outside SAVING and only while pending or running; an
        // expander in the same states is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && 
        		(loader.isPending() || loader.isRunning()))
            loader.state = LoadState.CANCELLED;
			
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default applies only when the extra is absent.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			// LOADING has already been stored above, so an empty filename moves status straight to
			// ERROR_LOADING.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after loading because a cancel from onStartCommand can arrive while open or
			// read runs; it overrides any status loadPlaylist set, even after a successful read.
			if (cancelled || (loader != null && loader.isCancelled()) ||
			    (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
		            // Broadcast that indicates that playlist was loaded
		            Intent broadcast = new Intent();
		            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers calling getCurrentPlaylist get
					// this playlist.
					currentPlaylist = playlist;
		            broadcast.putExtra(EXTRA_FILENAME, filename);
		            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            broadcaster.sendBroadcast(broadcast);
				}
				return;
			}
            // Broadcast that indicates playlist not loaded
    		Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
            // LOADING when the loader failed without an exception.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
            return;
		}
		else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			String id = null;
			Playlist expandedPlaylist = null;
			if (playlist != null) {
				id = playlist.id;
				// All four array resource ids must be supplied, since each is looked up with
				// getStringArray below.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResId = intent.getIntExtra(EXTRA_DESC_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so the save then fails in
				// savePlaylist with ERROR_SAVING after the expanded broadcast.
				boolean saveAfterExpanding = !"".equals(filename) &&
				    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The new playlist keeps the id and folder of the current one and copies
						// its description, category, author and artwork through the expander
						// fields.
						expander = new PlaylistExpander(playlist.id, playlist.folder);
						if (expander != null) {
							String[] filenameArray = resources.getStringArray(filesResId);
							String[] titleArray = resources.getStringArray(titlesResId);
							String[] descArray = resources.getStringArray(descResId);
							String[] typeArray = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
							expandedPlaylist = expander.
							    expand(filenameArray, titleArray, descArray, typeArray)
							    .build();
						}
					}
				}
				// A cancel during expand takes precedence over a result that was already built.
				if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
					return;
				}
				if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast, and currentPlaylist is replaced
                    // before receivers run.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
			            // Broadcast that indicates that playlist was expanded
			    		Intent broadcast = new Intent();
			            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
			            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			            broadcaster.sendBroadcast(broadcast);
					}
                    // Saving follows the EXPANDED broadcast, so listeners see EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
					return;
				}
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
				return;
			}
            // With no current playlist there is nothing to expand, so the error carries neither an
            // id nor a filename.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
			return;
		}
		else if (ACTION_SAVE.equals(action)) {
		    setStatus(PlaylistStatus.SAVING);
            // Saves whatever the static currentPlaylist holds; a null playlist yields
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, 
            		intent.getStringExtra(EXTRA_FILENAME));
            return;
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand()
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);
        String action = intent.getAction();
        // Handled here on the main thread because onHandleIntent takes intents only in queue
        // order, after the running load or expand has finished.
        if (ACTION_CANCEL.equals(action)) {
        	cancelled = true;
            if (loader != null)
                loader.state = LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf asks the system to stop the service, and onDestroy then runs its own checks
            // on the loader and expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
