/*
 * Checks the matrix rules that keep a cutout photo covering its clip area. The photo is a blank
 * 400×300 bitmap, and the clip is a 200×200 rectangle from (50,50) to (250,250) with an empty
 * path. The tests cover the centre-crop matrix from MatrixUtils.createMatrix, reading scale and
 * rotation back from a matrix, ImageTransform scaling up when rotated, and the offsets that move a
 * shifted piece back over the clip.
 */
package com.lordavia.avatarmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.lordavia.avatarmaker.imaging.ClipArea;
import com.lordavia.avatarmaker.imaging.ImageTransform;
import com.lordavia.avatarmaker.utils.MatrixUtils;

import org.junit.Test;

/** The rules that keep a cutout piece covering its clip area. */
public class MatrixUtilsTest extends AppTestSupport {
    private final ClipArea clip = new ClipArea(new RectF(50, 50, 250, 250), new Path());
    private final BitmapDrawable photo = new BitmapDrawable(app().getResources(), Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));

    /**
     * extraSize enlarges the crop as if the clip were that much bigger. With 20 the scale is
     * 220/300 instead of 200/300.
     */
    private ImageTransform piece(float extraSize) {
        return new ImageTransform(photo, clip, MatrixUtils.createMatrix(clip, photo, extraSize));
    }

    @Test
    public void createMatrixCentreCropsIntoTheClipArea() {
        RectF bounds = piece(0).getMappedBounds();
        // The photo's short side, 300, is scaled to the clip's 200, a scale of 2/3. The long side
        // becomes 400·2/3 ≈ 266.67, and the result is centred on the clip's centre (150,150).
        assertEquals(200, bounds.height(), 0.01);
        assertEquals(400 * 200 / 300f, bounds.width(), 0.01);
        assertEquals(150, bounds.centerX(), 0.01);
        assertEquals(150, bounds.centerY(), 0.01);
        assertEquals(220 / 300f, MatrixUtils.getScale(MatrixUtils.createMatrix(clip, photo, 20)), 0.001);
    }

    @Test
    public void scaleAndRotationAreReadBackFromAMatrix() {
        Matrix matrix = new Matrix();
        matrix.postScale(2, 2);
        matrix.postRotate(30);
        assertEquals(2, MatrixUtils.getScale(matrix), 0.001);
        assertEquals(30, MatrixUtils.getRotation(matrix), 0.001);
    }

    @Test
    public void rotatingScalesUpSoTheClipStaysCovered() {
        ImageTransform piece = piece(0);
        float scale = piece.getScale();
        piece.rotate(45);
        assertEquals(45, piece.getRotation(), 0.01);
        // At 45° the clip's diagonal, 200·√2 ≈ 282.84, must fit within the photo's 300 px side, so
        // the minimum scale is about 0.943. Rotating raises the scale to at least that.
        assertEquals(200 * (float) Math.sqrt(2) / 300, MatrixUtils.getMinScale(piece), 0.001);
        assertTrue(piece.getScale() > scale);
        assertTrue(MatrixUtils.isWithinBounds(piece, piece.getRotation()));
    }

    @Test
    public void boundsOffsetMovesAShiftedPieceBackOverTheClip() {
        ImageTransform piece = piece(0);
        piece.saveMatrix();
        // translateTo moves relative to the matrix saved just before, here 60 px to the right.
        piece.translateTo(60, 0);
        assertFalse(MatrixUtils.isWithinBounds(piece, 0));
        float[] offsets = MatrixUtils.getBoundsOffset(piece);
        // The left edge starts at 150 − 133.33 = 16.67. After moving 60 it is at 76.67, which is
        // 26.67 px inside the clip's left side at 50. That gap is the only offset; the other three
        // add up to 0.
        assertEquals(150 - 400 * 100 / 300f + 60 - 50, offsets[0], 0.01);
        assertEquals(0, offsets[1] + offsets[2] + offsets[3], 0.01);

        piece.rotate(30);
        piece.saveMatrix();
        piece.translateTo(40, -40);
        assertFalse(MatrixUtils.isWithinBounds(piece, piece.getRotation()));
        offsets = MatrixUtils.getBoundsOffset(piece);
        piece.saveMatrix();
        // Moving by minus the summed offsets on each axis brings the rotated piece back to
        // covering the clip.
        piece.translateTo(-(offsets[0] + offsets[2]), -(offsets[1] + offsets[3]));
        assertTrue(MatrixUtils.isWithinBounds(piece, piece.getRotation()));
    }
}
