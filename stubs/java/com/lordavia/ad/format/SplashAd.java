// Stand-in for the maker's ad service (com.lordavia.ad): a splash ad that has no ad.
package com.lordavia.ad.format;

import android.app.Activity;
import android.view.ViewGroup;

public class SplashAd {
    public interface Listener {
        void onDismissed();

        void onError(String error);

        void onShown();

        void onClicked();
    }

    private Listener listener;

    public void setDisplayMode(int mode) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Shows nothing and tells the listener there is no ad. */
    public void show(Activity activity, ViewGroup container) {
        if (listener != null) {
            listener.onError("no ad");
        }
    }

    public boolean isLoaded() {
        return false;
    }
}
