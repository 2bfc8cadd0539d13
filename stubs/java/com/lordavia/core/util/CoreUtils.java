// Stand-in for the maker's common library (com.lordavia.core), which no registry serves:
// a small working replacement of the members this app calls.
package com.lordavia.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lordavia.core.channel.ChannelSettings;

public class CoreUtils {
    private static final String KEY_LAUNCH_COUNT = "core_launch_count";

    /** Counts the app's launches in the default preferences. */
    public static void onLaunch(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(KEY_LAUNCH_COUNT, prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1).apply();
    }

    /** Opens this app's page in the market. */
    public static void rateApp(Activity activity) {
        ChannelSettings.getInstance().openMarket(activity, activity.getPackageName());
    }

    /**
     * Asks whether to leave; confirming finishes the activity. The ad id would fill the dialog
     * with an ad, and the stand-in ad service has none.
     */
    public static void showExitDialog(final Activity activity, String adId) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                .setMessage("Exit?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
