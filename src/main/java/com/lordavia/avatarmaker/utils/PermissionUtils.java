/*
 * Maps each feature's permission check to a single permission and a fixed request code.
 */
package com.lordavia.avatarmaker.utils;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Each check answers true when the permission is held; otherwise it asks for it with the request
 * code that the fragment's onRequestPermissionsResult resumes from, and answers false.
 */
public class PermissionUtils {
    /**
     * Shared by the camera check and the plain storage check, so a result handler can't tell them
     * apart by the code alone and must look at the permissions returned.
     */
    private static final int REQUEST_CAMERA_STORAGE = 1;
    private static final int REQUEST_GALLERY = 2;
    private static final int REQUEST_SAVE = 3;

    public static boolean hasStoragePermission(Context context) {
        return PermissionHelper.isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean checkStoragePermission(Fragment fragment, int requestCode) {
        return check(fragment, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
    }

    public static boolean checkStoragePermission(Fragment fragment) {
        return checkStoragePermission(fragment, REQUEST_CAMERA_STORAGE);
    }

    public static boolean checkCameraPermission(Fragment fragment) {
        return check(fragment, Manifest.permission.CAMERA, REQUEST_CAMERA_STORAGE);
    }

    public static boolean checkGalleryPermission(Fragment fragment) {
        return check(fragment, Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_GALLERY);
    }

    /**
     * Asks for the same permission as checkStoragePermission, but under the save code, so that the
     * result can resume a save.
     */
    public static boolean checkWriteStoragePermission(Fragment fragment) {
        return checkStoragePermission(fragment, REQUEST_SAVE);
    }

    private static boolean check(Fragment fragment, String permission, int requestCode) {
        if (PermissionHelper.isGranted(fragment.getContext(), permission)) {
            return true;
        }
        // Asks through the fragment, so the answer arrives in its onRequestPermissionsResult. A
        // false return means the caller must wait for that callback rather than go on.
        fragment.requestPermissions(new String[]{permission}, requestCode);
        return false;
    }
}
