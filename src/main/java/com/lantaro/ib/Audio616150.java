/*
 * Runs an audio playlist screen: it builds or loads a Playlist from resource arrays or a saved
 * JSON file through Audio616150_PlaylistManager, shows it in a RecyclerView, and drives playback
 * through AudioService and download state through AudioCacheService. Commands go out as service
 * intents (play, pause, stop, next, previous, download), and results come back as local broadcasts
 * handled by the inner receivers, which update the seek bar, time labels, title and play/pause
 * buttons. The fields playlist, audioService and audioCacheService are filled asynchronously by
 * ServiceConnection callbacks, so most methods null-check them and compare the local playlist with
 * the service's using matches before acting. onStart binds the services and registers the
 * receivers, and onStop saves, cancels, unbinds and unregisters them. Shuffle and repeat choices
 * persist in SharedPreferences and are reapplied whenever a playlist is loaded or expanded.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * This activity lets a user browse and select an audio file to play.
 */
public class Audio616150 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuItemListener {
    /**
     * Used as the playlist folder; local track URLs are opened from assets under it.
     */
    private static final String PLAYLIST_DIRECTORY = "Audio616150/playlist_1060642_869516_616150";
    /**
     * Receives the playback service's local broadcasts and mirrors them into the controls; it is
     * registered in onStart and unregistered in onStop, so it only runs while the activity is
     * visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked before the action is dispatched, so every broadcast, error messages
            // included, is dropped while the service is playing some other playlist or is not yet
            // bound.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if (Audio616150.ACTION_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra(Audio616150.EXTRA_STATE);
                intent.getIntExtra(Audio616150.EXTRA_PLAYER_TYPE, 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a State
                // constant and NullPointerException when the extra is missing, so every
                // STATE_CHANGED sender must always include EXTRA_STATE.
                switch (AudioService.State.valueOf(stateName)) {
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Blanks the title only when it currently shows real text; a null
                        // statusText or the no_track placeholder is left as is, so the placeholder
                        // survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button straight
                    // away and resets the position to 0:00, because the duration and position are
                    // not known until the Playing state arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing re-reads duration and position from the service and, through
                        // refreshPlaybackUi, starts the once-a-second progressUpdater chain.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused leaves the elapsed time frozen and starts blinkTimer, which toggles
                    // its visibility until stopBlink is called by a later state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change all rows are redrawn so their per-track play state
                // matches the service; recyclerView is expected to have been set in onCreate.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (Audio616150.ACTION_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and is used directly as seek bar progress,
                    // so it shares units with the seek bar max set from getDuration in
                    // refreshPlaybackUi.
                    int seekPosition = intent.getIntExtra(Audio616150.EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if (Audio616150.ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        Audio616150.EXTRA_NOW_PLAYING_TEXT);
                // An empty or missing text becomes the no_track placeholder; a real text that
                // arrives while the service is Stopped becomes "" unless the title is already null
                // or the placeholder. Example: title "Song A", service Stopped, text "Song B"
                // gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (Audio616150.ACTION_TRACK_CHANGED.equals(action)) {
                // nothing to do
            } else if (Audio616150.ACTION_ERROR.equals(action)) {
                // The error message replaces the track title; a broadcast without a message
                // changes nothing.
                String msg = intent.getStringExtra(Audio616150.EXTRA_ERROR_MESSAGE);
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives LocalBroadcast from PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles results from Audio616150_PlaylistManager: a loaded or expanded playlist replaces
         * the local one and keeps the user's shuffle and repeat modes, a missing cache triggers an
         * expansion from resources, and errors only stop the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying;
            if ("com.lantaro.ib.Audio616150.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is reassigned: true when the service holds no playlist
                // or still holds one matching the old local playlist, false when the service is
                // unbound, so the new list is pushed to the service only if it was already
                // following this screen.
                isPlaying = audioService != null ? (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)) : false;
                // Modes are read from preferences before the swap because the loaded playlist
                // carries whatever modes were stored with it; the preferences hold the user's
                // latest choice.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is handed over through the manager's static current-playlist
                // slot, not through an intent extra.
                final Playlist loadedPlaylist = Audio616150_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // restore repeat/shuffle modes.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist gives the new list to the service and keeps its current track;
                    // refreshAdapter then rebinds the rows and may start a pending auto-play.
                    applyPlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // Saving straight away writes the restored modes back into the playlist file.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Runs after the playlist swap so isPlayingThisPlaylist compares against the
                    // new list when deciding whether to enable the seek bar.
                    refreshPlaybackUi();
                    // A playlist loaded while the service is paused on it resumes the blinking
                    // elapsed time, as onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.lantaro.ib.Audio616150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable cached file (for example missing or older than the requested maximum
                // age), so the playlist is rebuilt from the resource arrays; the outcome arrives
                // later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.lantaro.ib.Audio616150.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as PLAYLIST_LOADED, but without savePlaylist, since expandPlaylist
                // already asked the manager to save after expanding.
                isPlaying = audioService != null ? (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)) : false;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio616150_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist came back, so a failed expansion never
                // leaves it running.
                stopRefreshAnimation();
            } else if ("com.lantaro.ib.Audio616150.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // playlist was saved.
            } else if ("com.lantaro.ib.Audio616150.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // there is an error in PlaylistManager.
                final String strStatus = intent.getStringExtra(
                        "com.lantaro.ib.PlaylistManager.extra.STATUS");
                // The status extra is optional; when present it must name a PlaylistStatus
                // constant or valueOf throws.
                if (strStatus != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only a failed expansion has a spinner to stop; load and save failures
                        // leave the UI unchanged.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantaro.ib.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lantaro.ib.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Synchronizes the cache status of each track with the current playback state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Object> {
        /**
         * Must be assigned before execute; doInBackground reads the activity's fields directly
         * from the worker thread.
         */
        Audio616150 activity;

        /**
         * Walks every track of the local playlist and reconciles its cache entry with the files on
         * disk and with the service's playback state, returning Boolean.TRUE if any entry changed
         * so onPostExecute knows whether to redraw.
         */
        @Override
        protected final Object doInBackground(final Void... voids) {
            boolean anyItemsChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both cache settings are read once per run, so a setting changed mid-run takes
                // effect on the next sync.
                final boolean keepCache = CachePreferences.isCachingEnabled();
                final boolean startDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays a different playlist, currentItem falls back to
                    // AudioItem.empty(), and every playback-state update below also requires
                    // isSamePlaylist, so no track of this list is treated as playing.
                    final boolean isSamePlaylist = activity.playlist
                            .matches(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isSamePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked on every pass so cancel(true) in onStop ends the loop
                    // at the next track instead of finishing the whole list.
                    for (int i = 0, trackCount = activity.playlist.size(); i < trackCount &&
                            !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        // Null entries are skipped so one bad slot does not abort the sync.
                        if (item == null) {
                            continue;
                        }
                        // Cache entries are keyed by the track URI, so two tracks with the same
                        // URI share one entry.
                        final String key = item.uri;
                        final boolean isCurrentTrack = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(key)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            // A cached flag is cleared when caching is turned off or the file is
                            // gone. Example: keepCache true but the file deleted gives
                            // isCachedFile false, so setItemFlag(key, false).
                            if (cacheItem.cached) {
                                if (!keepCache || !activity.isCachedFile(
                                        cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(key, false);
                                    anyItemsChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (keepCache && activity.isCachedFile(
                                        cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(key, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(key,
                                            CacheItem.Status.NONE);
                                }
                                anyItemsChanged = true;
                            }
                            // Status is read from the CacheItem fetched above, so the queued and
                            // playing checks that follow see the status as it was at the start of
                            // this pass.
                            final CacheItem.Status status = cacheItem.status;
                            // With auto-download on, queued tracks start downloading here, but
                            // only cacheable ones that are not live streams.
                            if (startDownload && status == CacheItem.Status.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (status == CacheItem.Status.PLAYING ||
                                    status == CacheItem.Status.STREAMING) {
                                // A track still marked PLAYING or STREAMING that is not the
                                // service's current track is marked STOPPED, which clears stale
                                // play markers after a track change.
                                if (!isSamePlaylist || !isCurrentTrack) {
                                    // this track is no longer playing.
                                    activity.audioCacheService.setItemStatus(key,
                                            CacheItem.Status.STOPPED);
                                    anyItemsChanged = true;
                                }
                            }
                        }
                        // check to see if the track matches the current item and
                        // update the CacheItem status if necessary.
                        if (isSamePlaylist && isCurrentTrack) {
                            // Runs for the current track even without a cache entry: STREAMING or
                            // PLAYING while the service plays, PAUSED while paused; any other
                            // service state leaves the status alone.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(key,
                                            CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(key,
                                            CacheItem.Status.PLAYING);
                                }
                                anyItemsChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(key,
                                        CacheItem.Status.PAUSED);
                                anyItemsChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound playback service only files and flags are reconciled; no
                    // auto-download starts and no play status is written.
                    for (int i = 0, c = activity.playlist.size(); i < c && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String key = item.uri;
                        if (activity.audioCacheService.hasItem(key)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            if (cacheItem.cached) {
                                if (!keepCache || !activity.isCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(key, false);
                                    anyItemsChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (keepCache && activity.isCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(key, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(key,
                                            CacheItem.Status.NONE);
                                }
                                anyItemsChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because the task's result type is Object; onPostExecute unboxes it.
            return Boolean.valueOf(anyItemsChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the sync changed something and
         * was not cancelled, and only if the RecyclerView still exists.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean anyItemsChanged = (Boolean) result;
            if (!isCancelled() && anyItemsChanged.booleanValue()
                    && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean firstRun = true;
    /**
     * Request codes shared by pendingRequestCode, the storage permission request and
     * onRequestPermissionsResult; each maps to one RingtoneManager sound type.
     */
    private static final int REQUEST_CODE_RINGTONES = 1;
    private static final int REQUEST_CODE_NOTIFICATIONS = 2;
    private static final int REQUEST_CODE_ALARMS = 3;

    /**
     * Dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Context menu group ids: the group selects the action in onContextItemSelected, while the
     * item id carries the track index.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_TRACK = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Intent extras and broadcast actions exchanged with the playback service; the ACTION_ values
     * are the filter registered in onStart for AudioServiceReceiver.
     */
    private static final String EXTRA_TITLE = "com.lantaro.ib.extra.TITLE";
    private static final String EXTRA_FROM_URI = "com.lantaro.ib.extra.FROM_URI";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.lantaro.ib.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYER_TYPE = "com.lantaro.ib.extra.PLAYER_TYPE";
    private static final String ACTION_POSITION_CHANGED =
            "com.lantaro.ib.broadcast.POSITION_CHANGED";
    private static final String ACTION_STATE_CHANGED =
            "com.lantaro.ib.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED =
            "com.lantaro.ib.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String EXTRA_STATE = "com.lantaro.ib.extra.STATE";
    private static final String EXTRA_SEEK_POSITION =
            "com.lantaro.ib.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT =
            "com.lantaro.ib.extra.NOW_PLAYING_TEXT";
    private static final String ACTION_TRACK_CHANGED =
            "com.lantaro.ib.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = "com.lantaro.ib.broadcast.ERROR";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.lantaro.ib.extra.ERROR_MESSAGE";
    private static final String ACTION_PLAY = "com.lantaro.ib.audio.action.PLAY";
    private static final String EXTRA_TRACK_INDEX =
            "com.lantaro.ib.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.lantaro.ib.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQ_CODE_SETTINGS = 50;

    /**
     * Null until cacheConnection connects; set back in every bind started by onStart.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private int toolbarColor;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share actions use it to
     * get the app's display name.
     */
    int themeId = -1;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker reachability =
            new AndromoActivity.ParentChecker();
    /**
     * Both -1 means no sound request is waiting; they carry the requested sound type and track
     * across the permission dialog, the system permission prompt and the write-settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colors used until applyColors replaces them from the toolbar theme or swatch.
     */
    private int iconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * Mirrors the text last given to setTrackTitle, even when the view was missing; receivers
     * compare it against the no_track placeholder, and it is saved across recreation.
     */
    private String statusText;

    /**
     * Set by playbackConnection and cleared in onDestroy; may stay set after onStop while no
     * longer bound.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true in the connection callback; serviceBindRequested marks a bind
     * already in flight so onStart and playTrack do not bind twice; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Taken in onCreate; every receiver in this class is registered with it, so only broadcasts
     * from this app's process arrive.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The sync task started by the latest cache connection; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Track info dialog view and contents, kept in fields and saved in onSaveInstanceState so an
     * open dialog is rebuilt with the same text and scroll position after recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while metadata is being fetched for the progress dialog; onPrepareDialog reads it
     * to choose a loader, and it is saved so a fetch in progress resumes after recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata loader, kept so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    CacheLoadTask metadataTask;
    /**
     * Compared by isNewBadHtml and saved under the key LastBad7Html; volatile so a write from
     * another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list needs expansion by the playlist manager; decides whether
     * the playlist is loaded, saved and refreshed through that service.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog is open; cleared by its OK and cancel handlers.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown on screen; onServiceConnected may replace it with the service's own instance
     * when the two match, after which both share one object.
     */
    private Playlist playlist;

    /**
     * Views found lazily on first use; titleView and seekBar are dropped in onStop, and titleView
     * also in playTrack, so they are looked up again afterwards.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Switches for the context menu entries and the toolbar share action, all on here.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareItem = true;

    /**
     * Next visibility for the elapsed time; flipped by blinkTimer on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once by
     * onServiceConnected or refreshAdapter, whichever can play it first.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Requests playing track 0 once the playlist and service are ready; cleared in the same places
     * as autoPlayTrackIndex.
     */
    private boolean needsAutoPlayRefresh;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;

    /**
     * The toolbar refresh item, or null when the menu is not built yet or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spin was requested before the menu item existed, so onCreateOptionsMenu can start
     * it later; saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean refreshActionNeeded;

    private AudioCacheApi cacheConnectionState;

    /**
     * Connection to AudioService; once bound it reconciles the local playlist with the service's,
     * resumes the paused blink and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder service) {
            // The binder holds a reference to the service; if get() gives null, audioService stays
            // null and the steps below are skipped by their null checks.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs first so the seek bar, times and title reflect the service before the playlists
            // are reconciled.
            refreshPlaybackUi();

            // resume blinking the elapsed time if this playlist is paused in the service.
            if (audioService != null && isPlayingThisPlaylist()) {
                // A playlist paused in the service resumes blinking its elapsed time, so the
                // paused look survives leaving and re-entering the screen.
                if (audioService.getState() == AudioService.State.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // An empty service receives the local playlist without auto-start; a matching one is
            // adopted so both sides share its current index and shuffle order; a different
            // non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                final Playlist listInService = audioService.getPlaylist();
                if (listInService == null || listInService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(listInService)) {
                    // The service's instance replaces the local one and is pushed into the adapter
                    // so the rows show the service's order and position.
                    playlist = listInService;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    final AudioListAdapter adapter = (AudioListAdapter)
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(listInService);
                    }
                }
                // An explicit auto-play index wins over needsAutoPlayRefresh, and both are cleared
                // so a reconnect never replays.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    needsAutoPlayRefresh = false;
                } else if (needsAutoPlayRefresh) {
                    playTrack(0);
                    needsAutoPlayRefresh = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; each bind selects the cache file and starts a fresh
     * CacheSyncTask to redraw cache markers.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName service,
                                             final IBinder binder) {
            // Cast through ServiceBinder like the playback connection; the service reference is
            // used without a null check.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before the merge, so mergeAndDelete runs with
            // audio_cache.dat already current.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio616150_cache.dat");
            // A new task on every connection, since an AsyncTask can only execute once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio616150.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName service) {
            // Leaves audioCacheService set; code that calls the cache service checks for null, not
            // cacheBound.
            cacheBound = false;
            cacheConnectionState = null;
        }
    };

    /**
     * While paused, each tick toggles the elapsed-time label between visible and invisible;
     * stopBlink stops it and restores visibility.
     */
    private RepeatingTimer blinkTimer = new RepeatingTimer(
            new Runnable() {
                @Override
                public final void run() {
                    // Skips until the label has been looked up, so an early tick changes nothing.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                blinkVisible
                                        ? View.VISIBLE
                                        : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Polls the service once a second while it is playing; it reschedules itself only while
     * isPlaying is true, so the chain ends by itself on pause or stop and is restarted by
     * refreshPlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                final int position = audioService.getPosition();
                // -1 means the position is unknown; the label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // postDelayed on the seek bar runs on the UI thread, so the views are updated on
                // the main thread.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text: the title, then the non-empty artist, album and year in parentheses,
     * then the URI when the item has a link; without a title only the URI is used; the result is
     * passed to the listening_to format string.
     */
    private String getNowPlayingText(final AudioItem item) {
        String result = "";
        if (item != null) {
            final String title = item.title;
            // Example: title "Song", artist empty, album "LP", year "1999" gives "Song (LP,
            // 1999)"; with all three empty the text is just "Song".
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                result = title;
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += (", " + album);
                        }
                        if (hasYear) {
                            result += (", " + year);
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += (", " + year);
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                // The separating space is added only when earlier text exists.
                if (item.hasLink()) {
                    result += (result.length() > 0 ? " " : "") + item.uri;
                }
            } else {
                // Without a title, the URI is shown on its own and the link is not appended a
                // second time.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // Also reached for a null item, which formats the empty string.
        return getString(R.string.listening_to, result);
    }

    /**
     * Setting a sound needs WRITE_EXTERNAL_STORAGE: if granted the sound is set at once; if the
     * system advises a rationale a confirm dialog comes first; otherwise the system prompt opens
     * and the work resumes in onRequestPermissionsResult.
     */
    private void setSoundWithPermission(final int requestCode, final int index) {
        // Stored first because both the dialog callbacks and onRequestPermissionsResult read these
        // fields instead of the arguments.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Positive asks the system using pendingRequestCode; Cancel or any
                                // other button drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio616150.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                // callback is onRequestPermissionsResult()
            }
        } else {
            // permission is granted.
            switch (requestCode) {
                // Each request code maps to one RingtoneManager type; any other code sets nothing
                // but still clears the pending request below.
                case REQUEST_CODE_RINGTONES:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATIONS:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARMS:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared on every granted path, so a later permission result cannot reuse a stale
            // index.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist if it is no older than
     * maxAge milliseconds; the answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromCache(final long maxAge) {
        Intent intent;
        intent = new Intent(
                "com.lantaro.ib.Audio616150.PlaylistManager.action.LOAD",
                null,
                this,
                Audio616150_PlaylistManager.class);
        // The same file name is used by expandPlaylist, savePlaylist and the download-and-play
        // reload intent, so all of them read and write one playlist file.
        intent.putExtra(
                "com.lantaro.ib.PlaylistManager.extra.FILENAME",
                "Audio616150_playlist.json");
        intent.putExtra(
                "com.lantaro.ib.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields: with a non-empty DownloadResult the title gains the server's
     * title after a blank line and a five-line listener and bitrate block is built; otherwise only
     * the item's title is used. Artist, album and year are always blanked, so onPrepareDialog
     * hides those sections.
     */
    private void populateTrackInfo(final AudioItem item, final DownloadResult result) {
        String nl = System.getProperty("line.separator");
        // Example: item title "Radio" with a result title "Live" gives "Radio", two line
        // separators, then "Live"; an empty result title leaves just "Radio".
        if (result != null && result != DownloadResult.empty()) {
            trackInfoTitle = result.getTitle().length() > 0
                    ? item.title + nl + nl + result.getTitle() : item.title;
            // online is an int; any non-zero value selects the online label.
            trackInfoShoutcast =
                    getString(result.online != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + nl
                            + getString(R.string.metadata_current_listeners,
                        result.currentListeners, result.uniqueListeners)
                            + nl
                            + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + nl
                            + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + nl
                            + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called from a loader's callback; the task fields are cleared at once, while the
     * dialog work is posted to the main handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        metadataTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not dismissed, so onCreateDialog builds a
                    // fresh one the next time track info is requested.
                    removeDialog(DIALOG_PROGRESS);
                    populateTrackInfo(item, result);
                    // A newly opened dialog starts at the top; only a recreated dialog restores a
                    // saved scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active color; SEQUENTIAL and any other mode
     * show the shuffle icon in the inactive color.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton b = findViewById(R.id.indicator_shuffle);
        if (b != null) {
            int filter;
            switch (shuffleMode) {
                case SHUFFLE:
                    filter = iconColor;
                    break;
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filter = inactiveIconColor;
                    break;
                default:
                    b.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(
                            inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            b.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the icon,
     * persists it under PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reshuffles the local order each time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist listInService = audioService != null ?
                audioService.getPlaylist() : null;
        if (listInService != null) {
            listInService.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the local one;
                // when onServiceConnected made both the same object, hasSameOrder is true and the
                // list is not shuffled twice.
                if (playlist != null ? !listInService.hasSameOrder(playlist)
                        : true) {
                    listInService.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences sp = getPrefs();
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // after.
                editor.commit();
            }
        }
        // Menu actions pass null and get no toast; the toolbar button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat drawable;
     * only OFF and other modes are drawn in the inactive color.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int filter;
            switch (repeatMode) {
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    filter = iconColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filter = iconColor;
                    break;
                case OFF:
                    iv.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    filter = inactiveIconColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(
                            inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated before the local playlist and preferences, so playback follows the
     * new mode even when the local playlist is null.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // Persisted under REPEAT_MODE, which getRepeatMode and onPrepareOptionsMenu read.
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both icons are drawn from the saved preferences, not from the playlist objects.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back-press and outside taps.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // the play button is hidden while playing.
        final boolean play = isPlaying && isPlayingThisPlaylist();
        // Play and pause are shown as a pair: pause is visible only when the service is playing
        // this screen's playlist, so another playlist playing elsewhere shows play here.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFile(final String fileName) {
        // False while the cache service is unbound or the name is empty; otherwise the file under
        // the cache service's item path must exist. Called from CacheSyncTask's worker thread.
        if (audioCacheService != null && fileName != null && fileName.length() > 0) {
            return (new File(audioCacheService.getItemPath(fileName))).exists();
        } else {
            return false;
        }
    }

    private boolean isNewBadHtml(final String uri) {
        // True for any non-null URI that differs from lastBadHtml, so with lastBadHtml null every
        // non-null URI counts as new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then asks for confirmation before opening the system
     * write-settings screen; the request resumes in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package so the settings screen
                                // opens on this app's switch.
                                intent.setData(Uri.parse("package:com.lantaro.ib"));
                                startActivityForResult(intent, REQ_CODE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands newPlaylist to the service while keeping the service on the track it is playing; when
     * the service holds a different, unrelated list the method returns without touching it.
     */
    private void applyPlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Playlist.verify runs before the service list is compared.
                Playlist.verify();
                // When the service's list is not the screen's current playlist, the new list must
                // match it; otherwise the service is left alone.
                if (!serviceList.isSame(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current item is located in the new list: first by the service
                    // list's own index if that slot still holds the same item, then by indexOf,
                    // then by URI. Example: the current track was at index 3 and now sits at 5 in
                    // the new list, so indexOf gives 5.
                    final int currentIndex = serviceList.getCurrentIndex();
                    int newIndex = -1;
                    if (currentIndex != -1 && AudioItem.areSame(
                            serviceList.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        newIndex = currentIndex;
                    } else {
                        // find the service's current item in the new list.
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            final int k = newPlaylist.indexOf(current);
                            if (k != -1) {
                                newIndex = k;
                            } else {
                                final int j =
                                        newPlaylist.indexOfUri(current.uri);
                                if (j != -1) {
                                    newIndex = j;
                                }
                            }
                        }
                    }
                    // An index not found stays -1 and fails isValidIndex, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes over the service's player state, so its rows show the right
                // play marker.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast instance is reused and its text replaced, so quick mode changes update one toast
     * instead of queueing several.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * @param requestedColor icon color, or -1 to derive the icon color from the toolbar theme.
     */
    private void applyColors(int requestedColor) {
        // -1 means derive the icon color from the toolbar theme; if that theme attribute is
        // missing, iconColor keeps its previous value. As an int, -1 is also opaque white, so that
        // color cannot be requested directly.
        if (requestedColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(
                    this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                iconColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        } else {
            iconColor = requestedColor;
        }
        // The inactive color falls back to the active one and is replaced only when a toolbar
        // theme is found.
        inactiveIconColor = iconColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.obtainTheme(this, toolbarThemeId), iconColor);
        }
        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive color; updateShuffleIcon and updateRepeatIcon
        // set the active color once a mode is on.
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
    }

    /**
     * Checks in order, each ending with a long toast: external storage mounted, a valid index, not
     * a live stream, and telephony for ringtones. When all pass, SetRingtoneService is started
     * with the item, the playlist folder and the sound type.
     */
    private void setItemAsSound(final int itemIndex, final int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            final AudioItem item = playlist.isValidIndex(itemIndex) ?
                    playlist.getItem(itemIndex) : null;
            if (item != null) {
                // A live stream is rejected for every sound type.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only ringtones need telephony; notification and alarm sounds are still allowed
                // on a device without it.
                if (!hasTelephony()) {
                    if (soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // The folder is sent so the service can find tracks stored under the playlist
                // folder; its results arrive as RINGTONE_SET or ERROR broadcasts.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.lantaro.ib.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.lantaro.ib.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.lantaro.ib.SetRingtoneService.RINGTONE_TYPE",
                        soundType);
                this.startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Looks up the seek bar if needed and shows position zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Moves the local cursor to index, then, when the adapter has that item and the service is
     * bound, gives the service this playlist and starts the play action with the track index. With
     * the service unbound only the cursor moves.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final AudioListAdapter adapter = (AudioListAdapter)
                recyclerView.getAdapter();
        // The item comes from the adapter, not the playlist, so the adapter's rows decide whether
        // there is something to play.
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Auto-start is turned off because the play intent below starts the chosen track
            // explicitly.
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Dropped so the next setTrackTitle looks the view up again.
            titleView = null;
            // Binds with the play intent when no connection exists; a connected service just gets
            // its UI refreshed.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent,
                        playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other type throws, and callers in
     * this class only pass the three handled constants.
     */
    private String getSoundTypeLabel(final int soundType) {
        int id;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    private void setTrackTitle(final String value) {
        // Stored even when the view is missing, so later placeholder checks compare against what
        // should be on screen.
        statusText = value;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service: a bare playlist
     * with folder, modes and id is published first, then the array resource ids and file name are
     * sent with a request to save after expanding. Completion arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        // Uses the application context for the intent, so it does not hold this activity.
        Intent intent = new Intent(
                "com.lantaro.ib.Audio616150.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio616150_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_DIRECTORY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The manager reads this published playlist as the base for expansion, so it must be set
        // before startService.
        Audio616150_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.lantaro.ib.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio616150_track_files);
        intent.putExtra(
                "com.lantaro.ib.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio616150_track_titles);
        intent.putExtra(
                "com.lantaro.ib.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio616150_track_descriptions);
        intent.putExtra(
                "com.lantaro.ib.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio616150_track_types);
        intent.putExtra(
                "com.lantaro.ib.PlaylistManager.extra.FILENAME",
                "Audio616150_playlist.json");
        intent.putExtra(
                "com.lantaro.ib.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Started after the request is sent; PLAYLIST_EXPANDED and the expand error both stop it.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps its playlist, restores the saved scroll row, then
     * plays any pending auto-play track if the service is idle.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio616150));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Activity-private preferences, a different file from getPrefs; listIndex is written by
        // savePlaybackState and defaults to row 0.
        final SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            final int currentIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }
        // Auto-play waits for both the playlist and the service; onServiceConnected covers the
        // case where the service arrives later.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrackIndex >= 0) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            // Plays only when the service is stopped, or paused on another playlist, so a track
            // already playing or paused here is never interrupted. Example: paused on this
            // playlist with autoPlayTrackIndex 2 means nothing plays, but the index is still
            // cleared.
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrackIndex);
            }
            // The index is cleared even when nothing played.
            autoPlayTrackIndex = -1;
        } else if (needsAutoPlayRefresh) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached only from the two auto-play branches; the final else returns before this line.
        needsAutoPlayRefresh = false;
    }

    /**
     * A fixed preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lantaro.ib.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws if a stored name is not a RepeatMode
     * constant. The fallback chain runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        final SharedPreferences sp = getPrefs();
        if (sp != null) {
            String strMode = sp.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(strMode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            String strMode = sp.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(strMode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index; refreshAdapter reads listIndex back to restore the scroll position.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // playerState is read with name(), so it must not be null when a playlist
                        // exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False until both the service and a local playlist exist; otherwise defers to
     * Playlist.matches against the service's list.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist listInService = audioService.getPlaylist();
            return playlist.matches(listInService);
        }
        return false;
    }

    /**
     * Write-settings permission exists from API 23 (M) on; earlier versions always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as telephony present, so the ringtone option stays
        // available.
        if (tm == null) {
            return true;
        }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh action view shows the spinner; when the item does not exist yet the
     * flag stays true and onCreateOptionsMenu starts it once the menu is built.
     */
    private void startRefreshAnimation() {
        refreshAnimating = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }

    /**
     * Clears the flag in both cases, so a spin not yet shown is also abandoned.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Syncs the controls with the service: when it plays this playlist the seek bar is enabled and
     * filled from the service's duration, position and text, and a seek listener is installed;
     * otherwise everything resets to the no-track state.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call, since onStop drops the cached seek bar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when none is set or the placeholder
                    // is showing, so a more specific message such as an error stays.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means the service has no position yet, shown as 0:00.
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // The variable is reused for the duration, where -1 also shows 0:00.
                    currentTime = audioService.getDuration();
                    if (currentTime != -1) {
                        setTotalTime(TimeFormatter.format(currentTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the progressUpdater chain only while playing; pausing lets it end on
                    // its own.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seeks only for user drags and only when this playlist is the one playing; the
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar,
                                                        final int progress,
                                                        final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not this playlist: the seek bar is disabled and zeroed, the title shows the
                // placeholder, blinking stops and the rows are redrawn to drop any play marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager service to write the local playlist to the playlist file; PLAYLIST_SAVED
     * confirms it.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.lantaro.ib.Audio616150.PlaylistManager.action.SAVE",
                null,
                this,
                Audio616150_PlaylistManager.class);
        intent.putExtra(
                "com.lantaro.ib.PlaylistManager.extra.FILENAME",
                "Audio616150_playlist.json");
        // The playlist travels through the manager's static slot, so it must be published before
        // the service is started.
        Audio616150_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the elapsed-time view has been looked up, which setCurrentTime does.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu: the item id of each entry is the track index and the group id is
     * the action, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        final AudioItem item = playlist.getItem(index);
        // Track info is offered only for an existing item; a null slot gets a generic header.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check in setItemAsSound.
        if (ringtoneMenuEnabled) {
            if (hasTelephony()) {
                menu.add(GROUP_RINGTONE, index,
                        0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(GROUP_NOTIFICATION_SOUND, index,
                    0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(GROUP_ALARM_SOUND, index,
                    0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(GROUP_SHARE, index,
                    0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio616150_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker, passing "material".
     */
    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: the permission is checked again rather than
     * relying on resultCode; if it is granted a pending request resumes through the storage
     * permission check, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent intent) {
        if (requestCode == REQ_CODE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingItemIndex != -1) {
                    setSoundWithPermission(
                            pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control button taps by view id; buttons act through the service when it is bound,
     * and prev/next fall back to moving the local cursor.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the service this playlist and starts at the local current index, or 0
                // without a playlist; with the service unbound the tap does nothing.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves the track; otherwise only the local
            // cursor moves and the rows are redrawn, and no playback starts.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on the playlist
            // object.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF, with a
            // toast naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the track index set when the menu was built; -1 marks an entry not
        // built by this class.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        final int category = item.getGroupId();

        // Track info only opens the progress dialog; onPrepareDialog starts the metadata loader
        // for gettingTrackInfoItem.
        if (category == GROUP_TRACK_INFO) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    gettingTrackInfoItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        Intent intent = null;
        switch (category)
        {
            case GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // With write-settings allowed the flow goes straight to the storage permission
                    // check; otherwise the write-settings dialog comes first and onActivityResult
                    // resumes it.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_RINGTONES, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONES, index);
                    }
                    return true;
                }
                break;

            case GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_NOTIFICATIONS, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATIONS, index);
                    }
                    return true;
                }
                break;
            case GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_ALARMS, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARMS, index);
                    }
                    return true;
                }
                break;
            case GROUP_SHARE:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            // Uses the same text builder as the toolbar share; the app's display
                            // name is the fallback.
                            String nowPlayingText = getNowPlayingText(currentItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppInfo.getDisplayName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Queues a download that plays the track when finished: a play intent for AudioService
            // carries the index, playlist id, manager prefix, title and a PendingIntent that
            // reloads the playlist file, and is itself wrapped in a PendingIntent.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from NotificationIds,
                        // because PendingIntents that differ only in extras would otherwise be
                        // treated as the same one.
                        final int requestCode = NotificationIds.nextId();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent(ACTION_PLAY,
                                null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lantaro.ib.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                Audio616150_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(EXTRA_TITLE, title);
                        }
                        final Intent loadIntent = Audio616150_PlaylistManager.newLoadIntent(this,
                                "Audio616150_playlist.json");
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        final PendingIntent autoPlayIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service queues the download directly; otherwise a
                            // DOWNLOAD intent starts the service with the URI and auto-play
                            // request.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent(
                                        "com.lantaro.ib.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra("com.lantaro.ib.extra.AUTOPLAY", true);
                                intent.putExtra("com.lantaro.ib.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                this.startService(intent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Same split as download-and-play: a direct call when bound, a DOWNLOAD
                        // start intent without auto-play otherwise; live streams and non-cacheable
                        // items are skipped.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        intent = new Intent(
                                "com.lantaro.ib.AudioCache.action.DOWNLOAD",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        intent.putExtra("com.lantaro.ib.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case GROUP_PLAY:
            case GROUP_PLAY_TRACK:
                playTrack(index);
                getAudioEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the tapped row is the service's current track of this
            // playlist.
            case GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // On the playing track this seeks to 0 and resets the stored progress; on any other
            // track only the stored progress is reset, which needs the cache service.
            case GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.lantaro.ib.AudioCache.action.DELETE",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // The break cases end here, so the menu event counts as handled even when their conditions
        // failed.
        return true;
    }

    /**
     * Sets up the controls, restores saved dialog and refresh state, reads any auto-play request,
     * then picks the playlist source: the cached file for expandable playlists, a direct build
     * from resources otherwise, or waiting for a load already running in the manager.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio616150_activity_title);

        // The music controls live in a ViewStub inflated here, before the control buttons are
        // looked up.
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own id, which onToolbarSwatchReady looks up
            // as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The recycler view is used without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }
        boolean trackInfoPending;
        // Keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            final Bundle state = savedInstanceState;
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // A pending track info fetch also counts as showing, so the cached playlist is loaded
            // with a zero maximum age below.
            lastBadHtml = state.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = state.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play is read only on a fresh start, so recreation such as rotation does not
            // replay the track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        // Always cleared here; nothing in this method sets it.
        needsAutoPlayRefresh = false;
        // If the manager is already loading, its broadcast will deliver the playlist, so no new
        // request is sent.
        if (!Audio616150_PlaylistManager.isLoading(
                this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio616150_track_types,
                    R.array.Audio616150_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // The maximum age is 86,400,000 ms, that is 24 hours, or 0 while the track info
                // dialog is open or pending.
                loadPlaylistFromCache(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_DIRECTORY;
                expander = expander.withTracks(this,
                        R.array.Audio616150_track_files,
                        R.array.Audio616150_track_titles,
                        R.array.Audio616150_track_descriptions,
                        R.array.Audio616150_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // Recomputed only on a fresh start; after recreation the saved flags are used.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio616150_track_types,
                        R.array.Audio616150_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            // An expansion still running resumes the spinner.
            if (Audio616150_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Initial colors come from the toolbar theme; onToolbarSwatchReady may recolor later.
        applyColors(-1);
    }

    /**
     * Creates the managed dialogs: the track info dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog to fill, and the progress dialog cancels the metadata loader when
     * dismissed by the user.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView((trackInfoView))
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog,
                                                        final int id) {
                                        // OK and cancel both clear showingTrackInfo, so the dialog
                                        // is not reopened after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_PROGRESS:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancels the loader and removes the dialog only when a loader is
                                // running.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    gettingTrackInfoItem = null;
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            }
                        }
                );
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the options menu; the refresh item is kept only for expandable playlists, and a spin
     * requested earlier starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without a refresh item refreshMenuItem is null, so the spinner calls skip the view work.
        if (!refreshActionNeeded) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfoItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position first, then rebuilds the playlist from resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;
            // Prefers the service's live text and link when it has a track; falls back to the
            // local current item; ends with the app's display name when both give nothing.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String liveText = audioService.getNowPlayingText();
                    if (liveText != null && liveText.length() > 0 &&
                            !liveText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, liveText);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        nowPlayingText += (nowPlayingText.length() > 0 ? " " : "") + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track and the local playlist has a current
                    // index.
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getDisplayName(
                            this, themeId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is saved on every pause so refreshAdapter can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Fills the managed dialogs before each showing: the track info dialog shows only its
     * non-empty sections, and the progress dialog starts the loader that suits the selected track.
     */
    @Override
    protected void onPrepareDialog(final int id,
                                   final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (DIALOG_TRACK_INFO == id) {
            // Each of the five sections has a heading, a line and a text, all hidden together when
            // the field is empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = trackInfoView.findViewById(
                        R.id.title_text);
                if (text != null) {
                    text.setText(trackInfoTitle != null &&
                            trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // restore the saved scroll position.
                        final ScrollView scrollView = trackInfoView
                                .findViewById(R.id.scrollview);
                        // The saved scroll offset is applied in a posted runnable, after the
                        // dialog has laid out its text.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (DIALOG_PROGRESS == id) {
            // Chooses a loader: an asset track opens a file descriptor from the assets, any other
            // non-live track uses TrackLoadTask, and a live stream uses MetadataLoadTask unless
            // isNewBadHtml rejects the URI.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    gettingTrackInfoItem = item;
                    final DialogCallback listener = new Audio616150$17(this, item);
                    if (item.isAsset()) {
                        AssetDescriptorLoadTask assetTask = new AssetDescriptorLoadTask(listener);
                        metadataTask = assetTask;
                        try {
                            String uri = item.uri;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty. Example: URI "track.mp3" with folder F becomes
                            // "F/track.mp3".
                            String folder = playlist != null ? playlist.folder : PLAYLIST_DIRECTORY;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetTask.execute(this.getAssets().openFd(uri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened the fetch is abandoned and the
                            // fields cleared before the posted follow-up runs.
                            metadataTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio616150$18(this, item));
                            }
                        }
                        return;
                    }
                    final TrackLoadTask trackLoadTask = new TrackLoadTask(listener);
                    metadataTask = trackLoadTask;
                    trackLoadTask.execute(new String[]{item.uri});
                }
                else if (isNewBadHtml(item.uri)) {
                    gettingTrackInfoItem = item;
                    final MetadataLoadTask.AudioCallback listener = new Audio616150$16(this, item);
                    final MetadataLoadTask metadataLoadTask = new MetadataLoadTask(listener);
                    metadataTask = metadataLoadTask;
                    metadataLoadTask.execute(new String[]{item.uri});
                }
                else {
                    // A live stream whose URI fails isNewBadHtml goes straight to the track info
                    // dialog with an empty result.
                    showTrackInfo(item, DownloadResult.empty());
                }
            }
            else if (handler != null) {
                // No item to load, so the work is posted to the main handler.
                handler.post(new Audio616150$19(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleSubmenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenu != null) {
            final SubMenu subMenu = shuffleSubmenu.getSubMenu();
            if (subMenu != null) {
                // The radio items are checked from the saved preferences each time the menu opens.
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem menuItem =
                        subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenu != null) {
            final SubMenu subMenu = repeatSubmenu.getSubMenu();
            if (subMenu != null) {
                int id;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                repeatSubmenu = subMenu.findItem(id);
                if (repeatSubmenu != null) {
                    repeatSubmenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The permission result carries only the request code, so the track index comes from
     * pendingItemIndex; the pending request is always cleared afterwards, even for codes passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
    String [] permissions, int [] grantResults)
    {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONES:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATIONS:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARMS:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an EXPANDED status re-expands and a SAVED
        // status reloads the cached file if it is under 24 hours old; any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio616150_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED){
                loadPlaylistFromCache(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the scroll offset is taken from the live dialog view so
     * the restored dialog opens where the user left it.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this); // not used
        // The playback service is bound only once per start; the START action binds without
        // starting it.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent = new Intent(
                    "com.lantaro.ib.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are created only when absent; onStop nulls them so each start registers fresh
        // ones.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.lantaro.ib.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantaro.ib.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.lantaro.ib.Audio616150.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.lantaro.ib.Audio616150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.lantaro.ib.Audio616150.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.lantaro.ib.Audio616150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.lantaro.ib.Audio616150.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Until playbackConnection connects this shows the no-track state; the connection callback
        // refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when leaving unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio616150_PlaylistManager.isSaving(
                    this)) {
                savePlaylist();
            }
        }
        // Cancelled before unbinding so the sync stops before the cache connection goes away.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding a connection that was never bound throws IllegalArgumentException, so the
        // flags guard the call.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheConnection);
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped and looked up again after the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor,
                                        final int iconColor) {
        // -1 means no background color was given; the icon color is applied either way, and -1
        // there means derive it from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout ll = findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout through the base class's no-argument hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
