/*
 * Plays a held Playlist through one MediaPlayer at a time and reports every change with local
 * broadcasts. Commands arrive as intents in onStartCommand. play, skip and onCompletion all go
 * through prepare, which builds a new player, and onPrepared starts it. setState mirrors the state
 * into the playlist's playerState, broadcasts it and keeps the foreground notification in step. A
 * PLAY for a list that is not held fires that list's load PendingIntent and waits for the static
 * onPlaylistLoaded hook, which posts to the main thread before it touches the service. Player
 * callbacks compare their MediaPlayer with the current one, so a released player is ignored.
 */
package com.lantaro.ib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the held playlist with a MediaPlayer. Screens hand their list over with setPlaylist and
 * drive the player with intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT); the service answers with
 * local broadcasts, which the screens act on only while it holds their list. While a track is
 * loaded it runs in the foreground with an ongoing notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /** Player state; the names are sent in STATE_CHANGED and read back with valueOf. */
    public enum State { Stopped, Preparing, Playing, Paused }

    static final String ACTION_START = "com.lantaro.ib.audio.action.START";
    static final String ACTION_PLAY = "com.lantaro.ib.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.lantaro.ib.audio.action.PAUSE";
    static final String ACTION_STOP = "com.lantaro.ib.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.lantaro.ib.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.lantaro.ib.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.lantaro.ib.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.lantaro.ib.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.lantaro.ib.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.lantaro.ib.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.lantaro.ib.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.lantaro.ib.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.lantaro.ib.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.lantaro.ib.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.lantaro.ib.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.lantaro.ib.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.lantaro.ib.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.lantaro.ib.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.lantaro.ib.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.lantaro.ib.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.lantaro.ib.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";

    /** The running instance, for the static hooks; set and read on the main thread. */
    private static AudioService instance;

    /** Index played by a deferred start (autoStart). */
    public int startIndex;
    /**
     * True only while a deferred start is armed; isWaitingFor requires it, so clearing it disarms
     * the pending start.
     */
    private boolean autoStart;

    private State state = State.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only from onPrepared until releasePlayer. Before then the player cannot report a
     * position or duration, so hasTrack gates those calls.
     */
    private boolean prepared;
    private AudioItem currentItem;
    /** The current item plays from its network uri. */
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * Kept from the last intent that carried EXTRA_PLAYER_TYPE and echoed in every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    /**
     * Used both for the foreground notification and as the request code of its content
     * PendingIntent.
     */
    private int notificationId;
    /**
     * Records whether startForeground has been called, so updateNotification picks between notify
     * and startForeground, and stopForeground runs only once.
     */
    private boolean foreground;

    /** Deferred start: the list being loaded by its manager, and the LOAD that fetches it. */
    private String pendingPlaylistId;
    private PendingIntent pendingLoadIntent;
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationId = NotificationIds.nextId();
        // Notification channels exist from Android O; IMPORTANCE_LOW keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // A newer instance that has already replaced this one is left in place.
        if (instance == this) {
            instance = null;
        }
        // Unregisters the manager receiver, so no broadcast reaches a destroyed service.
        cancelDeferredStart();
        releasePlayer();
        currentItem = null;
        state = State.Stopped;
        if (playlist != null) {
            playlist.playerState = State.Stopped;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // An intent without the extra keeps the previous player type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                onPlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                // STOP also drops a waiting deferred start, so a later load does not start
                // playback again.
                cancelDeferredStart();
                stopPlayback(true);
                stopSelf();
            } else if (ACTION_PREVIOUS.equals(action)) {
                skip(false);
            } else if (ACTION_NEXT.equals(action)) {
                skip(true);
            }
        }
        // The system does not recreate the service after killing it; any playback state lives only
        // in this instance.
        return START_NOT_STICKY;
    }

    // ---------------------------------------------------------------------------------------------
    // static hooks, called on a playlist manager's worker thread

    /**
     * A manager loaded a fresh list: a deferred start waiting for its id plays it.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        // The managers call this on a worker thread. Posting to the main looper means instance and
        // the service's fields are read there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.playlistLoaded(playlist);
                }
            }
        });
    }

    /**
     * A manager expanded a list; the argument is the new list, used only for its id. A deferred
     * start waiting for that list asks for it again, so the LOAD queued behind the expansion (and
     * its save) delivers the expanded list.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        if (expanded == null) {
            return;
        }
        // Only the id is captured; the expanded list itself is not kept.
        final String id = expanded.id;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.isWaitingFor(id)) {
                    service.sendLoadIntent();
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // members used by the screens

    /** Arms or cancels the deferred start; false also drops a pending load. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        // cancelDeferredStart clears the pending id and load intent and unregisters the manager
        // receiver.
        if (!autoStart) {
            cancelDeferredStart();
        }
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds the list (no copy); playback and the list's index are left alone. */
    public void setPlaylist(Playlist playlist) {
        // The same object is shared with the screens: the service writes playerState and
        // repeatMode into it, and the adapter reads them.
        this.playlist = playlist;
        if (playlist != null) {
            // Copies the current state into the new list at once, so its rows can be marked before
            // the next state change.
            playlist.playerState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return player != null && prepared;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getPosition() {
        // -1 means unknown: no prepared track, or the player refused the call.
        if (hasTrack()) {
            try {
                return player.getCurrentPosition();
            } catch (IllegalStateException e) {
                return -1;
            }
        }
        return -1;
    }

    public int getDuration() {
        if (hasTrack()) {
            try {
                int duration = player.getDuration();
                // A duration of 0 or less, as a live stream can report, is returned as -1.
                return duration > 0 ? duration : -1;
            } catch (IllegalStateException e) {
                return -1;
            }
        }
        return -1;
    }

    /** Seeks when a track is prepared, else does nothing; a paused track stays paused. */
    public void seekTo(int millis) {
        if (hasTrack()) {
            try {
                // When the seek finishes, onSeekComplete broadcasts the new position.
                player.seekTo(millis);
            } catch (IllegalStateException e) {
                // the player can no longer seek; there is nothing to move
            }
        }
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** The current item plays from its network uri, not from an asset or a cached file. */
    public boolean isStreaming() {
        return state != State.Stopped && currentItem != null && streaming;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The mode is also written into the held list so the list's next() can use it; null
        // becomes OFF.
        repeatMode = mode != null ? mode : Playlist.RepeatMode.OFF;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The list's own mode wins; the service field is only a fallback.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    // ---------------------------------------------------------------------------------------------
    // commands

    /**
     * PLAY: plays TRACK_INDEX of the held list. An intent naming another list (PLAYLIST_ID, from a
     * PendingIntent) first has that list loaded by its manager.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY without an id, or with the id of the held list, plays at once; any other id waits
        // for that list to load.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            startDeferred(id, index, intent);
            return;
        }
        // A direct play cancels a deferred start that is waiting for another list.
        cancelDeferredStart();
        autoStart = false;
        play(index);
    }

    /**
     * Plays a row of the held list, resuming it if it is the paused track. An invalid index falls
     * back to the list's current row, else 0.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with current index 3 plays row 3; if the current index is invalid
            // too, row 0 plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // The index is set before loading so the adapter marks the new row as current.
        playlist.setCurrentIndex(index);
        // The same track is not reloaded: a paused one resumes without preparing, a preparing or
        // playing one is left alone, and a stopped one falls through to prepare.
        if (player != null && AudioItem.areSame(item, currentItem)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
                return;
            }
            if (state == State.Playing || state == State.Preparing) {
                return;
            }
        }
        prepare(item);
    }

    private void pause() {
        // Pausing also disarms any deferred start.
        setAutoStart(false);
        if (state == State.Playing && player != null) {
            player.pause();
            setState(State.Paused);
        }
    }

    /** NEXT or PREVIOUS: moves in the held list and plays the new row. */
    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        setAutoStart(false);
        int before = playlist.getCurrentIndex();
        if (forward) {
            playlist.next(Playlist.AdvanceType.MANUAL);
        } else {
            playlist.previous();
        }
        int index = playlist.getCurrentIndex();
        // When next or previous leaves the index where it was, a loaded track keeps playing
        // untouched; only from Stopped is that same row prepared again.
        if (!playlist.isValidIndex(index) || (index == before && state != State.Stopped)) {
            return;
        }
        prepare(playlist.getItem(index));
    }

    /** Loads the item into a new player: TRACK_CHANGED, then Preparing, then Playing when ready. */
    private void prepare(AudioItem item) {
        // The old player is released first, so its late callbacks fail the mp == player checks and
        // only one player ever exists.
        releasePlayer();
        currentItem = item;
        // The title, else the uri, else "", as in the adapter's rows.
        nowPlayingText = item.title != null && !item.title.isEmpty() ? item.title : (item.uri != null ? item.uri : "");
        // TRACK_CHANGED goes out before any state change, so listeners can read the new
        // currentItem first.
        send(new Intent(BROADCAST_TRACK_CHANGED));
        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setOnSeekCompleteListener(this);
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        try {
            if (item.uri == null) {
                throw new IOException("Track without uri");
            }
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder "a" and uri "b.mp3" open the asset "a/b.mp3"; with no folder,
                // "b.mp3".
                String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                streaming = false;
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor can be closed as soon as setDataSource returns; the player
                    // keeps its own reference.
                    afd.close();
                }
            } else {
                // A file kept by the offline cache plays from there.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                File cached = cache != null && cache.isCached(item.uri) ? new File(cache.getPath(item.uri)) : null;
                // A file plays locally only when the map keeps it and it exists on disk; otherwise
                // it streams from its uri.
                streaming = cached == null || !cached.isFile();
                mp.setDataSource(streaming ? item.uri : cached.getPath());
            }
            // The player field is set before prepareAsync, so onPrepared's check matches this
            // player.
            player = mp;
            setState(State.Preparing);
            send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Before the assignment this player is only a local and must be released here; after
            // it, fail releases it through stopPlayback.
            if (player != mp) {
                mp.release();
            }
            fail(getString(R.string.error_unable_to_play, nowPlayingText));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // prepared is set before start, so hasTrack is already true when the Playing broadcast
        // goes out.
        prepared = true;
        mp.start();
        setState(State.Playing);
    }

    /** End of a track: the next row per the repeat and shuffle modes; after the last, Stopped. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (playlist != null) {
            // AUTOMATIC lets the list apply its repeat and shuffle modes; an invalid index
            // afterwards means the list is finished.
            playlist.next(Playlist.AdvanceType.AUTOMATIC);
            int index = playlist.getCurrentIndex();
            if (playlist.isValidIndex(index)) {
                prepare(playlist.getItem(index));
                return;
            }
        }
        // Clears the now-playing text by broadcast, then ends the service.
        stopPlayback(true);
        stopSelf();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(getString(R.string.error_unable_to_play, nowPlayingText));
        }
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == player) {
            // A -1 position from getPosition is sent as 0.
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, Math.max(getPosition(), 0)));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // deferred start

    private void startDeferred(String id, int index, Intent intent) {
        cancelDeferredStart();
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Without a load intent the list cannot be fetched, so the PLAY ends in an error.
        if (loadIntent == null) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        pendingPlaylistId = id;
        pendingLoadIntent = loadIntent;
        startIndex = index;
        autoStart = true;
        String title = intent.getStringExtra(EXTRA_TITLE);
        // The waiting title replaces the text only when nothing is playing, so the current track's
        // text stays while another list loads.
        if (state == State.Stopped && title != null && !title.isEmpty()) {
            nowPlayingText = title;
        }
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            // The manager's broadcast names are built from its prefix; the added category lets
            // broadcasts that carry CATEGORY_DEFAULT match.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    // A broadcast that arrives after the start was cancelled or completed is
                    // ignored.
                    if (pendingPlaylistId != null) {
                        cancelDeferredStart();
                        fail(getString(R.string.error_no_playlist));
                    }
                }
            };
            broadcaster.registerReceiver(managerReceiver, filter);
        }
        sendLoadIntent();
    }

    private void sendLoadIntent() {
        try {
            // Fires the manager's LOAD; a cancelled PendingIntent aborts the deferred start with
            // an error.
            pendingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            cancelDeferredStart();
            fail(getString(R.string.error_no_playlist));
        }
    }

    private boolean isWaitingFor(String id) {
        // Requires autoStart, so setAutoStart(false) disarms a wait even before the load answers.
        return autoStart && pendingPlaylistId != null && pendingPlaylistId.equals(id);
    }

    private void playlistLoaded(Playlist loaded) {
        if (isWaitingFor(loaded.id)) {
            // The index is taken first, and the wait is cancelled before playing, so a second load
            // of the same id does not start playback again.
            int index = startIndex;
            cancelDeferredStart();
            setPlaylist(loaded);
            play(index);
        }
    }

    private void cancelDeferredStart() {
        autoStart = false;
        pendingPlaylistId = null;
        pendingLoadIntent = null;
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // state, broadcasts, notification

    /**
     * Releases the player and goes to Stopped; with announce, also clears the now-playing text
     * by broadcast (not after an error, whose message stays the title).
     */
    private void stopPlayback(boolean announce) {
        releasePlayer();
        currentItem = null;
        // The text is cleared even without announce, but then no empty NOW_PLAYING_TEXT broadcast
        // is sent.
        nowPlayingText = "";
        setState(State.Stopped);
        if (announce) {
            send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
        }
    }

    /** Stopped first, then ERROR with the message. */
    private void fail(String message) {
        // Order matters: Stopped is broadcast first, then the error with its message, then the
        // service ends.
        stopPlayback(false);
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            MediaPlayer mp = player;
            // The field is nulled before stopping, so callbacks from this player during stop or
            // release fail the mp == player checks.
            player = null;
            prepared = false;
            try {
                // stop throws in states such as preparing; release runs either way.
                mp.stop();
            } catch (IllegalStateException e) {
                // not started or already stopped
            }
            mp.release();
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        send(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        // Every state change refreshes or drops the foreground notification.
        updateNotification();
    }

    private void send(Intent broadcast) {
        // An intent that carries a category matches only receivers whose filters list it, so
        // listeners must add CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(broadcast);
    }

    private void updateNotification() {
        if (state == State.Stopped) {
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
            return;
        }
        // Paused shows the pause icon; Preparing and Playing show the play icon.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (playlist != null && playlist.id != null) {
            // The playlist id is used as the activity class to open; SINGLE_TOP with CLEAR_TOP
            // brings back an existing screen instead of stacking a new one.
            Intent open = new Intent().setClassName(this, playlist.id)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_IMMUTABLE exists from Android M.
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, notificationId, open, flags));
        }
        Notification notification = builder.build();
        // The first state other than Stopped calls startForeground; later changes only update the
        // same notification.
        if (foreground) {
            notificationManager.notify(notificationId, notification);
        } else {
            startForeground(notificationId, notification);
            foreground = true;
        }
    }
}
