/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, seek, shuffle and repeat choices to a bound AudioService, while a bound
 * AudioCacheService tracks downloads. onStart binds both services and registers three local
 * broadcast receivers. onStop saves an expandable playlist, then unbinds and unregisters, so most
 * service calls first check audioService or audioCacheService for null. Loaded or expanded
 * playlists arrive through Audio616144_PlaylistManager's static field after a broadcast and are
 * pushed into the player with syncServicePlaylist. Shuffle and repeat modes persist in shared
 * preferences and are mirrored into both the local and the service playlist.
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
 * The activity is its own click, item-click and context-menu listener: onCreate registers it on
 * the control buttons, and refreshAdapter passes it three times to the AudioListAdapter.
 */
public class Audio616144 extends AndromoActivity
    implements View.OnClickListener,
               AudioListAdapter.ItemClickListener,
               AudioListAdapter.ContextMenuItemListener {

    /**
     * Asset folder for the track files. The fixed list built in onCreate, the expander in
     * expandPlaylist and the asset path fallback in onPrepareDialog all use it, so asset paths
     * resolve the same way in each.
     */
    private static final String PLAYLIST_DIRECTORY = "Audio616144/playlist_1060642_869516_616144";

    private static boolean debugEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;

    /**
     * A value of -1 means not yet resolved. onCreate fills it from AppInfo, and the share texts
     * use it to get the app's display name.
     */
    int themeId = -1;

    /**
     * requestCode and requestArg hold a pending ringtone save, as a CONFIRM_* code and a track
     * index, while the storage permission dialog or the write-settings screen is open. Both are -1
     * when nothing is pending. Every outcome path resets them: grant, deny, cancel or negative
     * button.
     */
    private int requestCode = -1;
    private int requestArg = -1;

    /**
     * These three codes act both as Android permission request codes and as the selector in
     * requestSaveForTrack and onRequestPermissionsResult. They map in order to the ringtone,
     * notification and alarm types of RingtoneManager.
     */
    private static final int CONFIRM_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int CONFIRM_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int CONFIRM_ALARM_PERMISSION_REQUEST = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it, and it is
     * kept apart from the three permission codes.
     */
    private static final int CONFIRM_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Ids for the activity-managed dialogs. METADATA_DIALOG is the progress dialog shown while
     * tags or stream metadata load. TRACK_INFO_DIALOG shows the result that showTrackInfo fills
     * in.
     */
    static final int TRACK_INFO_DIALOG = 2;

    static final int METADATA_DIALOG = 3;

    /**
     * onStart overwrites this from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * showToast creates one Toast lazily and then only changes its text, so rapid messages reuse
     * the same instance.
     */
    private Toast toast = null;

    /**
     * Both colors are starting values only. applyThemeColors replaces them in onCreate and again
     * when the toolbar swatch is ready. activeColor tints the transport controls and indicators
     * that are on. inactiveColor tints indicators that are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private View trackInfoView;
    /**
     * serviceBound turns true only in onServiceConnected. serviceStarting is set as soon as
     * bindService is issued, so onStart and playTrackAt do not bind twice while a connection is
     * pending. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled by each blinkTimer tick to alternate the current time between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Built during field initialisation on the thread that creates the activity. showTrackInfo and
     * onPrepareDialog post dialog work to it so that this work runs on that thread's message loop.
     */
    private final Handler handler = new Handler();

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * pendingItem is the track whose info is being fetched, and pendingTask is the loader doing
     * the fetching. The progress dialog's cancel listener and onDestroy cancel the loader.
     * lastBadHtml is compared with a stream uri in isNewBadHtml and survives recreation under the
     * "LastBad7Html" key.
     */
    AudioItem pendingItem;
    CacheLoadTask pendingTask;
    volatile String lastBadHtml;

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;

    private Audio616144.CacheSyncTask cacheSyncTask;

    /**
     * True when the track resources must be expanded by the playlist manager. It then decides
     * between loading and building in onCreate, saving in onStop and reloading in onRestart. It
     * survives recreation through the instance state.
     */
    private boolean playlistExpandable;

    /**
     * Track index from the "AutoPlayTrack" intent extra. It is read only on a fresh start, and -1
     * means none. It is consumed once both the service and the playlist are available, in
     * onServiceConnected or refreshAdapter, and is then reset to -1 so it plays at most once.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    private boolean retainedForConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item, which happens when needRefresh
     * is set. startRefreshAnimation and stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it. onSaveInstanceState stores it, and onCreate uses it to skip the one-day cached
     * playlist load.
     */
    boolean showingTrackInfo;

    /**
     * progressWhenReady records that the refresh animation was asked for before the menu item
     * existed, and onCreateOptionsMenu starts it later. needRefresh decides whether the refresh
     * item stays in the options menu.
     */
    private boolean progressWhenReady;
    private boolean needRefresh;

    /**
     * Contents of the track info dialog. setTrackInfo fills them, onPrepareDialog shows them and
     * onSaveInstanceState stores them, so the dialog can be rebuilt after recreation with the same
     * text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private Playlist playlist;

    private AudioCacheApi pendingPlayback;

    private AudioService audioService;
    /**
     * The player connection is bound in onStart or playTrackAt and released in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Reads the service out of the binder's serviceRef. Every later use of audioService here
        // checks for null, so a reference that yields null leaves the screen unbound from
        // playback.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // The controls are redrawn from the service state first, before the playlists are
            // reconciled below.
            refreshPlayerState();

            // A paused track from this playlist resumes the blinking time display, just as the
            // Paused broadcast would.
            if ((audioService != null) && isPlayingCurrent() && (audioService.getState() == AudioService.State.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service has no list or an empty one, it takes ours without auto-start. If the
            // service's list matches ours, we adopt the service's instance so that both share one
            // current index and state, and the adapter is pointed at it. A different non-empty
            // list in the service is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if ((serviceList == null) || (serviceList.size() == 0)) {

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                    } else if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }

                    // A pending auto-play track is played here and then reset so that
                    // refreshAdapter does not start it a second time. With no explicit track, a
                    // pending auto-play starts at index 0.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);

                        autoPlayTrack = -1;
                        autoPlayPending = false;

                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators follow the stored preferences, not the service's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The current cache file is set and the older per-activity file handed to
            // mergeAndDelete before the sync task is created. The sync task then reads the
            // playlist and both service references through the activity field it is given.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio616144_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio616144.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingPlayback = null;
        }
    };

    /* Blinks the current time while playback is paused */
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until the current time view has been looked up. resetBlink stops the
            // timer and forces the view back to visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Each run copies the service position into the seek bar and time text. It reposts itself one
     * second later only while the service reports playing, so the cycle ends by itself on pause or
     * stop. refreshPlayerState posts the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means no position is known. It is still passed to the seek
                    // bar, but the time text reads 0:00 instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from a track. A non-empty title gets album, artist and year in
     * parentheses, separated by commas and skipping empty parts, and then the uri if the item has
     * a link. For example, title "Song", no album, artist "Band" and year "1999" give "Song (Band,
     * 1999)". With no title, the uri alone is used. The result is passed through the listening_to
     * string resource.
     */
    private String describe(AudioItem item) {
        String what = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String line = title + " (";
                    if (hasAlbum) {
                        line += album;
                        if (hasArtist) {
                            line += ", " + artist;
                        }
                        if (hasYear) {
                            line += ", " + year;
                        }
                    } else if (hasArtist) {
                        line += artist;
                        if (hasYear) {
                            line += ", " + year;
                        }
                    } else if (hasYear) {
                        line += year;
                    }
                    line += ")";
                    title = line;
                }
                // hasLink decides whether the uri is appended. For items without a title, the else
                // branch uses the uri whether or not hasLink is true.
                if (item.hasLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                what = title;
            } else {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    what = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, what);
    }

    /**
     * The code and index are stored before anything else, because the permission outcome comes
     * back later through the dialog listeners or onRequestPermissionsResult, which read these
     * fields. When the storage permission is already granted, the save runs at once and the
     * pending state is cleared.
     */
    private void requestSaveForTrack(int code, int index) {
        requestCode = code;
        requestArg = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Android reports that a rationale should be shown after an earlier denial. The
            // rationale dialog is shown first, and only its OK button goes on to the system
            // permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                switch (i) {
                                    // The field requestCode, not the parameter, is used here
                                    // because the listener runs later. It still holds the same
                                    // code unless another request replaced it in between.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio616144.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                                        break;

                                    default:
                                        requestCode = -1;
                                        requestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                requestCode = -1;
                                requestArg = -1;
                            }
                        });

            } else {
                // The CONFIRM_* code doubles as the permission request code, so
                // onRequestPermissionsResult can tell which ringtone type to save.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }

            return;
        }

        // Maps the pending code to a RingtoneManager type. Any other code saves nothing, and the
        // fields are still reset below.
        switch (code) {
            case CONFIRM_RINGTONE_PERMISSION_REQUEST:
                saveToRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONFIRM_NOTIFICATION_PERMISSION_REQUEST:
                saveToRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONFIRM_ALARM_PERMISSION_REQUEST:
                saveToRingtone(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        requestCode = -1;
        requestArg = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis. onCreate passes 0 while track info is being restored. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED falls through to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.lantaro.ib.Audio616144.PlaylistManager.action.LOAD", null, this, Audio616144_PlaylistManager.class);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", "Audio616144_playlist.json");
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * DownloadResult.empty() is compared by identity, so only that exact instance counts as no
     * metadata.
     */
    private void setTrackInfo(AudioItem item, DownloadResult download) {
        String shoutcast;
        if (download != null && download != DownloadResult.empty()) {
            String eol = System.getProperty("line.separator");
            // A stream title is appended after a blank line. Item title "Radio X" with stream
            // title "Live" gives "Radio X", two line separators, then "Live".
            if (download.getTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + download.getTitle();
            } else {
                trackInfoTitle = item.title;
            }
            int status = R.string.metadata_status_offline;
            if (download.online != 0) {
                status = R.string.metadata_status_online;
            }

            // Five lines of stream statistics: online or offline status, current and unique
            // listeners, peak, maximum and bitrate. Each line is formatted from a string resource
            // and joined with the platform line separator.
            shoutcast =
                    getString(status) + eol +
                            getString(R.string.metadata_current_listeners, download.currentListeners, download.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners, download.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners, download.maxListeners) + eol +
                            getString(R.string.metadata_bitrate, download.bitrate)
            ;
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections for any info set through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Loader callbacks call this when info is ready. pendingTask and pendingItem are cleared at
     * once so the progress dialog's cancel listener finds nothing to cancel. The dialog swap runs
     * as a handler message: the progress dialog is removed, the fields are filled, the scroll
     * offset is reset, and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult download) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(METADATA_DIALOG);

                    setTrackInfo(item, download);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * In SHUFFLE mode the current drawable is kept and tinted with activeColor. In SEQUENTIAL mode
     * the shuffle icon is set again and tinted with inactiveColor. Any other mode returns early
     * after the inactive tint. A missing button makes this a no-op.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color;

        if (button != null) {

            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The new mode is written to both the local list and the service's list, each of which may be
     * a separate object. The local list is shuffled whenever SHUFFLE is chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            // The service list is shuffled only when its order does not already equal the local
            // list, so a list the activity adopted from the service is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    /* Play list not loaded; err on side of caution */

                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        // The mode is stored as its enum name under PLAYLIST_MODE with a synchronous commit,
        // because getShuffleMode reads it back from preferences rather than from either list.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with the activeColor filter applied at the bottom.
     * Unknown modes get the inactive tint and return early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        int color;

        if (icon != null) {

            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }

            icon.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through its setter, while the local list's field is set
     * directly. The mode is then persisted under REPEAT_MODE so that getRepeatMode, which reads
     * preferences first, returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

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

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons, so callers switch on the button constant. Back or an
     * outside touch goes only to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown, and play hidden, only when the caller reports playing and the
     * service holds this screen's list. Any other case shows play. Both buttons are looked up
     * lazily, because onStop does not clear them but they may not have been found yet.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean ours = false;
        if (playing) {
            ours = isPlayingCurrent();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (ours) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (ours) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the path is null or empty. Otherwise the service
     * maps the cache file name to a full path, and the file system is checked.
     */
    private boolean isCachedFileExisting(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Returns true for any non-null uri that differs from the last one recorded in lastBadHtml.
     * While lastBadHtml is null, every non-null uri counts as new.
     */
    private boolean isNewBadHtml(String byUri) {
        return (byUri != null) && !byUri.equals(lastBadHtml);
    }

    /**
     * Stores the pending save and asks the user to allow system settings writes. OK opens the
     * system screen for this package with request code 50, and onActivityResult resumes the save
     * from the stored fields. Negative or cancel clears them.
     */
    private void requestWriteSettingsPermission(int code, int arg) {
        requestCode = code;
        requestArg = arg;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lantaro.ib"));
                                startActivityForResult(intent, CONFIRM_WRITE_SETTINGS_REQUEST);
                                break;

                            default:
                                requestCode = -1;
                                requestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        requestCode = -1;
                        requestArg = -1;
                    }
                });
    }

    /* Hands a newly loaded playlist to the player service, keeping the current track if it is still there */
    private void syncServicePlaylist(Playlist newList) {
        // Nothing happens without a bound service or a new list. When the service has no list, the
        // new list is handed over as it is, without setting an index or state.
        if ((audioService != null) && (newList != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.verify();
                // If the service list is the object the activity already shows, the index work is
                // skipped and only the player state is copied. If it is a different list that does
                // not match the new one, the method returns and the service keeps playing its own
                // list.
                if (!serviceList.isSame(playlist)) {
                    if (!serviceList.matches(newList)) {
                        return;
                    }

                    // The service list's index is trusted only when its item is the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // by item and then by uri. For example, if the current item moved from
                    // position 2 to 5 in the reloaded list, index becomes 5.
                    int index = serviceList.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * A color of -1 means no explicit color. The foreground color of the toolbar theme is then
     * used, and if there is no toolbar theme, activeColor keeps its previous value. inactiveColor
     * starts equal to activeColor and is derived from the toolbar theme when one exists.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarThemeId), this.activeColor);
        }

        // The transport buttons, title and times get activeColor. Shuffle and repeat start in
        // inactiveColor until updateShuffleIndicator and updateRepeatIndicator set their real
        // state.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order and each failure shows a long toast and stops: external storage mounted,
     * playlist present, index valid, and not a live stream. After that, a ringtone needs a
     * telephony-capable device, while notification and alarm sounds do not.
     */
    private void saveToRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

            if (item != null) {
                boolean isRadio = item.type.isLiveStream();

                if (isRadio) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The copy and registration are done by SetRingtoneService, which receives the
                // item, the playlist folder and the type. Its result comes back as a broadcast to
                // SetRingtoneReceiver.
                if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lantaro.ib.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lantaro.ib.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lantaro.ib.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached. onStop does not clear it.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The local current index is moved first. The item is then fetched through the adapter, so
     * this requires that refreshAdapter has already installed one. Without an item or a service,
     * only the local index changes.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if ((item != null) && (audioService != null)) {
            // The service gets this list with auto-start off, and the explicit play intent carries
            // the index instead.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lantaro.ib.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes the next refreshPlayerState take the title from the
            // service's now-playing text.
            titleView = null;

            // If the service is not yet bound, binding is started with the same play intent.
            // onServiceConnected then refreshes the controls. Otherwise they are refreshed here.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneLabel(int ringtoneType) {

        int labelResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelResId);
    }

    /**
     * statusText is recorded even when the view is missing. refreshPlayerState and the broadcast
     * handlers compare it with the no_track string, and it is saved across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Rebuilds the list from the track resource arrays in the playlist manager. The expander goes
     * through the manager's static field before the service starts. Its folder must match the one
     * used in onCreate so asset paths resolve the same. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // The application context is used for the intent, and the manager reports back through the
        // PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent("com.lantaro.ib.Audio616144.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio616144_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_DIRECTORY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // The static field must hold the shell list before startService, because the manager reads
        // it when it handles the EXPAND action.
        Audio616144_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILES_RES_ID", R.array.Audio616144_track_files);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio616144_track_titles);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio616144_track_descriptions);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio616144_track_types);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", "Audio616144_playlist.json");
        // The same JSON file name as loadPlaylist and savePlaylist is passed, together with a flag
        // asking the manager to save after expanding.
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The animation stops on PLAYLIST_EXPANDED, or on an ERROR broadcast carrying
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time, passing this activity as all three listeners. Later
     * calls swap in the current playlist. Returns at once if onCreate has not yet found the
     * RecyclerView.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio616144));

        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from getPreferences, the activity-private file written by
        // savePlaybackPosition. This is not the file from getPrefs that stores the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play starts only when the service is stopped, or paused on some other list. Say
        // autoPlayTrack is 3 and the service is paused on this list: nothing plays, but the track
        // is still reset to -1, so it never plays later.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean playing = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file. Any code opening the same name sees the
     * same values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lantaro.ib.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF. valueOf throws IllegalArgumentException for an unknown
     * stored name. The fallbacks, in order the local list, then the service, then OFF, are reached
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with PLAYLIST_MODE defaulting to SEQUENTIAL and the same
     * valueOf behavior for an unknown name.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row of the list, or 0 when none is fully visible, as
     * "listIndex", which refreshAdapter scrolls back to. When a playlist exists, it also stores
     * its player state name and current index. Without a layout manager, nothing is written.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's list matches this screen's list. This says nothing about whether
     * audio is actually playing.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime grant for settings writes, so they count as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Only an explicit PHONE_TYPE_NONE
     * rules out ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the menu item does not exist yet, the request is remembered, and onCreateOptionsMenu
     * starts the animation once the item is created.
     */
    private void startRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The pending request flag is cleared even when there is no item, so a later menu creation
     * does not start the animation again.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call, because onStop clears it. When the service
     * holds this list, the controls reflect the service. Otherwise they are reset to no track.
     * Nothing happens if the layout has no seek bar.
     */
    private void refreshPlayerState() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // The service duration becomes the seek bar's maximum, so progress and seekTo
                    // values share the service's position units.
                    seekBar.setMax(duration);

                    // The title is replaced by the service's now-playing text only when none is
                    // shown yet or it still reads no_track. This keeps titles set by the
                    // broadcasts.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second progressUpdater cycle only while the service reports
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Programmatic setProgress calls from the updater
                        // and the broadcasts report fromUser as false, so they do not seek back
                        // into the service.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrent()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Stops any blinking and redraws the rows so no track stays marked as current.
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist goes through the manager's static field; the intent carries only the file name.
     */
    private void savePlaylist() {
        // The current playlist is put in the manager's static field before startService, matching
        // the SAVE action's contract in the comment above. A PLAYLIST_SAVED or ERROR broadcast
        // follows.
        Intent intent = new Intent("com.lantaro.ib.Audio616144.PlaylistManager.action.SAVE", null, this, Audio616144_PlaylistManager.class);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", "Audio616144_playlist.json");
        Audio616144_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The timer is stopped only once the time view exists. Before that, the view cannot have been
     * hidden by a blink.
     */
    private void resetBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        String eventName = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {

        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio616144_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == CONFIRM_WRITE_SETTINGS_REQUEST) {

            if (canWriteSettings()) {
                if ((this.requestCode != -1) && (requestArg != -1)) {
                    requestSaveForTrack(this.requestCode, requestArg);
                }
            } else {
                this.requestCode = -1;
                requestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {

                // Play hands this screen's list to the service first. It then sends the list's
                // current index, or 0 with no list, as an explicit track.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lantaro.ib.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lantaro.ib.extra.PLAYER_TYPE", 0);
                startService(intent);

                String eventName = getEventName();
                String label = getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // When the service holds this list, previous and next go to the service. Otherwise
            // only the local current index moves and the rows are redrawn, so a later Play starts
            // from the new position.
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes, and each change shows a confirming toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            /* Track info */
            case 6:
                // Group 6 records the track and shows the progress dialog. onPrepareDialog then
                // starts the loader that fills in the track info.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(METADATA_DIALOG);
                    }
                }
                break;

            // The ringtone, notification and alarm groups first check whether settings writes are
            // allowed, then the storage permission. Each step that needs the user stores the code
            // and index and resumes from its own callback.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSaveForTrack(CONFIRM_RINGTONE_PERMISSION_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(CONFIRM_RINGTONE_PERMISSION_REQUEST, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSaveForTrack(CONFIRM_NOTIFICATION_PERMISSION_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(CONFIRM_NOTIFICATION_PERMISSION_REQUEST, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSaveForTrack(CONFIRM_ALARM_PERMISSION_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(CONFIRM_ALARM_PERMISSION_REQUEST, index);
                    }
                }
                break;

            case 4:
                // Share builds a plain-text send intent from the track description, falling back
                // to the app's display name. A missing playlist or track shows an error toast
                // instead.
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String text = describe(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getDisplayName(this, themeId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Only cacheable, non-live tracks qualify. A play intent for AudioService is prepared
            // with the index, the playlist id, the manager's action prefix and the title, plus a
            // PendingIntent that reloads the playlist through the manager when it is needed.
            case AudioListAdapter.MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if ((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.nextId(). With flags 0, two PendingIntents with the same
                        // code and an equal intent would resolve to the same instance.
                        int playRequestCode = NotificationIds.nextId();
                        Playlist currentList = playlist;
                        String title = track.title;

                        Intent playIntent = new Intent("com.lantaro.ib.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lantaro.ib.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.lantaro.ib.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playIntent.putExtra("com.lantaro.ib.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.lantaro.ib.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio616144_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.lantaro.ib.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio616144_PlaylistManager.createLoadIntent(this, "Audio616144_playlist.json");
                        playIntent.putExtra("com.lantaro.ib.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent activityWhenLoaded = PendingIntent.getService(this, playRequestCode, playIntent, 0);

                        /* Schedule caching service to download it; playback starts when finished */
                        if (activityWhenLoaded != null) {
                            // With the cache service bound, the download is queued directly.
                            // Otherwise a DOWNLOAD intent starts the service with the same uri,
                            // autoplay flag and play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(track.uri, false, true, activityWhenLoaded);
                            } else {
                                Intent intent = new Intent("com.lantaro.ib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lantaro.ib.extra.FROM_URI", track.uri);
                                intent.putExtra("com.lantaro.ib.extra.AUTOPLAY", true);
                                intent.putExtra("com.lantaro.ib.extra.AUTOPLAY_INTENT", activityWhenLoaded);
                                startService(intent);
                            }
                        } else {
                            // Returns true without continuing, so the event calls below are
                            // skipped.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case AudioListAdapter.MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if ((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
                        // Plain download: the same rules for cacheable and non-live tracks apply,
                        // with autoplay off and no play intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);
                        } else {
                            Intent intent;
                            intent = new Intent("com.lantaro.ib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lantaro.ib.extra.FROM_URI", track.uri);
                            intent.putExtra("com.lantaro.ib.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case AudioListAdapter.MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service. Without one, this action does nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case AudioListAdapter.MENU_GROUP_PLAY:
            case AudioListAdapter.MENU_GROUP_PLAY_STREAM:
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case AudioListAdapter.MENU_GROUP_PAUSE: {
                final Intent intent;

                // Pause and stop act only when the service holds this list and the chosen row is
                // the list's current index. startIndex and auto-start are reset before the intent
                // is sent.
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    boolean isIndexValid = isCurrent && playlist.isCurrentIndex(index);

                    if (isIndexValid) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            case AudioListAdapter.MENU_GROUP_STOP: {
                final Intent intent;

                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    boolean isIndexValid = isCurrent && playlist.isCurrentIndex(index);

                    if (isIndexValid) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            case AudioListAdapter.MENU_GROUP_RESTART:
                // For the current track of this list, the service seeks to 0. Whether or not the
                // track is current, a bound cache service has the stored progress for the track's
                // uri reset to 0. The rows are redrawn only when something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    boolean isIndexValid = isCurrent && playlist.isCurrentIndex(index);
                    boolean update = false;

                    if (isIndexValid) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        update = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        update = true;
                    }

                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case AudioListAdapter.MENU_GROUP_DELETE_OFFLINE_FILE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        // With the cache service bound, the file is deleted directly. Otherwise a
                        // DELETE intent is sent to start the service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(track.uri);
                        } else {
                            Intent intent;
                            intent = new Intent("com.lantaro.ib.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lantaro.ib.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio616144_activity_title);

        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            musicControlsView.setInflatedId(View.NO_ID);

            // If inflation yields nothing, the stub is hidden, and the lookups below then find no
            // controls and skip them.
            View inflated = musicControlsView.inflate();
            if (inflated == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        /* Music controls */
        if (playButton == null) {
            // Play and pause are cached in fields for updatePlayPauseButtons. The other buttons
            // only need this activity as their click listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        /* Status indicators */
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat indicators are buttons too, and clicks on them toggle the modes in
        // onClick.
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView must exist in the layout. Later code calls it without a null check, except
        // in refreshAdapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        boolean restoringTrackInfo;

        // Restores what onSaveInstanceState wrote under the same keys. A saved pending item also
        // counts as restoring track info, so the cached playlist is loaded with a max age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is shown from the saved text at once, before any service connection.
            if (statusText != null) setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play is read only on a fresh start, so recreating the activity does not play
            // the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no new load starts. A fresh start only
        // recomputes the flags, and a running load shows the refresh animation.
        if (!Audio616144_PlaylistManager.isLoading(this)) {
            // Depending on the track types and files, the list is either expanded by the manager
            // or built right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio616144_track_types, R.array.Audio616144_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                /* Load a cached playlist up to one day old, unless track info is being restored */
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A list that is not expandable is built synchronously from the four resource
                // arrays with the stored modes and this class's name as its id. It is shown at
                // once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_DIRECTORY;
                Playlist.PlaylistExpander tracks = expander.withTracks(this, R.array.Audio616144_track_files, R.array.Audio616144_track_titles, R.array.Audio616144_track_descriptions, R.array.Audio616144_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }

        } else {
            if (savedInstanceState == null) {
                // With a saved state, the flags were already restored above. Only a fresh start
                // recomputes them.
                playlistExpandable = needRefresh = Playlist.isExpandable(this, R.array.Audio616144_track_types, R.array.Audio616144_track_files);
            }

            if (Audio616144_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContainer);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive colors from the toolbar theme. onToolbarSwatchReady
        // may recolor later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case METADATA_DIALOG: {
                // Cancelling stops a running loader and removes the dialog so the next request
                // builds a new one. If no loader is pending, the cancel only closes the dialog.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(METADATA_DIALOG);
                        }
                    }
                });

                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh: {
                // Refresh stores the list position and re-expands the playlist from the resource
                // arrays through the manager.
                savePlaybackPosition();
                expandPlaylist();

                String eventName = getEventName();
                String label = getActivityTitleForAnalytics();

                processed = true;
                break;
            }

            // The repeat submenu items act only when a playlist is loaded.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.share: {
                Intent sendIntent = null;
                String text = "";

                // Share prefers the service's now-playing text and link, even when the service
                // holds another list. Without a track in the service, it describes the local
                // list's current item. If both give nothing, the app's display name is used.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if ((nowPlaying != null) && nowPlaying.hasLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += nowPlaying.uri;
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = describe(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getDisplayName(this, themeId));
                }

                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                processed = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop is sent only to a bound service, but the item counts as handled either way.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;

            default:
                break;
        }

        if (processed) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        retainedForConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title is replaced by the track_has_no_title string instead of
                    // hiding the section.
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                } else {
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                } else {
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                } else {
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                } else {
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        /* Restore the scroll position once the text is laid out */
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The saved offset is applied in a posted message, after the description
                        // has been laid out.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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

        } else if (id == METADATA_DIALOG) {
            // Live streams load stream metadata unless the uri matches lastBadHtml. In that case
            // the info dialog opens at once with empty metadata.
            final AudioItem trackItem = pendingItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewBadHtml(trackItem.uri)) {
                        pendingItem = trackItem;
                        MetadataLoadTask.AudioCallback infoListener = new Audio616144$16(this, trackItem);
                        MetadataLoadTask task = new MetadataLoadTask(infoListener);
                        pendingTask = task;
                        task.execute(new String[]{trackItem.uri});
                        return;
                    }

                    showTrackInfo(trackItem, DownloadResult.empty());
                    return;
                }

                // Other tracks read their tags. Asset tracks use an AssetFileDescriptor, and any
                // other uri goes to the file task. Both report to the same listener.
                pendingItem = trackItem;
                DialogCallback tagsListener = new Audio616144$17(this, trackItem);

                if (trackItem.isAsset()) {
                    AssetDescriptorLoadTask assetTask = new AssetDescriptorLoadTask(tagsListener);
                    pendingTask = assetTask;
                    try {
                        String uri = trackItem.uri;
                        // The asset path is the folder and the uri joined by a slash, or the uri
                        // alone when the folder is null or empty. For example, folder
                        // "Audio616144/playlist_1060642_869516_616144" and uri "a.mp3" give
                        // "Audio616144/playlist_1060642_869516_616144/a.mp3".
                        String folder = playlist != null ? playlist.folder : PLAYLIST_DIRECTORY;
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio616144$18(this, trackItem));
                        }
                        return;
                    }
                }

                TrackLoadTask fileTask = new TrackLoadTask(tagsListener);
                pendingTask = fileTask;
                fileTask.execute(new String[]{trackItem.uri});
                return;
            }

            // There is no item to fetch for. The progress dialog is dropped on a later message
            // rather than from inside this prepare call; a toast says track info is unavailable.
            if (handler != null) {
                handler.post(new Audio616144$19(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                menuItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                menuItem = repeatMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int code, String permissions[], int[] results) {
        switch (code) {
            case CONFIRM_RINGTONE_PERMISSION_REQUEST:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToRingtone(requestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONFIRM_NOTIFICATION_PERMISSION_REQUEST:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToRingtone(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONFIRM_ALARM_PERMISSION_REQUEST:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToRingtone(requestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(code, permissions, results);
                break;
        }

        requestCode = -1;
        requestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio616144_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                Intent intent = new Intent("com.lantaro.ib.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.lantaro.ib.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null. onStop unregisters it and
        // clears the field, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantaro.ib.broadcast.STATE_CHANGED");
            filter.addAction("com.lantaro.ib.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantaro.ib.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantaro.ib.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantaro.ib.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio616144.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantaro.ib.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantaro.ib.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio616144.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantaro.ib.Audio616144.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantaro.ib.Audio616144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantaro.ib.Audio616144.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantaro.ib.Audio616144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantaro.ib.Audio616144.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio616144.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Puts the controls in a known state right away. onServiceConnected refreshes them again
        // once the service is bound.
        refreshPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio616144_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // The cached title and seek bar views are cleared so that the next refresh looks them up
        // again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundRgb, int textRgb) {
        if (backgroundRgb != -1) {
            toolbarColor = backgroundRgb;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textRgb);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED take the list from the
     * manager's static field, ERROR may stop the refresh animation, and NOT_LOADED falls back to
     * expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusExtra;
            PlaylistStatus status;

            Playlist loadedList;

            if ("com.lantaro.ib.Audio616144.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced. It is true when the service has no list or
                // its list matches the current one, and it then decides whether the service also
                // receives the new list.
                boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through a static field rather than the intent.
                // A null here means there is nothing to take, and the broadcast then changes
                // nothing.
                if ((loadedList = Audio616144_PlaylistManager.getLoadedPlaylist()) != null) {
                    playlist = loadedList;

                    // The stored modes override whatever modes the loaded file carried, so
                    // preferences stay the single source for shuffle and repeat.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is written back through savePlaylist. The expanded branch
                    // below does not save it.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerState();

                    // A paused track of this list resumes the blinking time display after a
                    // reload.
                    if ((audioService != null) && isPlayingCurrent() && (audioService.getState() == AudioService.State.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.lantaro.ib.Audio616144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the list is rebuilt from the resources.
                expandPlaylist();

            } else if ("com.lantaro.ib.Audio616144.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if ((loadedList = Audio616144_PlaylistManager.getLoadedPlaylist()) != null) {
                    playlist = loadedList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops whether or not a list was handed over.
                stopRefreshAnimation();

            } else if ("com.lantaro.ib.Audio616144.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.lantaro.ib.Audio616144.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING affects the screen, by stopping the refresh animation.
                statusExtra = intent.getStringExtra("com.lantaro.ib.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service holds this screen's list, so a list played
         * from elsewhere does not drive these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.lantaro.ib.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be a State constant name. valueOf throws on null or an
                // unknown name.
                String state = intent.getStringExtra("com.lantaro.ib.extra.STATE");
                intent.getIntExtra("com.lantaro.ib.extra.PLAYER_TYPE", 0);

                switch (AudioService.State.valueOf(state)) {
                    case Playing:
                        // Playing triggers a full refresh, which also restarts the progress
                        // updater, then shows pause and stops blinking.
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        // Paused shows play and starts blinking the time. The updater stops by
                        // itself because the service no longer reports playing.
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        // Stopped resets progress and time. The title is blanked unless it already
                        // reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // Preparing shows the service's now-playing text and the pause button,
                        // with progress at zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // After any state change the rows are redrawn so each row can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.lantaro.ib.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek and time update only while the seek bar is cached. A missing extra is
                // treated as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lantaro.ib.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.lantaro.ib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.lantaro.ib.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the service is stopped and the title is not
                // no_track, new text is blanked to match the Stopped handling above.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.State.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);

            } else if ("com.lantaro.ib.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.lantaro.ib.broadcast.ERROR".equals(action)) {
                // The error message replaces the title when present.
                String error = intent.getStringExtra("com.lantaro.ib.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /* Brings the cache state of every playlist item in line with the files on disk and the player state */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute. doInBackground reads the activity's playlist
         * and both service references from the background thread.
         */
        Audio616144 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;

            // Runs only when both a playlist and the cache service are available. The result is
            // true when any item's flag or status changed.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean autoCache = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean audioServicePlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another list, sameItem is tested against
                    // AudioItem.empty() instead of the service's item.
                    AudioItem serviceItem = audioServicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Each loop checks isCancelled per item, so the cancel in onStop ends the pass
                    // early.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameAs(serviceItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A cached flag is cleared unless caching is enabled and the file
                                // exists. A DOWNLOADED item without the flag gets the flag when
                                // the file exists and caching is on; otherwise its status falls
                                // back to NONE.
                                if (cacheItem.cached) {
                                    if (!(autoCache && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (autoCache && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // With auto-download on, queued items that are cacheable and not
                                // live are downloaded. PLAYING or STREAMING marks on any item
                                // other than the service's current one become STOPPED.
                                if (autoDownload && (status == CacheItem.Status.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }

                                } else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
                                    if (!audioServicePlaying || !sameItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The service's current item then gets STREAMING, PLAYING or PAUSED
                            // from the service state. Any other service state leaves its status as
                            // set above.
                            if (audioServicePlaying && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the cached flags and the DOWNLOADED statuses
                    // are reconciled. Items that need no change are skipped, and any other listed
                    // item sets result.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);

                                if (ci.cached) {
                                    if (autoCache && activity.isCachedFileExisting(ci.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (ci.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    if (autoCache && activity.isCachedFileExisting(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }

                                result = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
