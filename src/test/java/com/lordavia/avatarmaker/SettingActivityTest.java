/*
 * Tests SettingActivity's rows. Rating, the pro version and more apps each start an intent with a
 * fixed market URI. The disclaimer row shows a dialog whose negative button opens a chooser
 * wrapping an ACTION_SENDTO mail intent to the email_address string. The second test sets
 * different channels through ChannelSettings.init and checks which rows are shown.
 */
package com.lordavia.avatarmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.lordavia.avatarmaker.activitys.SettingActivity;
import com.lordavia.core.channel.ChannelSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen. */
public class SettingActivityTest extends AppTestSupport {

    @Test
    public void rateDisclaimerProAndMoreApps() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.findViewById(R.id.tv_rate).performClick();
        // The rating target is this app's own package.
        assertEquals("market://details?id=com.lordavia.avatarmaker", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.tv_down_pro).performClick();
        assertEquals("market://details?id=com.lordavia.emojiavatarmaker.pro", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.tv_more_apps).performClick();
        assertEquals("market://search?q=pub:QQKite", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.tv_disclaimer).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // In this dialog the negative button starts an email rather than only closing.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real mail intent as its EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:" + activity.getString(R.string.email_address), email.getDataString());
    }

    @Test
    public void proAndMoreAppsShowByChannel() {
        // With the channel the test starts with, both rows are shown.
        assertEquals(View.VISIBLE, visibility(R.id.downProLayout));
        assertEquals(View.VISIBLE, visibility(R.id.moreAppsLayout));

        // ChannelSettings.init changes static settings, and each visibility() call builds a new
        // activity, so the rows reflect the channel set just before.
        ChannelSettings.init("google_play_paid", "admob");
        assertEquals(View.GONE, visibility(R.id.downProLayout));
        assertEquals(View.VISIBLE, visibility(R.id.moreAppsLayout));

        ChannelSettings.init("xiaomi_free", "xiaomi");
        assertEquals(View.GONE, visibility(R.id.downProLayout));
        assertEquals(View.GONE, visibility(R.id.moreAppsLayout));
    }

    /**
     * Builds and sets up a new SettingActivity for each lookup, so changes made by
     * ChannelSettings.init are seen.
     */
    private static int visibility(int id) {
        return Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(id).getVisibility();
    }
}
