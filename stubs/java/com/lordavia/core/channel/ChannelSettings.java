// Stand-in for the maker's common library (com.lordavia.core), which no registry serves:
// every answer comes from the channel and ad platform given to init.
package com.lordavia.core.channel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Build channel (for example "google_play_free") and ad platform (for example "facebook").
 */
public class ChannelSettings {
    private static ChannelSettings instance = new ChannelSettings("", "");

    private final String channel;
    private final String platform;

    private ChannelSettings(String channel, String platform) {
        this.channel = channel;
        this.platform = platform;
    }

    public static void init(String channel, String platform) {
        instance = new ChannelSettings(channel, platform);
    }

    public static ChannelSettings getInstance() {
        return instance;
    }

    public boolean isFreeVersion() {
        return channel.endsWith("_free");
    }

    public boolean isPaid() {
        return channel.endsWith("_paid") || channel.endsWith("_pro");
    }

    public boolean isSubscribed() {
        return channel.endsWith("_subscribed");
    }

    /** Google Play builds can open the market; the video tutorial is on YouTube, offered there too. */
    public boolean isMarketAvailable() {
        return channel.startsWith("google_play");
    }

    public boolean isVideoEnabled() {
        return isMarketAvailable();
    }

    public boolean isSkipPermission() {
        return false;
    }

    public int getCacheCount() {
        return isFreeVersion() ? 1 : 0;
    }

    public boolean isFacebook() {
        return platform.equals("facebook");
    }

    public boolean isAdmob() {
        return platform.equals("admob");
    }

    public boolean isQQ() {
        return platform.equals("qq") || isQQNative();
    }

    public boolean isQQNative() {
        return platform.equals("qq_native");
    }

    public boolean isOppo() {
        return platform.equals("oppo");
    }

    public boolean isXiaomi() {
        return platform.equals("xiaomi");
    }

    public boolean isAdmobEnabled() {
        return isAdmob();
    }

    public boolean isQqEnabled() {
        return isQQ();
    }

    public boolean isOppoEnabled() {
        return isOppo();
    }

    public boolean isXiaomiEnabled() {
        return isXiaomi();
    }

    public void openMarket(Context context, String packageName) {
        open(context, "market://details?id=" + packageName, "https://play.google.com/store/apps/details?id=" + packageName);
    }

    public void openMoreApps(Context context, String developer) {
        open(context, "market://search?q=pub:" + developer, "https://play.google.com/store/search?q=pub:" + developer);
    }

    /** The market app first; without one, the store's web page. */
    static void open(Context context, String marketUri, String webUri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)));
        }
    }
}
