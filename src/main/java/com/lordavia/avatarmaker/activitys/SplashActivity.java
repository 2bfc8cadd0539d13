/*
 * Shows a launch screen that may first request runtime permissions, then either shows a splash ad
 * or waits two seconds, and finally opens MainActivity once through goToMain. All delays are
 * posted to one main-thread Handler: jumpToMain for the wait without ads, and adTimeout, which
 * moves on if the ad has not loaded after five seconds. Several callbacks can lead to goToMain, so
 * the jumped flag makes it act only once. The back key is swallowed for the whole time this screen
 * is up.
 */
package com.lordavia.avatarmaker.activitys;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.format.SplashAd;
import com.lordavia.avatarmaker.R;
import com.lordavia.avatarmaker.utils.PermissionHelper;
import com.lordavia.core.BaseApplication;
import com.lordavia.core.channel.ChannelSettings;
import com.lordavia.core.view.SkipCounterView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SplashActivity extends AppCompatActivity {
	private SkipCounterView skipCounter;
	private ShimmerFrameLayout shimmerLayout;
	/**
	 * Bound to the main looper, so the posted runnables run on the UI thread and can start
	 * activities.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private SplashAd splashAd;

	private Runnable jumpToMain = new Runnable() {
		@Override
		public void run() {
			goToMain();
		}
	};
	private boolean destroyed = false;
	/**
	 * Set by the first goToMain. Ad dismissal, ad error, the timeout, the timed jump and the
	 * permission result can all call it.
	 */
	private boolean jumped = false;

	private void scheduleJump(long delay) {
		// Removing any pending jump first leaves at most one scheduled.
		cancelJump();
		handler.postDelayed(jumpToMain, delay);
	}

	private boolean allGranted(int[] grantResults) {
		// An empty result array passes, because only an explicit denial returns false.
		for (int r : grantResults) {
			if (r == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	private void loadSplashAd() {
		AdManager adManager = AdManager.getInstance();
		// When ads are disabled, the splash waits 2000 ms and then opens the main screen.
		if (!adManager.isAdEnabled()) {
			// 没有广告，不显示插页
			scheduleJump(2000L);
			return;
		}

		ViewGroup adContainer = null;
		// One channel flag selects its own container and factory; every other case uses the
		// default channel.
		if (ChannelSettings.getInstance().isFacebook()) {
			adContainer = findViewById(R.id.ad_container);
			String adId = adManager.getChannel("facebook").getAdId("splash");
			splashAd = adManager.createSplashAd("facebook", adId);
		} else {
			adContainer = findViewById(R.id.splash_ad_container);
			String adId = adManager.getDefaultChannel().getSplashAdId();
			splashAd = adManager.createDefaultSplashAd(adId);
		}

		splashAd.setDisplayMode(2);

		final ViewGroup container = adContainer;

		splashAd.setListener(new SplashAd.Listener() {
			@Override
			public void onDismissed() {
				goToMain();
			}

			@Override
			public void onError(String error) {

				// On error the shimmer stops, the timeout is cancelled and the main screen opens
				// at once.
				shimmerLayout.stopShimmerAnimation();
				cancelAdTimeout();

				goToMain();

			}

			@Override
			public void onShown() {
				// 关闭获取广告图片动画，停留时间延长
				shimmerLayout.stopShimmerAnimation();
				// Cancelling the timeout lets an ad that has appeared stay until onDismissed.
				cancelAdTimeout();
				if (ChannelSettings.getInstance().isFacebook()) {
					container.setBackgroundColor(ContextCompat.getColor(SplashActivity.this, R.color.transparent_white_light));
				}
			}

			@Override
			public void onClicked() {

			}
		});
		splashAd.show(this, adContainer);
		// The five-second limit starts only after show has been called.
		startAdTimeout();

	}

	private void startAdTimeout() {
		handler.postDelayed(adTimeout, 5000);
	}

	private void cancelAdTimeout() {
		handler.removeCallbacks(adTimeout);
	}

	private void cancelJump() {
		handler.removeCallbacks(jumpToMain);
	}

	private void goToMain() {
		if (!jumped) {
			// Set before startActivity, so any later call finds it true and does nothing.
			jumped = true;
			startActivity(new Intent(this, MainActivity.class));
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			// Finishing removes the splash, so back from the main screen does not return here.
			finish();
		}
	}


	@TargetApi(Build.VERSION_CODES.M)
	private void requestMissingPermissions() {
		List<String> permissions = new ArrayList<>(Arrays.asList(
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		));
		// Two channel flags also need fine location.
		if (ChannelSettings.getInstance().isQQ()) {
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		} else if (ChannelSettings.getInstance().isOppo()) {
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		List<String> missingPermissions = new ArrayList<>();
		for (String p : permissions) {
			if (this.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add(p);
			}
		}
		// With nothing missing the ad loads straight away. Otherwise a request with code 1024 is
		// made and the flow continues in onRequestPermissionsResult.
		if (missingPermissions.size() == 0) {
			loadSplashAd();
		} else {
			String[] permissionsArray = new String[missingPermissions.size()];
			missingPermissions.toArray(permissionsArray);
			requestPermissions(permissionsArray, 1024);
		}
	}

	private boolean isPermissionPermanentlyDenied() {
		List<String> permissions = new ArrayList<>(Arrays.asList(
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		));
		if (ChannelSettings.getInstance().isQQ()) {
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		} else if (ChannelSettings.getInstance().isOppo()) {
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		for (String permission : permissions) {
			// A permission counts as permanently denied when no rationale is to be shown and it is
			// not granted. One such permission is enough.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
					&& !PermissionHelper.isGranted(this, permission)) {
				return true;
			}

		}
		return false;
	}

	/**
	 * 打开设置
	 */
	void openAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivity(intent);
		// Finishing after opening the app settings leaves the user on the settings page.
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes back, so the splash cannot be left during the ad or
			// permission flow.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		shimmerLayout = findViewById(R.id.shimmer_view_container);
		skipCounter = findViewById(R.id.skipCounter1);
		// The permission flow runs only on API 23 or higher, on a free build whose channel does
		// not skip permissions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !ChannelSettings.getInstance().isSkipPermission() && ChannelSettings.getInstance().isFreeVersion()) {
			requestMissingPermissions();
		} else {
			loadSplashAd();
		}
	}

	private Runnable adTimeout = new Runnable() {
		@Override
		public void run() {
			// Acts only while an ad exists and has not loaded. It cancels any pending jump and
			// opens the main screen.
			if (splashAd != null && !splashAd.isLoaded()) {
				cancelJump();
				goToMain();
			}
		}
	};

	@Override
	protected void onDestroy() {
		// A recreated splash schedules its own jump, so this one's pending jump and timeout go.
		cancelJump();
		cancelAdTimeout();
		super.onDestroy();
		destroyed = true;
	}

	@Override
	public void onPause() {
		// The shimmer stops on pause and restarts in onResume.
		shimmerLayout.stopShimmerAnimation();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A full grant loads the ad. Otherwise a permanent denial opens the app settings, and any
		// other case goes to the main screen without an ad. A different request code also falls
		// into these branches.
		if (requestCode == 1024 && allGranted(grantResults)) {
			loadSplashAd();
		} else if (isPermissionPermanentlyDenied()){
			openAppSettings();
		} else {
			goToMain();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		shimmerLayout.startShimmerAnimation();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// The application is told that the splash has started only when it is a BaseApplication.
		if (getApplication() instanceof BaseApplication) {
			((BaseApplication) getApplication()).onSplashStart();
		}
	}
}
