/*
 * Shows a list of audio tracks in a RecyclerView and controls their playback through a bound
 * AudioService, while a bound AudioCacheService keeps track of downloads and offline copies.
 * onCreate either builds a fixed playlist from resource arrays or asks Audio616143_PlaylistManager
 * to load or expand one, and that result comes back as a local broadcast. onStart binds both
 * services and registers the receivers; onStop saves, unbinds and unregisters them. Once
 * connected, the activity and the service share one Playlist. Play, pause and skip requests go to
 * the service as intents, and its broadcasts update the seek bar, the times and the title.
 */
package com.lantaro.ib;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own transport buttons and as the row and context-menu
 * listener for AudioListAdapter, which is why refreshPlaylistAdapter passes this to the adapter
 * three times.
 */
public class Audio616143 extends AndromoActivity
		implements
		View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuItemListener {

	/**
	 * Asset folder given to every playlist built here; onPrepareDialog also uses it when there is
	 * no playlist, so an asset track "x.mp3" opens as PLAYLIST_DIRECTORY + "/x.mp3".
	 */
	private static final String PLAYLIST_DIRECTORY = "Audio616143/playlist_1060642_869516_616143";

	/**
	 * Launch-intent extra naming a track index to play. onCreate reads it only on a fresh start
	 * and defaults it to -1, meaning none.
	 */
	private static final String
	AUTOPLAY_EXTRA = "AutoPlayTrack";

	private static final String
	FROM_NOTIFICATION_EXTRA = "fromNotification";

	/**
	 * Each value onSaveInstanceState writes under one of these keys is read back under the same
	 * key in onCreate, so renaming a key on one side only loses that field across recreation. The
	 * scroll key is written only while the info dialog shows, and onCreate reads it with a default
	 * of 0.
	 */
	private static final String
	STATUS_TEXT_BUNDLE_KEY					= "StatusText",
	LAST_BAD_7_HTML_BUNDLE_KEY				= "LastBad7Html",
	SHOWING_TRACK_INFO_BUNDLE_KEY			= "ShowingTrackInfo",
	GETTING_TRACK_INFO_BUNDLE_KEY			= "GettingTrackInfo",
	TRACK_INFO_TITLE_BUNDLE_KEY				= "TrackInfoTitle",
	TRACK_INFO_ALBUM_BUNDLE_KEY				= "TrackInfoAlbum",
	TRACK_INFO_ARTIST_BUNDLE_KEY			= "TrackInfoArtist",
	TRACK_INFO_YEAR_BUNDLE_KEY				= "TrackInfoYear",
	TRACK_INFO_SHOUTCAST_BUNDLE_KEY			= "TrackInfoShoutcast",
	TRACK_INFO_DESCRIPTION_BUNDLE_KEY		= "TrackInfoDescription",
	TRACK_INFO_SCROLLY_BUNDLE_KEY			= "TrackInfoScrollY",
	START_PROGRESS_WHEN_READY_BUNDLE_KEY	= "StartProgressWhenActionReady",
	NEED_REFRESH_ACTION_BUNDLE_KEY			= "NeedRefreshAction",
	PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY		= "PlaylistIsExpandable";

	/**
	 * File name handed to the playlist manager for load, save and expand, and to createLoadIntent
	 * for the download-and-play request.
	 */
	private static final String
	PLAYLIST_FILENAME					= "Audio616143_playlist.json";

	/**
	 * Largest age of a saved playlist that loadPlaylist asks for: 86,400,000 ms = 86,400 s = 24
	 * hours. onCreate passes 0L instead while track info is being restored.
	 */
	private static final long
	PLAYLIST_MAX_AGE_MILLISECS			= 86400000L;

	/**
	 * Request codes for the WRITE_EXTERNAL_STORAGE request, one per sound type. They are also
	 * stored in pendingRequestCode, and both setAsSoundWithPermission and
	 * onRequestPermissionsResult map them to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
	 */
	private static final int
	RINGTONE_PERMISSION_CODE			= 1,
	NOTIFICATION_PERMISSION_CODE		= 2,
	ALARM_PERMISSION_CODE				= 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it, so it
	 * must differ from the permission codes 1 to 3.
	 */
	private static final int
	WRITE_SETTINGS_REQUEST_CODE			= 50;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. The
	 * progress dialog DIALOG_GETTING_TRACK_INFO opens first, and showTrackInfo removes it and
	 * shows DIALOG_TRACK_INFO.
	 */
	static final int
	DIALOG_TRACK_INFO					= 2,
	DIALOG_GETTING_TRACK_INFO			= 3;

	/**
	 * onContextItemSelected switches on these group ids and reads the playlist index from the item
	 * id, so every menu.add must pass the row index as its item id.
	 */
	private static final int
	MENU_GROUP_RINGTONES				= 1,
	MENU_GROUP_NOTIFICATION_SOUNDS		= 2,
	MENU_GROUP_ALARM_SOUNDS				= 3,
	MENU_GROUP_SHARE					= 4,
	MENU_GROUP_TRACK_INFO				= 6,
	MENU_GROUP_DOWNLOAD_AND_PLAY		= 11,
	MENU_GROUP_DOWNLOAD					= 12,
	MENU_GROUP_CANCEL_DOWNLOAD			= 13,
	MENU_GROUP_PLAY						= 14,
	MENU_GROUP_PLAY_STREAM				= 15,
	MENU_GROUP_PAUSE					= 16,
	MENU_GROUP_STOP						= 17,
	MENU_GROUP_RESTART					= 18,
	MENU_GROUP_DELETE_OFFLINE_FILE		= 19;

	/**
	 * Seek-bar polling period: progressUpdater and refreshPlaybackUi post with
	 * PROGRESS_INCREMENT_SECONDS * 1000 = 1000 ms.
	 */
	private static final int
	PROGRESS_INCREMENT_SECONDS			= 1;

	private static boolean
	enabledByDefault					= true;

	/**
	 * One static checker serves all instances; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker
	parentChecker						= new AndromoActivity.ParentChecker();

	/**
	 * themeId stays -1 until onCreate fills it from AppInfo.getThemeId; the share actions use it
	 * to get the app display name when there is no track text. trackInfoScrollY is the info
	 * dialog's scroll offset, saved and restored with the instance state.
	 */
	int
	themeId								= -1,
	trackInfoScrollY;

	/**
	 * Contents of the track info dialog. showTrackInfo fills them, the instance state saves and
	 * restores them, and onPrepareDialog reads them. A null or empty field hides its heading,
	 * separator line and text.
	 */
	String
	trackInfoTitle,
	trackInfoAlbum,
	trackInfoArtist,
	trackInfoYear,
	trackInfoShoutcast,
	trackInfoDescription;

	/**
	 * In pendingRequestCode, pendingItemIndex and autoPlayTrack, -1 means nothing is pending.
	 */
	private int
	toolbarColor,
	pendingRequestCode					= -1,
	pendingItemIndex					= -1,
	displayRotation						= -1,
	autoPlayTrack						=  -1;

	/**
	 * Shows the playlist rows. Most state changes end in notifyDataSetChanged on its adapter so
	 * the rows redraw.
	 */
	protected RecyclerView
	playlistView;

	protected LinearLayoutManager
	layoutManager;

	private PlayerType
	playerType							= PlayerType.STREAM;

	/**
	 * One Toast is reused, so that quick mode changes replace the shown message instead of
	 * queueing several; showToast creates it on first use.
	 */
	private Toast
	toast								= null;

	/**
	 * Tint colours for the control bar. applyToolbarTheme overwrites both: themeColor is for
	 * active controls and accentColor for inactive shuffle and repeat indicators, so these initial
	 * values apply only until then.
	 */
	private int
	themeColor							= 0xDFFFFFFF,
	accentColor							= 0xDFFFFFFF;

	/**
	 * Last text given to setTrackTitle. It is kept so the title survives recreation and so
	 * handlers can tell whether the no_track placeholder is showing.
	 */
	private String
	statusText;

	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested marks a bindService
	 * call that has not been undone; onStop unbinds if either is set. refreshSpinning keeps a
	 * spinner request made while the refresh item does not exist. needsRefresh decides whether the
	 * refresh item stays in the menu. blinkVisible is the visibility the next blink tick applies.
	 */
	private boolean
	serviceBound						= false,
	bindRequested						= false,
	ringtoneEnabled						= true,
	notificationEnabled					= true,
	alarmEnabled						= true,
	shareEnabled						= true,
	shareMenuEnabled                    = true,
	refreshSpinning,
	needsRefresh,
	playlistExpandable,
	autoPlayPending,
	configChanging,
	blinkVisible						= false;

	/**
	 * True while the info dialog is open; it is saved with the instance state and cleared by the
	 * dialog's OK and cancel handlers.
	 */
	boolean
	showingTrackInfo;

	private MenuItem
	refreshItem;

	private AudioService
	audioService;

	private Playlist
	playlist;

	private View
	trackInfoView;

	private ImageButton
	playButton,
	pauseButton;

	/**
	 * Uri of a stream whose metadata is not queried again; isDifferentFromLastBad compares against
	 * it. It is saved and restored with the instance state, and because it is volatile a write
	 * from another thread is seen by the main thread.
	 */
	volatile String
	lastBadHtml;

	/**
	 * Metadata task started for the progress dialog. The dialog's cancel handler and onDestroy
	 * cancel it, and showTrackInfo clears it.
	 */
	CacheLoadTask
	currentTask;

	/**
	 * Track whose info is being fetched. The track info menu action sets it before showDialog, and
	 * onPrepareDialog consumes it. It is parcelled into the saved state, so a fetch in progress is
	 * remembered across recreation.
	 */
	AudioItem
	pendingItem;

	private SeekBar
	progressBar;

	private TextView
	currentTimeView,
	totalTimeView,
	titleView;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi
	pendingAction;

	private AudioCacheService
	audioCacheService;

	private AudioServiceReceiver
	audioServiceReceiver;

	private boolean
	cacheBound;

	private SetRingtoneReceiver
	setRingtoneReceiver;

	private PlaylistManagerReceiver
	playlistManagerReceiver;

	private CacheSyncTask
	cacheTask;

	private LocalBroadcastManager
	broadcastManager;

	/**
	 * Created on the main thread as a field initializer, so runnables posted through it run on the
	 * main thread. showTrackInfo and onPrepareDialog use it to change dialogs in a later message
	 * rather than inside the current callback.
	 */
	private final Handler
	mainHandler							= new Handler();

	/**
	 * Connection to the playback service. On connect it stores the service, refreshes the
	 * controls, settles which Playlist object the activity and the service share, and runs any
	 * pending auto-play.
	 */
	private ServiceConnection
	playbackConnection					= new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// Because we have bound to an explicit
			// service that is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			// Keep track of the fact that we're now bound
			serviceBound = true;

			// Refresh so that the button will have the right image etc.
			refreshPlaybackUi();

			// When the connection finds the service already paused on this playlist, the time
			// display starts blinking here, because the receiver starts the blink only when a
			// Paused state change arrives.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
				startTimeBlink();
			}

			// Load the current playlist, if possible
			if (playlist != null && audioService != null) {
				Playlist tmpPlaylist = audioService.getPlaylist();
				// If the service holds a non-empty playlist that matches ours, the local field
				// switches to the service's object, so both see one current index and one order. A
				// non-matching list is left in the service. Only a missing or empty service list
				// is replaced by ours.
				if (tmpPlaylist != null && tmpPlaylist.size() != 0) {
					// Check if the playlist is valid for this Activity.
					// If so, use it in the current Activity.
					if (playlist.matches(tmpPlaylist)) {

						playlist = tmpPlaylist;
						audioService.startIndex = 0;
						// Every playlist hand-over here resets startIndex to 0 and turns autostart
						// off; playTrackAt and the menu handlers follow setPlaylist with the same
						// calls.
						audioService.setAutoStart(false);

						AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(tmpPlaylist);
						}

					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// Auto-play?
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Repaints the shuffle and repeat indicators with the current modes once the service
			// is connected.
			updateModeIndicators();

		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {

			// Only serviceBound is cleared. audioService keeps its reference, and bindRequested
			// stays set, so onStop still calls unbindService.
			serviceBound = false;

		}
	};

	/**
	 * Connection to the cache service. Each connect starts a CacheSyncTask that brings cache
	 * records in line with files on disk and with player state.
	 */
	private ServiceConnection
	cacheConnection						= new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// Because we have bound to an explicit
			// service that is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

			cacheBound = true;

			// The service is pointed at audio_cache.dat first, and mergeAndDelete is then called
			// with this activity's own cache file name. Both calls finish before the sync task
			// starts, so the task reads the resulting records.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio616143_cache.dat");
			cacheTask = new CacheSyncTask();
			// The activity reference is set before execute because doInBackground reads it
			// straight away on another thread.
			cacheTask.activity = Audio616143.this;
			cacheTask.execute();
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {

			cacheBound = false;
			pendingAction	= null;

		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible, so a paused track's
	 * time blinks. startTimeBlink starts it; stopTimeBlink stops it and forces the text visible
	 * again.
	 */
	private RepeatingTimer
	blinkTimer = new RepeatingTimer(
		new Runnable() {

			@Override
			public void run() {

				if (currentTimeView != null) {
					int vis = blinkVisible ? View.VISIBLE : View.INVISIBLE;
					currentTimeView.setVisibility(vis);

					blinkVisible = !blinkVisible;
				}

			}

		}
	);

	/**
	 * Reads the position from the service and reposts itself every 1000 ms as long as the service
	 * reports playing. The first run that finds playback stopped does not repost, which ends the
	 * loop. A position of -1 means none is known, and the time then reads 0:00.
	 */
	private Runnable
	progressUpdater						= new Runnable() {

		@Override
		public void run() {

			// Guard against this being called after the activity was finished
			if (audioService != null) {

				if (progressBar != null) {

					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {

						progressBar.setProgress(seekPosition);

						String timeText = TimeFormatter.format(seekPosition);
						setCurrentTimeText(timeText);

					}
					else {
						progressBar.setProgress(seekPosition);

						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, PROGRESS_INCREMENT_SECONDS * 1000);
					}

				}
			}
		}

	};

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio616143_activity_title);
	}

	/**
	 * "Audio".toLowerCase() gives "audio", so the result is "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent is reachable only when the shared checker says so for this activity and the
		// "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		// Inflates audio_main, which holds the controls stub, the seek bar and the recycler used
		// in onCreate.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the controls and the list, restores dialog and menu flags from the bundle, then
	 * decides where the playlist comes from. A fixed list is built here; an expandable one is
	 * requested from the manager; if the manager is already busy, its broadcast will deliver the
	 * list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio616143_activity_title);

		// Inflates the shared music_controls layout into the stub. setInflatedId(NO_ID) lets the
		// inflated root keep its own id, and the button lookups below then search the inflated
		// views. The stub is hidden if inflation returns nothing.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only while its field is still null. updatePlayPauseButtons does
		// the same lookup, so whichever runs first finds the buttons.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
		// which spares layout passes on the frequent notifyDataSetChanged calls.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = AppInfo.getThemeId(this);
		}

		// True when the saved state showed track info or held a pending fetch. It makes onCreate
		// ask for the saved playlist with age 0 instead of the 24-hour limit.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_BUNDLE_KEY);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_BUNDLE_KEY);
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_BUNDLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_BUNDLE_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_BUNDLE_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_BUNDLE_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_BUNDLE_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_BUNDLE_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_BUNDLE_KEY);
			needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY);
		}
		else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play track is read from the launch intent only on a fresh start. After
			// recreation it is -1, so a rotation does not restart playback.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTOPLAY_EXTRA, -1) : -1;
			intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
		}

		autoPlayPending = false;

		// When the manager is not loading, an expandable list is loaded asynchronously and
		// arrives by broadcast. A fixed list is built here, synchronously, from the resource
		// arrays.
		if (!Audio616143_PlaylistManager.isLoading(this)) {

			// Whether the list is expandable is judged from the track types and files arrays; the
			// result also keeps the refresh action in the options menu.
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio616143_track_types,
				R.array.Audio616143_track_files
			);

			if (playlistExpandable) {
				needsRefresh = true;
				// Only accept a recent saved playlist unless track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
			}
			else {
				// A fixed list is built right here, with the same folder, automatic expand mode
				// and class-name id as expandPlaylist, plus the stored shuffle and repeat modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = PLAYLIST_DIRECTORY;

				Playlist.PlaylistExpander filledExpander = expander.withTracks(
					this,
					R.array.Audio616143_track_files,
					R.array.Audio616143_track_titles,
					R.array.Audio616143_track_descriptions,
					R.array.Audio616143_track_types
				);
				filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filledExpander.shuffleMode = getShuffleMode();
				filledExpander.repeatMode = getRepeatMode();
				filledExpander.id = getClass().getName();

				playlist = filledExpander.build();

				refreshPlaylistAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				// While the manager is busy, expandability is computed only on a fresh start,
				// because after recreation the restored flags already hold it. A running expansion
				// starts the spinner, and onCreateOptionsMenu shows the spinner later if the
				// refresh item does not exist yet.
				needsRefresh = playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio616143_track_types,
					R.array.Audio616143_track_files
				);
			}

			if (Audio616143_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme take the toolbar theme's foreground colour until
		// onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Attaches the playlist to the list, scrolls back to the row saved by savePlaybackState, then
	 * starts any pending auto-play now that a playlist exists.
	 */
	private void refreshPlaylistAdapter() {

		if (playlistView == null) {
			return;
		}

		// The adapter is created once; after that it only receives the new playlist, so reloads
		// reuse it. The activity passes itself as context, row listener and context-menu listener.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(
				new AudioListAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio616143
				)
			);
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore current position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is the first fully visible row that savePlaybackState stored; the default
			// 0 scrolls to the top.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start a pending auto-play once the playlist is available
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				// Auto-play never interrupts: it runs only when the service is stopped, or paused
				// on a different playlist, because && binds tighter than ||. Example: the service
				// is paused on this playlist and autoPlayTrack is 2, so nothing plays, but
				// autoPlayTrack still resets to -1.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// With nothing pending the method returns here and autoPlayPending is left as it
				// was.
				if (!autoPlayPending) {
					return;
				}
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}

	}

	@Override
	public void onItemClick(int position) {

		// Negative positions are ignored; any other tapped row starts playing.
		if (position < 0) return;

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();

	}

	/**
	 * Makes position current in the local playlist, hands the whole playlist to the service and
	 * sends a play intent for that index. If the adapter has no item there or the service is not
	 * connected, nothing is sent, but the current index has still changed.
	 */
	private void playTrackAt(int position) {

		if (playlist != null ) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter audioListAdapter = (AudioListAdapter)playlistView.getAdapter();
		AudioItem selectedItem = audioListAdapter != null ? audioListAdapter.getItem(position) : null;
		if (selectedItem != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			// Start playing a new song
			Intent playIntent = new Intent(
										audioService.getPlayAction(),
										null,
										this,
										audioService.getClass()
			);
			// setPlaylist is called directly before the intent is sent, so the index in the extra
			// refers to the list the service now holds.
			playIntent.putExtra("com.lantaro.ib.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Clearing titleView makes refreshPlaybackUi reload the title from the service instead
			// of keeping the old one; setTrackTitle looks the view up again.
			titleView = null;

			// If we haven't bound to the service:
			if (!serviceBound) {

				bindRequested = true;
				bindService(
					playIntent,
					playbackConnection,
					Context.BIND_AUTO_CREATE
				);

			}
			else {
				refreshPlaybackUi();
			}

		}
	}

	/**
	 * Routes the control-bar buttons. Play, pause and stop need a connected service. Previous and
	 * next go to the service only when it plays this playlist; otherwise they just move the local
	 * current index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {

		if (view != null) {

			int id = view.getId();

			if (id == R.id.play) {

				if (audioService == null) {
					return;
				}

				// Play hands over the local playlist and starts its current index, or 0 without a
				// playlist, with the same PLAYER_TYPE value that onStart binds with.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				// Play the current song
				Intent playIntent = new Intent(
											audioService.getPlayAction(),
											null,
											this,
											audioService.getClass()
				);
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.lantaro.ib.extra.TRACK_INDEX", trackIndex);

				playIntent.putExtra("com.lantaro.ib.extra.PLAYER_TYPE", 0);

				startService(playIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

			}
			else if (id == R.id.pause) {

				if (audioService == null) {
					return;
				}

				Intent pauseIntent = new Intent(
											audioService.getPauseAction(),
											null,
											this,
											audioService.getClass()
				);
				startService(pauseIntent);

			}
			else if (id == R.id.stop) {

				if (audioService == null) {
					return;
				}

				Intent stopIntent = new Intent(
											audioService.getStopAction(),
											null,
											this,
											audioService.getClass()
				);
				startService(stopIntent);

			}
			else if (id == R.id.prev) {

				if(isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(
												audioService.getPreviousAction(),
												null,
												this,
												audioService.getClass()
					);
					startService(prevIntent);
				}
				else if (playlist != null) {

					playlist.previous();

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			}
			else if (id == R.id.next) {

				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(
												audioService.getNextAction(),
												null,
												this,
												audioService.getClass()
					);
					startService(nextIntent);
				}
				else if (playlist != null) {

					playlist.next(Playlist.AdvanceType.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			}
			else if (id == R.id.indicator_shuffle) {

				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL, each with its own toast.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			}
			else if (id == R.id.indicator_repeat) {

				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
				// own toast.
				switch(repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}

			}

		}

	}

	/**
	 * Shows one of the two buttons: pause only while playing is true and the service's playlist
	 * matches this one. Playback of another screen's playlist therefore shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingCurrent = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrent) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Builds the per-row menu with the row index as every item's id; an index outside the playlist
	 * gets no items. The ringtone entry appears only when hasTelephony is true.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int itemIndex) {

		if (
			playlist != null &&
			playlist.isValidIndex(itemIndex)
		) {

			AudioItem currentItem = playlist.getItem(itemIndex);
			if (currentItem != null) {
				menu.setHeaderTitle(currentItem.title);
				menu.add(MENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONES, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUNDS, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM_SOUNDS, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}

	}

	/**
	 * Builds a share line as "title (artist, album, year)", leaving out empty parts, and adds the
	 * uri when the item has a link; an item without a title uses its uri. Example: title "Song",
	 * artist "A" and year "2001" give "Song (A, 2001)", which is then formatted through
	 * listening_to. A null item formats an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item) {

		String musicInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean artistExists = artist != null && artist.length() > 0;
				boolean albumExists = album != null && album.length() > 0;
				boolean yearExists = year != null && year.length() > 0;

				if (artistExists || albumExists || yearExists) {
					title += " (";

					if (artistExists) {
						title += artist;
						if (albumExists) {
							title += ", " + album;
						}
						if (yearExists) {
							title += ", " + year;
						}
					}
					else if (albumExists) {
						title += album;
						if (yearExists) {
							title += ", " + year;
						}
					}
					else if (yearExists) {
						title += year;
					}

					title += ")";
				}

				if (item.hasLink()) {
					// The title is non-empty on this path, so a space always separates it from the
					// uri.
					musicInfo = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					musicInfo = title;
				}

			}
			else {
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					musicInfo = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, musicInfo);
	}

	/**
	 * Dispatches on the group id and uses the item id as the playlist index. An id of -1 goes to
	 * the superclass. Every handled group returns true, even when its guard skips the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int menuGroup = item.getGroupId();
		switch (menuGroup) {

			case MENU_GROUP_TRACK_INFO: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						// pendingItem must be set before showDialog, because onPrepareDialog reads
						// it to pick and start the metadata fetch.
						pendingItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				return true;
			}

			case MENU_GROUP_RINGTONES:
				if (ringtoneEnabled) {

					// From API 23 on, setting a sound first needs the write-settings permission.
					// Without it the user goes through requestWriteSettingsPermission, and
					// onActivityResult resumes with the saved request code and index.
					if (canWriteSettings()) {
						setAsSoundWithPermission(RINGTONE_PERMISSION_CODE, itemIndex);
					}
					else {
						requestWriteSettingsPermission(RINGTONE_PERMISSION_CODE, itemIndex);
					}

				}
				return true;

			case MENU_GROUP_NOTIFICATION_SOUNDS:
				if (notificationEnabled) {

					if (canWriteSettings()) {
						setAsSoundWithPermission(NOTIFICATION_PERMISSION_CODE, itemIndex);
					}
					else {
						requestWriteSettingsPermission(NOTIFICATION_PERMISSION_CODE, itemIndex);
					}

				}
				return true;

			case MENU_GROUP_ALARM_SOUNDS:
				if (alarmEnabled) {

					if (canWriteSettings()) {
						setAsSoundWithPermission(ALARM_PERMISSION_CODE, itemIndex);
					}
					else {
						requestWriteSettingsPermission(ALARM_PERMISSION_CODE, itemIndex);
					}

				}
				return true;

			// Shares the same line buildNowPlayingText produces for the row. If that text is
			// empty, the share text names the app instead.
			case MENU_GROUP_SHARE: {
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemIndex);

						if (selectedItem != null) {

							String listeningText = buildNowPlayingText(selectedItem);
							if (listeningText.length() == 0) {
								String themeName = AppInfo.getDisplayName(this, themeId);
								listeningText = getString(R.string.listening_to, themeName);
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);

						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			}

			// Only cacheable, non-live items are handled. The play intent names the row index,
			// playlist id, manager action prefix and title, is wrapped in a PendingIntent, and is
			// handed to the cache service together with the download request.
			case MENU_GROUP_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {

						int requestId = NotificationIds.nextId();
						Playlist playlistFinal = playlist;
						String itemTitle = selectedItem.title;

						Intent playIntent = new Intent(
							"com.lantaro.ib.audio.action.PLAY",
							null,
							this,
							AudioService.class
						);
						playIntent.putExtra("com.lantaro.ib.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.lantaro.ib.extra.PLAYER_TYPE", 0);

						if (playlistFinal != null) {
							playIntent.putExtra("com.lantaro.ib.extra.PLAYLIST_ID", playlistFinal.id);
						}

						playIntent.putExtra("com.lantaro.ib.extra.PLAYLIST_MANAGER_PREFIX", Audio616143_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra("com.lantaro.ib.extra.TITLE", itemTitle);
						}

						// The play intent also carries a PendingIntent for a manager load of
						// PLAYLIST_FILENAME, created with its own fresh request code.
						Intent loadIntent = Audio616143_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra(
							"com.lantaro.ib.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(
								this,
								NotificationIds.nextId(),
								loadIntent,
								0
							)
						);

						// Each PendingIntent gets its own request code from NotificationIds because
						// PendingIntent matching ignores extras. With flags 0, a reused code would
						// return an earlier intent that still carries its old track index and
						// title.
						PendingIntent playPendingIntent = PendingIntent.getService(
							this,
							requestId,
							playIntent,
							0
						);

						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// With the cache service bound, the download is queued directly. Otherwise
						// a DOWNLOAD intent carrying the same uri and autoplay data starts the
						// service, so the request still goes out while unbound.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(selectedItem.uri, false, true, playPendingIntent);
						}
						else {
							Intent cacheDownloadIntent = new Intent(
								"com.lantaro.ib.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);

							cacheDownloadIntent.putExtra("com.lantaro.ib.extra.FROM_URI", selectedItem.uri);
							cacheDownloadIntent.putExtra("com.lantaro.ib.extra.AUTOPLAY", true);
							cacheDownloadIntent.putExtra("com.lantaro.ib.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(cacheDownloadIntent);

						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;

					}
				}
				return true;
			}

			// Plain download: the same guards and the same bound-or-intent choice as above, with
			// no play request attached.
			case MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {

						if (audioCacheService != null) {
							audioCacheService.downloadFile(selectedItem.uri);
						}
						else {
							Intent cacheDownloadIntent = new Intent(
								"com.lantaro.ib.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);

							cacheDownloadIntent.putExtra("com.lantaro.ib.extra.FROM_URI", selectedItem.uri);
							cacheDownloadIntent.putExtra("com.lantaro.ib.extra.AUTOPLAY", false);
							startService(cacheDownloadIntent);
						}

						return true;

					}
				}
				return true;
			}

			case MENU_GROUP_CANCEL_DOWNLOAD: {
				// Cancelling needs the bound cache service; unlike download and delete it has no
				// intent path, so while unbound this item does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {

						audioCacheService.cancelDownload(selectedItem.uri);

					}
				}
				return true;
			}

			// Both play groups go through playTrackAt, which also hands over the playlist.
			case MENU_GROUP_PLAY:
			case MENU_GROUP_PLAY_STREAM:
				playTrackAt(itemIndex);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case MENU_GROUP_PAUSE:
				// Pause and stop act only on the row that is current in a playlist the service is
				// playing; any other row is consumed with no effect.
				if (
					audioService != null &&
					playlist != null &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(itemIndex)
				) {

					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					Intent pauseIntent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(pauseIntent);

				}
				return true;

			case MENU_GROUP_STOP:
				if (
					audioService != null &&
					playlist != null &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(itemIndex)
				) {

					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(stopIntent);

				}
				return true;

			case MENU_GROUP_RESTART: {
				// Restart seeks the service to 0 when the row is the service's current track, and
				// otherwise only clears the cache service's stored progress for the row's uri.
				// Rows redraw only if something changed. Example: a non-current row while the
				// cache service is unbound changes nothing.
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
						}
						updated = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
						updated = true;
					}

					if (updated) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			// Deletes the row's offline copy, directly when the cache service is bound and
			// otherwise through a DELETE intent with the uri.
			case MENU_GROUP_DELETE_OFFLINE_FILE: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {

						if (audioCacheService != null) {
							audioCacheService.deleteItem(selectedItem.uri);
						}
						else {
							Intent cacheRemoveIntent = new Intent(
								"com.lantaro.ib.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);

							cacheRemoveIntent.putExtra("com.lantaro.ib.extra.FROM_URI", selectedItem.uri);
							startService(cacheRemoveIntent);

						}

					}
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);

		}

	}

	/**
	 * Second step of setting a sound, reached once write-settings is allowed. If storage
	 * permission is granted, the ringtone service starts at once. If not, a request goes out,
	 * preceded by an explanation dialog when the system asks for a rationale, and
	 * onRequestPermissionsResult finishes the job with pendingItemIndex.
	 */
	private void setAsSoundWithPermission(int requestCode, int itemIndex) {

		pendingRequestCode = requestCode;
		// pendingItemIndex holds the playlist index of the track, not a RingtoneManager type.
		// The type is chosen later from pendingRequestCode. Both fields stay -1 while nothing is
		// pending.
		pendingItemIndex = itemIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String fileSavePermissionRequest = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onAuthorization  = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The dialog requests with pendingRequestCode, which still holds
							// requestCode unless the dialog's own handlers cleared it.
							ActivityCompat.requestPermissions(
															Audio616143.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode
							);

							break;

						case DialogInterface.BUTTON_NEGATIVE:
						// Negative and any other button clear the pending pair, so a late result
						// cannot act on an old index.
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				showConfirmDialog(
					fileSavePermissionRequest,
					onAuthorization,
					onCancel
				);

			}
			else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
												Audio616143.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode
				);

			}
		}
		else  {

			switch(requestCode) {

				case RINGTONE_PERMISSION_CODE:
					startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_PERMISSION_CODE:
					startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_PERMISSION_CODE:
					startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					// Not handled here
					break;

			}

			// The pending pair is cleared here, after a granted start. When a request is
			// outstanding it is kept, so onRequestPermissionsResult can use it.
			pendingRequestCode = -1;
			pendingItemIndex = -1;

		}

	}

	/**
	 * Settings.System.canWrite exists from API 23; earlier versions have no runtime check for this
	 * setting, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Stores the request, asks the user to confirm, and on OK opens the system's
	 * manage-write-settings screen for this package. The answer comes back through
	 * onActivityResult with WRITE_SETTINGS_REQUEST_CODE.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {

		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		String manageWriteSettingsPermissionRequest = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onAuthorization = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.lantaro.ib"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(
			manageWriteSettingsPermissionRequest,
			onAuthorization,
			onCancel
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The result code is not used; canWriteSettings is asked again instead. If allowed, the
		// stored request restarts at the storage check; if refused, the pending pair is cleared.
		// The superclass still receives every result.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {

			if (canWriteSettings()) {

				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setAsSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}

		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {

			case RINGTONE_PERMISSION_CODE:
				// An empty grantResults, as happens when the request is interrupted, counts as
				// denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_PERMISSION_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_PERMISSION_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				// Not handled here
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

		}

		// The pending pair is cleared after every code, including codes passed on to the
		// superclass.
		pendingRequestCode = -1;
		pendingItemIndex = -1;

	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
	 * phone. The do/while(false) gives the early break somewhere to jump.
	 */
	private boolean hasTelephony() {
		boolean result;

		do {
			TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			if (tm == null) {
				result = true;
				break;
			}

			int type = tm.getPhoneType();
			if (type != TelephonyManager.PHONE_TYPE_NONE) {
				result = true;
			}
			else {
				result = false;
			}

		} while (false);

		return result;
	}

	/**
	 * Last step of setting a sound. It checks that external storage is mounted, that the index
	 * names a track, that the track is not a live stream, and for ringtones that the device has
	 * telephony, with a toast for each failure. On success SetRingtoneService receives the item,
	 * the playlist folder and the RingtoneManager type.
	 */
	private void startSetRingtoneService(int itemIndex, int ringtoneType) {

		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(itemIndex)) {
				item = playlist.getItem(itemIndex);
			}

			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				}
				else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else {
					// Ask the service to save the selected track as the chosen sound
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.lantaro.ib.SetRingtoneService.AUDIO_ITEM",	item);
					ringtoneIntent.putExtra("com.lantaro.ib.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.lantaro.ib.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}

		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Maps a RingtoneManager type to its display name for the toasts. Any other type throws, so
	 * callers must pass one of the three handled ones.
	 */
	private String getRingtoneTypeName(int ringtoneType) {

		int stringId;
		switch (ringtoneType) {

			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);

		}

		return getString(stringId);
	}

	/**
	 * Inflates the options menu, pins share to the toolbar, and keeps the refresh item only when
	 * needsRefresh is set. refreshItem is captured so the spinner can expand it, and a spin
	 * requested while the item was missing starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;

		do {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.audio_list_options_menu, menu);

			if (shareMenuEnabled) {

				MenuItem item = menu.findItem(R.id.share);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					if (item != null) {
						item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						item.setIcon(R.drawable.ic_share_black_24dp);
					}
				}

			}
			else {
				menu.removeItem(R.id.share);
			}

			if (needsRefresh) {
				refreshItem = menu.findItem(R.id.refresh);
				if (refreshSpinning) {
					startRefreshSpinner();
				}
			}
			else {
				refreshItem = null;
				menu.removeItem(R.id.refresh);
			}

			result = super.onCreateOptionsMenu(menuInflater, menu, false);

		} while (false);

		return result;
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored shuffle and
	 * repeat modes; any repeat mode other than ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {

				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int checkedId =
					shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
											R.id.shuffle_mode_off :
											R.id.shuffle_mode_on;

				MenuItem checkedItem = shuffleSubMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}

			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {

				Playlist.RepeatMode repeatMode = getRepeatMode();

				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem checkedItem = repeatSubMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}

			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * When the item exists, expands its action view and clears refreshSpinning. Without the item,
	 * refreshSpinning stays true, so onCreateOptionsMenu starts the spinner later and
	 * onSaveInstanceState carries the request across recreation.
	 */
	private void startRefreshSpinner() {
		boolean needsWork = true;

		if (refreshItem != null) {
			needsWork = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}

		refreshSpinning = needsWork;
	}

	/**
	 * Collapses the spinner when the item exists and always clears the pending request.
	 */
	private void stopRefreshSpinner() {

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshSpinning = false;
	}

	/**
	 * result stays false for the shuffle items, and for repeat items when there is no playlist, so
	 * those also reach the superclass after the mode change.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		do {

			switch (item.getItemId()) {

				case R.id.goto_current_track:

					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					result = true;
					break;

				case R.id.share:

					String listeningText;
					// Share text prefers the service's now-playing text, skipping it when it
					// equals no_track, and adds the current item's uri when it has a link. Without
					// a service track the local current item is used. With neither, the app
					// display name fills listening_to.
					if (audioService != null && audioService.hasTrack()) {
						String audioTitle = audioService.getNowPlayingText();
						if (
							audioTitle != null &&
							audioTitle.length() > 0 &&
							!audioTitle.equals(getString(R.string.no_track))
						) {
							listeningText = getString(R.string.listening_to, audioTitle);
						}
						else {
							listeningText = "";
						}

						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null && audioItem.hasLink()) {
							if (listeningText.length() > 0) {
								listeningText += " ";
							}
							listeningText += audioItem.uri;
						}

					}
					else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						AudioItem audioItem = playlist.getCurrentItem();
						listeningText = buildNowPlayingText(audioItem);
					}
					else {
						listeningText = "";
					}

					if (listeningText.length() == 0) {
						String themeName = AppInfo.getDisplayName(this, themeId);
						listeningText = getString(R.string.listening_to, themeName);
					}

					Intent textShareIntent = new Intent(Intent.ACTION_SEND);
					textShareIntent.setType("text/plain");
					textShareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
					startActivity(textShareIntent);

					result = true;
					break;

				case R.id.stop:

					if (audioService != null) {

						Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
						);
						startService(stopIntent);

					}

					result = true;
					break;

				case R.id.refresh:

					// Save the current list position
					savePlaybackState();

					// The list is rebuilt through the manager; the position saved just before is
					// restored by refreshPlaylistAdapter when PLAYLIST_EXPANDED arrives.
					expandPlaylist();

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					result = true;
					break;

				case R.id.shuffle_mode_off:

					Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(newShuffleMode, null);
					break;

				case R.id.shuffle_mode_on:

					newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(newShuffleMode, null);
					break;

				case R.id.repeat_mode_off:

					if (playlist != null) {
						Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(newRepeatMode, null);
						result = true;
					}
					break;

				case R.id.repeat_mode_single:

					if (playlist != null) {
						Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(newRepeatMode, null);
						result = true;
					}
					break;

				case R.id.repeat_mode_all:

					if (playlist != null) {
						Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(newRepeatMode, null);
						result = true;
					}
					break;

				default:
					break;

			}

			if (result) break;

			result = super.onOptionsItemSelected(item);

		} while (false);

		return result;
	}

	/**
	 * Applies the mode to the local list and to the service's list, persists it under
	 * PLAYLIST_MODE and optionally shows a toast. The service's list is shuffled only when its
	 * order now differs from the local one, so a list object the two share is shuffled once, not
	 * twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {

		if (playlist != null) {

			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}

		}

		Playlist tmpPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (tmpPlaylist != null) {

			tmpPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

				boolean isDifferent = playlist != null ? !tmpPlaylist.hasSameOrder(playlist) : true;
				if (isDifferent) {
					tmpPlaylist.shuffle();
				}

			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();

			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * SEQUENTIAL resets the icon and tints it with the inactive accentColor; SHUFFLE keeps the
	 * drawable and tints it with themeColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

		int color;

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {

				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;

				case SHUFFLE:
					color = themeColor;
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Sets the mode on the service and on the local list, repaints the indicator and persists it
	 * under REPEAT_MODE. With neither service nor list, only the indicator and the preference
	 * change.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();

			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}

	}

	/**
	 * OFF draws the plain repeat icon in accentColor; ONE_TRACK swaps in the repeat-one icon; both
	 * ONE_TRACK and ALL_TRACKS end with the themeColor filter.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

		int color;

		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {

			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = themeColor;
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				repeatIndicator.setColorFilter(primaryColor);
				color = themeColor;
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Repaints both indicators from the stored modes; it runs after a service connects and after
	 * each playlist load or expansion.
	 */
	private void updateModeIndicators() {

		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		updateShuffleIndicator(shuffleMode);

		Playlist.RepeatMode repeatMode = getRepeatMode();
		updateRepeatIndicator(repeatMode);

	}

	/**
	 * Unlike listIndex, which is saved with the per-activity getPreferences, the modes live in a
	 * named file shared by any code that opens the same name.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.lantaro.ib.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored name, defaulting to SEQUENTIAL's name when nothing is stored. Enum.valueOf
	 * throws on a name that matches no constant; it does not return null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		if (shuffleMode == null) {

			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}

		}

		return shuffleMode;

	}

	/**
	 * Same scheme as getShuffleMode, with OFF as the default name.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null) {

			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}

		}

		return repeatMode;

	}

	/**
	 * Empty or null messages show nothing; otherwise the single reused toast gets the new text.
	 */
	private void showToast(String msg) {

		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}

	}

	/**
	 * Both buttons share one listener, which tells OK from Cancel by its which argument; Back or a
	 * touch outside the dialog goes to onCancel instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClick)
			.setNegativeButton(android.R.string.cancel, onClick)
			.setOnCancelListener(onCancel);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();

	}

	/**
	 * Binds the playback service at most once per start cycle, guarded by serviceBound and
	 * bindRequested. The cache service is bound on every start and unbound on every stop, so the
	 * two calls stay paired. Each receiver is registered only when its field is null, and the
	 * controls then refresh from the current service state.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {

			bindRequested = true;

			// The START intent carries a player type; BIND_AUTO_CREATE creates the service if it
			// is not running.
			Intent startIntent = new Intent(
				"com.lantaro.ib.audio.action.START",
				null,
				this,
				AudioService.class
			);

			startIntent.putExtra("com.lantaro.ib.extra.PLAYER_TYPE", 0);

			bindService(
				startIntent,
				playbackConnection,
				Context.BIND_AUTO_CREATE
			);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Listen for state changes from the service
		if (audioServiceReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.lantaro.ib.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lantaro.ib.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lantaro.ib.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lantaro.ib.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lantaro.ib.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}

		}

		// Listen for results from the ringtone service
		if (setRingtoneReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.lantaro.ib.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lantaro.ib.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(
									setRingtoneReceiver,
												intentFilter
				);
			}

		}

		// Listen for results from the playlist manager
		if (playlistManagerReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.lantaro.ib.Audio616143.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.lantaro.ib.Audio616143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lantaro.ib.Audio616143.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lantaro.ib.Audio616143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lantaro.ib.Audio616143.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(
					playlistManagerReceiver,
					intentFilter
				);
			}

		}

		refreshPlaybackUi();

	}

	/**
	 * Redraws the seek bar, times, title and buttons from the service when it plays this playlist.
	 * Otherwise it disables the bar, zeroes both times, shows no_track and stops the blink. The
	 * seek bar is looked up on every call because onStop clears the field.
	 */
	private void refreshPlaybackUi() {

		progressBar = (SeekBar)findViewById(R.id.seekbar);
		if (progressBar != null) {

			if (audioService != null && isPlayingCurrentPlaylist()) {
				progressBar.setEnabled(true);
				if (audioService.hasTrack()) {

					int duration = audioService.getDuration();
					// The bar's maximum is the duration and its progress the position, in the same
					// unit, which TimeFormatter formats. Example: duration 300 and position 100
					// put the thumb a third of the way along.
					progressBar.setMax(duration);

					// The title is reloaded from the service when the view was dropped, when no
					// text is recorded, or when the placeholder shows.
					if (
						titleView == null ||
						statusText == null ||
						statusText.equals(
							getString(R.string.no_track)
						)
					) {
						String audioTitle = audioService.getNowPlayingText();
						setTrackTitle(audioTitle);
					}

					int seekPosition = audioService.getPosition();
					String timeText;
					if (seekPosition != -1) {

						progressBar.setProgress(seekPosition);
						timeText = TimeFormatter.format(seekPosition);

					}
					else {
						progressBar.setProgress(0);

						timeText = "0:00";
					}

					setCurrentTimeText(timeText);

					duration = audioService.getDuration();
					timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(timeText);

					if (audioService.isPlaying()) {
						// The polling loop starts here and then carries on inside progressUpdater.
						progressBar.postDelayed(progressUpdater, PROGRESS_INCREMENT_SECONDS * 1000);
					}
				}
				else {
					progressBar.setProgress(0);
				}

				// The listener is set again on each refresh. Only user drags are acted on, and
				// they seek only while the service plays this playlist, though the time text
				// follows the thumb either way.
				progressBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

							// Guard against this being called after the Activity
							// was finished
							if (fromUser && audioService != null) {

								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}

								String elapsedText = TimeFormatter.format(progress);
								setCurrentTimeText(elapsedText);

							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

					}
				);

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
			else {

				progressBar.setEnabled(false);
				progressBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");

				setTotalTimeText("0:00");

				setTrackTitle(
					getString(R.string.no_track)
				);

				stopTimeBlink();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}

		}

	}

	/**
	 * Zeroes the bar and the time without touching the maximum or the total time.
	 */
	private void resetProgress() {

		if (progressBar == null) {
			progressBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (progressBar != null) {
			progressBar.setProgress(0);
		}

		setCurrentTimeText("0:00");

	}

	/**
	 * Compares playlists only. Whether playback is actually running is tested separately by
	 * callers through isPlaying or getState.
	 */
	private boolean isPlayingCurrentPlaylist() {

		return (audioService != null && playlist != null) &&
			playlist.matches(audioService.getPlaylist());

	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the
	 * service's item path exists.
	 */
	private boolean isCachedFileAvailable(String fileName) {

		return audioCacheService != null &&
			fileName != null &&
			fileName.length() > 0 &&
			new File(audioCacheService.getItemPath(fileName)).exists();

	}

	/**
	 * Moves the service onto a reloaded playlist. When the service holds another list object that
	 * does not match the new one, it returns and leaves the service alone. Otherwise the service's
	 * current track is located in the new list and made current there, the player state is copied,
	 * and the new list is handed over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {

		if (audioService != null && newPlaylist != null) {

			Playlist tmpPlaylist = audioService.getPlaylist();
			if (tmpPlaylist != null) {

				Playlist.verify();

				if (!tmpPlaylist.isSame(playlist)) {

					if (!tmpPlaylist.matches(newPlaylist)) {
						return;
					}

					// Carry the service's current track over to the new playlist
					int trackIndex = tmpPlaylist.getCurrentIndex();
					// The old list's current index is kept only when it still names the track the
					// service plays; otherwise the track is searched in the new list, first as an
					// item and then by uri. Example: old index 4, but the service plays a track
					// found at 2 in the new list, so 2 is used.
					if (trackIndex == -1 || !AudioItem.areSame(tmpPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}

					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}

	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds both services, unregisters the three receivers, and drops the views that
	 * refreshPlaybackUi and setTrackTitle look up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the current playlist
		if (
			playlistExpandable &&
			!Audio616143_PlaylistManager.isSaving(this)
		) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the service
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;

			bindRequested = false;
		}
		// Unbound on every stop, matching the bind in every onStart.
		unbindService(cacheConnection);

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(
				audioServiceReceiver
			);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(
								setRingtoneReceiver
			);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(
				playlistManagerReceiver
			);
			playlistManagerReceiver = null;
		}

		titleView = null;
		progressBar = null;

		stopRefreshSpinner();

	}

	/**
	 * Cancels any metadata fetch, stops the blink timer and drops the service reference, so a
	 * later progressUpdater run finds audioService null and stops.
	 */
	@Override
	protected void onDestroy() {

		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;

		blinkTimer.stop();
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

	}

	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Marks that the framework is keeping state across a configuration change; onPause sets
		// the flag back to false.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Creates the two managed dialogs; onPrepareDialog fills their content each time one is shown.
	 * OK or cancel on the info dialog clears showingTrackInfo, so it is not restored after
	 * recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;

		do {

			switch (id) {

				case DIALOG_TRACK_INFO:

					LayoutInflater factory = LayoutInflater.from(this);
					trackInfoView = factory.inflate(R.layout.audio_track_info, null);

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}
						);

					d = builder.create();
					break;

				case DIALOG_GETTING_TRACK_INFO:

					ProgressDialog progDialog = new ProgressDialog(this);
					progDialog.setMessage(
						getString(R.string.getting_track_info)
					);
					progDialog.setIndeterminate(true);
					progDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling the progress dialog stops the fetch, drops the
								// pending item and removes the dialog, but only when a task is
								// running.
								if (currentTask != null) {
									currentTask.cancel(true);
									currentTask = null;
									pendingItem = null;

									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}

							}

						}
					);

					d = progDialog;
					break;

				default:
					break;

			}

			if (d != null) break;

			d = super.onCreateDialog(id);

		} while (false);

		return d;
	}

	/**
	 * Fills the info dialog from the trackInfo fields, or starts the fetch that the progress
	 * dialog waits on.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {

			case DIALOG_TRACK_INFO:

				// Each field block shows its heading, separator line and text when the field is
				// non-empty and hides all three otherwise. Example: trackInfoYear "" hides the
				// year rows.
				if (showingTrackInfo && trackInfoView != null) {

					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String titleTextValue =
							trackInfoTitle != null && trackInfoTitle.length() > 0 ?
														trackInfoTitle :
														getString(R.string.track_has_no_title);

						titleText.setText(titleTextValue);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, once the
								// ScrollView knows its content height; trackInfoScrollY is the
								// offset onSaveInstanceState read from the view.
								scrollView.post(
									new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									}
								);
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}

				}
				break;

			case DIALOG_GETTING_TRACK_INFO:

				// pendingItem is null when the progress dialog is prepared with nothing to fetch.
				// In that case the dialog is removed on a later main-thread message, not inside
				// onPrepareDialog, and a toast says track info is unavailable.
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					// Live streams get stream metadata from MetadataLoadTask; other tracks are
					// read locally.
					boolean stream = item.type.isLiveStream();
					if (stream) {

						// A stream whose uri equals lastBadHtml is not queried again, and its
						// dialog opens with DownloadResult.empty(). A null uri takes the same path.
						if (isDifferentFromLastBad(item.uri)) {

							MetadataLoadTask.AudioCallback streamMetadataCallback = new Audio616143$16(this, item);

							MetadataLoadTask metadataTask = new MetadataLoadTask(streamMetadataCallback);

							currentTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, DownloadResult.empty());
						}

					}
					else {

						DialogCallback localMetadataCallback = new Audio616143$17(this, item);

						// Asset tracks are opened from the app package by folder and name and read
						// by AssetDescriptorLoadTask; other tracks go to TrackLoadTask by uri.
						// Both tasks report to the same callback.
						if (item.isAsset()) {
							AssetDescriptorLoadTask task = new AssetDescriptorLoadTask(localMetadataCallback);
							currentTask = task;
							try {
								String fullFilename = item.uri;
								// The folder comes from the playlist, falling back to
								// PLAYLIST_DIRECTORY, and an empty folder leaves the name
								// unprefixed. Example: folder "F" and uri "a.mp3" open "F/a.mp3".
								String audioFolder = playlist != null ? playlist.folder : PLAYLIST_DIRECTORY;
								if (audioFolder != null && !"".equals(audioFolder)) {
									fullFilename = audioFolder + "/" + fullFilename;
								}

								AssetFileDescriptor afd = getAssets().openFd(fullFilename);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e) {
								// On failure the task and the pending item are dropped and the
								// progress dialog is removed, so it does not stay open with
								// nothing running; the info dialog shows the item's title and description.
								e.printStackTrace();

								currentTask = null;
								pendingItem = null;

								Handler h = mainHandler;
								if (h != null) {
									h.post(
										new Audio616143$18(this, item)
									);
								}
							}
						}
						else {
							TrackLoadTask task = new TrackLoadTask(localMetadataCallback);
							currentTask = task;
							task.execute(new String[]{item.uri});
						}

					}
				}
				else {

					Handler h = mainHandler;
					if (h != null) {
						h.post(
							new Audio616143$19(this)
						);
					}

				}
				break;

			default:
				break;
		}

	}

	/**
	 * A null track counts as not different, so it never starts a query. Any other track counts as
	 * different when it differs from lastBadHtml, including when lastBadHtml is null.
	 */
	private boolean isDifferentFromLastBad(String track) {
		boolean result;

		do {

			if (track == null) {
				result = false;
				break;
			}

			result = !track.equals(lastBadHtml);

		} while (false);

		return result;
	}

	/**
	 * Clears the task state at once, then in a posted main-thread runnable closes the progress
	 * dialog, fills the info fields and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult trackInfo) {

		currentTask = null;
		pendingItem = null;

		Handler h = mainHandler;
		if (h != null) {

			h.post(
				new Runnable() {

					@Override
					public void run() {

						removeDialog(DIALOG_GETTING_TRACK_INFO);

						String shoutcast = "";
						// The comparison uses ==, so trackInfo counts as missing only when it is
						// the very object that DownloadResult.empty() returns, or null.
						if (trackInfo != null && trackInfo != DownloadResult.empty()) {
							// With metadata, the title becomes the item title, a blank line and
							// the fetched title, and the stream block lists status, current
							// listeners, peak, maximum and bitrate, one per line.
							String lineSeparator = System.getProperty("line.separator");
							if (trackInfo.getTitle().length() > 0) {
								trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getTitle();
							}
							else {
								trackInfoTitle = item.title;
							}

							String statusText = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
							String currentListenersText = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
							String peakListenersText = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
							String maxListenersText = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
							String bitrateText = getString(R.string.metadata_bitrate, trackInfo.bitrate);

							shoutcast =
								statusText + lineSeparator +
								currentListenersText + lineSeparator +
								peakListenersText + lineSeparator +
								maxListenersText + lineSeparator +
								bitrateText;
						}
						else {
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = shoutcast;

						// Artist, album and year are blanked here, so only the title, the stream
						// block and the item's description show.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;

						trackInfoScrollY = 0;

						showingTrackInfo = true;

						showDialog(DIALOG_TRACK_INFO);

						isDifferentFromLastBad(item.uri);

					}

				}
			);

		}

	}

	/**
	 * Saves the list position and playback state whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Save current position:
		savePlaybackState();

		configChanging = false;
	}

	/**
	 * Stores listIndex, the first fully visible row, and, when a playlist exists, its player state
	 * and current index, all in the activity's own preferences.
	 */
	private void savePlaybackState() {

		if (layoutManager != null) {
			// NO_POSITION means no row is completely visible, so row 0 is stored.
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION) {
				firstPosition = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}

		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_BUNDLE_KEY, pendingItem);
		}
		outState.putString(LAST_BAD_7_HTML_BUNDLE_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY, showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog shows; otherwise
		// the key is absent and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();

					outState.putInt(TRACK_INFO_SCROLLY_BUNDLE_KEY, trackInfoScrollY);
				}
			}
		}
		outState.putString(TRACK_INFO_TITLE_BUNDLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_BUNDLE_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_BUNDLE_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_BUNDLE_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_READY_BUNDLE_KEY, refreshSpinning);
		outState.putBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY, needsRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_BUNDLE_KEY, statusText);
	}

	/**
	 * On return from the stopped state with an expandable playlist, reads the manager status:
	 * EXPANDED starts a fresh expansion and SAVED a load with the 24-hour limit. Any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resume();

			PlaylistStatus playlistStatus = Audio616143_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}

	}

	/**
	 * Asks the manager service to load PLAYLIST_FILENAME within the given age.
	 * PlaylistManagerReceiver handles PLAYLIST_LOADED, and answers PLAYLIST_NOT_LOADED by
	 * expanding.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {

		Intent loadIntent = new Intent(
			"com.lantaro.ib.Audio616143.PlaylistManager.action.LOAD",
			null,
			this,
			Audio616143_PlaylistManager.class
		);

		loadIntent.putExtra(
			"com.lantaro.ib.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME
		);

		loadIntent.putExtra(
			"com.lantaro.ib.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeInMilliseconds
		);

		startService(loadIntent);

	}

	private void savePlaylist() {

		Intent saveIntent = new Intent(
			"com.lantaro.ib.Audio616143.PlaylistManager.action.SAVE",
			null,
			this,
			Audio616143_PlaylistManager.class
		);

		saveIntent.putExtra(
			"com.lantaro.ib.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME
		);

		// The playlist goes to the manager through its static setCurrentPlaylist, not through the
		// intent, so this call must come before startService.
		Audio616143_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);

	}

	/**
	 * Builds a playlist with folder, automatic expand mode, stored modes and the class-name id,
	 * but with no withTracks call, and stores it in the manager. The intent then passes the four
	 * resource arrays and asks for a save after expanding. The spinner runs until
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {

		// Expand the playlist from the track resources:
		Intent expandIntent = new Intent(
			"com.lantaro.ib.Audio616143.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio616143_PlaylistManager.class
		);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.folder = PLAYLIST_DIRECTORY;

		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		expander.shuffleMode = shuffleMode;

		Playlist.RepeatMode repeatMode = getRepeatMode();
		expander.repeatMode = repeatMode;

		String addedBy = getClass().getName();
		expander.id = addedBy;

		Playlist expanded = expander.build();

		Audio616143_PlaylistManager.setCurrentPlaylist(expanded);

		expandIntent.putExtra(
			"com.lantaro.ib.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio616143_track_files
		);

		expandIntent.putExtra(
			"com.lantaro.ib.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio616143_track_titles
		);

		expandIntent.putExtra(
			"com.lantaro.ib.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio616143_track_descriptions
		);

		expandIntent.putExtra(
			"com.lantaro.ib.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio616143_track_types
		);

		expandIntent.putExtra(
			"com.lantaro.ib.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME
		);

		expandIntent.putExtra(
			"com.lantaro.ib.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);

		startService(expandIntent);

		startRefreshSpinner();

	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int menuItemColor) {

		// A swatchColor of -1 means none: the control bar background stays as it was, and only the
		// menu colour is applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}

		}

		applyToolbarTheme(menuItemColor);
	}

	/**
	 * Sets themeColor from the given colour, or for -1 from the toolbar theme's foreground, then
	 * derives accentColor as the theme's inactive shade of it. Example: -1 with no toolbar_theme
	 * attribute leaves themeColor unchanged and sets accentColor equal to it. The controls are
	 * then tinted with these colours.
	 */
	private void applyToolbarTheme(int menuItemColor) {

		if (menuItemColor == -1) {
			// Use the foreground color of the toolbar theme
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				menuItemColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, toolbarTheme));
				themeColor = menuItemColor;
			}
		}
		else {
			themeColor = menuItemColor;
		}

		accentColor = themeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), themeColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(themeColor);
		}
		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(themeColor);
		}
		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(themeColor);
		}

	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * The view is looked up on the first call and then reused.
	 */
	private void setCurrentTimeText(String text) {

		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}

	}

	private void setTotalTimeText(String text) {

		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}

	}

	/**
	 * The text is recorded in statusText even when the view is missing, so later checks against
	 * no_track still see it.
	 */
	private void setTrackTitle(String text) {

		statusText = text;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {

			titleView.setText(text);

		}

	}

	private void startTimeBlink() {

		if (blinkTimer != null) {
			blinkTimer.start();
		}

	}

	/**
	 * Does nothing until currentTimeView has been looked up. Otherwise it stops the timer and
	 * leaves the time visible, whatever phase the blink was in.
	 */
	private void stopTimeBlink() {

		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Applies playlist-manager results. LOADED and EXPANDED replace the local playlist with the
	 * manager's, keep the stored modes, move the service over and redraw. NOT_LOADED falls back to
	 * expanding. ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.lantaro.ib.Audio616143.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced: true when the service has no
				// playlist or one matching the old local list. In that case the service gets the
				// new list even when syncServicePlaylist returned early.
				boolean oldPlaylistIsCurrent = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode oldRepeatMode = Audio616143.this.getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = Audio616143.this.getShuffleMode();
				Playlist newPlaylist = Audio616143_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateModeIndicators();

					// A loaded list is saved again straight away; the expanded branch does not
					// save here because expandPlaylist already asked the manager to save after
					// expanding.
					savePlaylist();

					if (oldPlaylistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					boolean isPaused = audioService != null && isPlayingCurrentPlaylist() &&
									(audioService.getState() == AudioService.State.Paused);
					if (isPaused) {
						startTimeBlink();
					}
				}
			}
			else if ("com.lantaro.ib.Audio616143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

			    expandPlaylist();

			}
			else if ("com.lantaro.ib.Audio616143.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean oldPlaylistIsCurrent = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode oldRepeatMode = Audio616143.this.getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = Audio616143.this.getShuffleMode();
				Playlist newPlaylist = Audio616143_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateModeIndicators();

					if (oldPlaylistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshSpinner();

			}
			else if ("com.lantaro.ib.Audio616143.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.lantaro.ib.Audio616143.PlaylistManager.broadcast.ERROR".equals(action)) {

				String statusStr = intent.getStringExtra("com.lantaro.ib.PlaylistManager.extra.STATUS");
				if (statusStr != null) {

					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
					}

				}

			}

		}

	}

	/**
	 * Runs off the main thread to bring each playlist item's cache record in line. Flags are
	 * dropped when caching is off or the file is gone, and DOWNLOADED items are flagged or reset
	 * to NONE. QUEUED items start downloading when allowed, and PLAYING or STREAMING marks become
	 * STOPPED on rows the service is not playing. onPostExecute redraws the rows if anything
	 * changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio616143 activity;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Object doInBackground(Object[] objects) {
			boolean playlistUpdated = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = CachePreferences.isCachingEnabled();
				boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, currentItem is AudioItem.empty() and
					// isCurrentPlaylist is false, so no row gets a PLAYING, STREAMING or PAUSED
					// mark.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					// isCancelled is checked before each item, so a cancel from onStop ends the
					// loop between items.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;

							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

								// A flagged item keeps its flag only while caching is enabled
								// and its cached file still exists.
								if (cacheItem.cached) {

									if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(fromUri, false);
										playlistUpdated = true;
									}

								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {

									// A downloaded item is flagged when caching is enabled and
									// its file exists.
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(fromUri, true);
									}
									else {
										// Set the status as new if the file can't be used:
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
									}

									playlistUpdated = true;
								}

								CacheItem.Status status = cacheItem.status;
								// Queued items start downloading only when auto-download is
								// enabled. Live streams and items that are not downloadable never
								// start.
								if (autoDownloadEnabled && status == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (
									(status == CacheItem.Status.PLAYING ||
									status == CacheItem.Status.STREAMING) &&
									(!isCurrentPlaylist || !isCurrentItem)
								) {
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STOPPED);
									playlistUpdated = true;
								}

							}

							// The row the service is on gets STREAMING or PLAYING while playing
							// and PAUSED while paused; with the service stopped, its status stays
							// as set above.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STREAMING);
									}
									else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PLAYING);
									}
									playlistUpdated = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PAUSED);
									playlistUpdated = true;
								}

							}

						}

					}

				}
				else {
					// Without a playback service only flags and DOWNLOADED states are brought in
					// line, and playback statuses are left as they are. playlistUpdated is set
					// only by rows that changed, because every other path continues.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;

							if (!activity.audioCacheService.hasItem(fromUri)) {
								continue;
							}

							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

							if (cacheItem.cached) {
								if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(fromUri, false);
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {

								if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(fromUri, true);
								}
								else {
									// Set the status as new if the file can't be used:
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
								}
							}
							else {
								continue;
							}

							playlistUpdated = true;

						}

					}

				}

			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(playlistUpdated);
		}

		/**
		 * Redraws the rows only when the result reports a change and the task was not cancelled.
		 */
		@Override
		protected void onPostExecute(Object result) {

			Boolean updated = (Boolean)result;
			if (!isCancelled() && updated && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.lantaro.ib.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.lantaro.ib.SetRingtoneService.ERROR".equals(action)) {

			}

		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent data) {

		}

	}

	/**
	 * Mirrors playback broadcasts in the controls, but ignores all of them while the service plays
	 * a different playlist, so playback from another screen never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent data) {

			String action = data.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.lantaro.ib.broadcast.STATE_CHANGED".equals(action)) {

				String stateStr = data.getStringExtra("com.lantaro.ib.extra.STATE");
				data.getIntExtra("com.lantaro.ib.extra.PLAYER_TYPE", 0);

				AudioService.State newState = AudioService.State.valueOf(stateStr);
				// Stopped resets the bar and blanks the title unless it shows no_track. Preparing
				// shows the new title with pause and 0:00. Playing redraws from the service.
				// Paused shows play and blinks the time.
				switch (newState) {

					case Stopped:

						resetProgress();

						updatePlayPauseButtons(false);

						stopTimeBlink();

						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;

					case Preparing:

						if (audioService != null) {
							String audioTitle = audioService.getNowPlayingText();
							setTrackTitle(audioTitle);
						}

						updatePlayPauseButtons(true);

						stopTimeBlink();

						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;

					case Playing:

						refreshPlaybackUi();

						updatePlayPauseButtons(true);
						stopTimeBlink();

						break;

					case Paused:

						updatePlayPauseButtons(false);

						startTimeBlink();

						break;

					default:
						break;

				}

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.lantaro.ib.broadcast.POSITION_CHANGED".equals(action)) {

				if (progressBar != null) {

					// The position comes with the broadcast, defaulting to 0, so the service is
					// not queried.
					int seekPosition = data.getIntExtra("com.lantaro.ib.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);

					String timeText = TimeFormatter.format(seekPosition);
					setCurrentTimeText(timeText);

				}

			}
			else if ("com.lantaro.ib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlaying = data.getStringExtra("com.lantaro.ib.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text that arrives while the service is
				// stopped blanks the title, unless the title already shows no_track, in which case
				// the new text is shown.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else {
					if (audioService != null && (audioService.getState() == AudioService.State.Stopped)) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}

				setTrackTitle(nowPlaying);

			}
			else if ("com.lantaro.ib.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.lantaro.ib.broadcast.ERROR".equals(action)) {

				// The service's error message replaces the title; a broadcast without one leaves
				// the title unchanged.
				String errorMessage = data.getStringExtra("com.lantaro.ib.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}

			}

		}

	}
}
