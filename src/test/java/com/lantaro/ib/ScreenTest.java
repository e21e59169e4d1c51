package com.lantaro.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The jobs of every playlist screen, each started by its launcher entry with the host's services
 * and the stand-in station running (ScreenHost).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    private static final int ASSET = 0, FILE = 2, STREAM = 3;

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
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stop();
    }

    private String[] array(String kind) {
        return host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier(name + "_track_" + kind, "array", host.app.getPackageName()));
    }

    private boolean expandable() {
        return Arrays.asList(array("types")).contains("playlist");
    }

    /** Starts the screen and waits for its list: two tones, the file, the stream (and the M3U's two files). */
    private void start() throws Exception {
        controller = host.start(Class.forName("com.lantaro.ib." + name).asSubclass(Activity.class));
        screen = controller.get();
        host.await(() -> rowTitles().size() == (expandable() ? 6 : 4));
    }

    private RecyclerView recycler() {
        return screen.findViewById(R.id.recycler);
    }

    private List<String> rowTitles() {
        RecyclerView recycler = recycler();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    private View row(int position) {
        rowTitles();
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void startShowsTheTitlesOfItsArrays() throws Exception {
        start();
        List<String> titles = rowTitles();
        assertEquals(Arrays.asList(array("titles")).subList(0, 4), titles.subList(0, 4));
        if (expandable()) {
            assertEquals(Arrays.asList("track1", "track2"), titles.subList(4, 6));
        }
    }
}
