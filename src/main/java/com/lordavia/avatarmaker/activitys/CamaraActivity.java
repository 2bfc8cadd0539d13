/*
 * Hosts a camera fragment and a preview fragment in one container and switches between them with
 * add, hide and remove transactions. It also holds a captured Bitmap through getBitmap and
 * setBitmap, and recycles it in onDestroy. The camera fragment is shown when the activity is
 * created. Back while the preview is visible returns to the camera and removes the preview.
 */
package com.lordavia.avatarmaker.activitys;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.lordavia.avatarmaker.R;
import com.lordavia.avatarmaker.camera.CameraFragment;
import com.lordavia.avatarmaker.camera.CamaraPreviewFragment;

public class CamaraActivity extends AppCompatActivity {
    private CameraFragment photoFragment;
    private CamaraPreviewFragment resultFragment;
    /**
     * The fragment last passed to switchFragment. It is null until onCreate makes the first call.
     */
    private Fragment currentFragment;
    private Bitmap bitmap;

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
        // When the target has not been added yet, the current fragment is hidden or removed and
        // the target is added to main_container. When it is already added, the current fragment is
        // hidden or removed and the target is shown. Each path commits exactly one transaction.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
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
        // Updated only after the commit, so the next switch hides or removes this target.
        currentFragment = targetFragment;
    }

    public void showPhotoFragment(boolean remove) {
        switchFragment(photoFragment, remove);
        // Hide and show transactions do not run the fragment lifecycle, so onResume is called
        // directly to run the camera's resume logic when it becomes visible again.
        photoFragment.onResume();
    }

    public void showResultFragment() {
        showFragment(resultFragment);
    }


    @Override
    public void onBackPressed() {
        // With remove set to true the preview is removed rather than hidden. The next
        // showResultFragment finds isAdded false and adds it again.
        if (resultFragment.isVisible()) {
            showPhotoFragment(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camara);


        photoFragment = new CameraFragment();
        resultFragment = new CamaraPreviewFragment();

        showFragment(photoFragment);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null and isRecycled checks mean a missing bitmap, or one already recycled, is left
        // alone. Nulling the field drops the last reference held here.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
            System.gc();
        }
    }

}
