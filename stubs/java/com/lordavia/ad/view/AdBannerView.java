// Stand-in for the maker's ad service (com.lordavia.ad): a banner view that stays empty.
package com.lordavia.ad.view;

import android.content.Context;
import android.widget.FrameLayout;

public class AdBannerView extends FrameLayout {
    public AdBannerView(Context context) {
        super(context);
    }

    public void loadAd(String adId) {
    }

    public void resume() {
    }

    public void release() {
    }
}
