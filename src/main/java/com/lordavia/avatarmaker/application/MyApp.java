/*
 * Application startup that sets up the channel settings, then the shared ad manager with its
 * listener and options, then the image filter tools.
 */
package com.lordavia.avatarmaker.application;

import com.lordavia.ad.AdListener;
import com.lordavia.ad.AdManager;
import com.lordavia.avatarmaker.utils.GPUImageFilterTools;
import com.lordavia.core.BaseApplication;
import com.lordavia.core.channel.ChannelSettings;

public class MyApp extends BaseApplication {
    @Override
    public void onCreate(){
        super.onCreate();
        // The channel settings are set up first, because every later getInstance call here and in
        // setupAds reads them.
        ChannelSettings.init("google_play_free", "facebook");
        if (!ChannelSettings.getInstance().isPaid() && !ChannelSettings.getInstance().isSubscribed()) {
            setAdsEnabled(false);
        }
        AdManager.getInstance().addListener(new AdListener());
        setupAds();
        GPUImageFilterTools.init(this);
    }

    /**
     * Picks the ad platform from the channel settings; the first enabled one in this order wins,
     * and if none is enabled no platform is set. The retry, cache and refresh options are set
     * before init, which runs last.
     */
    private void setupAds() {
        if (ChannelSettings.getInstance().isAdmobEnabled()) {
            AdManager.getInstance().setPlatform("admob");
        } else if (ChannelSettings.getInstance().isQqEnabled()) {
            AdManager.getInstance().setPlatform("qq");
        } else if (ChannelSettings.getInstance().isOppoEnabled()) {
            AdManager.getInstance().setPlatform("oppo");
        } else if (ChannelSettings.getInstance().isXiaomiEnabled()) {
            AdManager.getInstance().setPlatform("xiaomi");
        }

        AdManager adManager = AdManager.getInstance();
        adManager.setMaxRetry(7);
        adManager.setCacheCount(ChannelSettings.getInstance().getCacheCount());
        adManager.setRefreshInterval(15);
        adManager.init(getApplicationContext(), "facebook");
    }

}
