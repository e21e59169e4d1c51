/*
 * Runs playlist work one request at a time on the IntentService worker thread: LOAD reads a saved
 * playlist if it is recent enough, EXPAND builds a full playlist from string-array resources on
 * top of the loaded one, and SAVE writes the loaded playlist to a file. The playlist produced by
 * LOAD or EXPAND is kept in a static field, so EXPAND and SAVE depend on an earlier LOAD or
 * setLoadedPlaylist call. Each step records a status both in a field and in shared preferences,
 * where the static helpers let other components poll it, and results go out as local broadcasts.
 * CANCEL is caught on the main thread in onStartCommand, which flags or cancels the loader or
 * expander in use.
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

public class Audio616147_PlaylistManager extends IntentService
{
    /**
     * Request actions carried by the incoming intent; onHandleIntent picks a branch by comparing
     * the action string with these.
     */
    private static final String ACTION_LOAD = "com.lantaro.ib.Audio616147.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lantaro.ib.Audio616147.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lantaro.ib.Audio616147.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.lantaro.ib.Audio616147.PlaylistManager.action.CANCEL";
    /**
     * Local broadcast actions sent back with results; ERROR and PLAYLIST_NOT_LOADED also carry the
     * current status name in EXTRA_STATUS.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.lantaro.ib.Audio616147.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.lantaro.ib.Audio616147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.lantaro.ib.Audio616147.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.lantaro.ib.Audio616147.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.lantaro.ib.Audio616147.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a different prefix from the actions, so they do not begin with the string
     * getActionPrefix returns.
     */
    private static final String EXTRA_FILENAME = "com.lantaro.ib.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.lantaro.ib.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.lantaro.ib.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantaro.ib.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.lantaro.ib.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lantaro.ib.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantaro.ib.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantaro.ib.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantaro.ib.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences file holding the status under PREF_STATUS, so the status outlives a service
     * instance and readStatus can read it from any ContextWrapper.
     */
    private static final String PREFS_NAME = "com.lantaro.ib.Audio616147.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used when a LOAD intent has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000L;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirror of the last value passed to setStatus; broadcasts read it, so setStatus must run
     * before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it is shared with callers through the static accessors; LOAD and EXPAND replace
     * it, EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    public Audio616147_PlaylistManager() {
        super("Audio616147_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist accept a saved file of any age; an intent without this extra
     * would get the one-day default instead.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio616147_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns UNKNOWN when no status was ever written; otherwise the stored enum name is turned
     * back into a value with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }
	/**
	 * The string that all the action and broadcast constants above begin with.
	 */
	public static String getActionPrefix() {
		return "com.lantaro.ib.Audio616147.PlaylistManager.";
	}
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Sets the field first and then commits synchronously, so a readStatus call right after sees
	 * the new value and broadcastError sends it.
	 */
	private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null){
        		editor.putString(PREF_STATUS, value.name());
        		editor.commit();
        	}
        }
    }
	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end in
	 * ERROR_SAVING with an error broadcast; only a completed save sends PLAYLIST_SAVED with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a CANCEL in onStartCommand can reach it; onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
		            intent.setAction(ACTION_PLAYLIST_SAVED);
		            intent.addCategory(Intent.CATEGORY_DEFAULT);
		            intent.putExtra(EXTRA_FILENAME, filename);
		            broadcastManager.sendBroadcast(intent);
					return;
				} catch(IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
    /**
     * Receivers tell failures apart by EXTRA_STATUS, for example ERROR_LOADING versus
     * CANCELLED_LOADING; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
	@Override
	public void onCreate() {
		super.onCreate();
	    // Must be set before onHandleIntent runs, since each branch there can send a broadcast.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread while onHandleIntent may be busy on the worker thread,
            // so cancelling here reaches work already in progress; the intent still goes to super
            // and is queued, and onHandleIntent then does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        if (intent != null) {
            Playlist playlist = null;
            String action = intent.getAction();                
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0; an intent without the extra gets the
                // one-day default.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
                playlist = loadPlaylist(filename, maxAgeMillis);
        		// Cancellation is checked before the result, so a playlist read just before CANCEL
        		// arrived is dropped and reported as CANCELLED_LOADING.
        		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
        		if (playlist != null) {
					if (playlist != null) {
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        Audio616147_PlaylistManager.loadedPlaylist = playlist;
				        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        broadcastManager.sendBroadcast(broadcastIntent);
					}
        		} else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist left by an earlier LOAD or setLoadedPlaylist; without one
                // the error broadcast carries neither filename nor id.
                Playlist unexpandedPlaylist = loadedPlaylist;
                if (unexpandedPlaylist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
                String playlistId = unexpandedPlaylist.id;
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename does not, and savePlaylist
                // then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, unexpandedPlaylist.id);
                	return;
                } else if (unexpandedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
            	    	// Kept in the field so CANCEL and onDestroy can cancel it while expand
            	    	// runs.
            	    	expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.folder);
            	    	if (expander != null) {
                			String[] files = resources.getStringArray(files_res_id);
                			String[] titles = resources.getStringArray(titles_res_id);
                			String[] descriptions = resources.getStringArray(descriptions_res_id);
                			String[] track_types = resources.getStringArray(track_types_res_id);
                			
                			// Metadata comes from the unexpanded playlist; the four resource
                			// arrays supply the tracks.
                			expander.description = unexpandedPlaylist.description;
                			expander.category = unexpandedPlaylist.category;
                			expander.author = unexpandedPlaylist.author;
                			expander.artwork = unexpandedPlaylist.artwork;
                			playlist = expander.expand(files, titles, descriptions, track_types).build();
            	    	}
                    }
                }
        		// A cancelled expansion is reported as CANCELLED_EXPANDING even when build
        		// returned a playlist.
        		if (expander != null && expander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
        			return;
        		}
                if (playlist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	// AudioService gets the expanded playlist. The static field is replaced with
                	// it only afterwards.
                	AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                    	Intent broadcastIntent = new Intent();
                    	broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	Audio616147_PlaylistManager.loadedPlaylist = playlist;
                    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving moves the status on from EXPANDED to SAVING and then SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) savePlaylist(playlist, filename);
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the last LOAD or EXPAND stored; a null one ends in
                // ERROR_SAVING.
                Playlist loadedPlaylist = Audio616147_PlaylistManager.loadedPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	    	try {
	    		// Time is taken before open, so the time open itself takes does not add to the
	    		// age.
	    		long now = System.currentTimeMillis();
	    		loader.open(this, filename);
	    		// An early return leaves the status at LOADING and gives null.
	    		if (loader.isCancelled() || loader.isFailed()) return result;
	    		// Example with the one-day default: a file stamped one hour ago gives age 3600000,
	    		// which passes, is read and marks FRESH; one stamped two days ago gives 172800000,
	    		// over the limit, so STALE with a null result. A timestamp later than now gives a
	    		// negative age, also STALE unless the max age is 0 or less.
	    		long age = now - loader.timestamp;
	    		// A non-positive max age accepts a saved playlist of any age.
	    		if (maxAgeMillis <= 0 || !(age < 0 || age > maxAgeMillis)) {
	    			result = loader.read(this);
	    			setStatus(PlaylistStatus.FRESH);
	    			AudioService.onPlaylistLoaded(result);
	    		} else {
	    			setStatus(PlaylistStatus.STALE);
	    		}
	    	} catch (FileNotFoundException ex) {
	    		// FileNotFoundException is a subclass of IOException and is caught first, so a
	    		// missing file reports NOT_FOUND rather than ERROR_LOADING.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException ex) {
	    		ex.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
		}
		return result;
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING; otherwise a running or pending
		// loader or expander is cancelled so its work stops with the service.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}
}
