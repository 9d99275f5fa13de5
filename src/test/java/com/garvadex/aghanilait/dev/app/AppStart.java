/*
 * Launches the audio screen through Host and prints the toolbar title, then the title, description
 * and state of each row, then the player's title line and times. It then lays out the window's
 * decor view at 480 by 800 pixels, draws it into a bitmap, and saves that as a PNG. Only rows
 * attached as children of the RecyclerView are listed, so rows scrolled out of view are missing
 * from the output.
 */
package com.garvadex.aghanilait.dev.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (README): launches the audio screen under Robolectric, prints what it shows and
 * writes a screenshot to target/start.png. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio148100 activity = host.launch();
        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // getChildCount counts attached rows only, so "Track n" numbers visible rows, not playlist
        // positions.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Track " + (i + 1) + ": " + text(row, R.id.item_title) + " | "
                    + text(row, R.id.item_description) + " | " + text(row, R.id.item_state));
        }
        System.out.println("Title line: " + text(activity.getWindow().getDecorView(), R.id.track_title));
        System.out.println("Times: " + text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(activity.getWindow().getDecorView(), R.id.time_total));
        View root = activity.getWindow().getDecorView();
        // The view is measured and laid out at the bitmap's exact size before drawing, so the
        // drawing fills the 480 by 800 image.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws when the target directory doesn't exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // A view that the layout lacks prints as an empty string instead of failing the run.
        return (view != null) ? view.getText().toString() : "";
    }
}
