/*
 * Runs SetRingtoneService under Robolectric against an in-memory MediaStore provider and checks
 * what it leaves behind: the audio row and its file, the system sound setting, the local
 * broadcasts it sends and the latest toast. Each test builds an AudioItem, passes it through run,
 * which handles the intent on the test thread and then drains the main looper, and only then reads
 * the shared state. setUp must run first, because FakeMediaStore.rows is static and the broadcast
 * receiver is registered there.
 */
package com.lantaro.ib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** MediaStore's audio table: rows by id, each row's file in the app's cache dir. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static, so every provider instance Robolectric creates sees the same rows; setUp clears
         * it so each test starts with no ids in use.
         */
        static final Map<Long, ContentValues> rows = new HashMap<>();

        static File file(Uri uri) {
            // The row's file lives in the app cache directory as "media-<id>", so the test can
            // read back what the service wrote through openFile.
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), "media-" + ContentUris.parseId(uri));
        }

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Ids come from the current row count, so the first insert after setUp always gets id
            // 1, which the first test reads back as row 1L and as ".../media/1".
            long id = rows.size() + 1;
            rows.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(uri, id);
        }
        @Override public String getType(Uri uri) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string (for example "w" or "r") is turned into ParcelFileDescriptor flags,
            // and the file behind the id is opened directly.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
            // The new values are merged into the stored row; an id with no row makes rows.get
            // return null, so putAll throws NullPointerException.
            rows.get(ContentUris.parseId(uri)).putAll(values);
            return 1;
        }
        @Override public int delete(Uri uri, String where, String[] args) {
            // Reports 1 only when a row was actually removed, so deleting an unknown id gives 0.
            return rows.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
        }
        /**
         * Every query gets a null cursor.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        FakeMediaStore.rows.clear();
        // Registered under the "media" authority, so resolver calls on MediaStore URIs reach this
        // provider.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        IntentFilter filter = new IntentFilter("com.lantaro.ib.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.lantaro.ib.SetRingtoneService.ERROR");
        // Records the action of each RINGTONE_SET or ERROR broadcast in arrival order; the tests
        // compare the whole list, so a second or missing broadcast fails them.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Registering null under the cache file name removes the cache that the first test set up,
        // so it does not leak into later tests.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private void run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.lantaro.ib.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.lantaro.ib.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.lantaro.ib.SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent is called directly, so the service's work finishes on the test thread
        // before the asserts run.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Local broadcasts and toasts are delivered through the main looper; without idling it,
        // broadcasts stays empty and no toast is recorded.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cachedDownloadBecomesTheDefaultNotificationSound() throws Exception {
        String url = "http://127.0.0.1:9/media/track1.wav";
        // The URL is marked as already cached and its file is written below, so the service has to
        // take the audio from the cache.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFilename(url, "track1.wav");
        cache.setCached(url, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        File cached = new File(cache.getPath(url));
        cached.getParentFile().mkdirs();
        // These bytes only need to come back unchanged in the provider's file.
        byte[] audio = { 'R', 'I', 'F', 'F', 1, 2, 3 };
        Files.write(cached.toPath(), audio);

        run(new AudioItem(url, "Remote tone", null, AudioItem.Type.REMOTE_FILE), "", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(1, FakeMediaStore.rows.size());
        ContentValues row = FakeMediaStore.rows.get(1L);
        assertEquals(Boolean.TRUE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(Boolean.FALSE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("Notifications", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // IS_PENDING must be 0 by the end, so the row was released after its file was written.
        assertEquals(Integer.valueOf(0), row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        Uri inserted = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        assertArrayEquals(audio, Files.readAllBytes(FakeMediaStore.file(inserted).toPath()));
        String setting = Settings.System.getString(context.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
        // The setting is only checked for ending in the inserted row's URI, so any prefix before
        // ".../media/1" passes.
        assertTrue(setting, setting.endsWith("media/external/audio/media/1"));
        assertEquals("[com.lantaro.ib.SetRingtoneService.RINGTONE_SET]", broadcasts.toString());
        assertEquals("Remote tone is now the notification sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingAssetLeavesNothingBehindAndReportsAnError() {
        run(new AudioItem("no_such_tone.wav", "Gone", null, AudioItem.Type.ASSET),
                "Audio616143/playlist_1060642_869516_616143", RingtoneManager.TYPE_RINGTONE);

        // A missing asset must leave no row, because rows stays empty even if one was inserted and
        // then deleted, and it must leave the ringtone setting unset.
        assertTrue(FakeMediaStore.rows.isEmpty());
        assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE));
        assertEquals("[com.lantaro.ib.SetRingtoneService.ERROR]", broadcasts.toString());
        assertEquals("Unable to set the ringtone.", ShadowToast.getTextOfLatestToast());
    }
}
