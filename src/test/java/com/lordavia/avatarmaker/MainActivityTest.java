/*
 * Checks, under Robolectric, MainActivity's first-run disclaimer and its back-key exit prompt. The
 * disclaimer is a MyDialog that cannot be cancelled and whose message includes the email_address
 * string. It comes back as a new dialog after each pause and resume until its positive button is
 * pressed, which stores a preference flag. Its negative button finishes the activity. On the home
 * screen, back opens an AlertDialog, and the activity finishes only after that dialog's positive
 * button is clicked.
 */
package com.lordavia.avatarmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.lordavia.avatarmaker.activitys.MainActivity;
import com.lordavia.avatarmaker.view.MyDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The disclaimer until it is accepted, and back on the home screen. */
public class MainActivityTest extends AppTestSupport {

    @Test
    public void disclaimerShowsUntilAccepted() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MyDialog);
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(((TextView) dialog.findViewById(R.id.tv_message)).getText().toString().contains(app().getString(R.string.email_address)));

        controller.pause().resume();
        // A different instance after pause and resume shows the activity builds and shows the
        // disclaimer again on resume while it is unaccepted.
        assertTrue(ShadowDialog.getLatestDialog() != dialog);

        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        // Accepting stores true under "sp_show_help_msg" in the default shared preferences; false
        // is only the default used when the key is absent.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("sp_show_help_msg", false));
        Dialog accepted = ShadowDialog.getLatestDialog();
        controller.pause().resume();
        // The same instance as before means that, with the flag stored, resuming shows no new
        // disclaimer.
        assertTrue(ShadowDialog.getLatestDialog() == accepted);
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void rejectingTheDisclaimerFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnHomeAsksToExitAndConfirmFinishes() {
        MainActivity activity = startMain().get();
        // onKeyDown must report the back press as handled (true) instead of letting the activity
        // close at once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertFalse(activity.isFinishing());
        // Finishing is asserted only after idle(), so the confirm button's effect is checked once
        // queued main-thread work has run.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
