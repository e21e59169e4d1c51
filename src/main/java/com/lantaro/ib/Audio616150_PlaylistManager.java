/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * stage as a status kept in memory and committed to SharedPreferences, and sends local broadcasts.
 * LOAD reads a file through Playlist.PlaylistLoader and can reject it as stale. EXPAND builds a
 * new playlist from four string-array resources through Playlist.PlaylistExpander and can then
 * save it. SAVE writes the static current playlist. EXPAND and SAVE read that shared playlist and
 * LOAD or EXPAND replace it, so EXPAND and SAVE need a prior load or setCurrentPlaylist. CANCEL
 * takes effect in onStartCommand, outside the worker thread.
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

public class Audio616150_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;	
	/**
	 * Volatile because onStartCommand writes and cancels it while onHandleIntent uses it on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it is shared by every instance of the service and stays set after the service is
	 * destroyed; getCurrentPlaylist reads it.
	 */
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * An in-memory copy of the persisted status; broadcastError and onDestroy read this copy
	 * rather than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio616150_PlaylistManager() {
		super("Audio616150_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted; an intent without this extra gets a one-day limit instead.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent("com.lantaro.ib.Audio616150.PlaylistManager.action.LOAD", null, context,
				Audio616150_PlaylistManager.class);
		loadIntent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.lantaro.ib.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		
		return loadIntent;
	}
	
	/**
	 * Returns null and leaves the status at LOADING when the loader reports cancelled or failed
	 * after open. Example: with a limit of 86400000 and a file stamped 172800000 ms ago, the age
	 * exceeds the limit, so the status becomes STALE. A timestamp in the future gives a negative
	 * age and is also stale.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before open, so time spent opening the file does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					long age_milliseconds = now - loader.timestamp;

					if ((max_age_millisecs > 0) &&
							((age_milliseconds < 0) || (age_milliseconds > max_age_millisecs))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} 
			catch (FileNotFoundException e) 
			{
				// Caught before IOException because it is a subclass, so a missing file reports
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. setStatus always stores an enum name(), so
	 * valueOf gets back the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences("com.lantaro.ib.Audio616150.PlaylistManager",
				ContextWrapper.MODE_PRIVATE);
		if ((pref != null) && pref.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(pref.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
	
		return status;
	}
	
	/**
	 * Matches the action and broadcast strings only; the extra keys use a prefix without
	 * Audio616150.
	 */
	public static String getActionPrefix() {
		return "com.lantaro.ib.Audio616150.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	/**
	 * A null or empty filename, or an IOException, falls through to ERROR_SAVING and an error
	 * broadcast. Success returns early to skip that path. The loader field now holds the saving
	 * loader, which onDestroy leaves running while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader == null) return;
    
            try 
            {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
	
				// Emit a broadcast to say that we have saved a playlist.
				Intent intent = new Intent();
				intent.setAction("com.lantaro.ib.Audio616150.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				
				return;
			} 
            catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so other components polling readStatus see the new value before
	 * any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences pref = getSharedPreferences("com.lantaro.ib.Audio616150.PlaylistManager",
				ContextWrapper.MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (pref != null)
		{
			editor = pref.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name as the cause, so callers must call setStatus
	 * first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.lantaro.ib.Audio616150.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lantaro.ib.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.lantaro.ib.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		boolean loading = false;
		PlaylistStatus status = readStatus(context);
		
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
		{
			loading = true;
		}
		
		return loading;
	}

	/**
	 * EXPANDING also counts as saving, because an expansion can end in a save.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		boolean saving = false;
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
		{
			saving = true;
		}
		return saving;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService runs onCreate before any intent is handled, so broadcastManager is set
		// before onHandleIntent uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is not cancelled while saving, so a save in progress can finish; the expander
		// is cancelled in every status.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
			
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}		
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();

		if ("com.lantaro.ib.Audio616150.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME");
			long maxAge = intent.getLongExtra("com.lantaro.ib.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);

			if (filename != null && !"".equals(filename) ) {
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a playlist that loaded after
				// CANCEL arrived is discarded and reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					// Load was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						// publish a broadcast to say playlist has been loaded.
						final Intent localIntent = new Intent();
						localIntent.setAction("com.lantaro.ib.Audio616150.PlaylistManager.broadcast.PLAYLIST_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers calling getCurrentPlaylist get
						// this playlist.
						currentPlaylist = playlist;
						localIntent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", filename);
						localIntent.putExtra("com.lantaro.ib.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
		    	} else {
					// publish a broadcast to say playlist has NOT been loaded.
					final Intent localIntent = new Intent();
					localIntent.setAction("com.lantaro.ib.Audio616150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
					// the loader failed without throwing.
					localIntent.putExtra("com.lantaro.ib.PlaylistManager.extra.STATUS", status.name());
					localIntent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(localIntent);
				}
			} else {
				// Reached when the FILENAME extra is missing or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ("com.lantaro.ib.Audio616150.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			String filename = null;
			Playlist expandedPlaylist = null;
			
			// A local copy, so the source stays the same for the whole expansion even if the
			// static field changes.
			Playlist unexpandedPlaylist = currentPlaylist;

			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String unexpandedPlaylistId = unexpandedPlaylist.id;

			int resIdFiles = intent.getIntExtra("com.lantaro.ib.PlaylistManager.extra.FILES_RES_ID", 0);
			int resIdTitles = intent.getIntExtra("com.lantaro.ib.PlaylistManager.extra.TITLES_RES_ID", 0);
			int resIdDescriptions = intent.getIntExtra("com.lantaro.ib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int resIdMediaTypes = intent.getIntExtra("com.lantaro.ib.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			filename = intent.getStringExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME");

			boolean saveAfterExpanding = false;

			// A null filename also passes this test; savePlaylist then rejects it with
			// ERROR_SAVING.
			if (!"".equals(filename))
			{
				saveAfterExpanding = intent.getBooleanExtra("com.lantaro.ib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
					
			// Handles a CANCEL that arrived before expansion started.
			if (cancelled)
			{
				// Expansion was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				return;
			}
			else if (unexpandedPlaylist != null) {
				Resources res = getResources();

				if (res != null) {
					expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
							unexpandedPlaylist.folder);

					if (expander != null) {
						String[] files = res.getStringArray(resIdFiles);
						String[] titles = res.getStringArray(resIdTitles);
						String[] descriptions = res.getStringArray(resIdDescriptions);
						String[] mediaTypes = res.getStringArray(resIdMediaTypes);
						expander.description = unexpandedPlaylist.description;
						expander.category = unexpandedPlaylist.category;
						expander.author = unexpandedPlaylist.author;
						expander.artwork = unexpandedPlaylist.artwork;
						expandedPlaylist = expander.expand(files, titles, descriptions, mediaTypes).build();

					}
				}
			}

			// Tested before the null check, so a cancelled expansion reports CANCELLED_EXPANDING
			// rather than ERROR_EXPANDING.
			if ((expander != null) && expander.isCancelled())
			{
				// Expansion was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);				
			} else if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// This receives the expanded playlist. currentPlaylist is replaced with it
				// only further down.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					// publish a broadcast to say playlist has been expanded.
					final Intent localIntent = new Intent();
					localIntent.setAction("com.lantaro.ib.Audio616150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					localIntent.putExtra("com.lantaro.ib.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(localIntent);
				}

				// Saving comes after the EXPANDED broadcast, so the status moves on to SAVING and
				// then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
		} else if ("com.lantaro.ib.Audio616150.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME");
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if ("com.lantaro.ib.Audio616150.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.lantaro.ib.Audio616150.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (loader != null) {
					// The loader is cancelled by setting its state directly, while the expander
					// uses its cancel method.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
