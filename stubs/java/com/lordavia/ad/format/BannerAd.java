// Stand-in for the maker's ad service (com.lordavia.ad): a banner that has no ad.
package com.lordavia.ad.format;

import android.view.ViewGroup;

public class BannerAd {
    /** Adds nothing to the container. */
    public void load(ViewGroup container) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
