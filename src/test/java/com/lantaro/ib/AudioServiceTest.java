/*
 * Drives AudioService with start intents and direct calls under Robolectric's paused main looper.
 * Every broadcast the screens listen for is recorded in events. Because every source lasts one
 * second, idling the looper for a given time plays through a known number of tracks. setUp builds
 * the fixed playlist the way a screen does and installs it before any command. Each command starts
 * the service with a rising startId and then idles, so the broadcasts it caused are already in
 * events when the test reads them.
 */
package com.lantaro.ib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** AudioService driven by the screens' intents, seen through the broadcasts the screens read. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.lantaro.ib.audio.action.";
    private static final String BROADCAST = "com.lantaro.ib.broadcast.";
    private static final String EXTRA = "com.lantaro.ib.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Broadcasts as "ACTION" or "ACTION:extra" (state, text, position or message). */
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Each command takes the next id, so no two starts share one.
     */
    private int startId;

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Before
    public void setUp() {
        // Every source lasts one second and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The screens' filter (Audio616143.onStart).
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent matches only if all of its categories are in the filter, so this lets through
        // broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The shared prefix is stripped, so events read e.g. STATE_CHANGED.
                String name = intent.getAction().substring(BROADCAST.length());
                // STATE is read first as the value for any action not handled below. TRACK_CHANGED
                // falls through and is recorded bare because it carries no STATE.
                String value = intent.getStringExtra(EXTRA + "STATE");
                if (name.equals("STATE_CHANGED")) {
                    // The round trip through valueOf makes a state name outside AudioService.State
                    // throw inside the test.
                    value = AudioService.State.valueOf(value).name();
                } else if (name.equals("NOW_PLAYING_TEXT_CHANGED")) {
                    value = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                } else if (name.equals("POSITION_CHANGED")) {
                    // -1 marks a missing SEEK_POSITION.
                    value = String.valueOf(intent.getIntExtra(EXTRA + "SEEK_POSITION", -1));
                } else if (name.equals("ERROR")) {
                    value = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                }
                // A null value gives the bare action. An empty text gives "NAME:", as
                // NOW_PLAYING_TEXT_CHANGED does after a stop.
                events.add(value == null ? name : name + ":" + value);
            }
        }, filter);

        playlist = list("Audio616143");
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    /** A screen's fixed list, built as the screen builds it (Audio616143.onCreate). */
    private Playlist list(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // substring(9) of "Audio616143" is "43", so the folder becomes
        // Audio616143/playlist_1060642_869516_616143.
        expander.folder = screen + "/playlist_1060642_869516_6161" + screen.substring(9);
        android.content.res.Resources res = app.getResources();
        // Array ids are looked up by name; getIdentifier gives 0 for a name the package lacks.
        expander.withTracks(app, res.getIdentifier(screen + "_track_files", "array", app.getPackageName()),
                res.getIdentifier(screen + "_track_titles", "array", app.getPackageName()),
                res.getIdentifier(screen + "_track_descriptions", "array", app.getPackageName()),
                res.getIdentifier(screen + "_track_types", "array", app.getPackageName()));
        // The same form as the PLAYLIST_ID extra used in playOfAnotherListLoadsItFirst.
        expander.id = "com.lantaro.ib." + screen;
        return expander.build();
    }

    private void command(String action, int trackIndex) {
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        // A negative index sends a bare action (PAUSE, NEXT, STOP). Otherwise the index goes along
        // with PLAYER_TYPE 0.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex).putExtra(EXTRA + "PLAYER_TYPE", 0);
        }
        // startCommand calls onStartCommand directly; the idle after it delivers what the service
        // posted to the main looper.
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(getMainLooper()).idle();
    }

    private void playFor(long millis) {
        // idleFor advances the paused looper's clock, so a one-second track ends after 1000 ms of
        // it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> lastEvents(int n) {
        // A view of the tail of events, read by callers before events changes again.
        return events.subList(events.size() - n, events.size());
    }

    @Test
    public void playStartsTheTrackAndTellsTheScreens() {
        service.startIndex = 0;
        service.setAutoStart(false);
        command("PLAY", 2);

        // TRACK_CHANGED comes first, then Preparing, then the title. Playing follows once the
        // zero-delay prepare finishes.
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED:Preparing",
                "NOW_PLAYING_TEXT_CHANGED:Dawn remote file", "STATE_CHANGED:Playing"), events);
        assertTrue(service.isPlaying() && service.hasTrack() && service.isStreaming());
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, playlist.playerState);
        assertEquals("Dawn remote file", service.getNowPlayingText());
        // 1000 comes from the MediaInfoProvider set in setUp.
        assertEquals(1000, service.getDuration());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.lantaro.ib.Audio616143", opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
        // The notification reopens the screen marked as coming from it, without asking it to
        // autoplay.
        assertFalse(opens.hasExtra("AutoPlayTrack"));

        // A seek is reported as a POSITION_CHANGED broadcast carrying the new position.
        service.seekTo(400);
        shadowOf(getMainLooper()).idle();
        assertEquals("POSITION_CHANGED:400", events.get(events.size() - 1));
    }

    @Test
    public void playsToTheEndOfTheListUnderEachRepeatMode() {
        command("PLAY", 0);
        // At one second a track, 4500 ms runs past the end of the list. The four TRACK_CHANGED
        // events are tracks 0 to 3. After them the list stops, the index goes to -1 and the
        // foreground notification is removed.
        playFor(4500);
        assertEquals(4, Collections.frequency(events, "TRACK_CHANGED"));
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "NOW_PLAYING_TEXT_CHANGED:"), lastEvents(2));
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(shadowOf(service).isForegroundStopped());

        events.clear();
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command("PLAY", 3);
        // From the last track, index 3, ALL_TRACKS wraps to 0 after 1 s; 1500 ms gives the two
        // changes, to 3 and then to 0.
        playFor(1500);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(2, Collections.frequency(events, "TRACK_CHANGED"));

        events.clear();
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays track 0; 2000 ms gives two more changes, both to the same item.
        playFor(2000);
        assertEquals(0, playlist.getCurrentIndex());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(2, Collections.frequency(events, "TRACK_CHANGED"));
    }

    @Test
    public void pauseKeepsThePositionAndPlayResumes() {
        command("PLAY", 1);
        // After 300 ms of play the position is taken, and it must not move during 2000 ms of
        // pause.
        playFor(300);
        command("PAUSE", -1);
        assertTrue(service.isPaused());
        assertEquals("STATE_CHANGED:Paused", events.get(events.size() - 1));
        int position = service.getPosition();
        playFor(2000);
        assertEquals(position, service.getPosition());

        // PLAY of the paused track resumes it, with no second TRACK_CHANGED and a position that
        // keeps growing.
        command("PLAY", 1);
        assertEquals("STATE_CHANGED:Playing", events.get(events.size() - 1));
        assertEquals(1, Collections.frequency(events, "TRACK_CHANGED"));
        playFor(100);
        assertTrue(service.getPosition() > position);
    }

    @Test
    public void nextAndPreviousMoveInTheListAndPlay() {
        command("PLAY", 0);
        events.clear();
        // NEXT produces the same event sequence as a PLAY of index 1.
        command("NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED:Preparing",
                "NOW_PLAYING_TEXT_CHANGED:Dawn tone two", "STATE_CHANGED:Playing"), events);

        command("PREVIOUS", -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(0), service.getCurrentItem());
    }

    @Test
    public void stopReleasesThePlayer() {
        command("PLAY", 0);
        events.clear();
        // STOP clears the track. Position and duration read -1, and the service leaves the
        // foreground and stops itself.
        command("STOP", -1);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "NOW_PLAYING_TEXT_CHANGED:"), events);
        assertTrue(service.isStopped() && !service.hasTrack() && !service.isStreaming());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // A seek after the stop has no player to act on and must return without throwing.
        service.seekTo(100);
    }

    @Test
    public void anUnplayableTrackStopsThenReportsTheError() {
        // A one-track list whose asset file cannot be opened, so the play fails before any
        // Preparing.
        Playlist broken = new Playlist.PlaylistExpander("com.lantaro.ib.Audio616143", "Audio616143")
                .expand(new String[] {"missing.wav"}, new String[] {"Lost tone"}, null, new String[] {"asset"})
                .build();
        service.setPlaylist(broken);
        command("PLAY", 0);
        // The error comes after Stopped and names the track's title.
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED:Stopped", "ERROR:Unable to play Lost tone"), events);
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAnotherListLoadsItFirst() {
        // A PLAY for a list that is not loaded yet. The service sends the PendingIntent's load
        // intent, shows the title from TITLE, and stays Stopped until the list arrives.
        Intent load = Audio616145_PlaylistManager.createLoadIntent(app, "Audio616145_playlist.json");
        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "com.lantaro.ib.Audio616145")
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", "com.lantaro.ib.Audio616145.PlaylistManager.")
                .putExtra(EXTRA + "TITLE", "Meadow tone two")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, NotificationIds.nextId(), load, 0));
        controller.withIntent(play).startCommand(0, ++startId);
        shadowOf(getMainLooper()).idle();
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertEquals("Meadow tone two", service.getNowPlayingText());
        assertTrue(service.isStopped());

        Playlist loaded = list("Audio616145");
        // onPlaylistLoaded is static; the waiting service takes the list and plays index 1 from
        // the held intent.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());

        // The manager could not load the list: Stopped, then the error.
        service.setPlaylist(playlist);
        controller.withIntent(play).startCommand(0, ++startId);
        // PLAYLIST_NOT_LOADED under the prefix the PLAY carried ends the wait with Stopped and
        // then ERROR. The onPlaylistLoaded that follows is ignored, so the list set before stays.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.lantaro.ib.Audio616145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(getMainLooper()).idle();
        assertEquals("STATE_CHANGED:Stopped", lastEvents(2).get(0));
        assertTrue(lastEvents(1).get(0).startsWith("ERROR:"));
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
    }
}
