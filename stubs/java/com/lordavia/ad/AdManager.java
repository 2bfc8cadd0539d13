// Stand-in for the maker's ad service (com.lordavia.ad), which no registry serves: ads are off
// whenever BaseApplication.setAdsEnabled(false) was called, ad ids are empty, and every ad it
// creates shows nothing and reports that there is no ad.
package com.lordavia.ad;

import android.app.Activity;
import android.content.Context;

import com.lordavia.ad.format.BannerAd;
import com.lordavia.ad.format.NativeAd;
import com.lordavia.ad.format.SplashAd;
import com.lordavia.ad.view.AdBannerView;
import com.lordavia.core.BaseApplication;

public class AdManager {
    private static final AdManager instance = new AdManager();

    private String platform = "";

    public static AdManager getInstance() {
        return instance;
    }

    public boolean isAdEnabled() {
        return BaseApplication.isAdsEnabled();
    }

    /** No ad ever loads here, so the listener is never told of one. */
    public void addListener(AdListener listener) {
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setMaxRetry(int maxRetry) {
    }

    public void setCacheCount(int cacheCount) {
    }

    public void setRefreshInterval(int seconds) {
    }

    public void init(Context context, String defaultPlatform) {
        if (platform.isEmpty()) {
            platform = defaultPlatform;
        }
    }

    public AdChannel getChannel(String name) {
        return new AdChannel(name);
    }

    public AdChannel getDefaultChannel() {
        return new AdChannel(platform);
    }

    public int getNativeAdCount() {
        return 0;
    }

    public SplashAd createSplashAd(String platform, String adId) {
        return new SplashAd();
    }

    public SplashAd createDefaultSplashAd(String adId) {
        return new SplashAd();
    }

    public BannerAd createBanner(String platform, Activity activity, String adId) {
        return new BannerAd();
    }

    public AdBannerView createBannerView(Context context) {
        return new AdBannerView(context);
    }

    public NativeAd createNativeAd(String platform, Activity activity, String adId) {
        return new NativeAd();
    }

    public NativeAd createExpressNativeAd(String platform, Activity activity, String adId) {
        return new NativeAd();
    }

    public NativeAd createDefaultNativeAd(Activity activity, String adId) {
        return new NativeAd();
    }

    public void release() {
    }
}
