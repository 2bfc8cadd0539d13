/*
 * Tests app start-up. AdManager reports ads disabled, and SplashActivity requests two permissions
 * with request code 1024 during setup, then picks its next step from the result. With both granted
 * it starts MainActivity after about two seconds of main-looper time and finishes. With both
 * denied and no rationale to show, it opens the app's system settings page and finishes. With a
 * rationale allowed, it starts MainActivity without going through settings.
 */
package com.lordavia.avatarmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.lordavia.ad.AdManager;
import com.lordavia.avatarmaker.activitys.MainActivity;
import com.lordavia.avatarmaker.activitys.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** MyApp, then the splash screen's permissions and its way on. */
public class StartTest extends AppTestSupport {
    /**
     * The permissions the splash asks for, in the order their results are passed to
     * onRequestPermissionsResult.
     */
    private static final String[] ASKED = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void allGrantedGoesToMainAfterTwoSecondsWithoutAds() {
        assertFalse(AdManager.getInstance().isAdEnabled());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(1024, shadowOf(splash).getLastRequestedPermission().requestCode);
        assertEquals(2, shadowOf(splash).getLastRequestedPermission().requestedPermissions.length);
        // Clears any activity started during setup, so the check after the grant sees only later
        // starts.
        shadowOf(splash).getNextStartedActivity();

        grantAll();
        splash.onRequestPermissionsResult(1024, ASKED, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // idleFor moves the main looper's clock forward and runs messages that fall due. Nothing
        // is started at 1.9 s, but something is by 2.1 s, which places the delay between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deniedWithoutRationaleOpensAppSettings() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No rationale flag is set, so the shadow reports no rationale to show. Denial is then
        // handled as final, and the splash sends the user to settings.
        splash.onRequestPermissionsResult(1024, ASKED, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deniedWithRationaleGoesToMain() {
        // With a rationale allowed for both permissions, a denial is not treated as final, and the
        // splash goes on to MainActivity.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onRequestPermissionsResult(1024, ASKED, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
