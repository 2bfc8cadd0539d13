/*
 * A standalone entry point that runs the Walk test through JUnit and turns its outcome into the
 * process exit status. Walk boots the app under Robolectric, follows the launcher activity through
 * its permission request to the activity it starts, accepts the disclaimer dialog, and saves three
 * screens through screen. screen idles the main looper before it draws each one. main creates the
 * shared screens folder before the test writes into it.
 */
package com.lordavia.avatarmaker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the app under Robolectric, its Android host here, as Android starts it: the
 * manifest's Application, then its launcher activity; the user grants the permissions asked for
 * and accepts the disclaimer. Prints each screen reached and writes a PNG of it to target/screens/.
 * Run with: mvn -q test-compile exec:exec@start
 */
public class AppStart {
    /**
     * A relative path, so it resolves against the JVM's working directory; FileOutputStream cannot
     * create missing folders, so main must make it first.
     */
    static final File screens = new File("target/screens");

    public static void main(String[] args) {
        screens.mkdirs();
        // runClasses adds no listener that prints, so failures show only through the lines below.
        Result result = JUnitCore.runClasses(Walk.class);
        result.getFailures().forEach(failure -> System.out.println("start failed: " + failure.getTrace()));
        // Exit code 1 on any failure makes a calling build step fail.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The xhdpi qualifier fixes the density at 2, so the 360x640 dp screen is drawn at that
     * density.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Walk {
        @Test
        public void walk() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("application: " + app.getClass().getName());
            // The launcher is read from the manifest's launch intent rather than named in code; a
            // manifest without one gives a null intent and a NullPointerException on the next
            // line.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, post-create, resume and visible, so the splash is laid
            // out before its screenshot.
            Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
            screen(splash, "1-splash", splash.getWindow().getDecorView());

            // The permissions come from the splash's last request, so it must have asked by now;
            // they are granted in the shadow app and also passed to the callback, so later checks
            // pass as well as the result handler.
            String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
            shadowOf(app).grantPermissions(asked);
            // These two are granted without a request, so later checks made for them pass.
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
            int[] granted = new int[asked.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            // Delivers the result as the system would after the user allows; granted holds one
            // entry per asked permission, as the callback expects.
            splash.onRequestPermissionsResult(1024, asked, granted);
            // Advances the main looper's clock by two seconds, so work the splash posted with a
            // delay runs before the next started activity is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

            // Robolectric records started activities instead of launching them, so the next one is
            // built by hand from the recorded intent.
            Intent next = shadowOf(splash).getNextStartedActivity();
            Class<? extends Activity> mainClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity main = Robolectric.buildActivity(mainClass, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // getLatestDialog gives the most recently shown dialog, so the disclaimer must be the
            // last one shown after main's setup and idle.
            Dialog disclaimer = ShadowDialog.getLatestDialog();
            screen(main, "2-disclaimer", disclaimer.getWindow().getDecorView());
            // The positive button accepts the disclaimer; idling lets the dismissal finish before
            // the home screen is drawn.
            disclaimer.findViewById(R.id.btn_positive).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            screen(main, "3-home", main.getWindow().getDecorView());
        }

        /**
         * Draws the view into a bitmap of its laid-out size; a view with width or height 0 makes
         * createBitmap throw. PNG is lossless, so the quality of 100 has no effect.
         */
        private static void screen(Activity activity, String name, View view) throws Exception {
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File file = new File(screens, name + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen reached: " + activity.getClass().getSimpleName() + " (" + name + ") -> " + file);
        }
    }
}
