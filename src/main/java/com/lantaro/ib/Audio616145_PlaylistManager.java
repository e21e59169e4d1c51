/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the intent action in onHandleIntent. Each step records a PlaylistStatus
 * both in the volatile field and in private SharedPreferences, so the static status checks can
 * read it from any context without a service instance. A loaded or expanded playlist is kept in a
 * static field that later EXPAND and SAVE requests start from, so those need an earlier successful
 * LOAD or EXPAND. Outcomes go out as local broadcasts whose actions share getActionPrefix. CANCEL
 * is acted on in onStartCommand on the main thread, setting flags that the worker checks after
 * each long step.
 */
package com.lantaro.ib;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio616145_PlaylistManager extends IntentService {
	/**
	 * Starts as UNKNOWN; setStatus keeps it equal to the copy in preferences, and broadcastError
	 * reads it, so a status must be set before an error is broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread but read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; each request replaces it with a new instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate; every broadcast goes through it, so none can be sent before onCreate
	 * has run.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives the service instance; LOAD and EXPAND replace it, while
	 * EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set by a CANCEL in onStartCommand while the worker may be in the middle of a request; LOAD
	 * and EXPAND test it between steps.
	 */
	private volatile boolean cancelled;

	/**
	 * Prefix for action and broadcast names only; extras use separate
	 * com.lantaro.ib.PlaylistManager.extra. keys, which receivers must match.
	 */
	public static String getActionPrefix() {
		return "com.lantaro.ib.Audio616145.PlaylistManager.";
	}

	public Audio616145_PlaylistManager() {
		super("Audio616145_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Audio616145_PlaylistManager.class);
		intent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// read; a LOAD intent without this extra gets 86400000 ms, one day, instead.
		intent.putExtra("com.lantaro.ib.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			try {
				// Captured before open, so time spent opening is not counted in the age.
				long currentTime = System.currentTimeMillis();
				loader.open(this, filename);

				// A cancelled or failed open returns null without setting a status; onHandleIntent
				// then reports either the cancellation or PLAYLIST_NOT_LOADED.
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}

				long age = currentTime - loader.timestamp;

				// Example: a max age of 86400000 with a file 90000000 ms old gives STALE; a
				// timestamp later than now gives a negative age, also STALE; a max age of 0 skips
				// both tests.
				if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the playlist in loadedPlaylist
				// and broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.lantaro.ib.Audio616145.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string is written only by setStatus from name(), so valueOf maps it back;
			// valueOf throws IllegalArgumentException for a name that is not a constant.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename ends in ERROR_SAVING; the error broadcast
		// has no FILENAME extra when the filename is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				// On success the PLAYLIST_SAVED broadcast carries only the filename; an
				// IOException instead leads to ERROR_SAVING and an error broadcast.
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences("com.lantaro.ib.Audio616145.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so once setStatus returns, readStatus in another
				// component sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the cause only from this STATUS extra, which is why every caller sets
		// the status first.
		broadcast.putExtra("com.lantaro.ib.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			broadcast.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			broadcast.putExtra("com.lantaro.ib.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * These read the persisted status rather than the field, so they answer without a running
	 * service, including a status left by an earlier run.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled when the service is destroyed; a pending or
		// running load is, through its state field.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel(); // cancel

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// IntentService hands intents here one at a time on its worker thread, so LOAD, EXPAND
			// and SAVE never overlap.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra("com.lantaro.ib.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				Playlist playlist;

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}

				// Checked after loading because a CANCEL can arrive on the main thread at any
				// time; it takes precedence over a playlist that was read.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcast.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.lantaro.ib.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS here is NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist, or
					// still LOADING when the loader failed without an exception.
					broadcast.putExtra("com.lantaro.ib.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Kept so error broadcasts still name the source playlist after the local
					// variable is reassigned.
					final String originalPlaylistId = playlist.id;
					// Each of the four ids must name a string-array resource; getStringArray
					// throws Resources.NotFoundException otherwise, including for the default 0,
					// and nothing here catches it.
					int filesResId = intent.getIntExtra("com.lantaro.ib.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResId = intent.getIntExtra("com.lantaro.ib.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResId = intent.getIntExtra("com.lantaro.ib.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra("com.lantaro.ib.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String filename = intent.getStringExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;

					// A null filename passes this test, so the flag is read and savePlaylist later
					// reports ERROR_SAVING; an empty filename leaves the flag false.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.lantaro.ib.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}

					Resources resources;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else {
						if (playlist == null || (resources = getResources()) == null) {
							playlist = null;
						} else {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.folder);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander gets id and folder through its constructor and
								// these metadata fields by assignment, so the built playlist keeps
								// the loaded one's metadata.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.category = playlist.category;
								playlist = expander.expand(files, titles, descriptions,
										trackTypes).build();
							} else {
								playlist = null;
							}
						}
					}

					// A CANCEL that reached the expander during expand discards the result, so
					// loadedPlaylist keeps the unexpanded playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcast.putExtra("com.lantaro.ib.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Saving starts after the PLAYLIST_EXPANDED broadcast, so receivers get
						// that first and then PLAYLIST_SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last LOAD or EXPAND stored; with none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// This runs on the main thread before the intent is queued, so CANCEL takes effect
			// while the worker is still inside a request; the intent still goes to super and later
			// reaches the empty CANCEL branch.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stopSelf asks the service to stop; onDestroy then cancels a loader or expander
				// that is still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
