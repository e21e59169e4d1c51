package com.lantaro.ib;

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

public class Audio616146 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuItemListener {

    /**
     * Used as the playlist folder; local track URLs are opened from assets under it.
     */
    private static final String PLAYLIST_DIRECTORY = "Audio616146/playlist_1060642_869516_616146";

    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private String statusText;

    // Playlist
    private Playlist playlist;
    /**
     * -1 means no track was requested through the launching intent.
     */
    private int autoPlayTrack = -1;

    // For audio receiver
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * True from a successful bindService() in onStart() until onStop() unbinds, even when the
     * connection has not been delivered yet.
     */
    private boolean cacheBindRequested;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheApi activeLoader;

    private CacheSyncTask cacheSyncTask;

    int themeId = -1;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and the row waiting for a permission
     * answer. Both are -1 when nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    private int defaultIconColor = 0xdfffffff;
    private int activeIconColor = defaultIconColor;
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    CacheLoadTask pendingTask;
    volatile String lastBadHtml;

    private boolean needRefresh;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;

    private boolean progressWhenReady;
    private MenuItem refreshItem;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    private boolean blinkVisible = false;

    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * On connect, the service's playlist is adopted when it is non-empty and the same playlist as
     * ours, so both sides share one object. Otherwise this activity's playlist is pushed to the
     * service. In both cases startIndex is reset and auto-resume is turned off. A deferred
     * autoplay request is served only here, once the service exists.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get AudioService object and fill in the related member variables
            ServiceBinder b = (ServiceBinder) service;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;

            // Refresh UI to reflect service state
            refreshPlayerUi();

            // Blink the elapsed time if we're paused
            if (audioService != null) {
                // The time blinks only when the paused track belongs to this activity's playlist.
                // A pause on another playlist leaves the time steady.
                if (isServicePlayingPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }

            // We may have restored the playlist before the service was ready
            if (playlist != null && audioService != null) {
                // Only if the service has a valid playlist, make it ours
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, so it is replaced rather than adopted.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting keeps the service's current index and order, and the adapter is
                    // switched to the same object so its rows follow the service.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (null != adapter)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // If service playlist is null or empty, make ours the service playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // If we were supposed to go to a specific track, do it now
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                // ... otherwise just go to the first track if a change is pending
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The icons are drawn from the persisted modes, which getShuffleMode() and
            // getRepeatMode() read before looking at any playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get AudioCacheService object and fill in the related member variables
            ServiceBinder b = (ServiceBinder) service;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;

            // The cache service is pointed at this screen's cache and database files each time it
            // binds.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio616146_cache.dat");

            // The cache records are reconciled once the service is there; onStop() cancels the
            // task through this field.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio616146.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost connection also drops the active loader reference.
            cacheBound = false;
            activeLoader = null;
        }
    };

    private TextView titleView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;

    // Blinks the elapsed time while playback is paused
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and re-posts itself only while playing, so it ends
     * when playback pauses or stops. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTime(TimeFormatter.format(ms));
                    } else {
                        seekBar.setProgress(ms);
                        setCurrentTime("0:00");
                    }

                    // Requeue progress update
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Receiver for broadcast intents that indicate loading/playing progress
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // playback started from another screen leaves this UI alone.
            if (!isServicePlayingPlaylist())
                return;

            if ("com.lantaro.ib.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.lantaro.ib.extra.STATE");
                intent.getIntExtra("com.lantaro.ib.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of an AudioService.State constant. A
                // missing or unknown value makes valueOf throw.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    case Preparing: {
                        // Update title with buffering message
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // onStop() nulls the seek bar reference, so it may need looking up again
                        // here.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // Remove "buffering" message from title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }
                    case Playing: {
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);

                        // Start blinking the elapsed time
                        if (blinkTimer != null)
                            blinkTimer.start();

                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing or paused marker
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            } else if ("com.lantaro.ib.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Update seek bar
                    int position = intent.getIntExtra("com.lantaro.ib.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.lantaro.ib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.lantaro.ib.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no-track label. When the service is
                // stopped and something other than that label is shown, the title is blanked
                // rather than showing stale text.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null) {
                    AudioService.State serviceState = audioService.getState();
                    if (AudioService.State.Stopped == serviceState) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.lantaro.ib.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lantaro.ib.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.lantaro.ib.extra.ERROR_MESSAGE");

                if (message != null)
                    setTrackTitle(message);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED and EXPANDED both replace the playlist with the manager's current one and
            // carry over the persisted repeat and shuffle modes.
            if ("com.lantaro.ib.Audio616146.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is judged against the old playlist, before it is replaced below.
                // The service is re-pointed only when it has no playlist or is playing the one
                // being replaced.
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set the appropriate state for repeat and shuffle...
                Playlist newPlaylist = Audio616146_PlaylistManager.getCurrentPlaylist();
                // With no current playlist from the manager, the handler returns and nothing
                // changes.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                } else
                    return;

                syncServicePlaylist(playlist);

                refreshList();

                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());

                // A loaded playlist is written back through the manager right away, with the modes
                // just applied.
                savePlaylist();

                if (updateService) {
                    // Also set the service playlist and position so everything is kept in sync
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }

                refreshPlayerUi();

                // Blink the elapsed time if we're paused
                if (audioService != null) {
                    if (isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.lantaro.ib.Audio616146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If we can't load the existing playlist, expand from scratch
                expandPlaylist();
            } else if ("com.lantaro.ib.Audio616146.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for PLAYLIST_LOADED: computed before the playlist is swapped.
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set the appropriate state for repeat and shuffle...
                Playlist newPlaylist = Audio616146_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh indicator is hidden even when no playlist came back.
                hideRefreshing();
            } else if ("com.lantaro.ib.Audio616146.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Don't need to do anything here
            } else if ("com.lantaro.ib.Audio616146.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status = null;
                // The status extra must name a PlaylistStatus constant, or valueOf throws. Only an
                // expansion failure has UI to undo.
                String statusStr = intent.getStringExtra("com.lantaro.ib.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                    status = PlaylistStatus.valueOf(statusStr);

                if (status != null) {
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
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
     * Reconciles the cache records for every track with the files on disk. When the audio service
     * is bound, it also reconciles them with the playback state of the current track. owner must
     * be assigned before execute(). The result is a Boolean that is true when any record changed,
     * and only then is the list redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio616146 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // Both settings are read once per run, so a change made during a run applies on
                // the next one.
                boolean cacheEnabled = CachePreferences.isCachingEnabled();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another playlist, items are compared against an empty
                    // item, so no track here matches as current.
                    if (isPlaylist)
                        currentItem = owner.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int size = owner.playlist.size();

                    // Cancellation is checked between tracks. onStop() cancels the task.
                    for (int t = 0; t < size && !this.isCancelled(); t++) {
                        AudioItem item = owner.playlist.getItem(t);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (owner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);

                            // A record marked cached loses that flag when caching is off or its
                            // file is gone.
                            if (cacheItem.cached) {
                                if (!(cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName))) {
                                    // Remove what used to be a cached file
                                    owner.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName))
                                    owner.cacheService.setItemFlag(uri, true);
                                else
                                    // File is missing or caching not enabled; remove state entirely
                                    owner.cacheService.setItemStatus(uri, CacheItem.Status.NONE);

                                changed = true;
                            }

                            CacheItem.Status state = cacheItem.status;

                            // Queued tracks are downloaded only with auto-download on, and never
                            // for live or non-cacheable items.
                            if (downloadAllowed && state == CacheItem.Status.QUEUED) {
                                if (item.isCacheable()) {
                                    if (!item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                }
                            } else {
                                // A PLAYING or STREAMING mark left on a track that is no longer
                                // current becomes STOPPED.
                                if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
                                    if (!isPlaylist || !isCurrentItem) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }

                        // The current track is written last, overriding any earlier change in this
                        // iteration: STREAMING or PLAYING while playing, PAUSED while paused,
                        // untouched when stopped.
                        if (isPlaylist && isCurrentItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming())
                                    owner.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                else
                                    owner.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);

                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only file presence is reconciled; playback states
                    // are left alone.
                    int size = owner.playlist.size();

                    for (int t = 0; t < size && !this.isCancelled(); t++) {
                        AudioItem item = owner.playlist.getItem(t);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (owner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);

                            if (cacheItem.cached) {
                                if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName))
                                    continue;
                                owner.cacheService.setItemFlag(uri, false);
                            } else {
                                // Only records that are cached or DOWNLOADED are examined.
                                // Anything else is skipped without counting as a change.
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                    continue;
                                if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName))
                                    owner.cacheService.setItemFlag(uri, true);
                                else
                                    owner.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean bResult = (Boolean) result;

            // A cancelled run never redraws the list.
            if (!this.isCancelled() && bResult && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes use activeIconColor, which applyToolbarTheme() derives through
     * getInactiveColor. SHUFFLE uses defaultIconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null)
            return;

        switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to both this activity's playlist and the service's, persists it, and shows
     * the toast only when its text is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // Update the playlists replicated by this activity
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist spl = null;
        if (audioService != null) {
            spl = audioService.getPlaylist();
        }
        if (spl != null) {
            spl.shuffleMode = mode;
            // The service list is shuffled only when its order differs from ours, so a list
            // already shuffled above is not shuffled again.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !spl.hasSameOrder(playlist))
                    spl.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Set preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name, and getShuffleMode() parses it back with valueOf, so
                // renaming a constant breaks stored values.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * OFF and unknown modes use activeIconColor. ONE_TRACK and ALL_TRACKS use defaultIconColor,
     * and ONE_TRACK gets its own drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage == null)
            return;

        switch (mode) {
            case OFF:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Updates the service first, then the local playlist, then the preferences that
     * getRepeatMode() reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Set preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play or pause is visible. Pause shows only while the service is playing this
     * activity's playlist. The buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isServicePlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    // True if the given address differs from the last one that could not be used
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise the resolved
     * path is checked on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Remembers the type and row so onActivityResult() can resume after the system settings
     * screen, using request code 50. Declining or cancelling forgets them.
     */
    private void requestWriteSettingsPermission(final int type, int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lantaro.ib"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 matches the request code used in requestWriteSettingsPermission(). The permission is
        // checked again because the result code from the settings screen is not used.
        if (50 == requestCode) {
            if (canWriteSettings()) {
                // -1 in either field means the request was already abandoned.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    startSetSound(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                // Permission denied; take no action.
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One Toast is reused so a new message replaces the visible one instead of queueing behind it.
     * Null or empty text is ignored.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int iconLightness) {
        // -1 means no color was extracted, and the music controls keep their background.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(iconLightness);
    }

    /**
     * -1 means derive the icon color from the toolbar_theme attribute. If that resolves to 0, the
     * previous defaultIconColor is kept, which is 0xdfffffff at first. Transport buttons, title
     * and times get defaultIconColor; the shuffle and repeat indicators get activeIconColor.
     */
    private void applyToolbarTheme(int iconLightness) {
        if (iconLightness == -1) {
            // Get our light/dark theme ID
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If it's something we know about, use its icon color...
            if (theme != 0) {
                iconLightness = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, theme));
                defaultIconColor = iconLightness;
            }
        } else {
            defaultIconColor = iconLightness;
        }

        // Starts equal to the default and is replaced only when a toolbar theme exists.
        activeIconColor = defaultIconColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, theme), defaultIconColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(defaultIconColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultIconColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultIconColor);
        }
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so the check is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid row, not a live
     * stream, and for ringtones a phone radio. Notification and alarm sounds are allowed on
     * devices without telephony. SetRingtoneService does the actual work.
     */
    private void setRingtoneFromItem(int rowIndex, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (null != playlist) {
                if (playlist.isValidIndex(rowIndex))
                    item = playlist.getItem(rowIndex);
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lantaro.ib.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lantaro.ib.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lantaro.ib.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE reports false.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Player UI management
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * statusText is kept even without a view, so it can be saved in onSaveInstanceState() and
     * compared against in the receivers.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (null != titleView)
            titleView.setText(title);
    }

    /**
     * The timer is stopped only once the time view has been looked up. The view is then forced
     * visible so a stopped blink never leaves it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The playlist cursor moves even when the adapter has no item at that row. The service is
     * started only for a real row.
     */
    private void playTrackAt(int rowIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(rowIndex);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(rowIndex) : null);

        if (item != null) {
            startTrackService(rowIndex);
        }
    }

    /**
     * Does nothing until the service is bound. The playlist is pushed before the start intent so
     * the service resolves TRACK_INDEX against it.
     */
    private void startTrackService(int rowIndex) {
        // Start service
        if (audioService != null) {
            // First ensure that the service's playlist is up to date.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.lantaro.ib.extra.TRACK_INDEX", rowIndex);
            startService(startIntent);

            // Old title becomes invalid
            titleView = null;

            // If the service is not bound yet, binding now leaves the UI refresh to
            // onServiceConnected().
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId = 0;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    // Build a user-friendly message from a track: title, then artist, album and year if available
    private String describeTrack(AudioItem track) {
        String msg = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // For example, title "T", artist "A" and album "B" give "T (A, B)". Album alone
                // gives "T (B)", and no details give "T". Remote tracks get the URI appended after
                // a space. Without a title the URI is used alone.
                if (haveArtist || haveAlbum || haveYear) {
                    msg = title + " (";

                    if (haveArtist) {
                        msg += artist;

                        if (haveAlbum)
                            msg += ", " + album;

                        if (haveYear)
                            msg += ", " + year;
                    } else if (haveAlbum) {
                        msg += album;

                        if (haveYear)
                            msg += ", " + year;
                    } else if (haveYear)
                        msg += year;
                    msg += ")";
                } else
                    msg = title;

                if (track.hasLink()) {
                    if (msg.length() > 0)
                        msg += " ";
                    msg += track.uri;
                }
            } else if (track.uri != null && track.uri.length() > 0)
                msg = track.uri;
        }

        return getString(R.string.listening_to, msg);
    }

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * One fixed file name, unlike getPreferences() in savePlaybackState(), which is keyed to the
     * activity class.
     */
    private SharedPreferences  getPrefs() {
        return getSharedPreferences("com.lantaro.ib.AudioActivity", Context.MODE_PRIVATE);

    }

    /**
     * Preferences take priority, with OFF as the default. The playlist and service are consulted
     * only when no preferences object is available. A stored name that is not a RepeatMode
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String repeatModeStr = preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode(), with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String mode = preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when there is none) plus the player state and current
     * index. refreshList() restores the scroll position from listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;

            // Write out last visible item and playlist state
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hand a freshly loaded playlist to the service, keeping the current track if it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // When the service list no longer matches, the new list is accepted only if it is
                // the same playlist. Otherwise the method returns and the service keeps its own
                // list.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // The service index is trusted only if it points at the item actually playing.
                    // Otherwise the playing item is looked up in the new list, first by identity
                    // and then by URI. An index of -1 leaves the new list's cursor as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            index = -1;
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's player state, so savePlaybackState() persists
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when there is no service playlist, or when the new list was accepted above.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Clears the pending fetch first, so cancelling the progress dialog afterwards does nothing.
     * The dialog text is then built on the handler's thread. The handler is created with the
     * activity, so that is the main thread. Album, artist and year are blanked, which hides those
     * sections. Listener statistics appear only for non-empty metadata.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult data) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_FETCHING_TRACK_INFO);

                    String shoutcast = "";

                    if (data != null && data != DownloadResult.empty()) {
                        String nl = System.getProperty("line.separator");
                        // With a current song, the title becomes the item title, a blank line,
                        // then the song.
                        if (data.getTitle().length() > 0)
                            trackInfoTitle = item.title + nl + nl + data.getTitle();
                        else
                            trackInfoTitle = item.title;
                        // A status of 0 is shown as offline, anything else as online.
                        shoutcast = getString(data.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, data.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, data.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, data.bitrate);
                    } else
                        trackInfoTitle = item.title;

                    trackInfoShoutcast = shoutcast;

                    trackInfoAlbum = trackInfoArtist = trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A newly filled dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Types 1, 2 and 3 mean ringtone, notification and alarm. The type doubles as the permission
     * request code, so onRequestPermissionsResult() can map the answer back. The stored type and
     * row are cleared here only when the work runs or the user declines the rationale. Otherwise
     * they wait for the permission result.
     */
    private void startSetSound(int type, int rowIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = rowIndex;

        if (ContextCompat.checkSelfPermission(Audio616146.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio616146.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; the permission is requested from the dialog.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio616146.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio616146.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Any other type value does nothing, but it still clears the stored request.
            switch (type) {
                case 1:
                    setRingtoneFromItem(rowIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(rowIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(rowIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    private static final String EXTRA_BASE = "com.lantaro.ib.Audio616146.";

    private static final String EXPAND_ACTION = EXTRA_BASE + "PlaylistManager.action.EXPAND";

    private static final String SAVE_ACTION = EXTRA_BASE + "PlaylistManager.action.SAVE";
    private static final String LOAD_ACTION = EXTRA_BASE + "PlaylistManager.action.LOAD";

    private static final String PLAYLIST_FILENAME = "Audio616146_playlist.json";

    private static final Class<?> PLAYLIST_MANAGER_CLASS = Audio616146_PlaylistManager.class;

    private static final int ASSET_FILES_ARRAY_RESID = R.array.Audio616146_track_files;
    private static final int TITLES_ARRAY_RESID = R.array.Audio616146_track_titles;
    private static final int DESCRIPTIONS_ARRAY_RESID = R.array.Audio616146_track_descriptions;
    private static final int TRACK_TYPES_ARRAY_RESID = R.array.Audio616146_track_types;

    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_FETCHING_TRACK_INFO = 3;

    /**
     * maxAge is in milliseconds. PlaylistManagerReceiver handles the reply.
     */
    private void loadPlaylistFromCache(long maxAge) {
        Intent intent = new Intent(LOAD_ACTION, null, this, PLAYLIST_MANAGER_CLASS);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * If the refresh menu item does not exist yet, the request is kept in progressWhenReady and
     * replayed by onCreateOptionsMenu().
     */
    private void showRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else
            progressWhenReady = true;
    }

    /**
     * Also drops any deferred request.
     */
    private void hideRefreshing() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The pending
     * playlist is handed over statically before the service starts. The reply arrives as
     * PLAYLIST_EXPANDED or ERROR, and SAVE_AFTER_EXPANDING asks the manager to save the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(EXPAND_ACTION,
                null,
                this.getApplicationContext(),
                PLAYLIST_MANAGER_CLASS);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_DIRECTORY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio616146_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILES_RES_ID", ASSET_FILES_ARRAY_RESID);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.TITLES_RES_ID", TITLES_ARRAY_RESID);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTIONS_ARRAY_RESID);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_ARRAY_RESID);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshing();
    }

    /**
     * Creates the adapter on the first call and re-points it afterwards, restores the saved scroll
     * row, then serves any pending autoplay. Playback starts only when the service is stopped, or
     * paused on a different playlist, so it never interrupts this playlist's playback.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio616146));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (null != adapter)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // If playlist exists, see if we need to start playing
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested track is consumed even when playback was not started.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // If we shouldn't autoplay, don't do anything else either.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * The static pending playlist must be set before the service starts, since the intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(SAVE_ACTION, null, this, PLAYLIST_MANAGER_CLASS);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio616146_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // AndromoActivity required implementations
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio616146_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio616146_activity_title);

        // The controls are inflated from a stub, and the stub is hidden when inflation yields
        // nothing.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            View musicControls = musicControlsStub.inflate();

            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setOnClickListener(this);

        ImageButton repeatImage = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = AppInfo.getThemeId(this);

        // Handle restored instance state
        boolean updateLoadedPlaylist = false;
        // These keys must match those written in onSaveInstanceState(). A restored pendingItem
        // means a fetch was in progress, which forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                updateLoadedPlaylist = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launcher = getIntent();
        if (launcher != null) {
            autoPlayTrack = savedInstanceState == null ? launcher.getIntExtra("AutoPlayTrack", -1) : -1;

            launcher.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Get a stored playlist
        if (!Audio616146_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_ARRAY_RESID, ASSET_FILES_ARRAY_RESID);
            if (playlistExpandable) {
                needRefresh = true;

                // Playlist is expandable
                long maxAge = 86400000L;
                if (showingTrackInfo || updateLoadedPlaylist)
                    maxAge = 0L;
                loadPlaylistFromCache(maxAge);
            } else {
                // Non-expandable
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built synchronously from the resource arrays, with
                // no manager round trip.
                expander.folder = PLAYLIST_DIRECTORY;
                Playlist.PlaylistExpander loaded = expander.withTracks(this, ASSET_FILES_ARRAY_RESID, TITLES_ARRAY_RESID, DESCRIPTIONS_ARRAY_RESID, TRACK_TYPES_ARRAY_RESID);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_ARRAY_RESID, ASSET_FILES_ARRAY_RESID);
                needRefresh = playlistExpandable;
            }
            if (Audio616146_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Toolbar is yet to be styled; this applies some default styling
        applyToolbarTheme(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // A bind is started only when none is complete or already in progress.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.lantaro.ib.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lantaro.ib.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the playback service and unbound in onStop().
        if (!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered once per start and unregistered in onStop().
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lantaro.ib.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lantaro.ib.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lantaro.ib.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lantaro.ib.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lantaro.ib.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lantaro.ib.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lantaro.ib.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lantaro.ib.Audio616146.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lantaro.ib.Audio616146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lantaro.ib.Audio616146.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lantaro.ib.Audio616146.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lantaro.ib.Audio616146.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Also called from onServiceConnected(), because the service may not be bound yet at this
        // point.
        refreshPlayerUi();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog. When it is not showing, no offset is
        // written and restoring falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Reset to false on every onPause().
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_FETCHING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch. Once showTrackInfo() has
                // cleared pendingTask, cancelling does nothing.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
                        }
                    }
                });

                return progress;
            case DIALOG_TRACK_INFO:
                // The view is kept so onPrepareDialog() can fill it and onSaveInstanceState() can
                // read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing the dialog either way clears showingTrackInfo, so it is not
                            // shown again after recreation.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).
                                setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog(). Each section is hidden entirely when its text is null or
        // empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll position is restored after the new text has
                            // been laid out.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_FETCHING_TRACK_INFO) {
            // Showing the fetch dialog starts the metadata load for pendingItem. Every path ends
            // in showTrackInfo() or in dismissing the dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams are queried only when the URI differs from lastBadHtml.
                    // Otherwise the dialog opens with empty metadata.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;

                        MetadataLoadTask.AudioCallback listener = new Audio616146$16(this, item);
                        MetadataLoadTask taskForItem = new MetadataLoadTask(listener);
                        this.pendingTask = taskForItem;
                        taskForItem.execute(new String[]{item.uri});
                    } else
                        showTrackInfo(item, DownloadResult.empty());
                } else {
                    pendingItem = item;

                    DialogCallback listener = new Audio616146$17(this, item);

                    if (item.isAsset()) {
                        AssetDescriptorLoadTask taskForItem = new AssetDescriptorLoadTask(listener);
                        this.pendingTask = taskForItem;

                        try {
                            String path = item.uri;
                            // Asset paths are taken relative to the playlist folder when one is
                            // set.
                            String folder = playlist != null ? playlist.folder : PLAYLIST_DIRECTORY;
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;
                            taskForItem.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the info dialog still opens, with only
                            // the title and description.
                            ioe.printStackTrace();

                            this.pendingTask = null;
                            this.pendingItem = null;

                            if (handler != null)
                                handler.post(new Audio616146$18(this, item));
                        }
                    } else {
                        TrackLoadTask taskForItem = new TrackLoadTask(listener);
                        this.pendingTask = taskForItem;

                        taskForItem.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending track, the progress dialog is dismissed and a toast says that no
                // track info could be fetched.
                if (handler != null)
                    handler.post(new Audio616146$19(this));
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        // Play starts at the playlist's current index, or at row 0 without a playlist. The
        // playlist is pushed first so the service plays this one.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.lantaro.ib.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.lantaro.ib.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Send pause request
                Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Send stop request
                Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.prev) {
            // Without the service on this playlist, prev and next only move the local cursor and
            // redraw; nothing starts playing.
            if (isServicePlayingPlaylist()) {
                Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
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

    private void refreshPlayerUi() {
        // Looked up on every call, because onStop() nulls the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (null != seekBar) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Set title if it hasn't been previously set.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int progressMs = audioService.getPosition();

                    String time = "0:00";

                    if (progressMs != -1) {
                        seekBar.setProgress(progressMs);
                        time = TimeFormatter.format(progressMs);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);

                    int totalMs = audioService.getDuration();
                    String displayTime = "0:00";

                    // -1 means the duration is unknown, shown as 0:00.
                    if (totalMs != -1)
                        displayTime = TimeFormatter.format(totalMs);
                    setTotalTime(displayTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // Only user drags seek, and only while the service is playing this playlist.
                    // Otherwise just the time label moves.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser || audioService == null)
                            return;

                        if (isServicePlayingPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or another playlist playing, the controls reset to the no-track
                // state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getEventPrefix();

        getActivityTitleForAnalytics();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save playback state right now
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so a busy manager is
        // not given a second job.
        if (playlistExpandable) {
            if (!Audio616146_PlaylistManager.isSavingOrExpanding(Audio616146.this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled so it stops using the cache service once this screen stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped here and looked up again after a restart.
        titleView = null;
        seekBar = null;

        hideRefreshing();
    }

    @Override
    protected void onDestroy() {
        // Cancels any track-info fetch so its listener does not run against a destroyed activity.
        if (null != pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, an expandable playlist is refreshed according to the manager's last status.
        // After EXPANDED it is expanded again; after SAVED it is reloaded from the file, at most
        // 24 hours old.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio616146_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from startSetSound(). The stored row is used only when the
        // first grant result is PERMISSION_GRANTED. The stored request is cleared for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is possible, so showRefreshing() and
        // hideRefreshing() can act on it. A deferred request is replayed now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
                showRefreshing();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked radio items come from the persisted modes.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem item = shuffleModeSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int menuId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }

                MenuItem item = repeatModeSubMenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int row) {
        // Item ids carry the row index and group ids carry the action: 6 track info, 1 ringtone, 2
        // notification, 3 alarm, 4 share. The ringtone entry is offered only on phones.
        if (playlist != null && playlist.isValidIndex(row)) {
            AudioItem playlistItem = playlist.getItem(row);
            if (null != playlistItem) {
                menu.setHeaderTitle(playlistItem.title);
                menu.add(6, row, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(1, row, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, row, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, row, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, row, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row index; -1 is passed on to the parent.
        int rowIndex = menuItem.getItemId();
        if (rowIndex == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem item = playlist.getItem(rowIndex);
                if (item != null) {
                    item.type.isLiveStream();
                    // The fetch starts when the progress dialog is prepared, using pendingItem.
                    pendingItem = item;
                    showDialog(DIALOG_FETCHING_TRACK_INFO);
                }
            }
            return true;
        }

        // Sound groups go through startSetSound() when settings can be written. Otherwise they go
        // through the write-settings request, which resumes the same call afterwards.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        startSetSound(1, rowIndex);
                    else
                        requestWriteSettingsPermission(1, rowIndex);
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        startSetSound(2, rowIndex);
                    else
                        requestWriteSettingsPermission(2, rowIndex);
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        startSetSound(3, rowIndex);
                    else
                        requestWriteSettingsPermission(3, rowIndex);
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(rowIndex);
                        if (item != null) {
                            String msg = describeTrack(item);
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to, AppInfo.getDisplayName(this, themeId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case AudioListAdapter.MENU_GROUP_DOWNLOAD_AND_PLAY:
                // Download, then play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(rowIndex);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code, because PendingIntent
                        // matching ignores extras and two with the same code could be treated as
                        // one.
                        int requestCode = NotificationIds.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.lantaro.ib.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lantaro.ib.extra.TRACK_INDEX", rowIndex);
                        playIntent.putExtra("com.lantaro.ib.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.lantaro.ib.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.lantaro.ib.extra.PLAYLIST_MANAGER_PREFIX", Audio616146_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.lantaro.ib.extra.TITLE", title);
                        Intent loadIntent = Audio616146_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.lantaro.ib.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // When the cache service is not bound, the download is requested
                            // through an intent instead.
                            if (cacheService != null) {
                                cacheService.queueDownload(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.lantaro.ib.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lantaro.ib.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.lantaro.ib.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lantaro.ib.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case AudioListAdapter.MENU_GROUP_DOWNLOAD:
                // Download only
                if (playlist != null) {
                    AudioItem item = playlist.getItem(rowIndex);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.lantaro.ib.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lantaro.ib.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.lantaro.ib.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case AudioListAdapter.MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(rowIndex);
                    if (item != null)
                        cacheService.cancelDownload(item.uri);
                }
                break;

            case AudioListAdapter.MENU_GROUP_PLAY:
            case AudioListAdapter.MENU_GROUP_PLAY_STREAM:
                playTrackAt(rowIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case AudioListAdapter.MENU_GROUP_PAUSE:
                // Pause and stop act only on the row that is current in the service's playlist.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case AudioListAdapter.MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case AudioListAdapter.MENU_GROUP_RESTART:
                // Start the track over
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Restarting the playing track seeks it to 0. For any other row only the
                    // stored position is reset, which needs the cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getItemUri(rowIndex), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(rowIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case AudioListAdapter.MENU_GROUP_DELETE_OFFLINE_FILE:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(rowIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.lantaro.ib.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lantaro.ib.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // Save the UI state before reloading the playlist
                savePlaybackState();

                // Go get the playlist again
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.share: {
                String msg = "";

                // The service's now-playing text is preferred, with the URI appended for remote
                // items. Without a prepared service, the playlist's current item is described
                // instead. An empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String titleString = audioService.getNowPlayingText();
                    if (titleString != null && titleString.length() > 0) {
                        if (!titleString.equals(getString(R.string.no_track)))
                            msg = getString(R.string.listening_to, titleString);
                    }

                    AudioItem recentItem = audioService.getCurrentItem();
                    if (recentItem != null) {
                        if (recentItem.hasLink()) {
                            if (msg.length() > 0)
                                msg += " ";
                            msg += recentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeTrack(playlist.getCurrentItem());
                }

                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, AppInfo.getDisplayName(this, themeId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.stop: {
                // If service is running, send a stop request
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            default:
                break;
        }

        // Items not marked as handled are passed to the parent implementation.
        return handled == true ? handled : super.onOptionsItemSelected(item);
    }
}
