/*
 * Camera screen that shows a live GPUImage preview, takes a photo and draws the chosen asset
 * template over it before handing the bitmap to the host activity. The inner CameraController
 * opens the camera in onResume, releases it in onPause and feeds it to gpuImage. On the shutter
 * path, onClick calls takePhoto, which writes the JPEG to the public pictures folder; a
 * PreviewTask then crops and rotates or filters it off the main thread. The capturing flag, shared
 * by all three, holds off a second shot until the first is done.
 */
package com.lordavia.avatarmaker.camera;

import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lordavia.avatarmaker.R;
import com.lordavia.avatarmaker.activitys.CamaraActivity;
import com.lordavia.avatarmaker.adapter.ImagePathAdapter;
import com.lordavia.avatarmaker.utils.BitmapUtils;
import com.lordavia.avatarmaker.utils.CameraHelper;
import com.lordavia.avatarmaker.utils.CutFaceFilter;
import com.lordavia.avatarmaker.utils.GPUImageFilterTools;
import com.lordavia.avatarmaker.utils.ScreenUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

public class CameraFragment extends Fragment implements View.OnClickListener {
    /**
     * Types for createMediaFile; any other value makes it return null.
     */
    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;

    private CameraHelper cameraHelper;
    private CameraController cameraController;
    /**
     * True from the start of takePhoto until the task posts its result or storing fails; onClick
     * ignores the shutter while it is set.
     */
    private boolean capturing;
    /**
     * Set by startCamera when no camera could be opened; onClick then ignores every button except
     * back.
     */
    private boolean cameraFailed;
    private GLSurfaceView surfaceView;
    private GPUImage gpuImage;
    /**
     * Built after the seek bar listener is attached, hence that listener's null check.
     */
    private GPUImageFilterTools.FilterIntensity intensityListener;
    private CutFaceFilter cutFilter;
    private ImageView filterButton;
    private SeekBar intensityBar;
    private List<String> templatePaths;
    private ImagePathAdapter templateAdapter;
    private RecyclerView recyclerView;
    /**
     * Index into templatePaths of the template drawn over the photo; it stays 0, the first
     * template, until the user taps another.
     */
    private int selectedIndex;
    private ImageView templateView;

    public CameraFragment() {
    }

    /**
     * Center-crops to the shorter side: for 600x800 the y offset is (800-600)/2=100 and the result
     * is 600x600. A square input is returned as the same object, not copied.
     */
    private Bitmap cropToSquare(Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();
        Bitmap des = src;
        if (width < height) {
            des = Bitmap.createBitmap(src, 0,
                    (height - width) / 2, src.getWidth(), src.getWidth());

        } else if (width > height) {
            des = Bitmap.createBitmap(src,
                    (width - height) / 2, 0, src.getHeight(), src.getHeight());
        }
        return des;
    }

    /**
     * capturing blocks repeat shots until the preview task resets it, or a picture that can't be
     * stored does.
     */
    private void takePhoto() {
        // Set first so later shutter taps are ignored until the task or cancelCapture clears it.
        capturing = true;
        final Camera.Parameters parameters = cameraController.camera.getParameters();
        List<Camera.Size> picSizeList = parameters.getSupportedPictureSizes();
        // Takes the first supported size with height/width exactly 0.75 and a width over 400 and
        // up to 800; 640x480 gives 0.75 and is chosen. If none matches, the camera keeps its
        // current picture size.
        for (Camera.Size size : picSizeList) {
            Log.i("CamaraActivity", "Supported: " + size.width + "x" + size.height);
            float ratio = 1.0F * size.height / size.width;
            if (ratio == 0.75 && size.width <= 800 && size.width > 400) {
                parameters.setPictureSize(size.width, size.height);
                break;
            }
        }
        cameraController.camera.setParameters(parameters);
        // Only the JPEG callback is passed; the shutter and raw callbacks are null.
        cameraController.camera.takePicture(null, null, new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                File pictureFile = createMediaFile(MEDIA_TYPE_IMAGE);
                if (pictureFile == null) {
                    Log.d("ASDF",
                            "Error creating media file, check storage permissions");
                    cancelCapture(camera);
                    return;
                }
                // The stream is closed by try-with-resources on every path; each failure restarts
                // the preview through cancelCapture.
                try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                    fos.write(data);
                } catch (FileNotFoundException e) {
                    Log.d("ASDF", "File not found: " + e.getMessage());
                    cancelCapture(camera);
                    return;
                } catch (IOException e) {
                    Log.d("ASDF", "Error accessing file: " + e.getMessage());
                    cancelCapture(camera);
                    return;
                }
                // The GL view now redraws only when asked, while the photo is being processed.
                surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

                // capturing stays true here; the task clears it when it posts its result.
                runPhotoTask(pictureFile.getPath(), camera);
            }
        });

    }

    /**
     * The picture could not be stored: the preview, which stops for a picture, runs again and the
     * shutter works.
     */
    private void cancelCapture(Camera camera) {
        camera.startPreview();
        capturing = false;
    }

    /**
     * From API 11 on, executeOnExecutor uses the thread pool, because plain execute there runs
     * tasks one at a time; older versions fall back to execute.
     */
    private void runPhotoTask(String path, Camera camera) {
        PreviewTask task = new PreviewTask(this, camera);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{path});
        } else {
            task.execute(new String[]{path});
        }
    }

    /**
     * Returns null if the asset can't be opened or BitmapFactory can't decode it.
     */
    private Bitmap loadAssetBitmap(String path) {
        AssetManager mngr = getResources().getAssets();
        InputStream inputStream;
        Bitmap bitmap = null;
        try {
            inputStream = mngr.open(path);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    /**
     * Builds a File for a name like IMG_ plus yyyyMMdd_HHmmss plus .jpg under Pictures/Pictures in
     * public external storage, making the folder if needed. It returns null if the folder can't be
     * made or the type is unknown.
     */
    private static File createMediaFile(int type) {
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Pictures");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("CamaraActivity", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }
        return mediaFile;
    }

    /**
     * Keeps cutFilter at 90 degrees and mirrored to match whether the current camera is
     * front-facing; startCamera calls it after each open.
     */
    private void updateRotation() {
        cutFilter.setRotation(Rotation.ROTATION_90,
                cameraController.isFrontFacing(), false);
    }

    /**
     * Does something only when the host is a CamaraActivity; otherwise the bitmap is dropped.
     */
    private void showResult(Bitmap bmp) {
        if (getActivity() instanceof CamaraActivity) {
            ((CamaraActivity) getActivity()).setBitmap(bmp);

            ((CamaraActivity) getActivity()).showResultFragment();
        }
    }

    /**
     * Replaces templatePaths with each entry under the asset folder res, stored as "res/name", and
     * refreshes the adapter. If listing throws, the list stays empty.
     */
    private void loadTemplates(String res) {
        AssetManager mngr = getResources().getAssets();
        try {
            templatePaths.clear();
            String[] sub = mngr.list(res);
            for (String item : sub) {
                String path = res + "/" + item;
                templatePaths.add(path);
            }
            templateAdapter.notifyDataSetChanged();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 叠加模版
     *
     * @param file 相片路径
     */
    private Bitmap applyTemplate(String file) {
        Bitmap ori = BitmapFactory.decodeFile(file);
        BitmapUtils.scanFile(getContext(), file);
        Bitmap res;
        // With the filter button off, the photo is only cropped and turned, -90 degrees for the
        // front camera and 90 for the back. With it on, gpuImage applies its current filter, which
        // onClick keeps as cutFilter while the button is selected.
        if (!filterButton.isSelected()) {
            Bitmap cropped = cropToSquare(ori);
            Matrix matrix = new Matrix();
            if (cameraController.isFrontFacing()) {
                matrix.setRotate(-90);
                res = Bitmap.createBitmap(cropped, 0, 0,
                        cropped.getWidth(), cropped.getHeight(),
                        matrix, false);
            } else {
                matrix.setRotate(90);
                res = Bitmap.createBitmap(cropped, 0, 0,
                        cropped.getWidth(), cropped.getHeight(),
                        matrix, false);
            }
        } else {
            Bitmap cropped = cropToSquare(ori);
            res = gpuImage.getBitmapWithFilterApplied(cropped);
        }
        ori.recycle();
        // The template at selectedIndex is stretched to the result's size and drawn at the origin,
        // so it covers the whole photo; a 480x480 result scales any template to 480x480. The
        // Canvas draws into res itself.
        Bitmap overlay = Bitmap.createScaledBitmap(loadAssetBitmap(templatePaths.get(selectedIndex)), res.getWidth(),
                res.getHeight(), false);
        Canvas canvas = new Canvas(res);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(overlay, 0, 0, paint);
        overlay.recycle();
        return res;
    }

    /**
     * A raw AsyncTask whose doInBackground and onPostExecute only cast and forward to decodePhoto
     * and onDecodeResult. It holds the fragment through a WeakReference so a pending task does not
     * keep it alive.
     */
    private static class PreviewTask extends AsyncTask {

        private WeakReference<CameraFragment> fragmentRef;
        private ProgressDialog progressDialog;
        private Camera camera;

        /**
         * Builds the dialog here on the main thread, while the fragment is attached, since it
         * needs the activity and string resources.
         */
        private PreviewTask(CameraFragment fragment, Camera camera) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.camera = camera;
            progressDialog = fragment.createProgressDialog(fragment.getString(R.string.processing));
        }

        /**
         * Runs off the main thread and calls into the fragment; none once it is detached or
         * collected.
         */
        protected Bitmap decodePhoto(String... params) {
            CameraFragment fragment = this.fragmentRef.get();
            if (fragment == null || fragment.getContext() == null) {
                return null;
            }
            return fragment.applyTemplate(params[0]);
        }

        /**
         * Dismisses the dialog even if the fragment is gone; capturing is cleared whether decoding
         * worked or not.
         */
        protected void onDecodeResult(Bitmap bmp) {
            progressDialog.dismiss();
            CameraFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.setCapturing(false);
            if (bmp != null) {
                fragment.showResult(bmp);
            } else {
                Log.e("CamaraActivity", "预览失败");
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return decodePhoto((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onDecodeResult((Bitmap) o);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }
    }

    /**
     * Not cancelable, so the user can't dismiss it while a photo is processed.
     */
    public ProgressDialog createProgressDialog(String message) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.circle_progressbar);
        dialog.setIndeterminateDrawable(drawable);
        dialog.setCancelable(false);
        dialog.setMessage(message);
        return dialog;
    }

    public void setCapturing(boolean capturing) {
        this.capturing = capturing;
    }

    @Override
    public void onClick(View v) {
        // While the camera failed to open, only back works, because the other actions use
        // cameraController.camera.
        if (cameraFailed && v.getId() != R.id.back) {
            return;
        }
        switch (v.getId()) {
            case R.id.back:
                getActivity().onBackPressed();
                break;
            case R.id.img_switch_camera:
                cameraController.switchCamera();
                break;
            case R.id.camera_filter:
                // selected is the state before the toggle: turning the filter off swaps in a plain
                // GPUImageFilter and hides the intensity bar, and turning it on restores
                // cutFilter.
                boolean selected = v.isSelected();
                v.setSelected(!selected);
                if (selected) {
                    intensityBar.setVisibility(View.GONE);
                    gpuImage.setFilter(new GPUImageFilter());
                    gpuImage.requestRender();
                } else {
                    intensityBar.setVisibility(View.VISIBLE);
                    gpuImage.setFilter(cutFilter);
                    gpuImage.requestRender();
                }
                break;
            case R.id.take_photo:
                if (!capturing) {
                    Camera.Parameters parameters = cameraController.camera
                            .getParameters();
                    // startCamera sets continuous-picture focus when supported, so the photo is
                    // taken at once; otherwise one autofocus pass runs first and the photo is
                    // taken whether it succeeded or not.
                    String focusMode = parameters.getFocusMode();
                    if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        takePhoto();
                    } else {
                        cameraController.camera.autoFocus(new Camera.AutoFocusCallback() {

                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                takePhoto();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camara, container, false);
        recyclerView = view.findViewById(R.id.recyclerview);
        templateView = view.findViewById(R.id.template);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        templatePaths = new ArrayList<>();
        templateAdapter = new ImagePathAdapter(getContext(), templatePaths);
        recyclerView.setAdapter(templateAdapter);
        gpuImage = new GPUImage(getContext());
        cutFilter = new CutFaceFilter();
        surfaceView = view.findViewById(R.id.surfaceView);
        // 320dp wide preview with a 3:4 aspect ratio
        int wPixels = ScreenUtils.dpToPx(getContext(), 320.0F);
        // Integer division: if dpToPx gives 640, the height is 640*4/3 = 853.
        int hPixels = wPixels * 4 / 3;
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        ScreenUtils.hideStatusBar(getActivity());
        params.width = wPixels;
        params.height = hPixels;
        surfaceView.setLayoutParams(params);
        gpuImage.setGLSurfaceView(surfaceView);
        gpuImage.setRotation(Rotation.ROTATION_90);
        cameraHelper = new CameraHelper(getContext());
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.take_photo).setOnClickListener(this);
        View switchCameraButton = view.findViewById(R.id.img_switch_camera);
        switchCameraButton.setOnClickListener(this);

        // hide switch camera button
        if (!cameraHelper.hasFrontCamera() || !cameraHelper.hasBackCamera()) {
            switchCameraButton.setVisibility(View.GONE);
        }

        // setup filter button
        filterButton = view.findViewById(R.id.camera_filter);
        // The filter starts on, matching cutFilter being set on gpuImage below.
        filterButton.setSelected(true);

        view.findViewById(R.id.camera_filter).setOnClickListener(this);
        intensityBar = view.findViewById(R.id.seek_bar);
        // Set before the listener is attached, so this initial 50 does not reach the filter.
        intensityBar.setProgress(50);
        intensityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (intensityListener != null) {
                    intensityListener.setIntensity(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The camera opens only in onResume; isFrontFacing is still false here, so cutFilter
        // starts set for the back camera until updateRotation runs on start.
        cameraController = new CameraController();
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_blank);
        cutFilter.setBitmap(bitmap);
        cutFilter.setRotation(Rotation.ROTATION_90,
                cameraController.isFrontFacing(), false);
        intensityListener = new GPUImageFilterTools.FilterIntensity(cutFilter);
        gpuImage.setFilter(cutFilter);
        // A tap records the index that applyTemplate uses and shows that template over the
        // preview. If the asset fails to load, the index still changes but the shown overlay does
        // not.
        templateAdapter.setImageItemListener(new ImagePathAdapter.ImageItemListener() {
            @Override
            public void onItemClick(int position) {
                selectedIndex = position;
                Bitmap overlay = loadAssetBitmap(templatePaths.get(position));
                if (overlay != null) {
                    templateView.setImageBitmap(overlay);

                }
            }

            @Override
            public void onItemLongClick(int position) {

            }
        });
        loadTemplates("template");
        return view;
    }


    /**
     * The camera is released on pause and opened again on resume with the same cameraId.
     */
    @Override
    public void onPause() {
        cameraController.stop();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraController.start();
    }


    /**
     * Owns the open Camera and the index of the one in use; the fragment reads camera directly for
     * its parameters and for capture.
     */
    private class CameraController {
        private Camera camera;
        private int cameraId = 0;
        private boolean frontFacing = false;

        void start() {
            startCamera(cameraId);
        }

        void stop() {
            releaseCamera();
        }

        void switchCamera() {
            releaseCamera();
            // Cycles through every camera by index: with 2 cameras, 0 goes to 1 and back to 0.
            cameraId = (cameraId + 1) % cameraHelper.getCameraCount();
            startCamera(cameraId);
        }

        boolean isFrontFacing() {
            return frontFacing;
        }

        /**
         * Any exception from opening becomes null, which startCamera treats as a failure.
         */
        private Camera openCameraById(int idCamera) {
            Camera camera = null;
            try {
                camera = cameraHelper.openCamera(idCamera);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return camera;
        }

        /**
         * A failed open sets cameraFailed and leaves preview unset; a later open that works
         * clears it.
         */
        private void startCamera(int idCamera) {
            this.camera = openCameraById(idCamera);
            if (camera == null || camera.getParameters() == null) {
                cameraFailed = true;
                return;
            }
            cameraFailed = false;
            android.hardware.Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                // Use continuous focus mode when supported
                parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // Uses the same 4:3 rule as takePhoto's picture size, so the preview and the photo
            // share their shape.
            List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();
            for (android.hardware.Camera.Size size : previewSizeList) {
                float ratio = 1.0F * size.height / size.width;
                if (ratio == 0.75 && size.width <= 800 && size.width > 400) {
                    parameters.setPreviewSize(size.width, size.height);
                    break;
                }
            }
            camera.setParameters(parameters);

            int orientation = cameraHelper.getDisplayOrientation(getActivity(), cameraId);

            CameraHelper.CameraInfoHolder info =
                    new CameraHelper.CameraInfoHolder();
            cameraHelper.getCameraInfo(cameraId, info);
            // frontFacing comes from the camera info and is read by updateRotation, applyTemplate
            // and the switch case.
            frontFacing =
                    (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);

            gpuImage.setUpCamera(
                    camera, orientation, frontFacing, false);
            // Runs after frontFacing is set, so cutFilter matches the camera just opened.
            updateRotation();
        }

        /**
         * Clears the preview callback before release so no more frames arrive, and nulls camera so
         * a second call does nothing.
         */
        private void releaseCamera() {
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        }
    }
}
