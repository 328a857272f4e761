/*
 * Walks the app's launch chain. Starting from SplashActivity with a launcher intent, each step
 * builds and fully sets up one activity and dumps it. It then follows the intent that activity
 * started, stopping when none was started or after six screens. show prints the class name and
 * whether the activity finished during setup. It lists the shown non-empty texts depth first and
 * draws the decor view into a PNG under target/.
 */
package com.syvavan.applockandvault;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part, and no more: Robolectric builds MainApplication, launches the launcher activity,
 * follows each activity it starts, prints each screen's visible texts and writes a PNG of each
 * screen under target/. Run it with the README's start command (it is not one of the tests).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Class<? extends Activity> screen = SplashActivity.class;
        for (int step = 1; screen != null && step <= 6; step++) {
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            show(step, activity);
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
            // The started intent also becomes the next built activity's intent, so its extras
            // reach that screen.
            screen = intent == null ? null : Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        }
    }

    private static void show(int step, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + step + ": " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finished at once)" : ""));
        printTexts(root);
        // Before a layout pass the decor view can measure 0 by 0, which createBitmap rejects, so
        // 480 by 800 is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 480, height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream does not create
        // directories.
        File png = new File("target", "screen-" + step + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + png.getPath());
    }

    private static void printTexts(View view) {
        // Hidden views are skipped with their whole subtree, since isShown is false under any
        // ancestor that is not visible.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
