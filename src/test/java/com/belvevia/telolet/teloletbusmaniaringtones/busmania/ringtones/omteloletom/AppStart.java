/*
 * Runs as a Robolectric entry point rather than as a check. It resolves the launcher activity from
 * the package manager and builds it through its lifecycle. It can then follow a list click into
 * the screen named by -Dscreen. Finally it prints the visible texts and renders the decor view
 * into a PNG file.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the manifest's launcher activity in Robolectric as Android
 * would, then, with -Dscreen=AudioNNNNNN, chooses that screen on it; prints the texts that show
 * and saves a picture of the last screen as target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // The launch intent comes from the manifest's launcher entry, so the class that starts is
        // whatever the manifest declares.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // With the empty default, only the launcher screen is printed and drawn.
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            ListView list = findList(activity.getWindow().getDecorView());
            // Row i is matched against MainActivity.SCREENS[i], so the list's rows must follow the
            // SCREENS order. When no name matches, no click happens and the null check below
            // reports it.
            for (int i = 0; i < list.getCount(); i++) {
                if (MainActivity.SCREENS[i].getSimpleName().equals(screen)) {
                    list.performItemClick(list.getChildAt(i), i, i);
                }
            }
            // Robolectric records the intent the click passed to startActivity but does not start
            // that activity, so it is built by hand below.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started == null) {
                throw new IllegalArgumentException("No screen " + screen + " on the main screen");
            }
            activity = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
                    .setup().get();
            host.settle();
        }
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and draw paints the whole view tree
        // into it; native graphics mode makes these real pixels.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path resolves against the working directory, and the target folder must already
        // exist, because FileOutputStream does not create folders.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + file.getAbsolutePath());
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null when there is
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone hides its whole subtree, so the walk stops there. Only
        // non-empty texts are printed, in depth-first order, and these include Buttons because
        // Button extends TextView.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
