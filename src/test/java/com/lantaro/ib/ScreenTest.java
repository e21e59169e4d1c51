/*
 * Runs each test once for each of the eight screens, Audio616143 through Audio616150, loading the
 * activity class by name and building a new ScreenHost for each test, which is stopped afterwards.
 * Each test starts the screen and waits until its recycler shows four rows, or six when the
 * screen's types array has a playlist entry. It then drives the screen through clicks, options
 * items and the groups of a row's context menu, pumping the host after each so that started
 * services run. Results are read from the host's AudioService and AudioCacheService, and from
 * preferences, toasts, dialogs and started activities.
 */
package com.lantaro.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of every playlist screen, each started by its launcher entry with the host's services
 * and the stand-in station running (ScreenHost).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Rows by kind in every screen's list: an asset at 0, a remote file at 2 and a live stream at
     * 3. Row 1 is never named.
     */
    private static final int ASSET = 0, FILE = 2, STREAM = 3;

    /**
     * The {0} pattern labels each run with its screen's class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (int n = 616143; n <= 616150; n++) {
            screens.add(new Object[] {"Audio" + n});
        }
        return screens;
    }

    private final String name;
    private ScreenHost host;
    /**
     * Set to null by a test that has already destroyed its screen, so tearDown does not destroy it
     * twice.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        // The screen is closed first, then the host is stopped whether or not a screen is open.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stop();
    }

    /**
     * Finds the array named screen_track_kind by name, so each run reads its own screen's arrays.
     * A missing name gives id 0, and getStringArray then throws.
     */
    private String[] array(String kind) {
        return host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier(name + "_track_" + kind, "array", host.app.getPackageName()));
    }

    private boolean expandable() {
        // Only an exact playlist entry counts; nothing is trimmed or case-folded here.
        return Arrays.asList(array("types")).contains("playlist");
    }

    /** Starts the screen and waits for its list: two tones, the file, the stream (and the M3U's two files). */
    private void start() throws Exception {
        controller = host.start(Class.forName("com.lantaro.ib." + name).asSubclass(Activity.class));
        screen = controller.get();
        // The condition lays the list out again on each try, because the rows appear only after
        // the list loads.
        host.await(() -> rowTitles().size() == (expandable() ? 6 : 4));
    }

    private RecyclerView recycler() {
        return screen.findViewById(R.id.recycler);
    }

    private List<String> rowTitles() {
        RecyclerView recycler = recycler();
        // Measures and lays out the recycler at 480 by 4000 pixels so that every row gets a child
        // view. Without a layout pass RecyclerView has no children, and a short height would leave
        // later rows out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    private String rowText(int position) {
        return ((TextView) row(position).findViewById(android.R.id.text2)).getText().toString();
    }

    private View row(int position) {
        // Lays the list out first so the holder for the position exists; an unbound position gives
        // null and the test fails on it.
        rowTitles();
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void startShowsTheTitlesOfItsArrays() throws Exception {
        start();
        List<String> titles = rowTitles();
        // The first four rows show the first four titles in order, and an expanded list adds its
        // M3U's two tracks after them.
        assertEquals(Arrays.asList(array("titles")).subList(0, 4), titles.subList(0, 4));
        if (expandable()) {
            assertEquals(Arrays.asList("track1", "track2"), titles.subList(4, 6));
            assertTrue("the expanded list is saved", screen.getFileStreamPath(name + "_playlist.json").isFile());
            // The next start loads the saved list: the station is not asked for the M3U again.
            controller.pause().stop().destroy();
            // With the station stopped, the second start can reach six rows only from the saved
            // file.
            host.station.stop();
            start();
            assertEquals(titles, rowTitles());
        }

        // A start that names a track plays it, and only once: turning the screen keeps the track.
        controller.pause().stop().destroy();
        // AutoPlayTrack names row 0. After next moves to row 1, recreating the screen must not
        // start row 0 again, so the index stays 1.
        Intent launch = new Intent(Intent.ACTION_MAIN).setClass(host.app, screen.getClass()).putExtra("AutoPlayTrack", 0);
        controller = Robolectric.buildActivity(screen.getClass(), launch).setup();
        host.await(() -> state() == AudioService.State.Playing);
        screen = controller.get();
        click(R.id.next);
        controller.recreate();
        host.pump();
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
    }

    private String string(int id, Object... args) {
        return screen.getString(id, args);
    }

    private AudioService.State state() {
        return host.audio.getState();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    /** The item of the options menu as the action bar holds it. */
    private MenuItem option(int id) {
        // The menu is read from the support action bar's toolbar, so its items exist only once the
        // screen has built its options menu.
        Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(id);
    }

    private void choose(int id) {
        // Calls the screen's handler directly, without going through any menu view.
        screen.onOptionsItemSelected(option(id));
        host.pump();
    }

    /** Long-presses a row and chooses the item of a group from the menu the row builds. */
    private void context(int position, int group) {
        MenuItem item = offered(position, group);
        // Fails loudly when the row lacks the group, rather than selecting nothing.
        if (item == null) {
            throw new AssertionError("row " + position + " offers no group " + group);
        }
        screen.onContextItemSelected(item);
        host.pump();
    }

    /** The item of a group in the menu a row builds, or null. */
    private MenuItem offered(int position, int group) {
        // Builds the row's context menu afresh on each call and returns the first item in the
        // group.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * OK on the info dialog. Robolectric prepares a managed dialog only when it creates it, Android
     * on every show: removing it makes the next show prepare it again.
     */
    private void closeInfoDialog() {
        infoDialog().dismiss();
        screen.removeDialog(2);
    }

    private Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog that has a title_text view counts, so message dialogs and
        // dismissed dialogs give null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    private String infoText(int id) {
        return ((TextView) infoDialog().findViewById(id)).getText().toString();
    }

    private String sharedText() {
        // getNextStartedActivity also removes the intent, so each call reads the next one. A
        // chooser is unwrapped to the ACTION_SEND intent inside it.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tapPlaysAndTheControlsDriveThePlayer() throws Exception {
        start();
        row(ASSET).performClick();
        host.pump();
        assertEquals(AudioService.State.Playing, state());
        // The now-playing title must contain the tapped row's title, and the pause button replaces
        // play.
        assertTrue(((TextView) screen.findViewById(R.id.track_title)).getText().toString().contains(array("titles")[ASSET]));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, state());
        Set<Integer> shown = new HashSet<>();
        // Four samples 500 ms apart while paused must see two different visibilities, so the
        // elapsed time toggles.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            shown.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals("the elapsed time blinks", 2, shown.size());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, state());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("the blinking stops", View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, state());

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the seek bar's listener as a user drag to 1500 ms; any position from 1500 up to,
        // but not including, 1600 ms is accepted.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.pump();
        assertTrue(host.audio.getPosition() >= 1500 && host.audio.getPosition() < 1600);

        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // The test closes the screen itself and clears controller so that tearDown skips it. The
        // time view kept from before must then hold one visibility over three samples.
        controller.pause().stop().destroy();
        controller = null;
        shown.clear();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            shown.add(time.getVisibility());
        }
        assertEquals("a closed screen blinks no more", 1, shown.size());
    }

    @Test
    public void shuffleAndRepeatModesAreKeptInPreferences() throws Exception {
        start();
        // Modes are read from the preferences file named after AudioActivity and stored as enum
        // names.
        SharedPreferences prefs = screen.getSharedPreferences("com.lantaro.ib.AudioActivity", Context.MODE_PRIVATE);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Each tap on the repeat indicator steps from OFF to ONE_TRACK, then to ALL_TRACKS, then
        // back to OFF.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

        // The options items set a mode directly instead of stepping through the modes.
        choose(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        choose(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsWhatIsListenedTo() throws Exception {
        start();
        row(ASSET).performClick();
        host.pump();
        choose(R.id.share);
        String text = sharedText();
        assertTrue(text, text.startsWith("Listening to ") && text.contains(array("titles")[ASSET]));

        // Group 4 on the remote file's row shares that row, not the playing one, so its text holds
        // the row's title and its URL.
        context(FILE, 4);
        text = sharedText();
        assertTrue(text, text.startsWith("Listening to ") && text.contains(array("titles")[FILE]) && text.contains(array("files")[FILE]));
    }

    @Test
    public void stopAndGoToCurrentTrackFromTheOptionsMenu() throws Exception {
        start();
        row(ASSET).performClick();
        host.pump();
        choose(R.id.stop);
        assertEquals(AudioService.State.Stopped, state());
        // Once stopped there is no current track, so going to it only shows a toast.
        choose(R.id.goto_current_track);
        assertEquals(string(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsAnExpandableListAgainAndIsAbsentOtherwise() throws Exception {
        start();
        MenuItem refresh = option(R.id.refresh);
        if (!expandable()) {
            // A screen without a playlist entry has no refresh item.
            assertNull(refresh);
            return;
        }
        row(FILE).performClick();
        host.pump();
        Playlist playing = host.audio.getPlaylist();
        File saved = screen.getFileStreamPath(name + "_playlist.json");
        // The saved list's time is set to 0 so that the wait below can tell when the refresh has
        // written it again.
        assertTrue(saved.setLastModified(0));
        screen.onOptionsItemSelected(refresh);
        // While the refresh runs, the item's action view, the spinner, stays expanded.
        assertTrue("the spinner runs", refresh.isActionViewExpanded());
        host.await(() -> !refresh.isActionViewExpanded());
        host.await(() -> saved.lastModified() > 0);
        assertEquals(6, rowTitles().size());
        // The player takes the new list and keeps its place in it.
        assertTrue(host.audio.getPlaylist() != playing);
        assertEquals(FILE, host.audio.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, state());
    }

    @Test
    public void trackInfoShowsTheStationStatusAndTheTags() throws Exception {
        start();
        // Group 6 opens the info dialog. For the stream, the status must contain the online text
        // and the bitrate text formatted with 64.
        context(STREAM, 6);
        host.await(() -> infoDialog() != null);
        assertEquals(array("titles")[STREAM], infoText(R.id.title_text).split("\n")[0]);
        String status = infoText(R.id.shoutcast_text);
        assertTrue(status, status.contains(string(R.string.metadata_status_online)) && status.contains(string(R.string.metadata_bitrate, 64)));
        closeInfoDialog();

        // substring(5) drops the Audio prefix, so the folder name combines the full screen name
        // with its digits.
        String folder = name + "/playlist_1060642_869516_" + name.substring(5);
        AssetFileDescriptor tone = screen.getAssets().openFd(folder + "/" + array("files")[ASSET]);
        // The transform names an asset's file descriptor by its offset, so the artist registered
        // under this tone's offset is what the retriever gives the screen.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + tone.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tone Makers");
        context(ASSET, 6);
        host.await(() -> infoDialog() != null);
        assertEquals("The Tone Makers", infoText(R.id.artist_text));
        assertEquals(array("descriptions")[ASSET], infoText(R.id.description_text));

        // Turned while the asset is read: the new screen reads it again before its list is back.
        closeInfoDialog();
        // Selects the info action and recreates the screen without waiting, so the read is still
        // pending during the turn.
        screen.onContextItemSelected(offered(ASSET, 6));
        controller.recreate();
        screen = controller.get();
        // Android shows and prepares the saved dialog 3 again as it restores the screen; Robolectric
        // keeps no managed dialogs to restore.
        screen.showDialog(3);
        host.await(() -> infoDialog() != null);
        assertEquals("The Tone Makers", infoText(R.id.artist_text));
    }

    @Test
    public void aStreamWhoseStatusPageIsBadIsNotAskedAgain() throws Exception {
        start();
        host.station.stop();
        AtomicInteger asked = new AtomicInteger();
        // A server on the same address answers every path with an HTML page and counts the
        // requests. After two info requests the count must still be 1.
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        bad.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] page = "<html><body>Not a status line</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        bad.start();
        try {
            context(STREAM, 6);
            host.await(() -> infoDialog() != null);
            closeInfoDialog();
            context(STREAM, 6);
            host.await(() -> infoDialog() != null);
            assertEquals(1, asked.get());
        } finally {
            // Stopped even when an assertion fails, which frees the port for the next test's host.
            bad.stop(0);
        }
    }

    private void allowWritingSettings(boolean allowed) {
        // Sets the write-settings app op for this app's uid and package to either allowed or
        // errored.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setAsRingtoneNotificationSoundAndAlarm() throws Exception {
        // Registers a fake media store under the media authority, empties it and grants external
        // storage writing before the screen starts.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.FakeMediaStore.class, "media");
        SetRingtoneServiceTest.FakeMediaStore.rows.clear();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();

        allowWritingSettings(false);
        // With the op errored, group 2 must show the write-settings request rather than set a
        // sound.
        context(ASSET, 2);
        assertEquals(string(R.string.write_settings_permission_request), messageOf(ShadowDialog.getLatestDialog()));

        allowWritingSettings(true);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Groups 1 to 3 set the asset as ringtone, notification sound and alarm, in the order of
        // the types array. Each wait ends once that default URI is set, which must leave three
        // media store rows.
        for (int group = 1; group <= 3; group++) {
            context(ASSET, group);
            int type = types[group - 1];
            host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
        }
        assertEquals(3, SetRingtoneServiceTest.FakeMediaStore.rows.size());

        // Group 3 on the stream is refused with a toast that names the alarm sound.
        context(STREAM, 3);
        assertTrue(ShadowToast.showedToast(string(R.string.unable_to_set_live_stream, string(R.string.alarm_sound))));
    }

    private static String messageOf(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message != null ? message.getText().toString() : null;
    }

    @Test
    public void offlineDownloadPlayCancelDeleteAndRestart() throws Exception {
        start();
        String url = array("files")[FILE];
        // Group 12 downloads the remote file. Once it is downloaded, neither group 11 nor group 12
        // is offered for that row.
        context(FILE, 12);
        host.await(() -> host.cache.getItem(url).status == CacheItem.Status.DOWNLOADED);
        File file = new File(host.cache.getItemPath(url));
        assertTrue(file.isFile());
        assertNull("a kept file offers no download and play", offered(FILE, 11));
        assertNull("a kept file offers no download", offered(FILE, 12));

        // Group 19 deletes the file and drops it from the cache, after which group 11 is offered
        // again.
        context(FILE, 19);
        host.await(() -> !file.exists());
        assertFalse(host.cache.isCached(url));
        assertNotNull(offered(FILE, 11));

        // A download cancelled by group 13 right after it starts must end CANCELLED with no file
        // left.
        context(FILE, 12);
        context(FILE, 13);
        host.await(() -> host.cache.getItem(url).status == CacheItem.Status.CANCELLED);
        assertFalse(file.exists());

        // Group 11 downloads and then plays row 2 from the file, not as a stream.
        context(FILE, 11);
        host.await(() -> state() == AudioService.State.Playing);
        assertEquals(FILE, host.audio.getPlaylist().getCurrentIndex());
        assertTrue(file.isFile());
        assertFalse("the offline file plays", host.audio.isStreaming());

        // Group 18 must bring the position back from 2000 ms to under 1000 ms.
        host.audio.seekTo(2000);
        context(FILE, 18);
        assertTrue(host.audio.getPosition() < 1000);
    }

    @Test
    public void playPauseAndStopFromARowsMenu() throws Exception {
        start();
        // Groups 14, 16 and 17 on a row play, pause and stop the player.
        context(ASSET, 14);
        assertEquals(AudioService.State.Playing, state());
        context(ASSET, 16);
        assertEquals(AudioService.State.Paused, state());
        context(ASSET, 17);
        assertEquals(AudioService.State.Stopped, state());
    }

    @Test
    public void aContextActionOnARowThatIsGoneChangesNothing() throws Exception {
        start();
        // A hand-built group 4 item with no row menu behind it must start no activity and leave
        // the player stopped.
        MenuItem share = new org.robolectric.fakes.RoboMenuItem(99);
        ((org.robolectric.fakes.RoboMenuItem) share).setGroupId(4);
        screen.onContextItemSelected(share);
        host.pump();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(AudioService.State.Stopped, state());
    }

    @Test
    public void trackInfoOfAnUnreadableAssetOrOfNothingPending() throws Exception {
        start();
        // Points the adapter's asset item at an absent file; the dialog must still show exactly
        // its title and its description.
        AudioItem asset = ((AudioListAdapter) recycler().getAdapter()).getItem(ASSET);
        asset.uri = "missing.wav";
        context(ASSET, 6);
        host.await(() -> infoDialog() != null);
        assertEquals(asset.title, infoText(R.id.title_text));
        assertEquals(asset.description, infoText(R.id.description_text));
        closeInfoDialog();

        // Dialog 3 prepared with no pending item, as after a restart that lost it.
        screen.showDialog(3);
        host.pump();
        assertEquals(string(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull("dialog 3 is removed", shadowOf(screen).getDialogById(3));
    }

    @Test
    public void theCacheSyncKeepsTheKeptFlagsInStepWithTheFiles() throws Exception {
        start();
        String url = array("files")[FILE];
        context(FILE, 12);
        host.await(() -> host.cache.isCached(url));
        // Clears the kept flag while the file stays. Restarting the screen must set the flag again
        // and mark the row with MARK_OFFLINE.
        host.cache.setItemFlag(url, false);
        controller.pause().stop().restart().resume();
        host.pump();
        assertTrue("a downloaded file is kept again", host.cache.isCached(url));
        assertTrue("its row shows it", rowText(FILE).startsWith(AudioListAdapter.MARK_OFFLINE));

        // Deletes the file behind a kept flag; the next restart must drop the flag.
        assertTrue(new File(host.cache.getItemPath(url)).delete());
        controller.pause().stop().restart().resume();
        host.pump();
        assertFalse("a kept file that is gone is dropped", host.cache.isCached(url));
    }
}
