package com.lordavia.avatarmaker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BitmapUtils {
    private static final String SAVE_FOLDER = "AvatarMaker";

    /** Saved pictures: a folder of the public Pictures directory, made when missing. */
    public static File getSaveDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), SAVE_FOLDER);
        // The result is ignored because mkdirs also answers false when the folder already exists.
        dir.mkdirs();
        return dir;
    }

    /** The user's own faces, cut from photos: a private folder, made when missing. */
    public static File getFaceDir(Context context) {
        File dir = new File(context.getFilesDir(), "face");
        dir.mkdirs();
        return dir;
    }

    /** A name from the current time, such as IMG_20261212_171500_123.jpg. */
    public static String createFileName(String extension) {
        // Milliseconds keep two saves within the same second apart. Locale.US keeps the digits
        // ASCII on every device.
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + "." + extension;
    }

    /** Writes the bitmap as a JPEG, or as a PNG when the path ends with .png. */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        Bitmap.CompressFormat format = path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(path)) {
            // Quality 95 matters only for JPEG, because PNG is lossless and ignores it.
            return bitmap.compress(format, 95, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Tells the media scanner of a new file, so the gallery shows it. */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * The picture's size shrunk to fit within maxWidth x maxHeight, keeping its aspect ratio; a
     * picture that fits already keeps its size.
     */
    public static int[] getScaledSize(Context context, String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            // When the size can't be read, the limits themselves are returned as the size.
            return new int[]{maxWidth, maxHeight};
        }
        // Example: 4000x3000 into 1080x1080 gives scale min(0.27, 0.36) = 0.27, so 1080x810. The
        // cap of 1 means a picture is never enlarged.
        float scale = Math.min(1f, Math.min(1f * maxWidth / width, 1f * maxHeight / height));
        // At least 1, so a very thin picture never rounds to a zero side.
        return new int[]{Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale))};
    }

    /**
     * Decodes a file, or an asset when no file has that path, shrunk by a power of two while
     * both sides stay at least maxSize; null when it can't be read.
     */
    public static Bitmap decodeBounded(Context context, String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass reads only the size and allocates no pixels.
        decode(context, path, options);
        options.inSampleSize = 1;
        // Example: 4000x3000 with maxSize 500 gives inSampleSize 4 (1000x750), because 8 would
        // bring 375 below 500. maxSize 0 or an unreadable size (-1) leaves it at 1.
        while (maxSize > 0 && options.outWidth / (options.inSampleSize * 2) >= maxSize
                && options.outHeight / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return decode(context, path, options);
    }

    private static Bitmap decode(Context context, String path, BitmapFactory.Options options) {
        File file = new File(path);
        // A path that is not an existing file is opened from the assets instead.
        try (InputStream in = file.isFile() ? new FileInputStream(file) : context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            // When the path is missing in both places, the decode answers null.
            return null;
        }
    }
}
