/*
 * Wraps the static android.hardware.Camera API. It counts cameras, finds one by facing, opens one
 * by id and works out the preview rotation. Details are copied into a CameraInfoHolder, so callers
 * read the facing and the sensor orientation without the framework type.
 */
package com.lordavia.avatarmaker.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

/**
 * The device's cameras, through android.hardware.Camera.
 */
public class CameraHelper {
    private final Context context;

    public CameraHelper(Context context) {
        this.context = context;
    }

    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    public boolean hasFrontCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public boolean hasBackCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private boolean hasCamera(int facing) {
        CameraInfoHolder info = new CameraInfoHolder();
        // The camera count is read again on each pass. The first camera with the requested facing
        // ends the search.
        for (int id = 0; id < getCameraCount(); id++) {
            getCameraInfo(id, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }

    public Camera openCamera(int id) {
        return Camera.open(id);
    }

    public void getCameraInfo(int cameraId, CameraInfoHolder holder) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        holder.facing = info.facing;
        holder.orientation = info.orientation;
    }

    /**
     * Degrees the preview must turn to stand upright at the activity's display rotation; a front
     * camera's preview is mirrored, so its angle is counted the other way.
     */
    public int getDisplayOrientation(Activity activity, int cameraId) {
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        CameraInfoHolder info = new CameraInfoHolder();
        getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example for a front camera with sensor orientation 270 and display rotation 90: (270
            // + 90) % 360 = 0, 360 - 0 = 360, and the final % 360 turns that into 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Example for a back camera with orientation 90 and display rotation 270: (90 - 270 + 360)
        // % 360 = 180. Adding 360 keeps the value non-negative before the modulo.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Mutable holder that getCameraInfo fills in, so one instance can be reused across calls, as
     * hasCamera does.
     */
    public static class CameraInfoHolder {
        public int facing;
        public int orientation;
    }
}
