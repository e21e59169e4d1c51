/*
 * Drives an audio playlist screen: a track list, transport controls and a seek bar, with playback
 * handed to a bound AudioService and offline copies to a bound AudioCacheService. The playlist
 * comes either straight from resource arrays or from Audio616145_PlaylistManager, which loads,
 * expands and saves it and answers through local broadcasts handled by PlaylistManagerReceiver.
 * Services are bound and receivers registered in onStart and released in onStop, so service-driven
 * updates arrive only in between. Shuffle and repeat modes live in shared preferences and are
 * copied into both the screen's and the service's playlist. Context-menu actions run permission
 * flows, downloads, sharing and an asynchronous track-info dialog.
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
 * Takes the transport buttons through one onClick, and receives row taps and row context-menu
 * calls from AudioListAdapter, which refreshPlaylistView constructs with this activity passed in
 * three times.
 */
public class Audio616145 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuItemListener
{
  /**
   * Asset folder for the tracks. Both playlist builders in this class are given it, and
   * onPrepareDialog falls back to it when resolving an asset path for track info.
   */
  private static final String PLAYLIST_DIRECTORY = "Audio616145/playlist_1060642_869516_616145";
  private static boolean enabled = true;

  /**
   * -1 until onCreate reads the theme id from AppInfo.
   */
  int themeId = -1;
  /**
   * Background colour reported by onToolbarSwatchReady and painted onto the controls bar; it is
   * only written when the reported colour is not -1.
   */
  private int toolbarColor;

  /**
   * Remembered choice for the set-as-sound flow, which crosses dialogs, a settings screen and a
   * permission prompt. pendingRequestCode is 1 for ringtone, 2 for notification and 3 for alarm,
   * and pendingItemIndex is the playlist position. Both are -1 when nothing is pending and go back
   * to -1 whenever a flow finishes or is abandoned.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;

  /**
   * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
   * StatusText for recreation, and comparing it with the no_track string decides whether a stop
   * should blank the title.
   */
  private String statusText;

  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Created lazily and reused, so each showToast call changes the text of the same toast instead
   * of making a new one.
   */
  private Toast toast = null;

  /**
   * normalColor tints play, pause, prev, next and the time and title texts, and activeColor tints
   * the shuffle and repeat indicators. applyToolbarTheme recomputes both, from the toolbar theme
   * or from a colour reported by onToolbarSwatchReady.
   */
  private int normalColor = 0xDFFFFFFF;
  private int activeColor = normalColor;

  /**
   * serviceBound becomes true in onServiceConnected, while serviceStarting is set as soon as
   * bindService is called. onStart checks both so it does not bind twice while a connection is
   * pending, and onStop unbinds when either is set, then clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  /**
   * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

  private LocalBroadcastManager localBroadcastManager;

  /**
   * Created when the cache service connects; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheTask;

  /**
   * Each flag gates both adding its context-menu entry and acting on that entry in
   * onContextItemSelected. The ringtone entry also needs phone hardware.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;

  /**
   * When false, onCreateOptionsMenu removes the share action instead of pinning it to the toolbar
   * as an icon.
   */
  private boolean shareMenuEnabled = true;

  /**
   * Phase of the blinking current-time text, flipped on each blinker tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created without a Looper argument, so it posts to the thread that constructs the activity.
   * showTrackInfo and onPrepareDialog post their dialog changes through it.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation read once in onCreate; it stays -1 if no display was returned.
   */
  private int rotation = -1;

  /**
   * Track to start once both the playlist and the bound service exist. It is read from the
   * AutoPlayTrack extra only on a fresh creation and reset to -1 by whichever of
   * onServiceConnected or refreshPlaylistView handles it first. autoplayPending asks for track 0
   * in the same way.
   */
  private int autoPlayTrack = -1;
  private boolean autoplayPending;

  /**
   * Looks the view up on first use and caches it; if the layout has no time_current view the call
   * does nothing. setTotalTimeText and setTrackTitle follow the same pattern.
   */
  private void setCurrentTimeText(String text)
  {
    if (timeCurrentView == null)
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null)
      timeCurrentView.setText(text);
  }

  private void setTotalTimeText(String text)
  {
    if (timeTotalView == null)
      timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null)
      timeTotalView.setText(text);
  }

  private void setTrackTitle(String title)
  {
    // statusText is updated before the view lookup, so the text is remembered even when no title
    // view exists yet.
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  /**
   * Turns a RingtoneManager type into its localized name for messages. Callers in this class pass
   * only the three types handled here; any other value throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type)
  {
    int typeId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        typeId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        typeId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(typeId);
  }

  /**
   * Final step of the set-as-sound flow. The checks run in order: external storage mounted, a
   * playlist loaded, a valid position holding an item, not a live stream, and for ringtones a
   * phone radio. The first failing check shows a long toast naming the problem. When all pass,
   * SetRingtoneService receives the item, the playlist folder and the type, and it reports back
   * through the RINGTONE_SET or ERROR broadcast.
   */
  private void setItemAsSound(int position, int type)
  {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(position))
          audioItem = playlist.getItem(position);
        if (audioItem != null) {
          // Live streams are refused with a message naming the requested kind of sound.
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          } else {
            if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.lantaro.ib.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.lantaro.ib.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.lantaro.ib.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Returns true when no TelephonyManager can be obtained, so the ringtone option is hidden only
   * when the device reports that it has no phone type.
   */
  private boolean hasPhoneHardware()
  {
    TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return true;
  }

  /**
   * Before Android 6.0 (API 23, M) write-settings is granted at install time, so it counts as
   * granted. From M on, the user must grant it in system settings.
   */
  private boolean canWriteSettings()
  {
    boolean result;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    } else {
      result = true;
    }
    return result;
  }

  /**
   * First stage when write-settings is missing. The request is stored first because the answer
   * arrives later: OK opens the system write-settings screen for this package, and
   * onActivityResult then resumes through setSoundWithPermission. Any other button, or cancelling
   * the dialog, clears the stored request.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int position)
  {
    pendingRequestCode = requestCode;
    pendingItemIndex = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.lantaro.ib"));
                    // Request code 50 is the one onActivityResult watches for.
                    startActivityForResult(intent, 50);
                    break;
                  // The negative case continues into default, and both paths clear the stored
                  // request.
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                  default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
              }
            });
  }

  /**
   * Second stage: permission to write external storage. If it is already granted, the sound is set
   * at once from the stored position and the request is cleared. Otherwise the request stays
   * stored and the system prompt is shown, preceded by an explanation dialog when Android says one
   * is due. The answer arrives in onRequestPermissionsResult with the same code.
   */
  private void setSoundWithPermission(final int requestCode, final int position)
  {
    pendingRequestCode = requestCode;
    pendingItemIndex = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        // Uses the stored code, which still equals requestCode because it was
                        // saved on entry.
                        ActivityCompat.requestPermissions(Audio616145.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                      default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                  }
                });
      } else {
        ActivityCompat.requestPermissions(Audio616145.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Maps the code back to a sound type. For example, code 2 with position 4 calls
      // setItemAsSound(4, TYPE_NOTIFICATION). Codes outside 1 to 3 do nothing but still clear the
      // request.
      switch (requestCode) {
        case 1:
          setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
      }
      pendingRequestCode = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String actionName = intent.getAction();
      if (!"com.lantaro.ib.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
        "com.lantaro.ib.SetRingtoneService.ERROR".equals(actionName);
      }
    }
  }

  private SetRingtoneReceiver ringtoneReceiver;

  private static String getEventPrefix()
  {
    // Yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio616145_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Parent activity class names come from a string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared ParentChecker with the "material" tag.
    return activityHelper.isReachable(this, "material");
  }

  /**
   * Reacts to AudioService broadcasts while the screen is started. Every broadcast is ignored
   * unless the service holds a playlist matching this screen's, so playback from another playlist
   * leaves these controls alone.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist())
        return;

      if ("com.lantaro.ib.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.lantaro.ib.extra.STATE");
        intent.getIntExtra("com.lantaro.ib.extra.PLAYER_TYPE", 0);
        // A missing STATE extra, or one that names no State constant, makes valueOf throw here.
        AudioService.State state = AudioService.State.valueOf(stateName);
        switch (state) {
          // A track is about to start: show its title, switch to the pause button, stop blinking
          // and reset the position to 0:00.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopStatusBlink();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          case Playing:
            updateControls();  // picks up track length
            updatePlayPauseButtons(true);
            stopStatusBlink();
            break;
          // Paused: show the play button and start blinking the current time.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          // Stopped: reset the position, show play and stop blinking. A track name in the title is
          // blanked, while the no_track placeholder is kept.
          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopStatusBlink();
            if (statusText != null) {
              if (!statusText.equals(getString(R.string.no_track)))
                setTrackTitle("");
            }
            break;
        }
        // Rows are redrawn after any state change so they re-read the service's state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else if ("com.lantaro.ib.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are dropped while no seek bar is cached; updateControls looks it up
        // again.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.lantaro.ib.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.lantaro.ib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.lantaro.ib.extra.NOW_PLAYING_TEXT");
        // A missing or empty text becomes the no_track placeholder. When the service is stopped, a
        // real title is replaced by an empty string instead, matching the Stopped handling above.
        if (nowPlayingText == null || nowPlayingText.length() == 0)
          nowPlayingText = getString(R.string.no_track);
        else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null) {
          if (!statusText.equals(getString(R.string.no_track)))
            nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.lantaro.ib.broadcast.TRACK_CHANGED".equals(action)) {
        // nothing to do
      } else if ("com.lantaro.ib.broadcast.ERROR".equals(action)) {
        // An error replaces the title so the user sees the message; a missing message leaves the
        // title unchanged.
        String errorMessage = intent.getStringExtra("com.lantaro.ib.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  private AudioServiceReceiver audioReceiver;

  /**
   * On connection the service is taken from the binder's reference and the controls are refreshed.
   * The two playlists are then reconciled. If the service already holds a non-empty playlist
   * matching this one, the screen adopts the service's instance, so its order and current index
   * carry over. If the service holds none, or an empty one, it is given this screen's list.
   * Pending autoplay runs last, once both sides hold the same list.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      updateControls();

      if (audioService != null && isPlayingCurrentPlaylist()) {
        // A service already paused on this list gets the blinking that the Paused broadcast would
        // have started while the screen was unbound.
        if (audioService.getState() == AudioService.State.Paused) {
          if (blinker != null)
            blinker.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist loadedPlaylist = audioService.getPlaylist();
        if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
          if (playlist.matches(loadedPlaylist)) {
            playlist = loadedPlaylist;
            // startIndex is zeroed and auto start turned off along with adopting the list.
            // playTrack and the pause, stop and restart menu actions apply the same pair.
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(loadedPlaylist);
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        // check for autoplay
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoplayPending = false;
        } else if (autoplayPending) {
          playTrack(0);
          autoplayPending = false;
        }
      }
      // The indicators are refreshed even when no playlist is loaded yet.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  private AudioCacheApi cacheConnection;

  /**
   * On connection the cache service is pointed at audio_cache.dat and given this screen's own
   * cache file name through mergeAndDelete. A fresh CacheSyncTask then reconciles the cache
   * records with files on disk and with playback, reading this activity's fields from its
   * background thread.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio616145_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio616145.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheConnection = null;
    }
  };

  /**
   * SEQUENTIAL draws the shuffle icon tinted activeColor. SHUFFLE keeps whatever drawable is set
   * and tints it normalColor, so the two modes differ by tint. Any other mode is drawn like
   * SEQUENTIAL.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (v != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = activeColor;
          break;
        case SHUFFLE:
          color = normalColor;
          break;
        default:
          v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * OFF shows the repeat icon tinted activeColor. ONE_TRACK shows the repeat-one icon and
   * ALL_TRACKS the repeat icon, both ending tinted normalColor. Any other mode is drawn like OFF.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
    if (v != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = activeColor;
          break;
        case ONE_TRACK:
          v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = normalColor;
          break;
        case ALL_TRACKS:
          v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = normalColor;
          break;
        default:
          v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The preference wins whenever the prefs object exists, defaulting to SEQUENTIAL when nothing is
   * stored, so the playlist and service fallbacks below apply only if getPrefs returns null. A
   * stored name that is not a ShuffleMode constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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
   * Same lookup order as getShuffleMode, using the REPEAT_MODE key and OFF as the default.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(modeName);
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
   * Modes live in this named preferences file. It is separate from the activity-private
   * getPreferences file, where savePlaylistState keeps the list position and player state.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.lantaro.ib.AudioActivity", MODE_PRIVATE);
  }

  /**
   * refreshInProgress means a refresh spinner is wanted but the menu item does not exist yet, and
   * it is saved as StartProgressWhenActionReady. needRefreshAction keeps the refresh menu item,
   * and playlistExpandable records whether the track resources go through the playlist manager.
   */
  private boolean refreshInProgress;
  private MenuItem refreshMenuItem;
  private boolean needRefreshAction;
  private boolean playlistExpandable;

  /**
   * Collapses the refresh action view if the menu exists, and drops any deferred spinner.
   */
  private void stopRefreshProgress()
  {
    if (refreshMenuItem != null)
      MenuItemCompat.collapseActionView(refreshMenuItem);
    refreshInProgress = false;
  }

  /**
   * Expanding the refresh item's action view shows progress. Before onCreateOptionsMenu has run
   * there is no item, so refreshInProgress is set instead and onCreateOptionsMenu calls this again
   * once the item exists.
   */
  private void startRefreshProgress()
  {
    boolean mustSpin = false;
    if (refreshMenuItem != null)
      MenuItemCompat.expandActionView(refreshMenuItem);
    else
      mustSpin = true;
    refreshInProgress = mustSpin;
  }

  /**
   * Track-info dialog state, filled by fillTrackInfo and read by onPrepareDialog for dialog 2. All
   * of it, including the scroll offset, is saved in onSaveInstanceState so the dialog can be
   * rebuilt after recreation.
   */
  boolean showingTrackInfo = false;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

  /**
   * Item whose info is being fetched and the task fetching it; while pendingItem is set, dialog 3
   * shows progress. pendingItem is saved as GettingTrackInfo so a recreated activity can restart
   * the fetch.
   */
  AudioItem pendingItem;
  CacheLoadTask pendingTask;

  private Playlist playlist;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private SeekBar seekBar;

  private void updatePlayPauseButtons(boolean playing)
  {
    // Exactly one of play and pause is visible. Pause shows only while playing and while the
    // service holds this screen's playlist.
    boolean showPause = playing && isPlayingCurrentPlaylist();
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
  }

  /**
   * Applies the mode to the screen's playlist, reshuffling it when shuffle turns on, then to the
   * service's playlist. The service's list is reshuffled only when its order differs from the
   * screen's, so when both are the same object it is not shuffled twice. The mode is then drawn,
   * stored under PLAYLIST_MODE, and announced when a message is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist servicePlaylist;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
        servicePlaylist.shuffle();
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
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Repeat mode goes to the service through its setter and onto the screen's playlist, then is
   * drawn and stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Writes to the activity-private preferences the first fully visible row, or 0 when no row is
   * fully visible, plus the playlist's player state and current index. refreshPlaylistView later
   * scrolls back to listIndex. Nothing is written before the layout manager exists.
   */
  private void savePlaylistState()
  {
    int firstVisible = -1;
    if (layoutManager != null) {
      firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION)
        firstVisible = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void savePlaylist()
  {
    // The intent carries only the file name. The playlist itself reaches the manager through its
    // static setter, which must run before startService so the manager finds it.
    Intent intent = new Intent("com.lantaro.ib.Audio616145.PlaylistManager.action.SAVE", null, this, Audio616145_PlaylistManager.class);
    intent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", "Audio616145_playlist.json");
    Audio616145_PlaylistManager.setLoadedPlaylist(playlist);    // so that manager can get it when it receives SAVE request
    startService(intent);
  }

  private void showToast(String message)
  {
    if (message != null && message.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Asks the manager to read Audio616145_playlist.json if it is no older than maxAgeMillis;
   * onRestart passes 86400000, which is one day. The answer is PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.lantaro.ib.Audio616145.PlaylistManager.action.LOAD", null, this, Audio616145_PlaylistManager.class);
    intent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", "Audio616145_playlist.json");
    intent.putExtra("com.lantaro.ib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Rebuilds the playlist from the track resource arrays through the manager. A template playlist
   * carrying the folder, the modes and an id is handed over statically, the intent names the four
   * resource arrays, and the manager is asked to save after expanding. The answer is
   * PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until one of them arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.lantaro.ib.Audio616145.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio616145_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.folder = PLAYLIST_DIRECTORY;
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    // The id is the class name, the same id given to the playlist built from resources in
    // onCreate.
    builder.id = getClass().getName();
    Audio616145_PlaylistManager.setLoadedPlaylist(builder.build()); // so that manager can get it when it receives EXPAND request
    intent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILES_RES_ID", R.array.Audio616145_track_files);
    intent.putExtra("com.lantaro.ib.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio616145_track_titles);
    intent.putExtra("com.lantaro.ib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio616145_track_descriptions);
    intent.putExtra("com.lantaro.ib.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio616145_track_types);
    intent.putExtra("com.lantaro.ib.PlaylistManager.extra.FILENAME", "Audio616145_playlist.json");
    intent.putExtra("com.lantaro.ib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  // hands the new playlist to the service, keeping the service's current track where possible
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Hands newPlaylist to the service but carries over the service's current track. If the
    // service holds a list that is neither the one on screen nor the same playlist as newPlaylist,
    // it returns without touching the service. Otherwise the service's own index is kept while it
    // still points at the item the service is playing. If it does not, the playing item is looked
    // up in newPlaylist with indexOf, then with indexOfUri. Example: the service plays the item at
    // index 3, and that item sits at index 5 in newPlaylist, so newPlaylist's current index
    // becomes 5.
    if (audioService != null && newPlaylist != null) {
      Playlist loadedFromService = audioService.getPlaylist();
      if (loadedFromService != null) {
        Playlist.verify();
        if (!loadedFromService.isSame(playlist)) {
          if (!loadedFromService.matches(newPlaylist))
            return;
          int serviceIndex = loadedFromService.getCurrentIndex();
          if (serviceIndex == -1 || !AudioItem.areSame(loadedFromService.getItem(serviceIndex), audioService.getCurrentItem())) {
            AudioItem currentServiceItem = audioService.getCurrentItem();
            if (currentServiceItem != null) {
              serviceIndex = newPlaylist.indexOf(currentServiceItem);
              if (serviceIndex == -1)
                serviceIndex = newPlaylist.indexOfUri(currentServiceItem.uri);
            } else {
              serviceIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(serviceIndex))
            newPlaylist.setCurrentIndex(serviceIndex);
        }
        // Whenever the service already held a playlist, its current player state is copied onto
        // the new one.
        newPlaylist.playerState = audioService.getState();
      }
      // The service receives newPlaylist even when it held no playlist before.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Receives the playlist manager's results. For LOADED and EXPANDED, whether the service is on
   * this screen's list is decided before the field is replaced, by comparing with the old
   * playlist, and a service with no playlist counts as playing it. The new list then takes the
   * current shuffle and repeat modes, is synced to the service and shown.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.lantaro.ib.Audio616145.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // playlist was loaded from file

        boolean playingThisPlaylist = false;
        if (audioService != null) {
          Playlist loadedPlaylist = audioService.getPlaylist();
          if (loadedPlaylist == null || loadedPlaylist.matches(playlist))
            playingThisPlaylist = true;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio616145_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;   // override with values from prefs or current
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded list is written back at once, so the saved file carries the modes just
          // applied.
          savePlaylist();
          // When the service was on this screen's previous list or had none, it is given the new
          // list directly, whatever syncServicePlaylist decided; playingThisPlaylist is only true
          // when audioService is not null.
          if (playingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateControls();
          if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.getState() == AudioService.State.Paused) {
              if (blinker != null)
                blinker.start();
            }
          }
        }

      } else if ("com.lantaro.ib.Audio616145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

        // No usable saved file, so the list is rebuilt from resources.
        expandPlaylist();

      } else if ("com.lantaro.ib.Audio616145.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        boolean playingThisPlaylist = false;
        if (audioService != null) {
          Playlist loadedPlaylist = audioService.getPlaylist();
          if (loadedPlaylist == null || loadedPlaylist.matches(playlist)) {
            playingThisPlaylist = true;
          }
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio616145_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;   // override with values from prefs or current
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (playingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner stops even when the manager produced no playlist.
        stopRefreshProgress();
      } else if ("com.lantaro.ib.Audio616145.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

        // playlist was saved to file (don't need to do anything)

      } else if ("com.lantaro.ib.Audio616145.PlaylistManager.broadcast.ERROR".equals(action)) {

        // error was returned from loading, saving, or expanding playlist

        String errorStatusText = intent.getStringExtra("com.lantaro.ib.PlaylistManager.extra.STATUS");
        if (errorStatusText != null) {
          // Only an expanding failure changes the screen, by stopping the spinner; load and save
          // failures are ignored. An unknown status name makes valueOf throw.
          PlaylistStatus status = PlaylistStatus.valueOf(errorStatusText);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
          }
        }
      }
    }
  }

  private PlaylistManagerReceiver playlistReceiver;

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Builds the share text for one item. When there is a title, whichever of album, artist and year
   * are present follow it in parentheses: title Song, album Live and year 1999 give "Song (Live,
   * 1999)". A linked item then gets its uri appended after a space, and with no title the uri
   * alone is used. The result is wrapped in the listening_to string, even for a null item.
   */
  private String describeTrack(AudioItem item)
  {
    String message = "";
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
          String text = title + " (";
          if (hasAlbum) {
            text += album;
            if (hasArtist)
              text = text + ", " + artist;
            if (hasYear)
              text = text + ", " + year;
          } else if (hasArtist) {
            text += artist;
            if (hasYear)
              text = text + ", " + year;
          } else if (hasYear)
            text += year;
          title = text + ")";
        }
        if (item.hasLink())
          message = (title.length() > 0 ? title + " " : title) + item.uri;
        else
          message = title;
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0)
          message = item.uri;
      }
    }
    return getString(R.string.listening_to, message);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position)
  {
    // Each entry's group id names the action and its item id carries the row position;
    // onContextItemSelected decodes both. Track info is offered only when the row has an item, and
    // ringtone only when the device reports a phone radio.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasPhoneHardware())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item)
  {
    AudioItem audioItem;
    String message;
    Intent intent;
    // Dispatches on the group id, with the item id as the row position; an item id of -1 or an
    // unknown group goes to the superclass. Groups 1 to 3 start the set-as-sound chain. For
    // example, with write-settings missing, notification on row 4 runs
    // requestWriteSettingsPermission(2, 4), then the settings screen, onActivityResult(50) and
    // setSoundWithPermission(2, 4). After the storage prompt if one is needed, it ends in
    // setItemAsSound(4, TYPE_NOTIFICATION).
    int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings())
              setSoundWithPermission(1, position);
            else
              requestWriteSettingsPermission(1, position);
          }
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings())
              setSoundWithPermission(2, position);
            else
              requestWriteSettingsPermission(2, position);
          }
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings())
              setSoundWithPermission(3, position);
            else
              requestWriteSettingsPermission(3, position);
          }
          break;
        case 4:
          // Shares the row's description as plain text, falling back to the app's display name
          // when the description is empty.
          if (shareEnabled) {
            if (playlist != null) {
              audioItem = playlist.getItem(position);
              if (audioItem != null) {
                message = describeTrack(audioItem);
                if (message.length() == 0) {
                  message = getString(R.string.listening_to, AppInfo.getDisplayName(this, themeId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        case 6:
          // track info
          if (playlist != null) {
            // Marks the item and opens progress dialog 3; onPrepareDialog starts the fetch, and
            // dialog 2 replaces the progress dialog when it ends.
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              pendingItem = audioItem;
              showDialog(3);
            }
          }
          break;
        case AudioListAdapter.MENU_GROUP_DOWNLOAD:
          // download
          if (playlist != null) {
            // Downloads go straight to the bound cache service when it is connected, otherwise
            // through a started-service DOWNLOAD intent. Live streams and non-cacheable items are
            // skipped.
            audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null)
                audioCacheService.downloadFile(audioItem.uri);
              else {
                intent = new Intent("com.lantaro.ib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.lantaro.ib.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.lantaro.ib.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        case AudioListAdapter.MENU_GROUP_DOWNLOAD_AND_PLAY:
          // download, then play
          if (playlist != null) {
            // Download then play. A PendingIntent asks AudioService to play this row of this
            // playlist and carries a second PendingIntent that reloads the saved playlist file, so
            // the service can rebuild the list when it runs later. The cache service fires the
            // play intent after the download. Each PendingIntent gets a fresh request code from
            // NotificationIds, so it is not matched with an earlier PendingIntent for the same
            // component.
            audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              int id = NotificationIds.nextId();
              Playlist curPlaylist = playlist;
              String title = audioItem.title;
              Intent playTrackIntent = new Intent("com.lantaro.ib.audio.action.PLAY", null, this, AudioService.class);
              playTrackIntent.putExtra("com.lantaro.ib.extra.TRACK_INDEX", position);
              playTrackIntent.putExtra("com.lantaro.ib.extra.PLAYER_TYPE", 0);
              if (curPlaylist != null) {
                playTrackIntent.putExtra("com.lantaro.ib.extra.PLAYLIST_ID", curPlaylist.id);
              }
              playTrackIntent.putExtra("com.lantaro.ib.extra.PLAYLIST_MANAGER_PREFIX", Audio616145_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty())
                playTrackIntent.putExtra("com.lantaro.ib.extra.TITLE", title);
              Intent loadIntent = Audio616145_PlaylistManager.createLoadIntent(this, "Audio616145_playlist.json");
              PendingIntent pendingLoadIntent = PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0);
              playTrackIntent.putExtra("com.lantaro.ib.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
              PendingIntent playIntent = PendingIntent.getService(this, id, playTrackIntent, 0);
              if (playIntent != null) {
                if (audioCacheService != null) {
                  audioCacheService.queueDownload(audioItem.uri, false, true, playIntent);
                } else {
                  intent = new Intent("com.lantaro.ib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.lantaro.ib.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.lantaro.ib.extra.AUTOPLAY", true);
                  intent.putExtra("com.lantaro.ib.extra.AUTOPLAY_INTENT", playIntent);
                  startService(intent);
                }
                getEventPrefix();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case AudioListAdapter.MENU_GROUP_CANCEL_DOWNLOAD:
          if (playlist != null && audioCacheService != null) {
            audioItem = playlist.getItem(position);
            if (audioItem != null)
              audioCacheService.cancelDownload(audioItem.uri);
          }
          break;
        case AudioListAdapter.MENU_GROUP_PLAY:
        case AudioListAdapter.MENU_GROUP_PLAY_STREAM:
          playTrack(position);
          getEventPrefix();
          getActivityTitleForAnalytics();
          break;
        case AudioListAdapter.MENU_GROUP_PAUSE:
          // pause
          if (audioService != null && playlist != null) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (isSamePlaylist && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case AudioListAdapter.MENU_GROUP_STOP:
          // stop
          if (audioService != null && playlist != null) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (isSamePlaylist && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case AudioListAdapter.MENU_GROUP_RESTART:
          // restart from the beginning
          if (audioService != null && playlist != null) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            boolean refresh = false;
            if (isSamePlaylist && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);
              if (audioCacheService != null)
                audioCacheService.setProgress(playlist.getItemUri(position), 0);
              refresh = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getItemUri(position), 0);
              refresh = true;
            }
            if (refresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;
        case AudioListAdapter.MENU_GROUP_DELETE_OFFLINE_FILE:
          // delete cached file
          if (playlist != null) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (audioCacheService != null)
                audioCacheService.deleteItem(audioItem.uri);
              else {
                intent = new Intent("com.lantaro.ib.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.lantaro.ib.extra.FROM_URI", audioItem.uri);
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
    return super.onContextItemSelected(item);
  }

  @Override
  public void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
    if (position < 0)
      return;
    playTrack(position);
    getEventPrefix();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onClick(View view)
  {
    // Play hands the playlist over and starts at its current index, or at 0 without a playlist.
    // Previous and next go to the service only while it plays this screen's list; otherwise they
    // just move the local selection and redraw, starting nothing. Shuffle toggles between its two
    // modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = 0;
          if (playlist != null)
            trackIndex = playlist.getCurrentIndex();
          intent.putExtra("com.lantaro.ib.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.lantaro.ib.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventPrefix();
          getActivityTitleForAnalytics();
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
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceType.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            return;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            return;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            return;
          default:
            break;
        }
      }
    }
  }

  /**
   * Selects the index locally. Then, if the adapter has an item there and a service reference
   * exists, it gives the service the list and a PLAY intent for that index. trackTitleView is
   * cleared so that updateControls treats the title as unset and rewrites it from the service.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
      playlist.setCurrentIndex(index);
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem selected = null;
    if (adapter != null)
      selected = (AudioItem) adapter.getItem(index);
    if (selected != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.lantaro.ib.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;    // force refresh of track title
      // onStop clears serviceBound but keeps audioService, so a stale reference can exist while
      // unbound. The PLAY intent is then reused to bind again, and updateControls is left to
      // onServiceConnected.
      if (!serviceBound) {
        serviceStarting = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateControls();   // picks up track length if already playing, sets title
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Builds the views, restores saved state, then obtains the playlist: from the manager when the
    // resources are expandable, otherwise directly from the resource arrays. Binding to the
    // services waits for onStart.
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio616145_activity_title);

    // Replaces the stub with the music_controls layout; NO_ID as the inflated id lets the inflated
    // view keep the id defined in that layout.
    ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlStub != null) {
      controlStub.setLayoutResource(R.layout.music_controls);
      controlStub.setInflatedId(View.NO_ID);
      View controlView = controlStub.inflate();
      if (controlView == null)
        controlStub.setVisibility(View.GONE);
    }
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The list's own size does not depend on its rows, so adapter changes need no relayout of the
    // RecyclerView itself.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeId == -1)
      themeId = AppInfo.getThemeId(this);

    boolean restoringTrackInfo;
    // Restores what onSaveInstanceState stored. A saved pending item counts as restoring track
    // info even when the dialog was not yet showing, and that later selects the zero maximum age
    // for loading.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
        restoringTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // The AutoPlayTrack extra is honoured only on a fresh creation, so recreating the activity
      // does not start the track again.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }
    autoplayPending = false;

    // A load or expand already running in the manager will broadcast its result, so no second
    // request is started. playlistExpandable is recomputed only when there is no saved state holding
    // it.
    if (Audio616145_PlaylistManager.isLoadingOrExpanding(this)) {
      // The expandable check also decides whether the refresh menu item is kept.
      if (savedInstanceState == null)
        playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio616145_track_types, R.array.Audio616145_track_files);

      // A running expansion gets its spinner back; startRefreshProgress defers it until the menu
      // exists.
      if (Audio616145_PlaylistManager.isExpanding(this))
        startRefreshProgress();
    } else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio616145_track_types, R.array.Audio616145_track_files);
      if (playlistExpandable) {
        // Expandable playlists also get a refresh menu item. A saved copy up to one day (86400000
        // ms) old is requested, and 0 is passed instead when track info is showing or being
        // restored.
        needRefreshAction = true;
        if (!showingTrackInfo && !restoringTrackInfo)
          loadPlaylist(86400000L);
        else
          loadPlaylist(0);
      } else {
        // Non-expandable tracks are built straight from the four resource arrays with the stored
        // modes, without a round trip through the manager.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = PLAYLIST_DIRECTORY;
        Playlist.PlaylistExpander resourceBuilder = builder.withTracks(this, R.array.Audio616145_track_files, R.array.Audio616145_track_titles, R.array.Audio616145_track_descriptions, R.array.Audio616145_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, adLayout);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 asks applyToolbarTheme to take colours from the toolbar theme; onToolbarSwatchReady may
    // repaint them later.
    applyToolbarTheme(-1);
  }

  @Override
  public void onSaveInstanceState(Bundle state)
  {
    // Keys match those read in onCreate. The track-info scroll offset is read from the live dialog
    // only while it is showing; otherwise the last stored offset is saved.
    super.onSaveInstanceState(state);
    if (pendingItem != null)
      state.putParcelable("GettingTrackInfo", pendingItem);
    state.putString("LastBad7Html", lastBadHtml);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    state.putBoolean("NeedRefreshAction", needRefreshAction);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState)
  {
    super.onRestoreInstanceState(savedState);
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
   * row stored by savePlaylistState. If the service is connected, pending autoplay runs. A
   * requested track is dropped after one attempt whether or not it played; without one, track 0 is
   * considered only when autoplayPending is set.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null) {
      RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio616145);
      recyclerView.setAdapter(adapter);
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
    if (playlist != null && audioService != null) {
      boolean playingSamePlaylist;
      if (autoPlayTrack >= 0) {
        playingSamePlaylist = playlist.matches(audioService.getPlaylist());
        // && binds tighter than ||. So this plays when the service is stopped, or when it is paused
        // on a different playlist. A pause on this same playlist is left alone.
        if (audioService.isStopped() || audioService.isPaused() && !playingSamePlaylist)
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      } else {
        if (!autoplayPending)
          return;
        playingSamePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !playingSamePlaylist)
          playTrack(0);
      }
      autoplayPending = false;
    }
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  private boolean isPlayingCurrentPlaylist()
  {
    // True only with a connected service whose playlist matches this screen's; most control
    // updates depend on it.
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  // blink text timer runnable
  private RepeatingTimer blinker = new RepeatingTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (timeCurrentView != null) {
        if (blinkVisible)
          timeCurrentView.setVisibility(View.VISIBLE);
        else
          timeCurrentView.setVisibility(View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Stopping also forces the text visible so it is not left hidden mid-blink. With no cached time
   * view, the blinker is not stopped.
   */
  private void stopStatusBlink()
  {
    if (blinker != null && timeCurrentView != null) {
      blinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  // seek bar progress updater
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null) {
        if (seekBar != null) {
            int position = audioService.getPosition();
            if (position != -1) {
              seekBar.setProgress(position);
              setCurrentTimeText(TimeFormatter.format(position));
            } else {
              seekBar.setProgress(position);
              setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying())
              seekBar.postDelayed(progressRunnable, 1000);
        }
      }
    }
  };

  @Override
  protected void onStart()
  {
    // Binds the audio service with a START intent unless it is bound or binding, binds the cache
    // service unconditionally, and registers the three receivers unless they are already
    // registered; onStop undoes each of these. The controls are refreshed right away and again
    // when the service connects.
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent intent = new Intent("com.lantaro.ib.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.lantaro.ib.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

    if (audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.lantaro.ib.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.lantaro.ib.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.lantaro.ib.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.lantaro.ib.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.lantaro.ib.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter setRingtoneFilter = new IntentFilter("com.lantaro.ib.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.lantaro.ib.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
    }

    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.lantaro.ib.Audio616145.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.lantaro.ib.Audio616145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.lantaro.ib.Audio616145.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.lantaro.ib.Audio616145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.lantaro.ib.Audio616145.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
    }

    updateControls();
  }

  /**
   * Looks the seek bar up on each call, since onStop drops it, and does nothing without one. While
   * the service plays this screen's list the bar is enabled, and with a track loaded its maximum,
   * position, times and title follow the service, with a position or duration of -1 shown as 0:00.
   * Otherwise the controls reset to the idle no_track state.
   */
  private void updateControls()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is rewritten from the service only when the view is not cached yet or still
          // shows the placeholder, so a broadcast title or error message stays in place.
          boolean setTitle = trackTitleView == null;
          if (!setTitle) {
            if (statusText == null || statusText.equals(getString(R.string.no_track)))
              setTitle = true;
          }
          if (setTitle)
            setTrackTitle(audioService.getNowPlayingText());
          String timeText = "0:00";
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            timeText = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
          }
          setCurrentTimeText(timeText);
          timeText = "0:00";
          int duration = audioService.getDuration();
          if (duration != -1) {
            timeText = TimeFormatter.format(duration);
          }
          setTotalTimeText(timeText);
          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000);
        } else {
          seekBar.setProgress(0);
        }
        // User drags seek the service only while it plays this list, but the time text follows the
        // thumb in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }
          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist())
                audioService.seekTo(progress);
              String timeText = TimeFormatter.format(progress);
              setCurrentTimeText(timeText);
            }
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopStatusBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saving on every pause keeps the scroll position and current track for the next
    // refreshPlaylistView.
    savePlaylistState();
    retainingConfig = false;
  }

  @Override
  protected void onStop()
  {
    // Expandable playlists are saved unless the manager is already saving or expanding. Then the
    // cache sync is cancelled, both services are unbound, all receivers are unregistered, the
    // cached title view and seek bar are dropped and the spinner stops; onStart redoes the binding
    // and registration.
    super.onStop();
    if (playlistExpandable) {
      if (!Audio616145_PlaylistManager.isSavingOrExpanding(this))
        savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound || serviceStarting) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    unbindService(cacheServiceConnection);

    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    stopRefreshProgress();
  }

  /**
   * Set when the framework asks for a retained instance during a configuration change, and cleared
   * on each pause.
   */
  private boolean retainingConfig;

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onDestroy()
  {
    // Cancels any track-info fetch, stops blinking and drops the service reference before the
    // superclass runs.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    blinker.stop();
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    // change the share item to be icon & label
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else
      menu.removeItem(R.id.share);

    // The refresh item is kept only when needRefreshAction is set, and a refresh started before
    // the menu existed gets its spinner now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        startRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, adLayout);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Refresh stores the list position before rebuilding so the rebuilt list scrolls back. Repeat
    // choices need a loaded playlist, and shuffle choices are also passed on to the superclass.
    switch (item.getItemId()) {
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        getEventPrefix();
        getActivityTitleForAnalytics();
        return true;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        return super.onOptionsItemSelected(item);
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        return super.onOptionsItemSelected(item);
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          return true;
        }
        return super.onOptionsItemSelected(item);
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          return true;
        }
        return super.onOptionsItemSelected(item);
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          return true;
        }
        return super.onOptionsItemSelected(item);
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        return true;
      case R.id.share: {
        // Share prefers what the service is playing: its now-playing text, unless that is the
        // placeholder, plus the item's link. Without a loaded track it describes the playlist's
        // current item, and if the text is still empty it names the app.
        String message = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
            message = getString(R.string.listening_to, trackTitle);
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasLink()) {
            if (message.length() > 0)
              message += " ";
            message = message + currentItem.uri;
          }
        }
        else if (playlist != null) {
          if (playlist.getCurrentIndex() != -1) {
            AudioItem audioItem = playlist.getCurrentItem();
            message = describeTrack(audioItem);
          }
        }
        if (message.length() == 0) {
          message = getString(R.string.listening_to, AppInfo.getDisplayName(this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
        return true;
      }
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Each time the menu is shown, checks the submenu items matching the stored shuffle and repeat
    // modes.
    MenuItem shuffleMenuItem;
    MenuItem repeatMenuItem;
    SubMenu subMenu;

    shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      subMenu = shuffleMenuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int modeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem menuItem = subMenu.findItem(modeId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      subMenu = repeatMenuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int modeId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            modeId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            modeId = R.id.repeat_mode_all;
            break;
          case OFF:
          default:
        }
        MenuItem menuItem = subMenu.findItem(modeId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1 to 3 come from setSoundWithPermission. A grant sets the stored row as that sound
    // type, and a denial or an empty result does nothing. The stored request is cleared afterwards
    // for every code.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The permission is checked again rather than relying on resultCode. On success the chain
    // continues with the stored request; otherwise the request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingItemIndex != -1)
          setSoundWithPermission(pendingRequestCode, pendingItemIndex);
      } else {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // On returning to a stopped screen, the manager's last status decides: EXPANDED rebuilds again
    // and SAVED reloads a copy up to one day old, while other statuses leave the list alone.
    if (playlistExpandable) {
      AdHelper.resume();
      PlaylistStatus status = Audio616145_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  private void applyToolbarTheme(int requestedColor)
  {
    // With -1, normalColor comes from the toolbar theme when one is set, and otherwise the current
    // value stays; any other value is used directly. activeColor is then derived from normalColor
    // by the theme's inactive-colour rule, and all controls are tinted.
    if (requestedColor == -1) {
      int foregroundAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (foregroundAttr != 0) {
        android.content.res.Resources.Theme foregroundTheme = ThemeUtils.obtainTheme(this, foregroundAttr);
        normalColor = ThemeUtils.getForegroundColor(foregroundTheme);
      }
    } else {
      normalColor = requestedColor;
    }
    activeColor = normalColor;
    int foregroundAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (foregroundAttr != 0) {
      android.content.res.Resources.Theme foregroundTheme = ThemeUtils.obtainTheme(this, foregroundAttr);
      activeColor = ThemeUtils.getInactiveColor(foregroundTheme, normalColor);
    }

    ImageView imageView = null;

    imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(normalColor);

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(normalColor);

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null)
      imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null)
      imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null)
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(normalColor);
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // Colours picked for the toolbar. A background of -1 leaves the controls bar untouched, and
    // the foreground is passed on, where -1 again means use the theme.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(foregroundColor);
  }

  /**
   * Stream URL whose metadata is not fetched again; it is saved and restored under LastBad7Html.
   * isNewHtml is false for null and for that URL.
   */
  volatile String lastBadHtml;

  private boolean isNewHtml(String url)
  {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Reconciles the cache records for each playlist item in the background and returns whether
   * anything changed. A cached flag is cleared when the file is gone or caching is off. A
   * DOWNLOADED record without the flag gets it back if the file exists, and becomes NONE if not.
   * With the service known, queued items download when auto download is on, stale PLAYING or
   * STREAMING marks become STOPPED, and the current item is marked PLAYING, STREAMING or PAUSED
   * from the service.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio616145 activity;

    @Override
    protected void onCancelled()
    {

    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean keepCached = CachePreferences.isCachingEnabled();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (isSamePlaylist)
            currentItem = activity.audioService.getCurrentItem();
          else
            currentItem = AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled())
              break;
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String itemURL = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(itemURL)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(itemURL);
                if (cacheItem.cached) {
                  // make sure file is still downloaded
                  boolean fileExists = keepCached && (activity.audioCacheService != null) && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                  if (!fileExists) {
                    activity.audioCacheService.setItemFlag(itemURL, false);
                    changed = true;
                  }
                } else {
                  if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                    // make sure file is still downloaded
                    boolean fileExists = keepCached && (activity.audioCacheService != null) && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                    if (fileExists)
                      activity.audioCacheService.setItemFlag(itemURL, true);
                    else
                      activity.audioCacheService.setItemStatus(itemURL, CacheItem.Status.NONE);
                    changed = true;
                  }
                }
                CacheItem.Status status = cacheItem.status;
                // Queued items start downloading only with auto download on, and only when they
                // are cacheable and not live.
                if (autoDownload && status == CacheItem.Status.QUEUED) {
                  // if status is QUEUED, download it
                  if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(audioItem.uri);
                  }
                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                  // if service is not playing this track, make sure status is STOPPED
                  if (!isSamePlaylist || !isCurrent) {
                    activity.audioCacheService.setItemStatus(itemURL, CacheItem.Status.STOPPED);
                    changed = true;
                  }
                }
              }
              // Only the service's current track in this same playlist is mirrored; a service that
              // is neither playing nor paused leaves its mark as it is.
              if (isSamePlaylist && isCurrent) {
                // if playing, status is PLAYING or STREAMING; if paused, status is PAUSED
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming())
                    activity.audioCacheService.setItemStatus(itemURL, CacheItem.Status.STREAMING);
                  else
                    activity.audioCacheService.setItemStatus(itemURL, CacheItem.Status.PLAYING);
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(itemURL, CacheItem.Status.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {  // activity.audioService == null
          // Without a service only file presence is reconciled, and play marks and queued
          // downloads are left as they are.
          int count = activity.playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled())
              break;
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String itemURL = audioItem.uri;
              if (activity.audioCacheService.hasItem(itemURL)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(itemURL);
                if (cacheItem.cached) {
                  // make sure file is still downloaded
                  boolean fileExists = keepCached && (activity.audioCacheService != null) && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                  if (!fileExists) {
                    activity.audioCacheService.setItemFlag(itemURL, false);
                    changed = true;
                  }
                } else {
                  if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                    // make sure file is still downloaded
                    boolean fileExists = keepCached && (activity.audioCacheService != null) && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                    if (fileExists)
                      activity.audioCacheService.setItemFlag(itemURL, true);
                    else
                      activity.audioCacheService.setItemStatus(itemURL, CacheItem.Status.NONE);
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object changedResult)
    {
      Boolean changed = (Boolean) changedResult;
      // Redraws the list only when the run was not cancelled and changed something.
      if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog result;
    // Dialog 2 shows the track info held in trackInfoView, and closing it either way clears
    // showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it cancels the
    // fetch and removes the dialog so it is rebuilt fresh the next time.
    switch (id) {
      case 2:
        // track info
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        result = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                    showingTrackInfo = false;
                  }
                })
                .create();
        break;
      case 3:
        // progress while getting track info
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        result = progressDialog;
        break;
      default:
        result = super.onCreateDialog(id);
    }
    return result;
  }

  /**
   * Removes the progress dialog and shows the info dialog without metadata.
   */
  static final class ErrorRunnable implements Runnable
  {
    Audio616145 activity;
    AudioItem dialogItem;

    public ErrorRunnable(final Audio616145 activity, final AudioItem dialogItem)
    {
      this.activity = activity;
      this.dialogItem = dialogItem;
    }

    @Override
    public void run()
    {
      activity.removeDialog(3);
      activity.showTrackInfo(dialogItem, DownloadResult.empty());
    }
  }

  /**
   * Posted when dialog 3 opens with no pending item; it removes dialog 3 and drops any stale task reference.
   */
  static final class ClearPendingRunnable implements Runnable
  {
    Audio616145 activity;

    public ClearPendingRunnable(final Audio616145 activity)
    {
      this.activity = activity;
    }

    @Override
    public void run()
    {
      activity.removeDialog(3); activity.pendingItem = null;
      activity.pendingTask = null;
    }
  }

  /**
   * Copies an item into the dialog fields. With real metadata, the stream title follows the item
   * title after a blank line, and a five-line block gives online status, current and unique
   * listeners, peak, maximum and bitrate. Without it only the title and description are kept.
   * Artist, album and year are blanked, so onPrepareDialog hides those sections.
   */
  private void fillTrackInfo(AudioItem item, DownloadResult metaData)
  {
    String shoutcastText;
    // Compares by reference with DownloadResult.empty(), the value passed by ErrorRunnable and by
    // the skipped-fetch path in onPrepareDialog.
    if (metaData != null && metaData != DownloadResult.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = metaData.getTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metaData.getTitle() : item.title;
      shoutcastText = new StringBuilder()
              .append(getString(metaData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
              .append(lineSeparator)
              .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metaData.currentListeners), Integer.valueOf(metaData.uniqueListeners)))
              .append(lineSeparator)
              .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metaData.peakListeners)))
              .append(lineSeparator)
              .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metaData.maxListeners)))
              .append(lineSeparator)
              .append(getString(R.string.metadata_bitrate, Integer.valueOf(metaData.bitrate)))
              .toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  void showTrackInfo(final AudioItem dialogItem, final DownloadResult metaData)
  {
    // Called when a fetch ends. It clears the pending fetch, then posts to the handler to swap
    // progress dialog 3 for info dialog 2 with the scroll offset reset, so the dialog calls run on
    // the handler's thread.
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run()
        {
          removeDialog(3);
          fillTrackInfo(dialogItem, metaData);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(dialogItem.uri);
        }
      });
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
  {
    // One listener serves both buttons, told apart by its which argument, and dismissal goes to
    // onCancel.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel).create().show();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // Runs each time a managed dialog is shown. For dialog 2 it fills each section, hiding
    // heading, divider line and text together when that section is empty. For dialog 3 it starts
    // the fetch, so every showing of dialog 3, including one after recreation, starts a new fetch.
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        String text;
        TextView textView;
        View v;

        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          // An empty title shows the track_has_no_title string.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            text = trackInfoTitle;
          else
            text = getString(R.string.track_has_no_title);
          textView.setText(text);
        }

        v = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (v != null)
            v.setVisibility(View.VISIBLE);
          if (artistLineView != null)
            artistLineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (v != null)
            v.setVisibility(View.GONE);
          if (artistLineView != null)
            artistLineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        v = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (v != null)
            v.setVisibility(View.VISIBLE);
          if  (albumLineView != null)
            albumLineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (v != null)
            v.setVisibility(View.GONE);
          if  (albumLineView != null)
            albumLineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        v = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (v != null)
            v.setVisibility(View.VISIBLE);
          if  (yearLineView != null)
            yearLineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (v != null)
            v.setVisibility(View.GONE);
          if  (yearLineView != null)
            yearLineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        v = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (v != null)
            v.setVisibility(View.VISIBLE);
          if (shoutcastLineView != null)
            shoutcastLineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (v != null)
            v.setVisibility(View.GONE);
          if (shoutcastLineView != null)
            shoutcastLineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        v = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (v != null)
            v.setVisibility(View.VISIBLE);
          if (descriptionLineView != null)
            descriptionLineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posting lets the ScrollView lay out the new text before scrolling, so an offset
              // saved before recreation can be reached.
              scrollView.post(new Runnable() {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (v != null)
            v.setVisibility(View.GONE);
          if (descriptionLineView != null)
            descriptionLineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        return;
      }
    } else if (id == 3) {
      AudioItem dialogItem = pendingItem;
      if (dialogItem != null) {
        // Live streams fetch metadata from their URL; other items are loaded from an asset
        // descriptor or, for non-assets, from their URI.
        boolean isStream = dialogItem.type.isLiveStream();
        if (isStream) {
          String url = dialogItem.uri;
          // The metadata fetch is skipped when the URL equals lastBadHtml, and the dialog shows
          // without metadata.
          boolean newHtml = isNewHtml(url);
          if (newHtml) {
            pendingItem = dialogItem;
            MetadataLoadTask.AudioCallback callback = new Audio616145$16(this, dialogItem);
            MetadataLoadTask loadTask = new MetadataLoadTask(callback);
            pendingTask = loadTask;
            loadTask.execute(new String[]{url});
          } else {
            showTrackInfo(dialogItem, DownloadResult.empty());
          }
        } else {
          pendingItem = dialogItem;
          DialogCallback callback = new Audio616145$17(this, dialogItem);
          boolean isAsset = dialogItem.isAsset();
          if (isAsset) {
            AssetDescriptorLoadTask loadTask = new AssetDescriptorLoadTask(callback);
            pendingTask = loadTask;
            try {
              String url = dialogItem.uri;
              // Assets resolve under the playlist folder: folder a/b and uri t.mp3 give a/b/t.mp3,
              // while a null or empty folder uses the uri as it is.
              String folder = playlist != null ? playlist.folder : PLAYLIST_DIRECTORY;
              String fullURL;
              if (folder == null || "".equals(folder))
                fullURL = url;
              else
                fullURL = folder + "/" + url;
              AssetFileDescriptor afd = getAssets().openFd(fullURL);
              loadTask.execute(new AssetFileDescriptor[]{afd});
            } catch (IOException ioe) {
              ioe.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                Audio616145$18 runnable = new Audio616145$18(this, dialogItem);
                handler.post(runnable);
              }
            }
          } else {
            TrackLoadTask loadTask = new TrackLoadTask(callback);
            pendingTask = loadTask;
            loadTask.execute(new String[]{dialogItem.uri});
          }
        }
      } else {
        // With no pending item there is nothing to fetch, so a runnable is posted through the
        // handler instead.
        if (handler != null)
          handler.post(new Audio616145$19(this));
      }
    }
  }
}
