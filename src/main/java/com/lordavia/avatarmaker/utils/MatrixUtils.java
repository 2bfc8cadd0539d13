package com.lordavia.avatarmaker.utils;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.lordavia.avatarmaker.imaging.ClipArea;
import com.lordavia.avatarmaker.imaging.ImageTransform;

/**
 * Matrix rules of a piece placed in a clip area: the piece must always cover the clip rectangle.
 */
public class MatrixUtils {
    /**
     * Half a unit of slack in the drawable's own coordinates, so rounding in the inverse mapping
     * doesn't flag a piece lying exactly on the edge.
     */
    private static final float EPSILON = 0.5f;

    /**
     * Centre-crops the drawable into the clip area: scaled so that it covers the area grown by
     * extraSize, and centred on it.
     */
    public static Matrix createMatrix(ClipArea clipArea, Drawable drawable, float extraSize) {
        RectF rect = clipArea.getRect();
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // The larger ratio makes both sides cover. Example: a 200x100 area on a 400x400 drawable
        // with no extra gives max(0.5, 0.25) = 0.5.
        float scale = Math.max((rect.width() + extraSize) / width, (rect.height() + extraSize) / height);
        Matrix matrix = new Matrix();
        // The order matters: centre the drawable on the origin, scale about it, then move it to
        // the area's centre.
        matrix.postTranslate(-width / 2f, -height / 2f);
        matrix.postScale(scale, scale);
        matrix.postTranslate(rect.centerX(), rect.centerY());
        return matrix;
    }

    public static float getScale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // The length of the first column, so a rotation doesn't change the scale that is read.
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    /** Degrees in (-180, 180]. */
    public static float getRotation(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // MSKEW_X holds -sin of the rotation, so the minus sign turns atan2's result back into the
        // rotation angle.
        return (float) -Math.toDegrees(Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]));
    }

    /**
     * The least scale at which the piece, at its rotation, can cover the clip rectangle: the
     * rectangle's bounding box in the piece's own axes must fit in the drawable.
     */
    public static float getMinScale(ImageTransform piece) {
        RectF rect = piece.getClipArea().getRect();
        double radians = Math.toRadians(piece.getRotation());
        double cos = Math.abs(Math.cos(radians));
        double sin = Math.abs(Math.sin(radians));
        // Example: a 100x100 rectangle at 45 degrees spans about 141x141 in the piece's axes.
        double width = rect.width() * cos + rect.height() * sin;
        double height = rect.width() * sin + rect.height() * cos;
        return (float) Math.max(width / piece.getDrawableWidth(), height / piece.getDrawableHeight());
    }

    /** True when every corner of the clip rectangle lies on the piece. */
    public static boolean isWithinBounds(ImageTransform piece, float rotation) {
        float[] overflow = getOverflow(piece);
        // Compared against the EPSILON slack, following getOverflow's rule.
        return overflow[0] > -EPSILON && overflow[1] > -EPSILON
                && overflow[2] < EPSILON && overflow[3] < EPSILON;
    }

    /**
     * Screen offsets {left, top, right, bottom} by which the piece misses the clip rectangle on
     * each of its own sides; moving the piece by -(left + right), -(top + bottom) covers the
     * rectangle again. Unrotated, left is piece.left - clip.left when positive, right is
     * piece.right - clip.right when negative.
     */
    public static float[] getBoundsOffset(ImageTransform piece) {
        float[] overflow = getOverflow(piece);
        // Keeps only the sides that miss, a negative minimum or a positive excess; covered sides
        // become 0.
        float[] low = {Math.min(0, overflow[0]), Math.min(0, overflow[1])};
        float[] high = {Math.max(0, overflow[2]), Math.max(0, overflow[3])};
        Matrix matrix = getMatrix(piece);
        // mapVectors skips translation, so drawable-space gaps become screen offsets.
        matrix.mapVectors(low);
        matrix.mapVectors(high);
        return new float[]{-low[0], -low[1], -high[0], -high[1]};
    }

    /**
     * The clip rectangle in the drawable's own coordinates: {min x, min y, max x - width,
     * max y - height}; all covered when the first two are >= 0 and the last two <= 0.
     */
    private static float[] getOverflow(ImageTransform piece) {
        RectF rect = piece.getClipArea().getRect();
        float[] corners = {rect.left, rect.top, rect.right, rect.top, rect.right, rect.bottom, rect.left, rect.bottom};
        Matrix inverse = new Matrix();
        // Mapping the clip corners back into drawable space turns the coverage test into a plain
        // box check against 0..width and 0..height.
        getMatrix(piece).invert(inverse);
        inverse.mapPoints(corners);
        // -Float.MAX_VALUE rather than Float.MIN_VALUE, which is the smallest positive float.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < corners.length; i += 2) {
            minX = Math.min(minX, corners[i]);
            maxX = Math.max(maxX, corners[i]);
            minY = Math.min(minY, corners[i + 1]);
            maxY = Math.max(maxY, corners[i + 1]);
        }
        return new float[]{minX, minY, maxX - piece.getDrawableWidth(), maxY - piece.getDrawableHeight()};
    }

    /** The piece's matrix, rebuilt from where it maps the drawable's corners. */
    private static Matrix getMatrix(ImageTransform piece) {
        float w = piece.getDrawableWidth();
        float h = piece.getDrawableHeight();
        float[] c = piece.getMappedCorners();
        Matrix matrix = new Matrix();
        // Corners are read as top-left (c[0], c[1]), top-right (c[2], c[3]) and bottom-left (c[6],
        // c[7]). An affine matrix needs no bottom-right, and its last row stays 0, 0, 1.
        matrix.setValues(new float[]{(c[2] - c[0]) / w, (c[6] - c[0]) / h, c[0],
                (c[3] - c[1]) / w, (c[7] - c[1]) / h, c[1], 0, 0, 1});
        return matrix;
    }
}
