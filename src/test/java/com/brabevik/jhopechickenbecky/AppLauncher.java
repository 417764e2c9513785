/*
 * One test that drives a full app start. AppHost stands in for the system, the launcher activity
 * is built from the package's launch intent, and pumps alternate with short sleeps so that
 * background work posts its results. The test then reads the laid-out views and renders the decor
 * view to a bitmap.
 */
package com.brabevik.jhopechickenbecky;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, the host here, doing the system's part only: the launcher
 * intent's screen, the services it starts or binds, media info for MediaPlayer's stand-in. Prints
 * what the screen shows and saves it as target/screen.png.
 * Run: mvn -q -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher
{
    @Test
    public void launch() throws Exception
    {
        AppHost host = new AppHost();
        // Uses the manifest's launcher entry; if there is none, the result is null and
        // getComponent fails.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // views are laid out.
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        // Five rounds of pump plus a 100 ms sleep, then one last pump delivers anything posted
        // during the final sleep.
        for (int i = 0; i < 5; i++) {
            // AsyncTasks run on their own threads: give them a moment, then deliver what they posted
            host.pump();
            Thread.sleep(100);
        }
        host.pump();

        // Assumes the launcher screen is an AppCompatActivity with a support action bar.
        System.out.println("Toolbar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        System.out.println("Controls: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total));
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows attached to the RecyclerView are children, so rows off screen are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + i + ": " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap rejects a zero width or
        // height, so the activity must already be visible.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // target/ is relative to the working directory, which is the module root when the test
        // runs under mvn.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/screen.png");
    }

    private static String text(Activity activity, int id)
    {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id)
    {
        // The id must name a TextView inside view; otherwise the cast or the dereference throws.
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }
}
