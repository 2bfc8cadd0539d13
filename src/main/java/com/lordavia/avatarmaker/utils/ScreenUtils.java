/*
 * Static display helpers: they turn density-independent pixels into physical pixels by scaling
 * with the display density and rounding, read the screen width in pixels, and make an activity's
 * window fullscreen.
 */
package com.lordavia.avatarmaker.utils;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

public class ScreenUtils {

    public static int dpToPx(Context context, float dp) {
        // At density 2.0, 24.4 dp gives 48.8, which rounds to 49 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static void hideStatusBar(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
