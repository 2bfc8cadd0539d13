// Stand-in for the maker's ad service (com.lordavia.ad): no ad ids are configured.
package com.lordavia.ad;

/**
 * Ad ids of one ad platform, by place in the app.
 */
public class AdChannel {
    AdChannel(String name) {
    }

    public String getAdId(String place) {
        return "";
    }

    public String getSplashAdId() {
        return getAdId("splash");
    }

    public String getNativeAdId() {
        return getAdId("native");
    }

    public String getBannerId() {
        return getAdId("banner");
    }
}
