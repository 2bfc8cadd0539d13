/*
 * Builds avatars on one screen that hosts a home MakerFragment, a CutoutFragment editor and a
 * CutPreviewFragment in main_container. Fragments are switched with add, hide and remove
 * transactions, and currentFragment records which one is showing. The editor is supplied through
 * showEditor and the cut preview is opened with showCutPreview. applyResult returns to home, drops
 * the editor and hands the cut bitmap to home as a face sticker. On every resume a disclaimer
 * appears until the user accepts it; rejecting it closes the screen. Back on home opens an exit
 * dialog whose ad id depends on the channel flags.
 */
package com.lordavia.avatarmaker.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.lordavia.ad.AdManager;
import com.lordavia.avatarmaker.R;
import com.lordavia.avatarmaker.camera.CameraFragment;
import com.lordavia.avatarmaker.camera.CutPreviewFragment;
import com.lordavia.avatarmaker.camera.CutoutFragment;
import com.lordavia.avatarmaker.camera.MakerFragment;
import com.lordavia.avatarmaker.view.MyDialog;
import com.lordavia.core.base.BaseActivity;
import com.lordavia.core.channel.ChannelSettings;
import com.lordavia.core.util.CoreUtils;

/**
 * 头像制作界面 MainActivity, 显示 MakerFragment
 */
public class MainActivity extends BaseActivity {

    private MakerFragment homeFragment;
    private CutoutFragment editorFragment;
    private CutPreviewFragment cutPreviewFragment;
    private CameraFragment cameraFragment;
    private FragmentManager fragmentManager;
    /**
     * Null until onCreate shows home. After that it always names the last fragment switched to.
     */
    private Fragment currentFragment;
    private Bitmap bitmap;
    /**
     * Holds the "sp_show_help_msg" flag, which records that the disclaimer was accepted.
     */
    private SharedPreferences prefs;

    private void showDisclaimer() {
        final String email = getString(R.string.email_address);
        MyDialog alertDialog = new MyDialog(this);
        // Back and outside touches cannot dismiss the dialog, so the user has to press accept or
        // reject.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setTitle(R.string.disclaimer);
        alertDialog.setMessage(getString(R.string.disclaimer_content, email));
        alertDialog.setPositiveButton(getString(R.string.btn_accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Storing true makes the check in onResume skip the dialog on later resumes and
                // later launches.
                prefs.edit().putBoolean("sp_show_help_msg", true).apply();
            }
        });
        alertDialog.setNegativeButton(getString(R.string.btn_reject), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Back from the cut preview switches to the editor and removes the preview. From any other
     * fragment it returns to home, hiding the current fragment.
     */
    private void handleBack() {
        if (cutPreviewFragment.isVisible()) {
            hideEditor(true);
        } else {
            showFragment(homeFragment);
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }


    /**
     * 添加或者显示 fragement
     */
    public void showFragment(Fragment fragment) {
        switchFragment(fragment, false);
    }

    /**
     * 切换fragment
     */
    public void switchFragment(Fragment targetFragment, boolean remove) {
        // Worked case: on the first call from onCreate, home is not yet added and currentFragment
        // is null, so the transaction only adds home. currentFragment then becomes home.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (!targetFragment.isAdded()) { // 第一次使用switchFragment()时currentFragment为null，所以要判断一下
            if (currentFragment != null) {
                if (remove)
                    transaction.remove(currentFragment);
                else
                    transaction.hide(currentFragment);
            }
            transaction.add(R.id.main_container, targetFragment);

            transaction.commit();
        } else {
            if (remove && currentFragment != null) {
                transaction.remove(currentFragment).show(targetFragment).commit();
            } else {
                transaction.hide(currentFragment).show(targetFragment).commit();
            }
        }
        currentFragment = targetFragment;
    }

    public void showEditor(CutoutFragment cutoutFragment) {
        // Replaces the editor built in onCreate. hideEditor, applyResult and picViewClick then all
        // act on the fragment passed in here.
        this.editorFragment = cutoutFragment;
        showFragment(cutoutFragment);
    }

    public void hideEditor(boolean remove) {
        switchFragment(editorFragment, remove);
    }

    public void applyResult(Bitmap bitmap) {
        // Does nothing when the bitmap is null, so the editor stays on screen.
        if (homeFragment != null && bitmap != null) {
            // The fragment currently shown is removed, and the editor is then removed in a
            // separate transaction. This way the editor goes even when it was only hidden behind
            // the cut preview. Only then is the sticker added and the faces reloaded.
            switchFragment(homeFragment, true);
            removeFragment(editorFragment);
            homeFragment.addFaceSticker(bitmap);
            homeFragment.reloadFaces();
        }
    }


    public void removeFragment(Fragment fragment) {
        // Commits a remove transaction of its own and leaves currentFragment unchanged.
        fragmentManager.beginTransaction().remove(fragment).commit();
    }

    public void showCutPreview(boolean remove) {
        // When remove is true, the current fragment is removed rather than hidden.
        switchFragment(cutPreviewFragment, remove);
    }

    public void click(View v) {
        // Dispatches on the view id. Back follows the same path as the back key; the other two ids
        // open the settings screen and the picture list.
        switch (v.getId()) {
            case R.id.back:
                handleBack();
                break;
            case R.id.iv_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.iv_pics:
                startActivity(new Intent(this, PicListActivity.class));
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        CoreUtils.onLaunch(this);

        fragmentManager = getSupportFragmentManager();

        // All fragments are built once per creation, but only home is added now. The others are
        // added by their first switch.
        homeFragment = new MakerFragment();
        editorFragment = new CutoutFragment();
        cutPreviewFragment = new CutPreviewFragment();
        cameraFragment = new CameraFragment();


        showFragment(homeFragment);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
            System.gc();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On home, back opens the exit dialog and returns true. Elsewhere it runs handleBack and
        // the method returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (homeFragment.isVisible()) {
                String channel = "";
                // The first matching channel flag chooses the name. When ads are disabled, or no
                // flag matches, the initial value is passed on unchanged.
                if (AdManager.getInstance().isAdEnabled()) {
                    if (ChannelSettings.getInstance().isFacebook()) {
                        channel = "facebook";
                    } else if (ChannelSettings.getInstance().isXiaomi()) {
                        channel = "xiaomi";
                    } else if (ChannelSettings.getInstance().isQQ()) {
                        channel = "qq";
                    } else if (ChannelSettings.getInstance().isAdmob()) {
                        channel = "admob";
                    } else if (ChannelSettings.getInstance().isOppo()) {
                        channel = "oppo";
                    }
                }
                // The exit dialog's ad id comes from the chosen channel's "exit_menu" entry.
                String adId = AdManager.getInstance().getChannel(channel).getAdId("exit_menu");
                CoreUtils.showExitDialog(this, adId);
                return true;
            } else {
                handleBack();
            }
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the disclaimer comes back each time the screen returns until
        // it has been accepted.
        if (!prefs.getBoolean("sp_show_help_msg", false)) {
            showDisclaimer();
        }

    }

    public void picViewClick(View view) {
        // Forwards to the editor fragment set by showEditor or built in onCreate.
        editorFragment.picViewClick(view);
    }


}
