package com.lantaro.ib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.lantaro.ib.stubs.Station;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for a screen under Robolectric, as Android would: runs every service the
 * app starts (each class one instance, its onStartCommand called with the intent, so IntentServices
 * work on their own thread), hands the playback and cache binders to the screens' bindService calls,
 * and runs the stand-in station on 127.0.0.1:8089 that the playlists name. Used by the screen tests
 * and by Launch.
 */
final class ScreenHost {

    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final Station station;
    final AudioService audio;
    final AudioCacheService cache;

    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    ScreenHost() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        station = Station.start(Station.DEFAULT_PORT, new File("stubs/station/media"));
        audio = (AudioService) controller(AudioService.class).get();
        cache = (AudioCacheService) controller(AudioCacheService.class).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Starts a screen by its launcher entry and lets it settle. */
    <A extends Activity> ActivityController<A> start(Class<A> screen) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        ActivityController<A> controller = Robolectric.buildActivity(screen, launch).setup();
        pump();
        return controller;
    }

    private ServiceController<? extends Service> controller(Class<?> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type.asSubclass(Service.class)).create();
            services.put(type, controller);
        }
        return controller;
    }

    /** Runs the services started so far and the main looper, until nothing is left to do. */
    void pump() {
        Intent previous = null;
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric lists each bindService intent among the started ones: a bind of the
            // cache (no action) or of an intent just started is not a start.
            boolean bind = intent == previous
                    || intent.getAction() == null && AudioCacheService.class.getName().equals(intent.getComponent().getClassName());
            previous = intent;
            if (bind) {
                continue;
            }
            try {
                Service service = controller(Class.forName(intent.getComponent().getClassName())).get();
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Pumps until the condition holds, for work that runs on the services' own threads. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void stop() {
        station.stop();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        AudioCacheService.registerCache("audio_cache.dat", null);
    }
}
