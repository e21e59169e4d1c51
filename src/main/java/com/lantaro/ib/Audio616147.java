/*
 * Drives an audio playlist screen. It builds or loads a playlist, binds to AudioService for
 * playback and to AudioCacheService for offline copies, and mirrors their state in a RecyclerView
 * list, a seek bar and play, pause, shuffle and repeat controls. Loading and expanding the
 * playlist go through Audio616147_PlaylistManager as started-service intents, and the results come
 * back as local broadcasts to PlaylistManagerReceiver, which swaps the playlist field and re-syncs
 * the service. Services are bound and receivers registered in onStart and released in onStop, so
 * every service field can be null outside that window. Setting a track as a ringtone, notification
 * or alarm sound passes through write-settings and storage permission steps, with the request kept
 * in fields between callbacks.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for AudioListAdapter. refreshList passes `this` to the adapter for these
 * roles.
 */
public class Audio616147 extends AndromoActivity
        implements View.OnClickListener,
                   AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuItemListener {

    /**
     * Dialog ids for the legacy showDialog, onCreateDialog and onPrepareDialog trio.
     * DIALOG_PROGRESS starts the track-info fetch when it is prepared, and DIALOG_INFO shows the
     * result.
     */
    static final int DIALOG_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Codes 1 to 3 are used both as the requestCode for requestPermissions and as the value held
     * in permissionRequest. onRequestPermissionsResult and saveWithPermission map each one back to
     * a RingtoneManager sound type.
     */
    private static final int MY_PERMISSION_TO_WRITE_RINGTONE = 1;
    private static final int MY_PERMISSION_TO_WRITE_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSION_TO_WRITE_ALARM_SOUND = 3;
    /**
     * Request code for startActivityForResult on the system write-settings screen. It differs from
     * codes 1 to 3, so onActivityResult can tell it apart from a runtime-permission request.
     */
    private static final int MY_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * File name the playlist manager uses for load, save and expand. The same name is passed in
     * every intent, so all of them refer to one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio616147_playlist.json";
    /**
     * Folder given to every built playlist. onPrepareDialog also uses it as the asset folder when
     * the playlist field is null.
     */
    private static final String PLAYLIST_DIRECTORY = "Audio616147/playlist_1060642_869516_616147";
    /**
     * Passed as MAX_AGE_MILLISECS when loading a saved playlist. 86400000 ms is 24 × 60 × 60 ×
     * 1000, which is one day.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * Holds -1 until onCreate fills it from AppInfo.getThemeId. It is then used only to get the
     * app's display name for fallback share text.
     */
    int sourceId = -1;
    private static boolean startupFlag = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when startRefreshSpinner runs before the refresh menu item exists. onCreateOptionsMenu
     * then starts the spinner once the item is found, and the flag is kept in saved state across
     * recreation.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only when the playlist
     * comes from the manager, that is, when it is expandable.
     */
    private boolean needRefresh;
    /**
     * True when the track resources describe a playlist that must be loaded or expanded through
     * the manager. onStop and onRestart check it before saving or reloading.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * Flipped on every blinker tick. It decides whether the current-time view is shown or hidden
     * on the next tick.
     */
    private boolean blinkVisible = false;
    /**
     * When true, the next refreshList or service connection plays track 0 if nothing else is
     * queued. onCreate clears it, and each consumer resets it after use.
     */
    private boolean pendingAutoPlay;

    /**
     * Both colors start as white with alpha 0xDF. applyToolbarColors replaces them from the
     * toolbar theme or the swatch, and the shuffle and repeat indicators pick one of the two
     * depending on whether the mode is on.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * -1 means no sound request is pending. pendingItemIndex carries the track index while a request
     * waits on a dialog or permission.
     */
    private int permissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Background color from the toolbar swatch, painted behind the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch.
     * Whichever of the service connection or refreshList runs first with a playlist and service
     * consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured in onCreate from the default display. It stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * These flags decide which entries onCreateContextMenu adds and which branches of
     * onContextItemSelected act. showShareAction decides whether the toolbar share item is kept.
     */
    private boolean shareEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean showShareAction = true;

    /**
     * Last text put in the title view by setTrackTitle. It is saved and restored with instance
     * state, and compared with the no_track string to decide whether a title may be replaced or
     * cleared.
     */
    private String statusText;

    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The refresh action item. It is null before the options menu is built and when needRefresh
     * removed it, and the spinner methods check for that.
     */
    private MenuItem refreshItem;

    /**
     * Track whose info is being fetched for the progress dialog. It is parcelled into saved state,
     * so after recreation onCreate knows a fetch was under way and loads the playlist with maximum
     * age 0.
     */
    AudioItem pendingItem;
    /**
     * The running info-fetch task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once results arrive.
     */
    CacheLoadTask pendingTask;
    /**
     * URI that differsFromLastBad compares against before fetching stream metadata. It is saved as
     * LastBad7Html. Being volatile, a write from any thread is visible to the UI thread that reads
     * it.
     */
    volatile String lastBadHtml;

    /**
     * View references found lazily by findViewById in their setters. onStop drops seekBar and
     * titleView, so the next setter call looks them up again in the current layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Taken from the binder's weak reference. It is null until the connection arrives, if the
     * reference was cleared, and after onDestroy.
     */
    private AudioService audioService;
    /**
     * serviceStarting is set before bindService so onStart and playTrack do not bind twice while a
     * connection is pending. onStop unbinds when either this flag or serviceStarting is set, then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Each receiver is created and registered with the local broadcast manager in onStart only
     * while its field is null. onStop unregisters it and sets the field back to null, so
     * registration happens once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private boolean cacheBound;
    /**
     * Bound cache service, set on connection. Context-menu actions fall back to started-service
     * intents when it is null.
     */
    private AudioCacheService cacheService;

    /**
     * The list the screen shows. It can be replaced by the service's matching instance on connect,
     * or by the manager's loaded playlist on a broadcast, so other holders may see a different
     * object afterwards.
     */
    private Playlist playlist;
    /**
     * Background cache reconciliation started on each cache connection. onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Created when the activity is constructed, so it posts to that thread's looper. Dialog
     * changes from the info fetch are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * True while the track-info dialog should be shown. It is saved with instance state and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showTrackInfo;
    private View infoView;
    /**
     * Scroll offset of the info dialog's description. onSaveInstanceState captures it from the
     * live view, and onPrepareDialog restores it.
     */
    int infoScrollY;

    /**
     * Info dialog contents written by fillTrackInfo, saved and restored with instance state, and
     * read by onPrepareDialog for DIALOG_INFO.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi infoTask;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    // A `ServiceConnection` that's used to connect to the `AudioService`
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs after bindService succeeds. It adopts or pushes the playlist, then replays any
        // queued autoplay, so the first tap works even if it came before the service was bound.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder audioBinder = (ServiceBinder) service;
            // The binder exposes the service through a weak reference whose get() may return null.
            // Every use below checks audioService for null.
            audioService = (AudioService) (audioBinder.serviceRef.get());

            serviceBound = true;
            updatePlaybackUi();

            // A connection made while the service is paused on this playlist restarts the blinking
            // clock, matching what the Paused broadcast would do.
            if(audioService != null && isPlaylistActive() &&
                    audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // Three cases. If the service holds a non-empty list that matches ours, its instance
            // replaces ours so both share one current index and the adapter is pointed at it. If
            // the service list is null or empty, ours is handed to the service. If it is non-empty
            // but does not match, both lists are left alone.
            if(playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if(serviceList != null && serviceList.size() != 0) {
                    if(playlist.matches(serviceList)) {
                        playlist = serviceList;
                        // startIndex and auto-start are cleared so any start comes from the
                        // explicit play intents sent by playTrack.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An index from the launching intent wins over pendingAutoPlay. Both are consumed
                // here so the play is not repeated by refreshList.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if(pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators are redrawn from the stored modes now that the service can also be
            // consulted.
            updateModeIndicators();
        }

        // Called when the connection with the audio service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value, so calls guarded only
            // by a null check can still reach it.
            serviceBound = false;
        }
    };

    // A `ServiceConnection` that's used to connect to the `AudioCacheService`
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder cacheBinder = (ServiceBinder) service;
            // The cache file is set, then the older activity-specific file is merged into it and
            // deleted, and only then does the sync task run, so the reconciliation sees the merged
            // entries.
            cacheService = (AudioCacheService) (cacheBinder.serviceRef.get());

            // Let's load our cache
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio616147_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.audio = Audio616147.this;
            cacheTask.execute();
        }

        // Called when the connection with the cache service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            // Do some clean up
            infoTask = null;
        }
    };

    // Toggles the current time view on and off while playback is paused
    private RepeatingTimer blinker = new RepeatingTimer(new Runnable() {
        // On each timer tick the current-time view is set from blinkVisible and the flag is
        // flipped, so the clock alternates between shown and hidden. Nothing happens until the
        // view has been looked up.
        @Override
        public void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run reposts itself only if isPlaying()
     * is still true, so it stops on pause or stop, and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService == null)
                return;

            if(seekBar == null)
                return;

            int currentPos = audioService.getPosition();
            // -1 means the service has no position. The clock shows 0:00 instead of a formatted
            // time.
            if(currentPos != -1) {
                seekBar.setProgress(currentPos);
                setCurrentTime(TimeFormatter.format(currentPos));
            }
            else {
                seekBar.setProgress(currentPos);
                setCurrentTime("0:00");
            }

            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Returns "audio_event", built by lower-casing "Audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its localized name for the error toasts. Any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * From API 23, changing system sounds needs the special write-settings grant, which
     * Settings.System.canWrite reports. Below 23 this returns true without checking.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on a device
     * without a radio, reports false, which hides and blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and a ringtone not requested on a device without telephony. Each failure shows
     * its own toast. Only when all pass is SetRingtoneService started with the item, the playlist
     * folder and the sound type. For example, index 5 in a 3-item playlist fails isValidIndex and
     * shows the could-not-get-item toast.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lantaro.ib.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lantaro.ib.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lantaro.ib.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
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
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second step of setting a sound; on API 23+ it runs after WRITE_SETTINGS is granted. request
     * is one of the MY_PERMISSION_TO_WRITE_* codes and index is a track index. Both are kept in
     * permissionRequest and pendingItemIndex so the permission
     * callback can resume. Every path that finishes or gives up resets both to -1.
     */
    private void saveWithPermission(int request, int index) {
        // The request is stored first, so the rationale dialog and the later permission callback
        // can resume without the arguments.
        permissionRequest = request;
        pendingItemIndex = index;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Android reports that a rationale should be shown when the user has already declined
            // once. The dialog explains the need before asking again, and declining or cancelling
            // clears the stored request.
            if(shouldShowRationale) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is sent as the request code, so
                                        // onRequestPermissionsResult knows which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio616147.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        }
        else {
            // Storage access is already granted, so the sound is set at once and the stored
            // request is cleared. An unknown code does nothing but is cleared too.
            switch(request) {
                case MY_PERMISSION_TO_WRITE_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSION_TO_WRITE_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSION_TO_WRITE_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * First step when system settings are not yet writable. After the user confirms, the system
     * write-settings page for this package opens with request code 50, and onActivityResult
     * re-checks the grant and continues with saveWithPermission.
     */
    private void requestWriteSettingsPermission(int request, int index) {
        permissionRequest = request;
        pendingItemIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" scheme makes the settings screen open on this
                                // app's own entry rather than a list of apps.
                                intent.setData(Uri.parse("package:com.lantaro.ib"));
                                startActivityForResult(intent, MY_PERMISSION_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onItemClick(int id) {
        // Negative ids, such as an unresolved adapter position, are ignored.
        if(id < 0)
            return;

        playTrack(id);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemId) {
        // Each entry's item id carries the track index, and its group id picks the action: FIRST+5
        // info, FIRST ringtone, FIRST+1 notification, FIRST+2 alarm, FIRST+3 share.
        // onContextItemSelected reads both back. An invalid index adds no entries at all.
        if(playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check setAsSound makes later.
            if(ringtoneEnabled && hasTelephony()) {
                menu.add(Menu.FIRST, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(Menu.FIRST + 1, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(Menu.FIRST + 2, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(Menu.FIRST + 3, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        boolean refresh = false;
        // The item id is the track index set when the menu was built. Items added with -1 go to
        // the superclass.
        int id = item.getItemId();
        if(id == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            // Only the item is stored and the progress dialog shown. The fetch itself starts in
            // onPrepareDialog, which runs each time the dialog is shown.
            case Menu.FIRST + 5:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if(audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            // Each sound entry goes straight to the storage-permission step when settings are
            // writable, and otherwise asks for the write-settings grant first with the same
            // request code and index.
            case Menu.FIRST:
                if(ringtoneEnabled) {
                    if(canWriteSettings()) {
                        saveWithPermission(MY_PERMISSION_TO_WRITE_RINGTONE, id);
                    }
                    else {
                        requestWriteSettingsPermission(MY_PERMISSION_TO_WRITE_RINGTONE, id);
                    }
                }
                break;
            case Menu.FIRST + 1:
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        saveWithPermission(MY_PERMISSION_TO_WRITE_NOTIFICATION_SOUND, id);
                    }
                    else {
                        requestWriteSettingsPermission(MY_PERMISSION_TO_WRITE_NOTIFICATION_SOUND, id);
                    }
                }
                break;
            case Menu.FIRST + 2:
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        saveWithPermission(MY_PERMISSION_TO_WRITE_ALARM_SOUND, id);
                    }
                    else {
                        requestWriteSettingsPermission(MY_PERMISSION_TO_WRITE_ALARM_SOUND, id);
                    }
                }
                break;
            case Menu.FIRST + 3:
                if(shareEnabled) {
                    intent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null) {
                            String shareSubject = buildNowPlayingText(audioItem);
                            // Fallback share text names the app when the built text is empty.
                            if(shareSubject.length() == 0)
                                shareSubject = getString(R.string.listening_to,
                                        AppInfo.getDisplayName(this, sourceId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download-then-play builds a PendingIntent for the service's PLAY action with the
            // track index, playlist id and manager prefix. The cache service can then start
            // playback when the download finishes, even if this screen is gone.
            case AudioListAdapter.MENU_GROUP_DOWNLOAD_AND_PLAY:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from
                        // NotificationIds.nextId(). With flags 0, an equal intent under the same
                        // code would return the existing PendingIntent with its old extras.
                        int notificationId = NotificationIds.nextId();
                        Playlist playlistToPlay = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.lantaro.ib.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.lantaro.ib.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.lantaro.ib.extra.PLAYER_TYPE", 0);
                        if(playlistToPlay != null) {
                            playIntent.putExtra("com.lantaro.ib.extra.PLAYLIST_ID", playlistToPlay.id);
                        }
                        playIntent.putExtra("com.lantaro.ib.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio616147_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lantaro.ib.extra.TITLE", title);
                        }
                        // The manager's load intent is wrapped in its own PendingIntent with
                        // another fresh code, so the service can reload this playlist before
                        // playing.
                        Intent loadIntent = Audio616147_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.lantaro.ib.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                        if(pendingIntent != null) {
                            // With the cache service bound the download is queued directly.
                            // Otherwise the same request is sent as a DOWNLOAD intent that starts
                            // the service, with AUTOPLAY true and the play PendingIntent attached.
                            if(cacheService != null) {
                                cacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                intent = new Intent("com.lantaro.ib.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lantaro.ib.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lantaro.ib.extra.AUTOPLAY", true);
                                intent.putExtra("com.lantaro.ib.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download takes the same bound-or-intent route, with AUTOPLAY false and no play
            // intent.
            case AudioListAdapter.MENU_GROUP_DOWNLOAD:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if(cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.lantaro.ib.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lantaro.ib.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lantaro.ib.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case AudioListAdapter.MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service. With no binding the entry does
                // nothing.
                if(playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if(audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case AudioListAdapter.MENU_GROUP_PLAY:
            case AudioListAdapter.MENU_GROUP_PLAY_STREAM:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this playlist is the service's and the row is its
            // current track, so a stale row cannot pause another screen's playback.
            case AudioListAdapter.MENU_GROUP_PAUSE:
                if(audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case AudioListAdapter.MENU_GROUP_STOP:
                if(audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // On the active current track, restart seeks the service to 0 and clears the cached
            // progress. On any other row only the cached progress is cleared, and only when the
            // cache service is bound. The list is redrawn only if something changed.
            case AudioListAdapter.MENU_GROUP_RESTART:
                if(audioService != null && playlist != null) {
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(id), 0);
                        }
                        refresh = true;
                    }
                    else if(cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(id), 0);
                        refresh = true;
                    }

                    if(refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Offline copies are deleted through the bound cache service, or with a DELETE intent
            // that starts it.
            case AudioListAdapter.MENU_GROUP_DELETE_OFFLINE_FILE:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if(audioItem != null) {
                        if(cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.lantaro.ib.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lantaro.ib.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled in the switch reports the selection as consumed.
        return true;
    }

    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }

        int id = view.getId();
        if(id == R.id.play) {
            // Play hands the current playlist to the service again and plays its current index, or
            // 0 with no playlist, so the button works even when the service was on another list.
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lantaro.ib.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lantaro.ib.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.prev) {
            // When the service plays this list, prev and next are sent to it as service actions.
            // Otherwise only the local cursor moves and the list is redrawn to show the new
            // selection.
            if(isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next) {
            if(isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle) {
            // Shuffle toggles between two states. Any mode other than SEQUENTIAL is treated as on
            // and switched off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            switch(shuffleMode) {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        }
        else if(id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new state.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Show a toast
     */
    private void showToast(String text) {
        // Null or empty text is ignored. Otherwise the shared Toast gets the new text and is shown
        // again.
        if(text != null && text.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shuffle is applied to the local list and to the service's list. The service list is
     * reshuffled only when its order differs from the local one after the local shuffle, so a
     * shared or already-matching list is not shuffled twice. The mode is stored under
     * PLAYLIST_MODE with a synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        AudioService service = this.audioService;
        Playlist serviceList = service != null ? service.getPlaylist() : null;

        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if(serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if(this.playlist == null || !serviceList.hasSameOrder(this.playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffle == null) {
            return;
        }

        // Turning shuffle on only recolors the icon with activeColor. Off, or an unknown mode,
        // also resets the drawable and uses inactiveColor.
        switch(mode) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Repeat mode goes to the service and the local list, then is stored under REPEAT_MODE for the
     * next screen and for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        AudioService service = this.audioService;
        if(service != null) {
            service.setRepeatMode(repeatMode);
        }
        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeat == null) {
            return;
        }

        // ONE_TRACK switches to the repeat-one drawable, while OFF and ALL_TRACKS use the plain
        // repeat drawable. Only OFF uses inactiveColor.
        switch(repeatMode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Both indicators are redrawn from the stored modes, not from the playlist objects.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Runs off the UI thread to reconcile the cache service's records with files on disk and with
     * what the service is playing, returning whether any record changed. onPostExecute runs on the
     * UI thread and redraws the list only when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute. doInBackground reads the activity's playlist
         * and service fields through it.
         */
        Audio616147 audio;

        @Override
        protected final void onPostExecute(Object resObj) {
            Boolean changed = (Boolean) resObj;

            if(!isCancelled() && changed && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentList = audio.playlist;
            boolean playlistChanged = false;

            if(currentList != null && audio.cacheService != null) {
                // The preferences are read once per run, so a change during the loop applies on
                // the next sync.
                final boolean keepCachedItems = CachePreferences.isCachingEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if(audio.audioService != null) {
                    // currentItem is the service's track only when the service plays this list.
                    // Otherwise AudioItem.empty() is used, and isSameAs decides which rows count
                    // as selected.
                    boolean activePlaylist = audio.playlist.matches(audio.audioService.getPlaylist());

                    AudioItem currentItem = activePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = audio.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            boolean currentItemSelected = item.isSameAs(currentItem);
                            if(audio.cacheService.hasItem(url)) {
                                CacheItem cacheItem = audio.cacheService.getItem(url);
                                // An item flagged cached loses the flag when caching is off or its
                                // file no longer exists under the cache path.
                                if(cacheItem.cached) {
                                    if(!(keepCachedItems && audio.isCached(cacheItem.fileName))) {
                                        audio.cacheService.setItemFlag(url, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if(keepCachedItems && audio.isCached(cacheItem.fileName)) {
                                        audio.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        audio.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    playlistChanged = true;
                                }

                                CacheItem.Status cacheState = cacheItem.status;
                                // With auto-download on, queued items that can be cached and are
                                // not live streams are downloaded now.
                                if(autoDownload && cacheState == CacheItem.Status.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        audio.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if((cacheState == CacheItem.Status.PLAYING ||
                                        cacheState == CacheItem.Status.STREAMING) &&
                                        (!activePlaylist || !currentItemSelected)) {
                                    audio.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // The current track's status is set from the live service state. A
                            // stopped service leaves it unchanged.
                            if(activePlaylist && currentItemSelected) {
                                if(audio.audioService.isPlaying()) {
                                    if(audio.audioService.isStreaming()) {
                                        audio.cacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        audio.cacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                    }
                                    playlistChanged = true;
                                }
                                else if(audio.audioService.isPaused()) {
                                    audio.cacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file reconciliation runs. Rows that
                    // need no change are skipped with continue, so playlistChanged is set only
                    // when a record was written.
                    int count = audio.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            if(audio.cacheService.hasItem(url)) {
                                CacheItem cacheItem = audio.cacheService.getItem(url);
                                if(cacheItem.cached) {
                                    if(keepCachedItems && audio.isCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audio.cacheService.setItemFlag(url, false);
                                }
                                else {
                                    if(cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if(keepCachedItems && audio.isCached(cacheItem.fileName)) {
                                        audio.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        audio.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            else if(audio.playlist != null) {
                AudioCacheService service = audio.cacheService;
            }
            // The result is boxed because the raw AsyncTask passes Object. onPostExecute unboxes
            // it.
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The cache service resolves the stored file name to a full path. The result is false when the
     * service is unbound or the name is null or empty.
     */
    private boolean isCached(String path) {
        return cacheService != null && path != null && path.length() > 0 &&
                new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * False for a null URI, so a live stream with no URI skips the metadata fetch.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Asks the manager to load the saved playlist no older than maxAgeMillis. The answer comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.lantaro.ib.Audio616147.PlaylistManager.action.LOAD", null, this,
                Audio616147_PlaylistManager.class);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is published through the manager's static holder before the SAVE intent starts
     * the service, so the service has it when it handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lantaro.ib.Audio616147.PlaylistManager.action.SAVE", null, this,
                Audio616147_PlaylistManager.class);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio616147_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist with folder, modes and id but no tracks, publishes it as the loaded
     * playlist, and has the manager fill it from the four track resource arrays and save it
     * afterwards. The spinner runs until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lantaro.ib.Audio616147.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio616147_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = PLAYLIST_DIRECTORY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Playlist playlistToExpand = builder.build();
        Audio616147_PlaylistManager.setLoadedPlaylist(playlistToExpand);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio616147_track_files);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio616147_track_titles);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio616147_track_descriptions);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio616147_track_types);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist loaded) {
        // If the service holds a different list that does not match the loaded one, nothing
        // changes. Otherwise the service's track is kept: its own index is used when it still
        // points at the playing item, else the item is searched in the loaded list by identity and
        // then by URI. For example, playing item X at index 4 that now sits at index 2 gives
        // setCurrentIndex(2). The player state is then copied and the loaded list handed over.
        if(audioService != null && loaded != null) {
            Playlist serviceList = audioService.getPlaylist();
            if(serviceList != null) {
                Playlist.verify();
                if(!serviceList.isSame(playlist)) {
                    if(!serviceList.matches(loaded)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null) {
                            index = loaded.indexOf(current);
                            if(index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if(loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state so rows show playing or paused
                // correctly.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names from the activity_000_classes array tell the base activity which screens
        // count as parents.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio616147_activity_title);
    }

    private boolean isPlaylistActive() {
        // True only when the service is bound and holds a list matching this screen's. Many
        // controls switch on this between driving the service and moving the local cursor.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The local cursor is moved even when playback cannot start. The adapter's item confirms the
     * index exists before the playlist and a PLAY intent with that index go to the service.
     */
    private void playTrack(int itemId) {
        if(playlist != null) {
            playlist.setCurrentIndex(itemId);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(itemId) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lantaro.ib.extra.TRACK_INDEX", itemId);
            startService(intent);

            // The cached title view is dropped so the next setTrackTitle looks it up in the
            // current layout.
            titleView = null;

            // With no binding yet, the play intent is also used to bind. The connection callback
            // then updates the UI.
            if(!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Also records the text in statusText, which is saved across recreation and compared with the
     * no_track string elsewhere.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(titleText);
        }
    }

    private void setCurrentTime(String currentTime) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. Controls are inflated and wired first, saved state is restored, and
        // only then is the playlist loaded or built, because loading reads showTrackInfo and the
        // restored pending item.
        super.onCreate(savedInstanceState);

        Intent intent;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio616147_activity_title);

        // The controls come from a ViewStub. NO_ID as the inflated id keeps the ids from the
        // music_controls layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler is used without a null check, so audio_main must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(sourceId == -1) {
            sourceId = AppInfo.getThemeId(this);
        }

        boolean haveInstanceState = savedInstanceState != null;
        boolean trackInfoPending = false;
        // Restores the dialog, title and refresh fields under the same keys onSaveInstanceState
        // writes. A parcelled pending item means a track-info fetch was under way.
        if(haveInstanceState) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                trackInfoPending = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if(intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch, so a rotation does not restart the
            // requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the manager is idle, an expandable playlist is loaded through it and a fixed one
        // is built at once from the track resources. While the manager is busy, its pending
        // broadcast supplies the playlist and only the flags and spinner are set here.
        if(!Audio616147_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio616147_track_types, R.array.Audio616147_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // A saved playlist may be reused unless track info is being shown or fetched
                loadPlaylist(!showTrackInfo && !trackInfoPending ? MAX_PLAYLIST_AGE_MILLISECS : 0L);
            }
            else {
                // A non-expandable playlist is built synchronously from the four track arrays with
                // the stored modes, then shown by refreshList.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = PLAYLIST_DIRECTORY;
                Playlist.PlaylistExpander trackBuilder = builder.withTracks(this, R.array.Audio616147_track_files,
                        R.array.Audio616147_track_titles, R.array.Audio616147_track_descriptions,
                        R.array.Audio616147_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else {
            if(savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio616147_track_types,
                        R.array.Audio616147_track_files);
            }

            if(Audio616147_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the foreground color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * The adapter is created on first use and otherwise given the new playlist. The saved scroll
     * position is restored, then any queued autoplay runs, but only if the service is stopped or
     * is paused on a different list, so active playback is not interrupted.
     */
    private void refreshList() {
        if(recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio616147));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean activePlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !activePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if(!pendingAutoPlay) {
                return;
            }
            else {
                boolean activePlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !activePlaylist)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * The first completely visible row is stored as listIndex, with 0 when none is. With a
     * playlist, its player state and current index are stored too, and all are committed
     * synchronously.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Receives the audio service's local broadcasts. Each one is ignored unless this screen's
     * playlist is the service's, so another list's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlaylistActive())
                return;

            if("com.lantaro.ib.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lantaro.ib.extra.STATE");
                int playerTypeId = intent.getIntExtra("com.lantaro.ib.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not an AudioService.State
                // name, so the sender must always include it.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch(state) {
                    // Preparing shows the new title, switches to the pause button and zeroes the
                    // clock before the first position arrives.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // On stop the seek bar is reset and the title cleared, unless it already
                        // shows the no_track text.
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking clock that stopBlinking
                    // ends on the next play or stop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the per-row status follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.lantaro.ib.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int seekPos = intent.getIntExtra("com.lantaro.ib.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if("com.lantaro.ib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no_track string. A non-empty text is replaced by an
                // empty title while the service is stopped and a real title is showing.
                String title = intent.getStringExtra("com.lantaro.ib.extra.NOW_PLAYING_TEXT");
                if(title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if(audioService != null && audioService.getState() == AudioService.State.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if(!"com.lantaro.ib.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.lantaro.ib.broadcast.ERROR".equals(action)) {
                String title = intent.getStringExtra("com.lantaro.ib.extra.ERROR_MESSAGE");
                if(title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts and installs the playlist it produced, or starts
     * expansion when nothing could be loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.lantaro.ib.Audio616147.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList is taken before the playlist field is replaced, so it tells whether the
                // service held the previous list or none. Only then is the new list pushed to it.
                boolean sameList = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The stored modes override whatever the loaded list carried, so the screen keeps
                // the user's last choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio616147_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateModeIndicators();

                    // The loaded list is saved back after it has been adjusted.
                    savePlaylist();

                    if(sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if(audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            }
            else if("com.lantaro.ib.Audio616147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is built by expansion, which reports back with
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if("com.lantaro.ib.Audio616147.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for a loaded list, without the extra save because the
                // expand request asked the manager to save. The spinner stops even when no
                // playlist was produced.
                boolean sameList = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio616147_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateModeIndicators();

                    if(sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if(!"com.lantaro.ib.Audio616147.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.lantaro.ib.Audio616147.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if the STATUS extra is not a PlaylistStatus name. Only an
                // expanding error has a visible effect, stopping the spinner.
                String statusName = intent.getStringExtra("com.lantaro.ib.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mode preferences live in a file named after the activity type, not this class, so other
     * activities using the same name read the same shuffle and repeat choices.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lantaro.ib.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name is parsed with valueOf and defaults to SEQUENTIAL when absent. A stored
     * value that is not a constant name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            }
            else if(audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when playing and this list is the service's. In every
        // other case the play button is shown.
        boolean activePlaylist = playing && isPlaylistActive();

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(activePlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(activePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share item is forced into the toolbar with its icon. Otherwise it is
        // removed from the inflated menu.
        if(showShareAction) {
            MenuItem found = menu.findItem(R.id.share);
            if(found != null) {
                found.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(found != null) {
                    found.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    found.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spin requested before the menu
        // existed is started now that the item can be found.
        if(needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshPending) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * One listener handles both buttons and reads `which` to tell OK from Cancel. Dismissing by
     * back or outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * -1 means take the foreground color from the toolbar theme. If that theme is not resolved,
     * the earlier activeColor stays. inactiveColor is derived from activeColor through the theme,
     * then the controls are tinted: buttons and texts with activeColor, and the mode indicators
     * with inactiveColor until updateModeIndicators recolors them.
     */
    private void applyToolbarColors(int swatchColor) {
        if(swatchColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                swatchColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, themeId));
                activeColor = swatchColor;
            }
        }
        else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), activeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if(playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if(pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if(prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if(nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time showDialog is called for an id, not just on creation. That is why the
        // info fetch starts here and the info fields are copied here.
        super.onPrepareDialog(id, dialog);

        View hl;
        TextView tx;
        View ln;

        switch(id) {

            case DIALOG_PROGRESS: {
                final AudioItem item = pendingItem;
                if(item != null) {
                    // Live streams fetch stream metadata unless their URI equals lastBadHtml. In
                    // that case the dialog goes straight to an empty result.
                    if(item.type.isLiveStream()) {
                        if(differsFromLastBad(item.uri)) {
                            pendingItem = item;
                            MetadataLoadTask.AudioCallback listener = new Audio616147$16(this, item);
                            MetadataLoadTask task = new MetadataLoadTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                        break;
                    }

                    pendingItem = item;
                    DialogCallback listener = new Audio616147$17(this, item);

                    // Assets are opened as file descriptors under the playlist folder. For
                    // example, folder "F" and URI "a.mp3" open "F/a.mp3", and an empty folder uses
                    // the URI alone.
                    if(item.isAsset()) {
                        AssetDescriptorLoadTask task = new AssetDescriptorLoadTask(listener);
                        pendingTask = task;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : PLAYLIST_DIRECTORY;
                            String localPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor. The handler below then clears the fetch state and posts
                            // a follow-up to the handler.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(localPath)});
                        }
                        catch(IOException exc) {
                            exc.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if(handler != null) {
                                handler.post(new Audio616147$18(this, item));
                            }
                        }
                        break;
                    }

                    // Any other item is fetched from its URI by TrackLoadTask with the same
                    // callback.
                    TrackLoadTask task = new TrackLoadTask(listener);
                    pendingTask = task;
                    task.execute(new String[]{item.uri});
                }
                else {
                    // There is nothing to fetch, so the progress dialog is removed on a later loop
                    // turn instead of while it is being prepared; a toast says track info is unavailable.
                    if(handler != null) {
                        handler.post(new Audio616147$19(this));
                    }
                }
                break;
            }

            case DIALOG_INFO:
                // Each section's heading, rule and text are shown only when that field is
                // non-empty and hidden otherwise. The title falls back to the no-title string.
                if(showTrackInfo && infoView != null) {
                    tx = (TextView) infoView.findViewById(R.id.title_text);
                    if(tx != null) {
                        if(infoTitle != null && infoTitle.length() > 0) {
                            tx.setText(infoTitle);
                        }
                        else {
                            tx.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    hl = infoView.findViewById(R.id.artist_heading);
                    ln = infoView.findViewById(R.id.artist_line);
                    tx = (TextView) infoView.findViewById(R.id.artist_text);
                    if(infoArtist != null && infoArtist.length() > 0) {
                        if(hl != null) hl.setVisibility(View.VISIBLE);
                        if(ln != null) ln.setVisibility(View.VISIBLE);
                        if(tx != null) {
                            tx.setText(infoArtist);
                            tx.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(hl != null) hl.setVisibility(View.GONE);
                        if(ln != null) ln.setVisibility(View.GONE);
                        if(tx != null) tx.setVisibility(View.GONE);
                    }

                    hl = infoView.findViewById(R.id.album_heading);
                    ln = infoView.findViewById(R.id.album_line);
                    tx = (TextView) infoView.findViewById(R.id.album_text);
                    if(infoAlbum != null && infoAlbum.length() > 0) {
                        if(hl != null) hl.setVisibility(View.VISIBLE);
                        if(ln != null) ln.setVisibility(View.VISIBLE);
                        if(tx != null) {
                            tx.setText(infoAlbum);
                            tx.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(hl != null) hl.setVisibility(View.GONE);
                        if(ln != null) ln.setVisibility(View.GONE);
                        if(tx != null) tx.setVisibility(View.GONE);
                    }

                    hl = infoView.findViewById(R.id.year_heading);
                    ln = infoView.findViewById(R.id.year_line);
                    tx = (TextView) infoView.findViewById(R.id.year_text);
                    if(infoYear != null && infoYear.length() > 0) {
                        if(hl != null) hl.setVisibility(View.VISIBLE);
                        if(ln != null) ln.setVisibility(View.VISIBLE);
                        if(tx != null) {
                            tx.setText(infoYear);
                            tx.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(hl != null) hl.setVisibility(View.GONE);
                        if(ln != null) ln.setVisibility(View.GONE);
                        if(tx != null) tx.setVisibility(View.GONE);
                    }

                    hl = infoView.findViewById(R.id.shoutcast_heading);
                    ln = infoView.findViewById(R.id.shoutcast_line);
                    tx = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if(infoShoutcast != null && infoShoutcast.length() > 0) {
                        if(hl != null) hl.setVisibility(View.VISIBLE);
                        if(ln != null) ln.setVisibility(View.VISIBLE);
                        if(tx != null) {
                            tx.setText(infoShoutcast);
                            tx.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(hl != null) hl.setVisibility(View.GONE);
                        if(ln != null) ln.setVisibility(View.GONE);
                        if(tx != null) tx.setVisibility(View.GONE);
                    }

                    hl = infoView.findViewById(R.id.description_heading);
                    ln = infoView.findViewById(R.id.description_line);
                    tx = (TextView) infoView.findViewById(R.id.description_text);
                    final ScrollView scrollView;
                    if(infoDescription != null && infoDescription.length() > 0) {
                        if(hl != null) hl.setVisibility(View.VISIBLE);
                        if(ln != null) ln.setVisibility(View.VISIBLE);
                        if(tx != null) {
                            tx.setText(infoDescription);
                            tx.setVisibility(View.VISIBLE);
                            scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll offset is restored after layout, because scrolling
                                // before the text is measured has no effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if(hl != null) hl.setVisibility(View.GONE);
                        if(ln != null) ln.setVisibility(View.GONE);
                        if(tx != null) tx.setVisibility(View.GONE);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The legacy dialog API creates each dialog once and reuses it until removeDialog. The
        // info view is therefore inflated here and kept in infoView for onPrepareDialog.
        switch(id) {
            case DIALOG_INFO:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_PROGRESS:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog creates and prepares a fresh one that starts a new fetch.
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcast;
        // A result other than the empty singleton adds the stream title under the item title and a
        // listener summary. For example, title "T" with stream title "S" gives "T", two line
        // separators, then "S".
        if(result != null && result != DownloadResult.empty()) {
            final String EOL = System.getProperty("line.separator");
            if(result.getTitle().length() > 0) {
                infoTitle = item.title + EOL + EOL + result.getTitle();
            }
            else {
                infoTitle = item.title;
            }
            shoutcast = getString(result.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                    EOL + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) +
                    EOL + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    EOL + getString(R.string.metadata_max_listeners, result.maxListeners) +
                    EOL + getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        // Artist, album and year are cleared because only the title, description and stream
        // summary come from these sources.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The fetch is over, so the pending fields are cleared at once. The dialog swap is posted
        // to the handler so it runs on the looper the handler was created on.
        pendingTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, result);
                    infoScrollY = 0;
                    showTrackInfo = true;
                    showDialog(DIALOG_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Menu mainMenu = menu;
        // Before the menu opens, the radio items of the shuffle and repeat submenus are checked to
        // match the stored modes.
        MenuItem item = mainMenu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if(item != null) {
            subMenu = item.getSubMenu();
            if(subMenu != null) {
                MenuItem subitem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        item = mainMenu.findItem(R.id.repeat_mode);
        if(item != null) {
            subMenu = item.getSubMenu();
            if(subMenu != null) {
                int subitemId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case ONE_TRACK:
                        subitemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subitemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subitem = subMenu.findItem(subitemId);
                if(subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // Stop and share return at once. Items that set handled return true below, and all others
        // are offered to the superclass.
        switch(id) {
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                // Share text comes from the service's now-playing text plus the item's link when
                // it has one. Without a service track, the playlist's current item is used. If
                // both give nothing, the text names the app.
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasLink()) {
                        if(shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getDisplayName(this, sourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                return true;

            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so refreshList can
                // restore it when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            default:
                break;
        }

        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        else {
            return true;
        }

        return false;
    }

    private void startRefreshSpinner() {
        // Without the menu item the request is only remembered in refreshPending, and
        // onCreateOptionsMenu replays it.
        MenuItem item = refreshItem;
        if(item != null) {
            MenuItemCompat.expandActionView(item);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    private void stopRefreshSpinner() {
        // refreshPending is cleared even without a menu item, so a stopped spin is not replayed
        // later.
        MenuItem item = refreshItem;
        if(item != null) {
            MenuItemCompat.collapseActionView(item);
        }
        refreshPending = false;
    }

    /**
     * Example: title "T", album "A", artist "R", year "Y" and a playable url "u" give "T (A,
     * R, Y) u", which is then wrapped by R.string.listening_to. Without a title the URL is used
     * alone; a non-playable item drops the URL.
     */
    private String buildNowPlayingText(AudioItem item) {
        // The parenthesis lists only the fields present, in the order album, artist, year, joined
        // by ", ". For example, artist "R" and year "Y" with no album give "T (R, Y)".
        String nowPlayingText = "";
        if(item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasAlbum || hasArtist || hasYear) {
                title += " (";
                if(hasAlbum) {
                    title += album;
                    if(hasArtist) {
                        title += ", " + artist;
                    }
                    if(hasYear) {
                        title += ", " + year;
                    }
                }
                else if(hasArtist) {
                    title += artist;
                    if(hasYear) {
                        title += ", " + year;
                    }
                }
                else if(hasYear) {
                    title += year;
                }

                title += ')';
            }

            String url = item.uri;

            if(item.hasLink()) {
                if(title.length() > 0) {
                    nowPlayingText = title + ' ';
                }
                nowPlayingText += url;
            }
            else {
                nowPlayingText = title;
            }
        }
        else {
            // With no title, a non-empty URI becomes the whole text. With neither, the template
            // gets an empty string.
            if(item != null && item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    private void resetSeekBar() {
        // Used on stop: zeroes the bar and the clock, looking the bar up first if onStop dropped
        // it.
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call because onStop clears it. When this list
        // is not the service's, every control is reset, the title shows no_track and the method
        // returns early.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);
            if(audioService.hasTrack()) {
                // The bar's maximum is the track duration, and its progress is the service
                // position, with -1 shown as 0:00.
                seekBar.setMax(audioService.getDuration());

                // The service title replaces the shown title only when there is no view yet or it
                // shows nothing or no_track, so a title from a now-playing broadcast is kept.
                if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPos = audioService.getPosition();
                String timeStr;
                if(currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    timeStr = TimeFormatter.format(currentPos);
                }
                else {
                    seekBar.setProgress(0);
                    timeStr = "0:00";
                }

                setCurrentTime(timeStr);
                int duration = audioService.getDuration();
                if(duration != -1) {
                    timeStr = TimeFormatter.format(duration);
                }
                else {
                    timeStr = "0:00";
                }
                setTotalTime(timeStr);

                // The once-a-second poll is restarted here when the service is playing.
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, so the poller's own setProgress calls do not
                    // feed back into the service.
                    if(!fromUser || audioService == null)
                        return;

                    if(isPlaylistActive()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onStart() {
        // The player type is refreshed, the audio service is bound unless already bound or
        // binding, and the cache service is bound on every start to match the unconditional unbind
        // in onStop.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.lantaro.ib.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lantaro.ib.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered with the local broadcast manager only while its field is
        // null, so a repeated onStart does not register twice.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantaro.ib.broadcast.STATE_CHANGED");
            filter.addAction("com.lantaro.ib.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantaro.ib.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantaro.ib.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantaro.ib.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantaro.ib.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantaro.ib.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantaro.ib.Audio616147.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantaro.ib.Audio616147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantaro.ib.Audio616147.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantaro.ib.Audio616147.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantaro.ib.Audio616147.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls from whatever service state is known, before any broadcast arrives.
        updatePlaybackUi();
    }

    private void startBlinking() {
        if(blinker != null) {
            // Runs the blinker timer, whose ticks toggle the current-time view.
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the clock visible, since blinking may have stopped it in its hidden
        // phase. Nothing happens until the clock view has been found.
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After returning from another screen, an expandable playlist is refreshed based on the
        // manager's last status: an EXPANDED status expands again and a SAVED status reloads with
        // the one-day age limit.
        if(playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio616147_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding.
        if(playlistExpandable && !Audio616147_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Binding state is cleared with the unbind, so the next onStart binds again.
        if(serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheConnection);

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next start looks them up in the current layout.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so it does not report into a destroyed activity.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        blinker.stop();
        // The service reference is released with the activity.
        audioService = null;

        super.onDestroy();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.lantaro.ib.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lantaro.ib.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        // Only the write-settings screen is handled. If the grant is now present, the stored
        // request resumes at the storage-permission step. Otherwise it is dropped.
        if(request == MY_PERMISSION_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if(permissionRequest != -1 && pendingItemIndex != -1) {
                    saveWithPermission(permissionRequest, pendingItemIndex);
                }
            }
            else {
                permissionRequest = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(request, result, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each code maps to its sound type and sets it with the stored index when the first result
        // is a grant. The stored request is cleared afterwards whether it was granted or not.
        switch(requestCode) {
            case MY_PERMISSION_TO_WRITE_RINGTONE:
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MY_PERMISSION_TO_WRITE_NOTIFICATION_SOUND:
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MY_PERMISSION_TO_WRITE_ALARM_SOUND:
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change. onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and playback state are saved on every pause, so refreshList can restore
        // them on the next build.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Keys must match the ones onCreate reads. The info dialog's scroll offset is read from
        // the live view at save time.
        super.onSaveInstanceState(state);

        if(pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showTrackInfo);

        if(showTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        state.putString("TrackInfoTitle", infoTitle);
        state.putString("TrackInfoAlbum", infoAlbum);
        state.putString("TrackInfoArtist", infoArtist);
        state.putString("TrackInfoYear", infoYear);
        state.putString("TrackInfoShoutcast", infoShoutcast);
        state.putString("TrackInfoDescription", infoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // -1 as background means no swatch color, so the controls keep their background. The
        // foreground is always passed on, and -1 makes applyToolbarColors use the theme.
        if(bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(fgColor);
    }
}
