/*
 * Shows two versions of the photo that MainActivity hands over: the original flattened onto white,
 * and that image run through CutFaceFilter with GPUImage. A seek bar changes the filter's ratio
 * and re-renders the filtered version. Tapping either image marks it as the selected one. Finish
 * saves the selected version into the face directory and passes it to MainActivity.applyResult.
 * Ads are set up in the layout and resumed or released with the lifecycle, and onDestroy recycles
 * both bitmaps.
 */
package com.lordavia.avatarmaker.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.view.AdBannerView;
import com.lordavia.ad.format.NativeAd;
import com.lordavia.avatarmaker.R;
import com.lordavia.avatarmaker.activitys.MainActivity;
import com.lordavia.avatarmaker.utils.BitmapUtils;
import com.lordavia.avatarmaker.utils.CutFaceFilter;
import com.lordavia.core.channel.ChannelSettings;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class CutPreviewFragment extends Fragment implements View.OnClickListener{
    private ImageView normalFaceView;
    private ImageView cutFaceView;
    private Bitmap originalBitmap;
    private GPUImage gpuImage;
    private CutFaceFilter cutFilter;
    private Bitmap cutBitmap;
    private AdBannerView adBanner;
    private NativeAd nativeAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cut_priview, container, false);
        normalFaceView = view.findViewById(R.id.iv_normal_face);
        cutFaceView = view.findViewById(R.id.iv_cut_face);
        // One GPUImage and one CutFaceFilter are shared between the first render and every
        // seek-bar render.
        gpuImage = new GPUImage(getContext());
        cutFilter = new CutFaceFilter();
        applyCutEffect();

        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.iv_finish).setOnClickListener(this);
        normalFaceView.setOnClickListener(this);
        cutFaceView.setOnClickListener(this);
        SeekBar seekBar = view.findViewById(R.id.seek_bar);
        // The progress is set before the listener is attached, so it triggers no render. The first
        // image uses whatever ratio the filter had in applyCutEffect.
        seekBar.setProgress(50);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The ratio is progress divided by 100, so the starting value of 50 gives 0.5.
                cutFilter.setRatio(progress / 100.f);
                gpuImage.requestRender();
                // The filter runs on a copy of the white-backed original, so repeated drags never
                // stack the effect. Without an original there is nothing to filter.
                if (originalBitmap == null) {
                    return;
                }
                Bitmap result = Bitmap.createBitmap(originalBitmap,0,0,originalBitmap.getWidth(), originalBitmap.getHeight());
                cutBitmap = gpuImage.getBitmapWithFilterApplied(result);
                cutFaceView.setImageBitmap(cutBitmap);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        setupAd(view);
        return view;
    }

    /**
     * 生成白底的原图，并生成裁剪效果图
     */
    private void applyCutEffect(){
        // Without a MainActivity host or a photo, both images stay empty and originalBitmap stays
        // null.
        if (getActivity() instanceof MainActivity) {
            originalBitmap = ((MainActivity) getActivity()).getBitmap();
        }
        if (originalBitmap != null) {
            Bitmap normalResult = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(normalResult);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // Painting white first turns transparent pixels white. The saved JPEG and the filter
            // input therefore both see an opaque white background.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(originalBitmap,0,0,paint);
            originalBitmap = normalResult;
            normalFaceView.setImageBitmap(originalBitmap);
            Bitmap result = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            // The filter is given a blank ARGB bitmap the same size as the original.
            cutFilter.setBitmap(result);
            gpuImage.setFilter(cutFilter);
            cutBitmap = gpuImage.getBitmapWithFilterApplied(normalResult);
            cutFaceView.setImageBitmap(cutBitmap);
        }
        // The filtered version is selected by default, even when there is no photo.
        cutFaceView.setSelected(true);
    }

    /**
     * 显示广告
     */
    private void setupAd(View view){
        ViewGroup adLayout = view.findViewById(R.id.layout_adView);
        // Ads appear only when AdManager enables them. Outside the Facebook channel, a banner of
        // height ad_banner_height is added. Otherwise a native ad for the "item_list" placement is
        // shown.
        if(AdManager.getInstance().isAdEnabled()) {
            if (!ChannelSettings.getInstance().isFacebook()) {
                ViewGroup.LayoutParams adLayoutParams = adLayout.getLayoutParams();
                adLayoutParams.height = getContext().getResources().getDimensionPixelOffset(R.dimen.ad_banner_height);
                adLayout.setLayoutParams(adLayoutParams);
                adBanner = AdManager.getInstance().createBannerView(getContext());
                adBanner.loadAd(AdManager.getInstance().getDefaultChannel().getBannerId());
                adLayout.addView(adBanner);
            } else {
                // In this branch isFacebook() is true. The chain takes the first channel flag that
                // holds.
                String platform = "";
                if(ChannelSettings.getInstance().isXiaomi()){
                    platform = "xiaomi";
                }else if(ChannelSettings.getInstance().isFacebook()){
                    platform = "facebook";
                }else if(ChannelSettings.getInstance().isQQ()){
                    platform = "qq";
                }
                String adId = AdManager.getInstance().getChannel(platform).getAdId("item_list");
                // An empty ad id shows nothing. Failures while creating or showing the native ad
                // are caught, so the screen still opens.
                if (!TextUtils.isEmpty(adId)) {
                    try {
                        nativeAd = AdManager.getInstance().createNativeAd(platform,getActivity(),adId);
                        nativeAd.show(adLayout);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).hideEditor(true);
                }
                break;
            // The file name comes from BitmapUtils.createFileName("jpg"), placed in the face
            // directory. The selected view decides which bitmap is saved, and a null bitmap does
            // nothing.
            case R.id.iv_finish:
                if (getActivity() instanceof MainActivity) {
                    String fileName = BitmapUtils.createFileName("jpg");
                    File file = new File(BitmapUtils.getFaceDir(getContext()), fileName);
                    if(normalFaceView.isSelected()){
                        if (originalBitmap != null) {
                            BitmapUtils.saveBitmap(originalBitmap, file.getAbsolutePath());
                            ((MainActivity) getActivity()).applyResult(originalBitmap);
                        }
                    }else{
                        if (cutBitmap != null) {
                            // The filtered image is drawn onto white, and a white outline two
                            // pixels wide is then drawn around its edges before saving.
                            Bitmap resultBitmap = Bitmap.createBitmap(cutBitmap.getWidth(), cutBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(resultBitmap);
                            Paint paint = new Paint();
                            paint.setAntiAlias(true);
                            paint.setColor(Color.WHITE);
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setStrokeWidth(2);
                            canvas.drawColor(Color.WHITE);
                            canvas.drawBitmap(cutBitmap, 0, 0, paint);
                            canvas.drawRect(0, 0, cutBitmap.getWidth(), cutBitmap.getHeight(), paint);
                            BitmapUtils.saveBitmap(resultBitmap, file.getAbsolutePath());
                            ((MainActivity) getActivity()).applyResult(resultBitmap);
                        }
                    }
                }
                break;
            case R.id.iv_normal_face:
                cutFaceView.setSelected(false);
                normalFaceView.setSelected(true);
                break;
            case R.id.iv_cut_face:
                cutFaceView.setSelected(true);
                normalFaceView.setSelected(false);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Ads are released and both bitmaps are recycled and set to null. The views must not draw
        // them after this point.
        if(adBanner != null) {
            adBanner.release();
        }
        if(nativeAd != null){
            nativeAd.release();
        }
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
        if (cutBitmap != null && !cutBitmap.isRecycled()) {
            cutBitmap.recycle();
            cutBitmap = null;
        }
        System.gc();
        super.onDestroy();
    }

    /**
     * Resumes the ads each time the screen resumes, including the first resume right after
     * setupAd.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(adBanner != null) {
            adBanner.resume();
        }
        if(nativeAd != null){
            nativeAd.resume();
        }
    }

    @Override
    public void onStop() {
        // Both ad objects are released on every stop. onResume then calls resume on the same
        // objects when the screen comes back.
        super.onStop();
        if(adBanner != null) {
            adBanner.release();
        }
        if(nativeAd != null){
            nativeAd.release();
        }
    }
}
