/*
 * Base for the app's Robolectric tests: each subclass runs under the same runner and screen size
 * and uses these static helpers to grant permissions, drain the main looper, start MainActivity as
 * a returning user and tap list items.
 */
package com.lordavia.avatarmaker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lordavia.avatarmaker.activitys.MainActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * Runs the app as Android does (MyApp from the manifest) on a phone-sized screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTestSupport {

    protected static Application app() {
        // The application Robolectric built from the manifest for the current test.
        return RuntimeEnvironment.getApplication();
    }

    protected static void grantAll() {
        // Grants all four permissions up front, so checks for them pass without a request.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    protected static void idle() {
        // Runs only the tasks already due on the main looper; the clock does not move, so delayed
        // posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs background tasks and the main looper until both are quiet. */
    protected static void idleTasks() {
        // Twenty rounds of a 20 ms real sleep, which lets pool threads finish, then 10 ms of
        // looper time so the results they posted run: about 400 ms of wall time in all, and work
        // that takes longer is not waited for.
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** MainActivity with the disclaimer accepted before, as a returning user sees it. */
    protected static ActivityController<MainActivity> startMain() {
        // commit writes synchronously, so the value is stored before setup's create reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("sp_show_help_msg", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Lays the list out, then taps (or long-presses) its item at the position. */
    protected static void clickItem(RecyclerView list, int position, boolean longPress) {
        // Gives posted adapter and layout work 100 ms of looper time first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The list is measured and laid out at least 600 pixels tall; with no height no view
        // holders exist, so a position outside the laid-out rows gets a null holder and itemView
        // throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(list.getHeight(), 600), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getTop() + Math.max(list.getHeight(), 600));
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        if (longPress) {
            item.performLongClick();
        } else {
            item.performClick();
        }
        // Runs whatever the click posted to the main looper.
        idle();
    }
}
