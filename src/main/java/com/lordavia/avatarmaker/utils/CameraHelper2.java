package com.lordavia.avatarmaker.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * Takes a photo with the device's camera app: the photo is written to a file this helper makes
 * and remembers, across the activity being recreated too (saveState / restoreState).
 */
public class CameraHelper2 {
    private static final String KEY_PHOTO_PATH = "camera_helper_photo_path";

    private final Context context;
    private String photoPath;

    public CameraHelper2(Context context) {
        this.context = context;
    }

    public Intent getCaptureIntent() throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Null when shared storage is unavailable, in which case the private files folder is used.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        // Each call gets a unique name, so a new capture never overwrites an earlier photo.
        File photo = File.createTempFile("IMG_", ".jpg", dir);
        // A capture with EXTRA_OUTPUT returns no path, so this field is the only record of where
        // the photo went.
        photoPath = photo.getAbsolutePath();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri;
        // From Android 7 on, a file:// Uri may not leave the app; the FileProvider shares it.
        if (context.getApplicationInfo().targetSdkVersion >= 24) {
            // The authority must match the declared FileProvider: the package name plus
            // ".fileprovider".
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", photo);
            // The write grant lets the camera app fill the file.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(photo);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        return intent;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void saveState(Bundle outState) {
        outState.putString(KEY_PHOTO_PATH, photoPath);
    }

    public void restoreState(Bundle savedInstanceState) {
        // Leaves photoPath as it is when nothing was saved under the key.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PHOTO_PATH)) {
            photoPath = savedInstanceState.getString(KEY_PHOTO_PATH);
        }
    }
}
