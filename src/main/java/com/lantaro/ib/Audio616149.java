/*
 * Drives an audio playlist screen: it shows the tracks in a RecyclerView, mirrors the state of a
 * bound AudioService in the play and pause buttons, seek bar, time labels and title, and sends
 * user commands to that service as intents. Playlists are loaded, expanded and saved by a separate
 * playlist manager service, whose results come back as local broadcasts, and each new list is
 * reconciled with whatever the player service is already playing. A second bound AudioCacheService
 * handles downloads and offline files, and a background CacheStatusTask brings each item's cache
 * flags in line with the files on disk and the player state. Services and receivers are bound and
 * registered in onStart and released in onStop, and shuffle and repeat choices persist in shared
 * preferences. Context menu actions cover ringtone, notification and alarm sounds behind
 * permission checks, sharing, track info dialogs and cache operations.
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

// controller of our audio app
public class Audio616149 extends com.lantaro.ib.AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuItemListener {
    /**
     * Folder that holds this screen's asset tracks; every playlist expander built here gets it,
     * and it is the fallback prefix when an asset is opened for track info before a playlist has
     * been loaded.
     */
    private static final String PLAYLIST_DIRECTORY = "Audio616149/playlist_1060642_869516_616149";
    // dialog ids
    static final int DLG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs: showDialog(DLG_GETTING_TRACK_INFO) shows a spinner while
     * onPrepareDialog starts a loader, and showTrackInfo later removes it and shows DLG_TRACK_INFO
     * with the results.
     */
    static final int DLG_GETTING_TRACK_INFO = 3;
    // request code for the write settings screen
    private static final int REQUEST_SETTINGS_PERMISSION = 50;
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000; passed to the playlist manager as
     * the maximum age of a saved playlist.
     */
    private static final long MILLISECONDS_IN_DAY = 86400000L;
    /**
     * Keys in the preferences file from getPrefs(); the values are enum names such as "SHUFFLE" or
     * "ALL_TRACKS" and are read back with valueOf, so a stored string that is not a constant name
     * throws IllegalArgumentException.
     */
    private static final String PREF_LAST_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_LAST_KEY_REPEAT_MODE = "REPEAT_MODE";

    // -------------------------------------------------------------------------------------------
    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; saved in onSaveInstanceState and compared with the
     * no_track string to decide whether refreshPlayerUi may replace the title with the service's
     * now-playing text.
     */
    private String statusText;
    /**
     * Set from the binder in playbackConnection and cleared in onDestroy; nearly every player
     * action checks it for null because binding completes asynchronously.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when cacheConnection connects; menu actions null-check it and fall back to starting
     * AudioCacheService with an intent when it is not bound yet.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started in cacheConnection.onServiceConnected and cancelled in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Content view of the track info dialog, created in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the info dialog's text so the dialog can be rebuilt after
     * recreation; all are written in onSaveInstanceState and read back in onCreate. The scroll
     * offset is reapplied with a posted scrollTo.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null only between the track info menu action and
     * showTrackInfo or a cancel. It is saved as "GettingTrackInfo" and restored in onCreate, where
     * it also marks the dialog as shown.
     */
    AudioItem itemInfo;
    /**
     * Loader started by onPrepareDialog; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    CacheLoadTask pendingTask;
    /**
     * A stream uri that hasNewHtml treats as already tried, so onPrepareDialog shows an empty info
     * dialog for it instead of fetching metadata again; volatile makes each write visible to other
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager; it turns on the load,
     * save and expand flow in onCreate, onRestart and onStop, and is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the list and the service are ready; consumed by
     * refreshList or onServiceConnected, whichever runs with both present first.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu, or null until the menu is built or when the menu has no
     * refresh action; showRefreshAction and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was requested before the menu existed, so onCreateOptionsMenu can
     * start it later; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set from playlistExpandable in onCreate and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK and cancel
     * handlers and saved so onPrepareDialog fills the view after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list on screen. After onServiceConnected adopts the service's matching list this is the
     * same object the player holds, so index changes made here reach the player directly.
     */
    private Playlist playlist;
    private AudioCacheApi pendingCacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Theme passed to AppInfo when building share text; replaced in onCreate.
     */
    int themeId = 0xFFFFFFFF;
    /**
     * Action (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission; -1
     * means nothing is pending. The pair carries a request across the permission dialog, the
     * settings screen and onActivityResult.
     */
    private int pendingPermissionAction = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    // colors for toolbar widgets
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when they are off; derived from the accent color
     * in applyThemeColors.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true when playbackConnection connects; serviceBinding is true from a
     * bindService call until onStop. Together they keep onStart and playTrack from binding twice
     * and tell onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that decide which context menu entries are offered and whether their
     * actions run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether the share action is pinned to the toolbar or removed from the options menu.
     */
    private boolean shareMenuShown = true;
    /**
     * Flips on each blinkTask tick so the elapsed time flashes while paused.
     */
    private boolean blinkState = false;
    /**
     * Created with no looper argument during construction, so it posts to the thread that built
     * the activity; track-info callbacks go through it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once by refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    // -------------------------------------------------------------------------------------------
    // methods of the class
    private String buildListeningText(AudioItem audioItem) {
        // 'Listening to "title (artist, album, year)"' ...
        String listeningString = "";
        // Builds "title (artist, album, year)" from whichever parts are non-empty, then appends
        // the uri when the item has a link. With title "Song", artist "A", no album and year
        // "2001" the text is "Song (A, 2001)". A null item leaves the text empty before it is
        // placed into the listening_to string.
        if (audioItem != null) {
            listeningString = audioItem.title;
            if (listeningString != null && listeningString.length() > 0) {
                String artistString = audioItem.artist;
                String albumString = audioItem.album;
                String yearString = audioItem.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (artistString != null && artistString.length() > 0) {
                    hasArtist = true;
                }
                if (albumString != null && albumString.length() > 0) {
                    hasAlbum = true;
                }
                if (yearString != null && yearString.length() > 0) {
                    hasYear = true;
                }
                // Only the parts that are present are joined with ", ", so artist and year alone
                // give "(A, 2001)" with no empty album slot.
                if (hasArtist == true || hasAlbum == true || hasYear == true) {
                    listeningString += " (";
                    if (hasArtist == true) {
                        listeningString += artistString;
                        if (hasAlbum == true) {
                            listeningString += ", " + albumString;
                        }
                        if (hasYear == true) {
                            listeningString += ", " + yearString;
                        }
                    } else if (hasAlbum == true) {
                        listeningString += albumString;
                        if (hasYear == true) {
                            listeningString += ", " + yearString;
                        }
                    } else if (hasYear == true) {
                        listeningString += yearString;
                    }
                    listeningString += ")";
                }
                // hasLink decides whether the uri is shared as well; it follows the text after one
                // space.
                if (audioItem.hasLink() == true) {
                    if (listeningString.length() > 0) {
                        listeningString += " ";
                    }
                    listeningString += audioItem.uri;
                }
            } else {
                // Without a title the item is described by its uri alone, with no artist, album or
                // year details.
                listeningString = "";
                String audioItemUri = audioItem.uri;
                if (audioItemUri != null && audioItemUri.length() > 0) {
                    listeningString = audioItem.uri;
                }
            }
        }
        // The built text is substituted into the listening_to resource string.
        return getString(com.lantaro.ib.R.string.listening_to, listeningString);
    }

    // -------------------------------------------------------------------------------------------
    // -- call this after verifying we have permission to write settings
    private void saveWithPermission(int pendingAction, int pendingTrack) {
        // Recorded before the permission check so the asynchronous onRequestPermissionsResult can
        // find the track; the action number doubles as the request code, which is why that
        // callback switches on 1, 2 and 3.
        pendingPermissionAction = pendingAction;
        pendingPermissionTrack = pendingTrack;
        // -- check if we have permission to write external file
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a confirm dialog explains first; OK
            // requests the permission, while Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.lantaro.ib.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // -- get permission
                                        ActivityCompat.requestPermissions(Audio616149.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionAction);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionAction = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionAction = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                // -- get permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
            }
            // The pending pair stays set here; onRequestPermissionsResult reads it and then clears
            // it.
            return;
        }
        // Permission is already granted: the action maps to its RingtoneManager type and the sound
        // is set now. Any other action number is ignored.
        switch (pendingAction) {
            case 1: // Ringtone:
                setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2: //Notification:
                setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3: // Alarm:
                setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // The request is finished either way, so the pending pair is reset to -1.
        pendingPermissionAction = -1;
        pendingPermissionTrack = -1;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The playlist manager loads "Audio616149_playlist.json" under the given age limit and
        // answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled in
        // PlaylistManagerReceiver; a failed load leads to expandPlaylist.
        final Intent intent = new Intent("com.lantaro.ib.Audio616149.PlaylistManager.action.LOAD", null, this, com.lantaro.ib.Audio616149_PlaylistManager.class);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", "Audio616149_playlist.json");
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // -------------------------------------------------------------------------------------------
    // called when a track info is loaded
    void showTrackInfo(final AudioItem itemInfo, final DownloadResult result) {
        // Clearing pendingTask and itemInfo first means onSaveInstanceState no longer records a
        // fetch in progress from this point on.
        pendingTask = null;
        this.itemInfo = null;

        // Dialog work is posted to the handler so it runs on the activity's thread in its own
        // message, after the call that reported the result has returned.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // A null or empty result shows only the item's own title and description;
                    // otherwise the stream's current title follows after two line separators, so
                    // "Radio One" and "Song X" become "Radio One", a blank line, then "Song X".
                    if (result != null && result != DownloadResult.empty()) {
                        String lf = System.getProperty("line.separator");
                        if (result.getTitle().length() > 0) {
                            trackInfoTitle = itemInfo.title + lf + lf + result.getTitle();
                        } else {
                            trackInfoTitle = itemInfo.title;
                        }
                        // A non-zero online value selects the online status text; listener counts
                        // and bitrate are formatted straight from the result, one per line.
                        String status = getString(result.online != 0 ? com.lantaro.ib.R.string.metadata_status_online : com.lantaro.ib.R.string.metadata_status_offline);
                        shoutcast = status + lf
                                + getString(com.lantaro.ib.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lf
                                + getString(com.lantaro.ib.R.string.metadata_peak_listeners, result.peakListeners) + lf
                                + getString(com.lantaro.ib.R.string.metadata_max_listeners, result.maxListeners) + lf
                                + getString(com.lantaro.ib.R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = itemInfo.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so values from an earlier dialog are not
                    // shown; onPrepareDialog hides sections whose text is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemInfo.description;
                    // A fresh dialog starts scrolled to the top; only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the view only while this
                    // flag is true.
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    hasNewHtml(itemInfo.uri);
                }
            });
        }
    }

    // -------------------------------------------------------------------------------------------
    // updates image on random play button
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // set shuffle button image
        ImageButton shuffleButton = (ImageButton) findViewById(com.lantaro.ib.R.id.indicator_shuffle);
        // The button can be absent when the music controls did not inflate, so the lookup is
        // null-checked.
        if (shuffleButton != null) {
            int shuffleColor = 0;
            // Only the sequential case sets the drawable; shuffle keeps the current image and only
            // changes to the accent tint. Unknown modes fall through to the sequential look.
            switch (mode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.lantaro.ib.R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = iconColor;
                    break;

                case SHUFFLE:
                    shuffleColor = accentColor;
                    break;
            }
            shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // -------------------------------------------------------------------------------------------
    // random play is entered
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // The local list is updated first so the service's list can be compared with it below.
        // Switching to SEQUENTIAL only sets shuffleMode; nothing here reorders either list.
        Playlist pl = null;
        // The local list is shuffled before the service's so hasSameOrder below can tell whether
        // the service already follows it.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        // The service list gets the same mode and is reshuffled only when its order differs from
        // the local one or there is no local list.
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!pl.hasSameOrder(playlist)) {
                        pl.shuffle();
                    }
                } else {
                    pl.shuffle();
                }
            }
        }
        // The indicator changes at once, whether or not a service or list exists.
        updateShuffleIndicator(mode);

        // -- save in prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_LAST_KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        // Menu callers pass null to change the mode silently; the indicator button passes a
        // message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // The color chosen in the switch is applied last with SRC_IN, so it decides the final tint
        // of the indicator.
        ImageView image = (ImageView) findViewById(com.lantaro.ib.R.id.indicator_repeat);
        if (image != null) {
            int imageColor = 0;
            switch (mode) {
                default:
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(com.lantaro.ib.R.drawable.ic_repeat_black_24dp));
                    imageColor = iconColor;
                    break;

                // ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS share the plain
                // repeat icon and differ only in tint.
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(com.lantaro.ib.R.drawable.ic_repeat_one_black_24dp));
                    imageColor = accentColor;
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(com.lantaro.ib.R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, com.lantaro.ib.R.attr.colorPrimary));
                    imageColor = accentColor;
                    break;
            }
            image.setColorFilter(imageColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // -- set in player service
        if (audioService != null) {
            // The service is updated first so the playing track follows the new mode, then the
            // local list, the indicator and the preferences.
            audioService.setRepeatMode(mode);
        }
        // -- set in list
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // -- update
        updateRepeatIndicator(mode);

        // -- save in prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_LAST_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // -------------------------------------------------------------------------------------------
    // confirm dialog box
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // -- create a base alert
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        // One click listener serves both buttons and tells them apart by its which argument; the
        // cancel listener covers back presses and outside touches.
        alertBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        // -- create the alert object and show it
        AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // Pause shows only when the service is playing the list on this screen; a service busy
        // with another list leaves the play button visible.
        showPause = showPause && isPlayingCurrent();
        // Views are looked up lazily and cached; unlike trackTitleView and seekBar, onStop does
        // not reset these two.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.lantaro.ib.R.id.play);
        }
        if (playButton != null) {
            if (showPause == true) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.lantaro.ib.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause == true) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // true if the cached file exists on disk
    private boolean isCachedFileAvailable(String fileName) {
        // False when the cache service is not bound yet or the name is null or empty; otherwise
        // the path comes from the cache service and its existence is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private boolean hasNewHtml(String html) {
        // True for any non-null uri except the one stored in lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    // -------------------------------------------------------------------------------------------
    // get permission to write settings
    private void requestWriteSettings(int pendingAction, int pendingTrack) {
        // Stored before the dialog so onActivityResult can resume the action when the user returns
        // from the settings screen.
        pendingPermissionAction = pendingAction;
        pendingPermissionTrack = pendingTrack;
        showConfirmDialog(getString(com.lantaro.ib.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // -- bring up the 'Settings' window
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lantaro.ib"));
                        startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionAction = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionAction = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    // -------------------------------------------------------------------------------------------
    // hands a newly loaded playlist to the service, keeping the current track position
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Does nothing if the service is not bound or there is no new list; when the service holds
        // a different list that does not match the new one, the method returns and the service
        // keeps its list.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            // A service with no list skips the position logic and simply takes the new one below.
            if (current != null) {
                Playlist.verify();
                // When the service's list is not the one on screen but matches the new one, the
                // playing position is carried over so the new list points at the same track.
                if (!current.isSame(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service list's own index is trusted only if it points at the item the
                    // service is actually playing; otherwise that item is searched in the new
                    // list, first as an item and then by uri. Example: playing uri "b.mp3" found
                    // at index 1 sets the new list's index to 1.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // No playing item means no position to carry; -1 fails isValidIndex,
                            // so the new list keeps its own index.
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied onto the list so savePlaylistState can record it.
                newPlaylist.playerState = audioService.getState();
            }
            // The new list goes to the service with its start index reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text; later calls only change the text and show it again.
            if (toast == null) {
                // create the toast with an empty message
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int accentColor) {
        // accent color is used for the music controls; if none was passed in,
        // take the contrast color of the toolbar theme
        if (accentColor == -1) {
            int toolbar_theme = ThemeUtils.resolveResourceId(this, com.lantaro.ib.R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, toolbar_theme));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        // The icon color starts equal to the accent and is replaced by the theme's inactive color
        // derived from the accent when a toolbar theme exists.
        iconColor = this.accentColor;
        int toolbar_theme = ThemeUtils.resolveResourceId(this, com.lantaro.ib.R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbar_theme), this.accentColor);
        }

        // Play, pause, previous, next, the title and both time labels take the accent; the shuffle
        // and repeat indicators take the icon color. Each view is optional and skipped when
        // missing.
        ImageView playImage = (ImageView) findViewById(com.lantaro.ib.R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(com.lantaro.ib.R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(com.lantaro.ib.R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(this.accentColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(com.lantaro.ib.R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.accentColor);
        }
        // --
        ImageView previousImage = (ImageView) findViewById(com.lantaro.ib.R.id.prev);
        if (previousImage != null) {
            previousImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(com.lantaro.ib.R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // --
        ImageView shuffleImage = (ImageView) findViewById(com.lantaro.ib.R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(com.lantaro.ib.R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // --
        TextView totalTimeTextView = (TextView) findViewById(com.lantaro.ib.R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.accentColor);
        }
    }

    // -------------------------------------------------------------------------------------------
    private void setAsSound(int index, int whichRingtone) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and telephony when setting a ringtone. Each failure shows a long toast and
        // stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // -- if audio item is a live stream, notify the user and ignore the request
                    if (item.type.isLiveStream()) {
                        // getSoundTypeLabel names the sound in the message; it throws for any type
                        // other than the three RingtoneManager types the callers pass.
                        Toast toast = Toast.makeText(this, getString(com.lantaro.ib.R.string.unable_to_set_live_stream, getSoundTypeLabel(whichRingtone)), Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    // -- if there is no telephony AND we are trying to set a ringtone send a message and ignore
                    if (hasTelephony() == false && whichRingtone == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, com.lantaro.ib.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    // The sound is set by SetRingtoneService; the item, the playlist folder and
                    // the RingtoneManager type travel as extras, and its broadcasts reach
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lantaro.ib.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lantaro.ib.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lantaro.ib.SetRingtoneService.RINGTONE_TYPE", whichRingtone);
                    startService(intent);

                } else {
                    Toast toast = Toast.makeText(this, com.lantaro.ib.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, com.lantaro.ib.R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            // no external storage
            Toast toast = Toast.makeText(this, getString(com.lantaro.ib.R.string.unable_to_set_no_external_storage, getSoundTypeLabel(whichRingtone)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    // -------------------------------------------------------------------------------------------
    private void setTotalTime(String time) {
        // The label is looked up once and cached; if the layout lacks it, the text is dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.lantaro.ib.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // -------------------------------------------------------------------------------------------
    private void playTrack(int index) {
        // The local index moves first, so the list reflects the choice even when no service is
        // bound.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // -- make sure item exists
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        // Nothing is sent unless both the item and a bound service exist.
        if (item != null && audioService != null) {
            // -- use the current playlist
            audioService.setPlaylist(playlist);

            // -- start at the beginning
            audioService.startIndex = 0;

            // -- auto start is not needed, we're starting it
            audioService.setAutoStart(false);

            // Playback starts through startService with the service's play action and the track
            // index, so the service runs as a started service and not only while bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lantaro.ib.extra.TRACK_INDEX", index);
            startService(intent);

            // -- so that everything will update
            trackTitleView = null;
            // Clearing trackTitleView above forces setTrackTitle to look the view up again. If the
            // connection is not marked bound, binding with the same intent reconnects and
            // onServiceConnected refreshes the UI; otherwise it refreshes now.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.lantaro.ib.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    // -------------------------------------------------------------------------------------------
    private static String getEventPrefix() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // -------------------------------------------------------------------------------------------
    private String getSoundTypeLabel(int soundtype) {
        // Maps a RingtoneManager type to its label string, e.g. TYPE_ALARM gives alarm_sound.
        int labelId = 0;
        switch (soundtype) {
            case RingtoneManager.TYPE_ALARM:
                labelId = com.lantaro.ib.R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = com.lantaro.ib.R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                labelId = com.lantaro.ib.R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundtype);
        }
        return getString(labelId);
    }

    // -------------------------------------------------------------------------------------------
    private void setTrackTitle(String title) {
        // Stored even when the view is missing, so later comparisons and saved state see the
        // latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.lantaro.ib.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // -------------------------------------------------------------------------------------------
    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the list from the track resource arrays; the
        // expander's playlist, carrying folder, modes and id, is published as the manager's
        // current playlist before the service starts.
        Intent intent = new Intent("com.lantaro.ib.Audio616149.PlaylistManager.action.EXPAND", null, getApplicationContext(), com.lantaro.ib.Audio616149_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_DIRECTORY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        com.lantaro.ib.Audio616149_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILES_RES_ID", com.lantaro.ib.R.array.Audio616149_track_files);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.TITLES_RES_ID", com.lantaro.ib.R.array.Audio616149_track_titles);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.lantaro.ib.R.array.Audio616149_track_descriptions);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.lantaro.ib.R.array.Audio616149_track_types);

        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", "Audio616149_playlist.json");
        // -- save afterwards
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        showRefreshAction();
    }

    // -------------------------------------------------------------------------------------------
    // update the list
    private void refreshList() {
        // Returns at once before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as click and context menu
            // listener; later calls keep the adapter and only swap its playlist.
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, com.lantaro.ib.R.layout.audio_list_row_audio616149
            );
            recyclerView.setAdapter(adapter);
        } else {
            // -- adapter already exists, set list
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        {
            // The position comes from the activity's own preferences via getPreferences, a
            // different file from the one holding the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Defaults to 0 so a first start shows the top of the list.
                int firstIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    // -- scroll to the position that was saved in savePlaylistState()
                    layoutManager.scrollToPosition(firstIndex);
                }
            }
        }

        // -- after refreshing the list, see if we were called to do auto play
        if (playlist != null && audioService != null) {
            // A pending auto play runs only if the service is stopped, or is paused on a
            // different list; otherwise it is dropped. Either way the request is consumed here or
            // in onServiceConnected, whichever runs first, so the track starts at most once.
            if (autoPlayTrack >= 0) {
                // Example: launched with AutoPlayTrack 3 while the service is stopped starts track
                // 3; if the service is playing anything, or paused on this same list, the request
                // is dropped.
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending == true) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    private SharedPreferences getPrefs() {
        // Named preferences file holding the shuffle and repeat choices; MODE_PRIVATE keeps it to
        // this app.
        SharedPreferences prefs = getSharedPreferences(
                "com.lantaro.ib.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    // -------------------------------------------------------------------------------------------
    private Playlist.RepeatMode getRepeatMode() {
        // Preferences come first, with OFF as the default for a missing key; because valueOf never
        // returns null, the playlist and service fallbacks below run only when getPrefs returns
        // null.
        Playlist.RepeatMode mode = null;
        // -- get repeat mode from preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_LAST_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        // -- if we don't have a mode in the preferences
        if (mode == null) {
            // -- if we have a loaded playlist, use that
            if (playlist != null) {
                mode = playlist.repeatMode;
                // -- if we have a service, use its mode
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
                // -- otherwise use the default of off
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    // -------------------------------------------------------------------------------------------
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode with SEQUENTIAL as default; a stored name that is not a
        // ShuffleMode constant makes valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode mode = null;
        // -- get playlist mode from preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_LAST_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // -- if we don't have a mode in the preferences
        if (mode == null) {
            // -- if we have a loaded playlist, use that
            if (playlist != null) {
                mode = playlist.shuffleMode;
                // -- if we have a service, use its mode
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
                // -- otherwise use the default of sequential
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // -------------------------------------------------------------------------------------------
    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, for instance with an empty list
            // or no row fully visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current track are written only when a list exists;
                    // refreshList reads back just listIndex.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    private boolean isPlayingCurrent() {
        // This is the central test for "the service is playing the list on screen". It needs the
        // service, a local list and matches. Broadcast handling, seeking, prev/next and the pause
        // button all depend on it.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // -------------------------------------------------------------------------------------------
    private boolean canWriteSettings() {
        // Before API 23 write-settings access is granted at install time, so there is nothing to
        // check at run time.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    // -------------------------------------------------------------------------------------------
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // no phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // -------------------------------------------------------------------------------------------
    private void showRefreshAction() {
        // If the menu is not built yet, progressWhenReady defers the spinner to
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    // -------------------------------------------------------------------------------------------
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in every case so a later menu creation does not restart the spinner.
        progressWhenReady = false;
    }

    // -------------------------------------------------------------------------------------------
    private void refreshPlayerUi() {
        // Looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(com.lantaro.ib.R.id.seekbar);
        if (seekBar != null) {
            // -- make sure that the playlist being played is the current playlist
            if (audioService == null || isPlayingCurrent() == false) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                // -- show play; hide pause
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.lantaro.ib.R.string.no_track));
                stopBlinking();
                // -- refresh list (images will change depending on what list is on-screen)
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // The duration sets the seek bar's range, so progress and seek values use the
                // units the service reports.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // -- set player name
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(com.lantaro.ib.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // set current position to audio progress
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    String durationString = "0:00";
                    if (duration != -1) {
                        durationString = TimeFormatter.format(duration);
                    }
                    setTotalTime(durationString);
                    // Starts the once-a-second progressUpdater loop, which stops rescheduling
                    // itself when playback stops.
                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // -- update seek when progress is changed
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the updater also fire this
                        // callback and must not seek. Seeking happens only while this screen's
                        // list is playing, but the label follows the thumb either way.
                        if (fromUser == true) {
                            if (audioService == null) {
                                return;
                            }
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    // mandatory override
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // mandatory override
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Pause shows while playing, subject to the current-list test inside
                // updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    // save the playlist file
    private void savePlaylist() {
        // The manager takes the list from its static current playlist, so it is set before the
        // SAVE service starts; the answer arrives as a PLAYLIST_SAVED or ERROR broadcast.
        final Intent intent = new Intent("com.lantaro.ib.Audio616149.PlaylistManager.action.SAVE", null, this, com.lantaro.ib.Audio616149_PlaylistManager.class);
        intent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", "Audio616149_playlist.json");
        com.lantaro.ib.Audio616149_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // The time view is made visible again because the timer may stop while it is in its
        // invisible phase.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // -------------------------------------------------------------------------------------------
    // event callbacks
    // -------------------------------------------------------------------------------------------

    // item clicked
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    // -------------------------------------------------------------------------------------------
    // create context menu
    @Override
    public final void onCreateContextMenu(ContextMenu parent, int position) {
        // Entries are added only for a valid position; each item id is the row position and the
        // group id picks the action in onContextItemSelected: 6 info, 1 ringtone, 2 notification,
        // 3 alarm, 4 share.
        if (playlist != null && playlist.isValidIndex(position) == true) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                parent.setHeaderTitle(item.title);
                parent.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                parent.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, matching the check in
            // setAsSound.
            if (ringtoneEnabled == true && hasTelephony()) {
                parent.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled == true) {
                parent.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled == true) {
                parent.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled == true) {
                parent.add(4, position, 0, com.lantaro.ib.R.string.audio_context_menu_share);
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported for analytics, taken from the activity title string.
        return getString(com.lantaro.ib.R.string.Audio616149_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // -------------------------------------------------------------------------------------------
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // -------------------------------------------------------------------------------------------
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.lantaro.ib.R.array.activity_000_classes);
    }

    // -------------------------------------------------------------------------------------------
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // -------------------------------------------------------------------------------------------
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with "material".
        return parentChecker.isReachable(this, "material");
    }

    // -------------------------------------------------------------------------------------------
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // -------------------------------------------------------------------------------------------
    // result of the write settings screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the write-settings screen's result is handled here; every result also goes to
        // super.
        if (requestCode == REQUEST_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // The action resumes only if a request is still pending, and saveWithPermission
                // then checks storage permission. A denial clears the pending pair.
                if (pendingPermissionAction != -1 && pendingPermissionTrack != -1) {
                    saveWithPermission(pendingPermissionAction, pendingPermissionTrack);
                }
            } else {
                pendingPermissionAction = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // -------------------------------------------------------------------------------------------
    // implements View.OnClickListener interface
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the on-screen list to the service and starts its current index, or 0 without
        // a list; the service's answer comes back through AudioServiceReceiver.
        if (id == com.lantaro.ib.R.id.play) {
            if (audioService != null) {
                // -- set the playlist
                audioService.setPlaylist(playlist);
                // -- start at the beginning
                audioService.startIndex = 0;
                // -- start the player
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lantaro.ib.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lantaro.ib.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }

        } else if (id == com.lantaro.ib.R.id.pause) {
            // Pause and stop go to whatever the service is playing, even another list.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == com.lantaro.ib.R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == com.lantaro.ib.R.id.prev) {
            // Previous and next steer the service only when it is playing this list; otherwise
            // they just move the local index and redraw the rows, and with no list they show an
            // error toast.
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                // -- refresh list, changing index will change images
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.lantaro.ib.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == com.lantaro.ib.R.id.next) {
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);

                // -- refresh list, changing index will change images
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.lantaro.ib.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == com.lantaro.ib.R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes based on the stored preference, not on the
            // service.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.lantaro.ib.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.lantaro.ib.R.string.audio_shuffle_is_off));
            }
        } else if (id == com.lantaro.ib.R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.lantaro.ib.R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.lantaro.ib.R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.lantaro.ib.R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    // action is selected from context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the row position set in onCreateContextMenu; -1 means the item did not
        // come from that menu, so super handles it.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        // -- special case: track info
        if (groupId == 6) {
            // Track info stores the item and opens the progress dialog; the loading itself starts
            // in onPrepareDialog for DLG_GETTING_TRACK_INFO.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    itemInfo = audioItem;
                    showDialog(DLG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:        // Ringtone:
                if (ringtoneEnabled == true) {
                    // Write-settings access is checked first; when it is missing, the settings
                    // screen is shown and the request resumes from onActivityResult.
                    if (canWriteSettings()) {
                        saveWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettings(1, itemIndex);
                    }
                }
                break;

            case 2:        // Notification:
                if (notificationEnabled == true) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettings(2, itemIndex);
                    }
                }
                break;

            case 3:        // Alarm
                if (alarmEnabled == true) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettings(3, itemIndex);
                    }
                }
                break;

            case 4:
                if (shareEnabled == true) {
                    String listeningText;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // The share text is built from the item's title, artist, album, year
                            // and link and sent as text/plain through ACTION_SEND.
                            listeningText = buildListeningText(audioItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, AppInfo.getDisplayName(this, themeId));
                            }
                            // create an ACTION_SEND intent with the share text
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case AudioListAdapter.MENU_GROUP_DOWNLOAD:        // download file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    // Only cacheable, non-live items are downloaded; a bound cache service is
                    // called directly, otherwise the service is started with a DOWNLOAD intent and
                    // autoplay off.
                    if (audioItem != null && audioItem.isCacheable() && audioItem.type.isLiveStream() == false) {
                        if (audioCacheService != null) {
                            // -- service is already running so don't start it
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.lantaro.ib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lantaro.ib.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lantaro.ib.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case AudioListAdapter.MENU_GROUP_CANCEL_DOWNLOAD:        // cancel download
                // Cancelling needs a bound cache service; without one the request is ignored.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case AudioListAdapter.MENU_GROUP_DOWNLOAD_AND_PLAY:        // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && audioItem.type.isLiveStream() == false) {
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.nextId(). PendingIntents that differ only in extras match
                        // an existing one and keep its extras, so distinct codes keep each track's
                        // play request separate.
                        int requestCode = NotificationIds.nextId();
                        // The play intent carries the track index, the playlist id, the manager
                        // prefix and the title when present, and is handed to the cache service as
                        // its autoplay action for this download.
                        Playlist pl = playlist;
                        String trackTitle = audioItem.title;
                        Intent playTrackIntent = new Intent("com.lantaro.ib.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra("com.lantaro.ib.extra.TRACK_INDEX", itemIndex);
                        playTrackIntent.putExtra("com.lantaro.ib.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playTrackIntent.putExtra("com.lantaro.ib.extra.PLAYLIST_ID", pl.id);
                        }
                        playTrackIntent.putExtra("com.lantaro.ib.extra.PLAYLIST_MANAGER_PREFIX", com.lantaro.ib.Audio616149_PlaylistManager.getPrefix());
                        if (trackTitle != null && trackTitle.isEmpty() == false) {
                            playTrackIntent.putExtra("com.lantaro.ib.extra.TITLE", trackTitle);
                        }
                        // -- callback action to reload the playlist
                        Intent loadAction = com.lantaro.ib.Audio616149_PlaylistManager.buildLoadIntent(this, "Audio616149_playlist.json");
                        // The load intent gets its own PendingIntent and request code, so whoever
                        // receives the play intent can trigger a playlist load from the saved
                        // file.
                        playTrackIntent.putExtra("com.lantaro.ib.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadAction, 0));

                        // Flags 0 means a matching existing PendingIntent would be reused; the
                        // fresh request code prevents that match.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);

                        if (playPendingIntent != null) {
                            // queueDownload receives the uri and the play PendingIntent; without a
                            // bound service the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY true.
                            if (audioCacheService != null) {
                                // -- service is already running so don't start it
                                audioCacheService.queueDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.lantaro.ib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lantaro.ib.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lantaro.ib.extra.AUTOPLAY", true);
                                intent.putExtra("com.lantaro.ib.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.lantaro.ib.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case AudioListAdapter.MENU_GROUP_DELETE_OFFLINE_FILE:        // delete file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Deleting the offline copy goes to the bound service, or to a started
                        // service with a DELETE intent.
                        if (audioCacheService != null) {
                            // -- service is already running so don't start it
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.lantaro.ib.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lantaro.ib.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Both play groups start the track through playTrack.
            case AudioListAdapter.MENU_GROUP_PLAY:
            case AudioListAdapter.MENU_GROUP_PLAY_STREAM:
                playTrack(itemIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when this list is the service's and the row is its current
            // track, so the menu on any other row does nothing.
            case AudioListAdapter.MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex) == true) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case AudioListAdapter.MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex) == true) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case AudioListAdapter.MENU_GROUP_RESTART:        // rewind
                // Restart rewinds the playing track in place, or resets the saved progress of
                // another track in the cache service; rows are redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex) == true) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Unknown groups go to super, which decides the return value.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // -------------------------------------------------------------------------------------------
    // called when activity is created for the first time
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // will need to register a couple of receivers
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set title to station
        setToolbarTitle(com.lantaro.ib.R.string.Audio616149_activity_title);

        // self-initialize the music controls
        ViewStub stub = findViewById(com.lantaro.ib.R.id.music_controls);
        // Without the stub nothing is inflated, and the lookups below find the controls only if
        // they already exist in the layout.
        if (stub != null) {
            stub.setLayoutResource(com.lantaro.ib.R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout instead of
            // being given a new one.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // hook up controls to buttons
        if (playButton == null) {
            // Each control found is wired to onClick; missing ones are skipped.
            playButton = findViewById(com.lantaro.ib.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(com.lantaro.ib.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // --
        ImageButton prevButton = findViewById(com.lantaro.ib.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(com.lantaro.ib.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // --
        ImageButton shuffleButton = findViewById(com.lantaro.ib.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(com.lantaro.ib.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // the list of tracks
        recyclerView = findViewById(com.lantaro.ib.R.id.recycler);
        // A fixed size lets the RecyclerView avoid relaying out itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeId starts as 0xFFFFFFFF, which is -1 as a Java int. This test is therefore
        // true on every creation, and the value always comes from AppInfo.getThemeId.
        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        boolean show = false;
        // Restores dialog and menu state; show becomes true when the info dialog was visible or a
        // fetch was in progress, which changes the playlist age limit below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            show = showingTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            itemInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (itemInfo != null) {
                show = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack from the launching intent is consumed by refreshList or
            // onServiceConnected, on the first start only. -1 means none.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from its saved file, while a
        // fixed list is built right away from the resource arrays and shown.
        if (!com.lantaro.ib.Audio616149_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.lantaro.ib.R.array.Audio616149_track_types, com.lantaro.ib.R.array.Audio616149_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day's limit on a normal start, e.g. 86,400,000 on a fresh launch; 0 when the
                // info dialog is being restored.
                long maxAge = !showingTrackInfo && !show ? MILLISECONDS_IN_DAY : 0;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_DIRECTORY;
                Playlist.PlaylistExpander trackExpander = expander.withTracks(this, com.lantaro.ib.R.array.Audio616149_track_files,
                        com.lantaro.ib.R.array.Audio616149_track_titles,
                        com.lantaro.ib.R.array.Audio616149_track_descriptions,
                        com.lantaro.ib.R.array.Audio616149_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                // The built list replaces any previous one and is shown immediately;
                // reconciliation with the service happens when playbackConnection connects.
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the list; only the menu flags
            // are set here, and a running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.lantaro.ib.R.array.Audio616149_track_types, com.lantaro.ib.R.array.Audio616149_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (com.lantaro.ib.Audio616149_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adlayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adlayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the accent from the toolbar theme;
        // onToolbarSwatchReady may later pass a swatch's contrast color.
        applyThemeColors(-1);
    }

    // -------------------------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case DLG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = inflater.inflate(com.lantaro.ib.R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(com.lantaro.ib.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Dismissing either way clears the flag so the dialog is not
                                // filled or restored again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DLG_GETTING_TRACK_INFO:
                // -- indeterminate progress indicator
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(getString(com.lantaro.ib.R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the loader, forgets the item so it is not
                        // saved, and removes the dialog so a fresh one is created next time.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            itemInfo = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                result = prog;
                break;

            default:
                // -- let super() create it
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    // -------------------------------------------------------------------------------------------
    // create the options menu; called by Android framework
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(com.lantaro.ib.R.menu.audio_list_options_menu, menu);

        // add share button if we're using share
        if (shareMenuShown == true) {
            // The share item is pinned to the toolbar with its own icon.
            MenuItem shareItem = menu.findItem(com.lantaro.ib.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.lantaro.ib.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.lantaro.ib.R.id.share);
        }
        // remove refresh if we don't need it
        if (needRefreshAction == true) {
            // The refresh item is kept for later spinner control; a spinner requested before the
            // menu existed starts now.
            refreshMenuItem = menu.findItem(com.lantaro.ib.R.id.refresh);
            if (progressWhenReady == true) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.lantaro.ib.R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    // -------------------------------------------------------------------------------------------
    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again when the base class signals a delayed ad load.
        super.onDelayedAdLoad();
        LinearLayout adlayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adlayout);
    }

    // -------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        // AsyncTask.cancel keeps onPostExecute from running, so the onMetadata or onTrackInfo
        // callback is not reached after the activity is gone.
        if (pendingTask != null) {
            // The loader is cancelled and dropped before the base class tears the activity down.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        itemInfo = null;
        // Stopping the timer ends the blink callbacks that touch currentTimeView.
        blinkTask.stop();
        audioService = null;
        super.onDestroy();
    }

    // -------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case com.lantaro.ib.R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(this, com.lantaro.ib.R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case com.lantaro.ib.R.id.share: {
                String listeningText = "";
                Intent shareIntent;
                // if there's a valid audio service, prefer that
                if (audioService != null && audioService.hasTrack()) {
                    // The service's now-playing text is used unless it is empty or the no_track
                    // text, and the current item's link follows when it has one; without a track
                    // in the service the list's current item is described, and the app name is the
                    // last fallback.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(com.lantaro.ib.R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }
                    // add the url too
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasLink() == true) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningText = buildListeningText(audioItem);
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppInfo.getDisplayName(this, themeId));
                }
                // create an ACTION_SEND intent with the share text
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
            }
            break;

            case com.lantaro.ib.R.id.refresh:
                // State is saved before the manager rebuilds the list, so refreshList can scroll
                // back to the same row afterwards.
                savePlaylistState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case com.lantaro.ib.R.id.repeat_mode_off:
                // -- set repeat mode off; play once then done
                if (playlist != null) {
                    // Repeat menu items need a playlist; without one the item is passed on to
                    // super.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case com.lantaro.ib.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case com.lantaro.ib.R.id.repeat_mode_all:
                // -- repeat all songs in the list
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case com.lantaro.ib.R.id.shuffle_mode_off:
                // -- returns list to original sequence
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle change is applied and the item is also offered to super, since
                // result stays false.
                result = false;
                break;

            case com.lantaro.ib.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case com.lantaro.ib.R.id.stop:
                // -- stop button clicked, stop
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                result = false;
                break;
        }

        if (result == false) {
            // -- let super handle what we didn't
            if (super.onOptionsItemSelected(item) == true) {
                result = true;
            }
        }
        return result;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position, player state and current track are written each time the screen
        // leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    // -------------------------------------------------------------------------------------------
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO) {

            // The view is filled only when the flag says the dialog is meant to be up; otherwise
            // its old content stays.
            if (showingTrackInfo == true && trackInfoView != null) {
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the track_has_no_title text.
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream status, description) has a heading, a
                // divider and a text; all three are hidden when the value is null or empty, so
                // shown info has no blank sections.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable so it runs after the
                        // new text is laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DLG_GETTING_TRACK_INFO) {
            // The item is copied to a final local so the callbacks keep it even after itemInfo is
            // cleared.
            final AudioItem item = itemInfo;
            if (item != null) {
                // There are three loaders: live streams fetch metadata from the uri, assets are
                // read through an AssetFileDescriptor, and everything else goes to TrackLoadTask
                // with the uri. Each one reports to its onMetadata or onTrackInfo callback.
                if (item.type.isLiveStream()) {
                    // Live streams fetch metadata per uri; the uri stored in lastBadHtml skips
                    // straight to an empty dialog.
                    if (hasNewHtml(item.uri)) {
                        this.itemInfo = item;
                        MetadataLoadTask metadataTask = new MetadataLoadTask(new Audio616149$16(this, item));
                        pendingTask = metadataTask;
                        metadataTask.execute(item.uri);
                        return;
                    }
                    // -- already tried and failed for this stream, just show a blank dialog
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                this.itemInfo = item;
                DialogCallback listener = new Audio616149$17(this, item);
                // if the track is an asset, read it directly, with the folder path, if any
                if (item.isAsset()) {
                    AssetDescriptorLoadTask assetTask = new AssetDescriptorLoadTask(listener);
                    pendingTask = assetTask;
                    try {
                        String assetPath = item.uri;
                        // Assets live under the playlist folder when one is set, so folder "music"
                        // and uri "a.mp3" open "music/a.mp3". Before the list is back, the
                        // screen's own folder is used.
                        String folder = playlist != null ? playlist.folder : PLAYLIST_DIRECTORY;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        // A missing asset path throws IOException, handled below.
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        assetTask.execute(afd);
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        pendingTask = null;
                        this.itemInfo = null;

                        // The progress dialog is removed by a posted runnable, so the removal
                        // happens after this onPrepareDialog call returns; the info dialog then shows
                        // the item's title and description.
                        if (handler != null) {
                            handler.post(new Audio616149$18(this, item));
                        }
                        return;
                    }
                }
                // Other items go to TrackLoadTask with their uri; pendingTask lets a cancel or
                // onDestroy stop it.
                TrackLoadTask trackTask = new TrackLoadTask(listener);
                pendingTask = trackTask;
                trackTask.execute(item.uri);
                return;
            }
            // nothing to load, drop the progress dialog
            if (handler != null) {
                // No item means nothing to fetch. The progress dialog is removed and a toast says
                // that track info is unavailable.
                handler.post(new Audio616149$19(this));
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // -- check shuffle indicators
        MenuItem menuItem = menu.findItem(com.lantaro.ib.R.id.shuffle_mode);
        // The submenu check marks follow the stored modes each time the menu is prepared.
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int checkedId;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = com.lantaro.ib.R.id.shuffle_mode_off;
                } else {
                    checkedId = com.lantaro.ib.R.id.shuffle_mode_on;
                }
                MenuItem mi = submenu.findItem(checkedId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        // -- check repeat indicators
        menuItem = menu.findItem(com.lantaro.ib.R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int checkedId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    default:
                    case OFF:
                        checkedId = com.lantaro.ib.R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedId = com.lantaro.ib.R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = com.lantaro.ib.R.id.repeat_mode_all;
                        break;
                }
                MenuItem mi = submenu.findItem(checkedId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // -------------------------------------------------------------------------------------------
    // handle permission request for ringtone operations
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the action numbers from saveWithPermission; a grant runs setAsSound
        // with the stored track, while a denial or an empty result does nothing. The pending pair
        // is cleared afterwards in every case.
        switch (requestCode) {
            case 1: // Ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // Notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // Alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionAction = -1;
        pendingPermissionTrack = -1;
    }

    // -------------------------------------------------------------------------------------------
    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from stopped, the manager's saved status decides: EXPANDED expands again,
        // SAVED reloads the file with a day's limit, and any other status leaves the list as it
        // is.
        if (playlistExpandable == true) {
            AdHelper.resume();
            PlaylistStatus status = com.lantaro.ib.Audio616149_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // -- load the playlist with a maximum age of 24 hours
                loadPlaylist(MILLISECONDS_IN_DAY);
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // -------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
    }

    // -------------------------------------------------------------------------------------------
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // -------------------------------------------------------------------------------------------
    // hang onto showingTrackInfo and other small data items so they can be restored later
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An in-progress fetch is saved under this key only while there is one; onCreate reads it
        // back.
        if (itemInfo != null) {
            outState.putParcelable("GettingTrackInfo", itemInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is written only while the dialog is shown; otherwise no offset is
        // saved and onCreate restores 0.
        if (showingTrackInfo == true && trackInfoView != null) {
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // -------------------------------------------------------------------------------------------
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a bind is under way or done; onStop resets both flags.
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent intent = new Intent("com.lantaro.ib.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lantaro.ib.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in every onStop, so the two calls
        // must stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered only when absent and removed in onStop, so start and stop can
        // alternate freely.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantaro.ib.broadcast.STATE_CHANGED");
            filter.addAction("com.lantaro.ib.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantaro.ib.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantaro.ib.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantaro.ib.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantaro.ib.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantaro.ib.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantaro.ib.Audio616149.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantaro.ib.Audio616149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantaro.ib.Audio616149.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantaro.ib.Audio616149.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantaro.ib.Audio616149.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes at once with whatever service is known; the connection callback refreshes
        // again when binding completes.
        refreshPlayerUi();
    }

    // -------------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is still saving or expanding.
        if (playlistExpandable == true && com.lantaro.ib.Audio616149_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }
        // -- cancel the cache status task
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // The playback connection is unbound only when a bind was made, because unbindService
        // throws IllegalArgumentException for a connection that is not registered.
        if (serviceBound == true || serviceBinding == true) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so setTrackTitle and the receivers look them up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed while stopped; onRestart may start a new expansion.
        hideRefreshAction();
    }

    // -------------------------------------------------------------------------------------------
    @Override
    protected void onToolbarSwatchReady(int color, int contrast) {
        // -1 means no swatch color, and the controls bar keeps its background; the contrast still
        // goes to applyThemeColors, where -1 means use the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout llMusicControls = findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contrast);
    }

    // -------------------------------------------------------------------------------------------
    @Override
    protected void onUserLeaveHint() {
    }

    // -------------------------------------------------------------------------------------------
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // -------------------------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the RINGTONE_SET and ERROR broadcasts registered in onStart.
            String action = intent.getAction();
            if (!"com.lantaro.ib.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lantaro.ib.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // usePlaylist is decided before the screen's list is replaced: the service is told to
            // use the new list if it had none or its list matched the old screen list.
            boolean usePlaylist = false;
            String action = intent.getAction();
            if ("com.lantaro.ib.Audio616149.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // -- we just finished loading a playlist
                Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
                if (audioService != null && (currentPlaylist == null || currentPlaylist.matches(playlist))) {
                    usePlaylist = true;
                }

                // -- take repeat and shuffle modes from the preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playMode = getShuffleMode();

                // The manager publishes the loaded list through its static current playlist rather
                // than in the intent.
                Playlist loaded = com.lantaro.ib.Audio616149_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // -- set the modes for this playlist before any current position or playing stuff
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    // Attaching runs after the stored modes are applied, so the service receives a
                    // list with the user's shuffle and repeat settings.
                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved again right away through the manager.
                    savePlaylist();

                    if (usePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // If the service is paused on this list, the time starts blinking just as it
                    // would after a pause broadcast.
                    if (audioService != null && isPlayingCurrent() == true
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.lantaro.ib.Audio616149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // -- load fault, try to expand playlist
                expandPlaylist();
            } else if ("com.lantaro.ib.Audio616149.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as a load, without saving again or refreshing the player UI; the
                // spinner is hidden whether or not a list came back.
                Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
                if (audioService != null && (currentPlaylist == null || currentPlaylist.matches(playlist))) {
                    usePlaylist = true;
                }

                // -- take repeat and shuffle modes from the preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playMode = getShuffleMode();

                Playlist expanded = com.lantaro.ib.Audio616149_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    // -- set the modes for this playlist before any current position or playing stuff
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (usePlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.lantaro.ib.Audio616149.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.lantaro.ib.Audio616149.PlaylistManager.broadcast.ERROR".equals(action)) {
                // -- save error means just keep using the current playlist
                String statusString = intent.getStringExtra("com.lantaro.ib.PlaylistManager.extra.STATUS");
                // A status name that is not a PlaylistStatus constant makes valueOf throw.
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // -------------------------------------------------------------------------------------------
    // -- receives status changes for our audio service
    //  UI will update to reflect the action
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing the list on this screen, so
            // another list's changes leave these controls alone.
            final String action = intent.getAction();

            // -- only broadcasts for the playlist on screen are of interest
            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.lantaro.ib.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf below throws if the extra is missing or is not a State name.
                String playerState = intent.getStringExtra("com.lantaro.ib.extra.STATE");
                intent.getIntExtra("com.lantaro.ib.extra.PLAYER_TYPE", 0);

                switch (AudioService.State.valueOf(playerState)) {
                    // Preparing shows pause, resets the bar and time, and takes the service's
                    // now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop clears any title other than the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing refreshes the whole player UI, which also restarts the progress
                        // updater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts blinking the elapsed time.
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    default:
                        break;
                }

                // have the adapter refresh, including the index that just played
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are redrawn after any state change so each row's icon matches the
                // player.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.lantaro.ib.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts move the bar only once it has been looked up.
                    int seek = intent.getIntExtra("com.lantaro.ib.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    setCurrentTime(TimeFormatter.format(seek));
                }
            } else if ("com.lantaro.ib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lantaro.ib.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, other text is blanked unless
                // no_track is already shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    // -- if we're in Stop state, don't display any old messages
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.lantaro.ib.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.lantaro.ib.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.lantaro.ib.extra.ERROR_MESSAGE");
                if (message != null) {
                    // An error message replaces the track title.
                    setTrackTitle(message);
                }
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    // -- brings the cache states of the playlist items in line with the files and the player
    final class CacheStatusTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; doInBackground reads the activity's playlist and
         * both services on the AsyncTask worker thread.
         */
        Audio616149 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist tracks = activity.playlist;
            boolean changed = false;
            // Nothing is checked without a list or a bound cache service, and the result is then
            // false.
            if (tracks != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCachingEnabled();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With a player, its current item is compared only when the service is on this
                    // list; otherwise AudioItem.empty() is compared, which no track is expected to
                    // match.
                    boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached flag is cleared when caching is off or its file is
                                // gone.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A finished download without the flag gets it when caching is
                                    // on and its file exists; otherwise its status returns to
                                    // NONE. Example: DOWNLOADED, caching on, file present gives
                                    // flag true.
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // This is the status fetched before the updates above.
                                CacheItem.Status status = cacheItem.status;
                                // Queued items are downloaded only when auto download is allowed
                                // and the item is cacheable and not live.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isCurrent || !isCurrentTrack)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and in any other state it is
                            // left unchanged.
                            if (isCurrent && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.Status playStatus;
                                if (activity.audioService.isPlaying()) {
                                    service = activity.audioCacheService;
                                    if (activity.audioService.isStreaming()) {
                                        playStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        playStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    playStatus = CacheItem.Status.PAUSED;
                                }
                                service.setItemStatus(uri, playStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run, with the same rules as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // changed tells onPostExecute whether to redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread; rows are redrawn only if something changed and the task was
            // not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    // -- connection to the audio service; refreshes the ui once bound
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            // The binder exposes the service through serviceRef.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The value from serviceRef.get() may be null, so audioService is null-checked after
            // this.
            audioService = (AudioService) binder.serviceRef.get();
            // Marked bound before the refresh so onStart and playTrack do not bind again.
            serviceBound = true;

            refreshPlayerUi();

            // Blinking starts when the service is already paused on this list at connect time.
            if (audioService != null && isPlayingCurrent() == true
                    && audioService.getState() == AudioService.State.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // -- if the service doesn't have a playlist or it is empty, use ours
                if (pl == null || pl.size() == 0) {
                    // A service with no list or an empty one gets this list, without autostart.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(pl)) {
                    playlist = pl;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }
                // Auto play is consumed here if refreshList has not done so; unlike refreshList,
                // this path starts the track whatever the service is doing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // start at beginning of playlist
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // -- get the shuffle and repeat mode indicators in the UI
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // -------------------------------------------------------------------------------------------
    // -- connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The current cache file is set before mergeAndDelete is called with this screen's
            // file name, and the status task starts after both.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio616149_cache.dat");
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio616149.this;
            cacheStatusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    // -------------------------------------------------------------------------------------------
    // blinks the current time while paused
    private RepeatingTimer blinkTask = new RepeatingTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick toggles between visible and invisible, so two ticks make one blink.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    // -------------------------------------------------------------------------------------------
    // progress bar update
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Reads the service position on each run and reschedules itself a second later only
            // while playing, so the loop ends when playback stops or onStop drops the seek bar.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // -- keep updating once a second while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

}
