/*
 * Lets the user load a picture, slide it under a mask chosen from a grid, transform it with
 * buttons and hand the masked result to MainActivity. The picture path comes from the fragment
 * arguments or from a camera or gallery result. In each case it goes through loadPicture, which
 * decodes it with Glide and puts it into the PicView. Until that load finishes, the PicView shows
 * its add icon, and onClick, the mask grid and picViewClick all check that flag to decide what
 * they allow. Camera and gallery results are told apart by request codes 1 and 101, and permission
 * results by codes 1 and 2.
 */
package com.lordavia.avatarmaker.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lordavia.ad.AdManager;
import com.lordavia.ad.view.AdBannerView;
import com.lordavia.avatarmaker.R;
import com.lordavia.avatarmaker.adapter.MaskAdapter;
import com.lordavia.avatarmaker.activitys.MainActivity;
import com.lordavia.avatarmaker.frames.FrameIds;
import com.lordavia.avatarmaker.imaging.MaskItem;
import com.lordavia.avatarmaker.utils.BitmapUtils;
import com.lordavia.avatarmaker.utils.CameraHelper2;
import com.lordavia.avatarmaker.utils.PermissionUtils;
import com.lordavia.avatarmaker.utils.ScreenUtils;
import com.lordavia.avatarmaker.view.PicView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/**
 * One click listener serves all seven toolbar buttons registered in onCreateView.
 */
public class CutoutFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
    private PicView picView;
    /**
     * Read from the arguments in onCreate and loaded once in onCreateView; a replacement picture
     * from the camera or gallery does not update it.
     */
    private String picPath;
    private RecyclerView recyclerView;
    private MaskAdapter adapter;
    /**
     * Indexed by adapter position, so onMaskClick can look up the tapped item directly.
     */
    private List<MaskItem> maskItems;
    /**
     * Created in onCreateView, so launchCamera and the camera branch of onActivityResult rely on
     * the view having been built.
     */
    private CameraHelper2 cameraHelper;
    private AdBannerView adBanner;
    private AdManager adManager;

    /**
     * Stores the path under "pic_path", the key onCreate reads back; a null path means
     * onCreateView loads nothing.
     */
    public static CutoutFragment newInstance(String picPath) {
        Bundle args = new Bundle();
        CutoutFragment fragment = new CutoutFragment();
        args.putString("pic_path", picPath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them;
     * arguments travel through newInstance instead.
     */
    public CutoutFragment() {
    }

    /**
     * Request code 101 is the one onActivityResult handles as a gallery pick.
     */
    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 101);
    }

    /**
     * Null is ignored, which keeps the current picture. The path is turned into a file URI, and
     * the two values returned for a 720 by 720 bound become Glide's target width and height. The
     * load is asynchronous, and only the callback switches the PicView out of its add-icon state.
     */
    private void loadPicture(String picPath) {
        if (picPath != null) {
            int[] whSize = BitmapUtils.getScaledSize(getContext(), picPath, 720, 720);
            Glide.with(this).load("file://" + picPath)
                    .asBitmap()
                    .override(whSize[0], whSize[1])
                    .fitCenter().into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {

                @Override
                public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition) {

                    // These calls make the view touchable, show the mask and hide the add icon;
                    // onClick and onMaskClick test that last flag to unlock editing.
                    picView.setOnTouchable(true);
                    picView.setShowMask(true);
                    picView.setShowAddIcon(false);
                    picView.setBitmap(bitmap, 0.0F);


                }

            });
        }
    }

    /**
     * Item 0 opens the gallery and item 1 the camera. When a permission check fails, nothing
     * starts here; onRequestPermissionsResult starts the same action once the permission is
     * granted.
     */
    private void showPickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true);
        builder.setItems(new CharSequence[]
                        {getString(R.string.menu_gallery), getString(R.string.menu_camera)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0 && PermissionUtils.checkGalleryPermission(CutoutFragment.this)) {
                            pickFromGallery();
                        }
                        // The camera needs storage as well as camera permission; && stops at the
                        // first check that fails.
                        if (which == 1 && PermissionUtils.checkStoragePermission(CutoutFragment.this) && PermissionUtils.checkCameraPermission(CutoutFragment.this)) {
                            launchCamera();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Uses request code 1. An IOException from building the intent, or a missing camera app, is
     * only logged, so the tap does nothing visible.
     */
    public void launchCamera() {
        try {
            Intent captureIntent = cameraHelper.getCaptureIntent();
            startActivityForResult(captureIntent, 1);
        } catch (IOException exp) {
            exp.printStackTrace();
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result leaves the current picture unchanged.
        if (resultCode == Activity.RESULT_OK) {
            String path = null;
            String[] projection;
            Cursor cursor ;


            switch (requestCode) {
                case 1://拍照的回调

                    // The helper supplies the path of the photo file the capture intent was set up
                    // with.
                    path = cameraHelper.getPhotoPath();

                    break;


                case 101://从相册选择图片的回调

                    // A successful pick carries the image Uri in the result Intent.
                    Uri selectedImage = data.getData();

                    // The DATA column of the media store holds a file path, which is what
                    // loadPicture expects.
                    projection = new String[]{MediaStore.Images.Media.DATA};
                    if (selectedImage != null) {
                        cursor = getContext().getContentResolver().query(selectedImage,
                                projection, null, null, null);
                        if (cursor != null) {
                            // A cursor without a row or without the column gives no path.
                            boolean hasRow = cursor.moveToFirst();

                            int columnIndex = cursor.getColumnIndex(projection[0]);
                            path = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                            // The cursor is closed as soon as the one value is read.
                            cursor.close();

                        }
                    }
                    break;


            }
            // path stays null on an unknown request code, a null gallery Uri or a null cursor;
            // loadPicture then does nothing and the current picture is kept.
            loadPicture(path);

        }
    }

    @Override
    public void onClick(View v) {

        // While the add icon is showing, only the replace button works. For example, tapping
        // rotate before any picture has loaded is ignored.
        if (!picView.isShowAddIcon() || v.getId() == R.id.btn_replace) {
            switch (v.getId()) {
                case R.id.iv_finish://完成，退出
                    if (getActivity() instanceof MainActivity) {

                        // Only done when the host is MainActivity: the cut-out bitmap is handed
                        // over first, and then showCutPreview(false) is called.
                        Bitmap cutout = picView.getCutout();
                        ((MainActivity) getActivity()).setBitmap(cutout);
                        ((MainActivity) getActivity()).showCutPreview(false);

                    }
                    break;

                case R.id.btn_replace://替换
                    showPickerDialog();
                    break;

                case R.id.btn_rotate://旋转 90度

                    picView.rotatePieceClockwise();
                    break;
                case R.id.btn_flip_horizontal://水平镜像
                    picView.flipPieceHorizontal();
                    break;
                case R.id.btn_flip_vertical://垂直镜像
                    picView.flipPieceVertical();
                    break;
                case R.id.btn_scale_big://放大
                    // Each tap passes a fixed factor: 1.1 to enlarge, 0.9 to shrink.
                    picView.setPieceScale(1.1F);
                    break;
                case R.id.btn_scale_small://缩小
                    picView.setPieceScale(0.9F);
                    break;
            }
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the plain constructor, and picPath
        // then stays null.
        if (getArguments() != null) {
            picPath = getArguments().getString("pic_path");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cutout, container, false);
        // A new helper is made with every view, so a capture in progress relies on this instance
        // still being current when the result arrives.
        cameraHelper = new CameraHelper2(getContext());
        picView = view.findViewById(R.id.picview);
        // Touch stays off until loadPicture's callback enables it.
        picView.setOnTouchable(false);
        // The display area is square: screen width minus a 20 dp margin on each side. For example,
        // on a 1080 px screen where 20 dp is 60 px, the result is 1080 - 120 = 960, giving 960 by
        // 960.
        int displaySize = ScreenUtils.getScreenWidth(getActivity()) - 2 * ScreenUtils.dpToPx(getContext(), 20.0F);
        picView.setDisplaySize(displaySize, displaySize);
        // Only the outline mask is set at first; no face mask is set until a grid item is tapped.
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.mask0_0);
        picView.setMaskDrawable(drawable);

        ImageView maskView = view.findViewById(R.id.mask);

        recyclerView = view.findViewById(R.id.recyclerview);
        // The grid shows four masks per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 4);
        recyclerView.setLayoutManager(gridLayoutManager);
        maskItems = new ArrayList<>();

        // The three FrameIds arrays are read in parallel by index, so the face masks and thumbnails
        // must be at least as many as the masks.
        for (int i = 0; i < FrameIds.maskIds.length; i++) {
            maskItems.add(new MaskItem(FrameIds.maskIds[i], FrameIds.faceMaskIds[i],
                    FrameIds.thumbIds[i]));
        }
        adapter = new MaskAdapter(getContext(), maskItems);
        int buttonSize = ScreenUtils.getScreenWidth(getActivity()) / 4 - ScreenUtils.dpToPx(getContext(), 2.0F);

        recyclerView.setAdapter(adapter);
        adapter.setOnMaskClickListener(new MaskAdapter.OnMaskClickListener() {
            @Override
            public void onMaskClick(int position) {

                // Mask taps are ignored before a picture is loaded. A tap moves the selection
                // highlight and sets both the outline mask and the face mask from the same item.
                if (!picView.isShowAddIcon()) {
                    adapter.setSelectedPosition(position);
                    MaskItem maskItem = maskItems.get(position);
                    int maskRes = maskItem.getMaskRes();
                    int faceMaskRes = maskItem.getFaceMaskRes();
                    Drawable drawable = ContextCompat.getDrawable(getContext(), maskRes);
                    picView.setMaskDrawable(drawable);
                    picView.setFacesMaskRid(faceMaskRes);
                }
            }
        });

        GPUImage gpuImage = new GPUImage(getContext());


        // If picPath is null this leaves the view in its add-icon state.
        loadPicture(picPath);
        view.findViewById(R.id.iv_finish).setOnClickListener(this);
        view.findViewById(R.id.btn_replace).setOnClickListener(this);
        view.findViewById(R.id.btn_rotate).setOnClickListener(this);
        view.findViewById(R.id.btn_flip_horizontal).setOnClickListener(this);
        view.findViewById(R.id.btn_flip_vertical).setOnClickListener(this);
        view.findViewById(R.id.btn_scale_big).setOnClickListener(this);
        view.findViewById(R.id.btn_scale_small).setOnClickListener(this);

        return view;
    }

    /**
     * Ad objects are released before the fragment itself is destroyed.
     */
    @Override
    public void onDestroy() {
        if (adBanner != null) {
            adBanner.release();
        }
        if (adManager != null) {
            adManager.release();
        }
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment becomes visible again, the mask is turned back on whether or not a
        // picture is loaded.
        if (!hidden) {
            picView.setShowMask(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the first grant result is checked.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                // Code 1 checks both camera and storage again, because granting either one alone
                // lands here.
                case 1:
                    if (PermissionUtils.checkCameraPermission(this)
                            && PermissionUtils.checkStoragePermission(this)
                            ) {
                        launchCamera();
                    }
                    break;

                // Code 2 opens the gallery directly once the grant succeeds.
                case 2:
                    pickFromGallery();
                    break;


            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adBanner != null) {
            adBanner.release();
        }
        if (adManager != null) {
            adManager.release();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adBanner != null) {
            adBanner.release();
        }
        if (adManager != null) {
            adManager.release();
        }
    }

    /**
     * Opens the picker only while the add icon is showing; it does nothing before onCreateView has
     * set picView.
     */
    public void picViewClick(View view) {
        if (picView != null) {
            if (picView.isShowAddIcon()) {
                showPickerDialog();
            }
        }
    }
}
