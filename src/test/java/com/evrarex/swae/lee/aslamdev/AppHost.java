/*
 * Runs as a single JUnit test. It resolves the activity class from a system property and builds
 * the activity through setup. It then drains the started services, and measures, lays out and
 * draws the decor view into a bitmap before reading the track list.
 */
package com.evrarex.swae.lee.aslamdev;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs a launcher activity in Robolectric, the app's host here, with the services it
 * starts, writes what the screen shows to target/screen.png and prints the visible track titles.
 * Run it as the README says; -Dactivity=Audioplayer_1612934453_1faa732424 starts the older screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "Audioplayer_1612934787_7111bca3ed");
        // The name is resolved in this package; a class that is not an Activity fails with
        // ClassCastException.
        Class<? extends Activity> activityClass =
                Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
        ServiceHost host = new ServiceHost();
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        host.runAll();

        View screen = activity.getWindow().getDecorView();
        // The view is measured and laid out at its current size with EXACTLY specs, so the view
        // tree is positioned before draw.
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target must already exist.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        RecyclerView tracks = (RecyclerView) activity.findViewById(R.id.track_list);
        System.out.println(activity.getTitle() + ": " + tracks.getChildCount() + " tracks shown");
        // getChildCount counts only the rows attached to the RecyclerView, so titles off screen
        // are not printed; each row needs a TextView with id track_title.
        for (int i = 0; i < tracks.getChildCount(); i++) {
            System.out.println("  " + ((TextView) tracks.getChildAt(i).findViewById(R.id.track_title)).getText());
        }
    }
}
