// Stand-in for the maker's common library (com.lordavia.core), which no registry serves:
// a small working replacement of the members this app calls.
package com.lordavia.core;

import android.app.Application;

/**
 * Base of the app's Application class. Holds whether ads are on; AdManager.isAdEnabled() answers
 * from it.
 */
public class BaseApplication extends Application {
    private static boolean adsEnabled = true;

    public static boolean isAdsEnabled() {
        return adsEnabled;
    }

    public void setAdsEnabled(boolean enabled) {
        adsEnabled = enabled;
    }

    /**
     * Called by the splash screen each time it starts; the library has nothing to prepare here.
     */
    public void onSplashStart() {
    }
}
