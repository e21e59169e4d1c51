/*
 * Renders one screen for inspection. ScreenHost starts the activity named by the screen property,
 * and the window is measured and laid out at 480x800 until the RecyclerView has children. The
 * window is then drawn into a PNG and its visible texts are printed. host.stop sits in finally, so
 * the host's services end even when the wait, the drawing or the writing fails.
 */
package com.lantaro.ib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the screen named by -Dscreen (default Audio616143) by its launcher entry, with the host's
 * services and the stand-in station (ScreenHost), waits for its list, renders its window to
 * target/screens/<screen>.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        String name = System.getProperty("screen", "Audio616143");
        ScreenHost host = new ScreenHost();
        try {
            // asSubclass throws at once for a named class that is not an Activity.
            Activity screen = host.start(Class.forName("com.lantaro.ib." + name).asSubclass(Activity.class)).get();
            View window = screen.getWindow().getDecorView();
            RecyclerView list = screen.findViewById(R.id.recycler);
            // Each check measures and lays out the window again, because a RecyclerView adds its
            // children only during layout.
            host.await(() -> {
                window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                window.layout(0, 0, 480, 800);
                return list.getChildCount() > 0;
            });
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File("target/screens/" + name + ".png");
            // Creates target/screens on first run; the result is ignored, since it is false when
            // the folder already exists.
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(name + " -> " + png);
            print(window);
        } finally {
            host.stop();
        }
    }

    /** Prints the text of every visible TextView, in the order of the view tree. */
    private static void print(View view) {
        // A view that is not visible hides its whole subtree, so nothing under it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; every other TextView is printed indented by two spaces, in
        // depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
