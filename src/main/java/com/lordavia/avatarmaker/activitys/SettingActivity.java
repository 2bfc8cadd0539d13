/*
 * Runs the settings screen, with rows for rating the app, showing the disclaimer, opening the
 * market page of the pro package and opening more apps. onCreate sets row visibility from the
 * channel settings and loads a banner ad. The banner is paused in onStop, resumed in onResume and
 * destroyed in onDestroy.
 */
package com.lordavia.avatarmaker.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.format.BannerAd;
import com.lordavia.avatarmaker.R;
import com.lordavia.avatarmaker.view.MyDialog;
import com.lordavia.core.channel.ChannelSettings;
import com.lordavia.core.util.CoreUtils;

public class SettingActivity extends AppCompatActivity {

    /**
     * Stays null when the channel has no key for this page or creation throws, so every lifecycle
     * call checks it first.
     */
    private BannerAd adBanner;


    private void loadAd() {
        // One channel flag switches to a different container. Otherwise the default container is
        // emptied before the banner loads into it.
        ViewGroup adContainer = findViewById(R.id.ad_container);
        if (ChannelSettings.getInstance().isQQ()) {
            adContainer = findViewById(R.id.layout_bannerView);
        } else {
            adContainer.removeAllViews();
        }

        String channelName = "";

        // A channel name is set only on a free build with a matching flag.
        if (ChannelSettings.getInstance().isFreeVersion()) {
            if (ChannelSettings.getInstance().isXiaomi()) {
                channelName = "xiaomi";
            } else if (ChannelSettings.getInstance().isFacebook()) {
                channelName = "facebook";
            } else if (ChannelSettings.getInstance().isQQ()) {
                channelName = "qq";
            }
        }

        String key = AdManager.getInstance().getChannel(channelName).getAdId("setting_page");
        // TextUtils.isEmpty is true for both null and a zero-length key, and in either case no
        // banner is created.
        if (!TextUtils.isEmpty(key)) {
            // Exceptions are only printed, so an ad failure leaves the screen working. If load is
            // what threw, adBanner is already assigned.
            try {
                adBanner = AdManager.getInstance().createBanner(channelName, this, key);
                adBanner.load(adContainer);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void showDisclaimer() {
        final String email = getString(R.string.email_address);
        MyDialog alertDialog = new MyDialog(this);
        // Unlike the disclaimer on the main screen, this one can be dismissed with back or an
        // outside touch. OK only closes it.
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setTitle(R.string.disclaimer);
        alertDialog.setMessage(getString(R.string.disclaimer_content, email));
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setNegativeButton(R.string.send_email, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ACTION_SENDTO with a mailto URI limits the handlers to mail apps, and the
                // chooser lets the user pick one.
                Intent data = new Intent(Intent.ACTION_SENDTO);
                data.setData(Uri.parse("mailto:" + email));
                startActivity(Intent.createChooser(data, getString(R.string.send_email)));
            }
        });
        alertDialog.show();
    }

    public void click(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.tv_rate:
                CoreUtils.rateApp(this);
                break;
            case R.id.tv_disclaimer:
                showDisclaimer();
                break;
            case R.id.tv_down_pro:
                ChannelSettings.getInstance().openMarket(this, "com.lordavia.emojiavatarmaker.pro");
                break;
            case R.id.tv_more_apps:
                ChannelSettings.getInstance().openMoreApps(this, "QQKite");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        LinearLayout downProLayout = findViewById(R.id.downProLayout);
        LinearLayout moreAppsLayout = findViewById(R.id.moreAppsLayout);

        boolean hasPro = ChannelSettings.getInstance().isMarketAvailable();
        boolean hasMore = ChannelSettings.getInstance().isFreeVersion();

        // Both rows show only when the market is available and the build is free. With the market
        // alone only the more-apps row shows, and otherwise both are hidden.
        if (hasPro && hasMore) {
            downProLayout.setVisibility(View.VISIBLE);
            moreAppsLayout.setVisibility(View.VISIBLE);
        } else if (hasPro) {
            downProLayout.setVisibility(View.GONE);
            moreAppsLayout.setVisibility(View.VISIBLE);
        } else {
            downProLayout.setVisibility(View.GONE);
            moreAppsLayout.setVisibility(View.GONE);
        }

        loadAd();

    }

    @Override
    public void onDestroy() {

        // The banner is destroyed before the activity's own teardown.
        if (adBanner != null)
            adBanner.destroy();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adBanner != null)
            adBanner.resume();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adBanner != null)
            adBanner.pause();
    }

}
