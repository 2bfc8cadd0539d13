/*
 * Places one drawable inside a clip area through a Matrix and draws it through that matrix; the
 * Matrix passed in is changed in place. For gestures, saveMatrix stores a snapshot, and
 * translateTo and transformFromSaved rebuild from it each time, so repeated updates don't add up.
 * Zoom, flip, scale and rotate post changes about the clip center onto the live matrix instead.
 * rotate also brings the scale back up to MatrixUtils' minimum and shifts the image back into
 * bounds.
 */
package com.lordavia.avatarmaker.imaging;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.animation.DecelerateInterpolator;

import com.lordavia.avatarmaker.utils.MatrixUtils;

public class ImageTransform {

    private Drawable drawable;
    private Matrix matrix;
    private Matrix savedMatrix;
    private Rect bounds;

    private ClipArea clipArea;

    /**
     * Corner points of the drawable in its own space, as x,y pairs clockwise from the top-left;
     * getMappedCorners maps them into mappedCorners, which every call reuses.
     */
    private float corners[];
    private float mappedCorners[];
    private final RectF mappedRect;
    private final PointF center;

    private ValueAnimator animator;

    private static Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

    private int animDuration = 300;
    /**
     * Reused by getMappedCenter, so a caller that keeps the point must copy it, as rotate does.
     */
    private final PointF centerTemp;
    private Matrix tempMatrix;

    public ImageTransform(Drawable drawable,ClipArea clipArea, Matrix matrix) {

        this.drawable = drawable;
        this.clipArea = clipArea;
        this.matrix = matrix;
        this.savedMatrix = new Matrix();
        // Size read once from the intrinsic width and height; later size changes of the drawable
        // are not picked up.
        this.bounds = new Rect(0, 0, getDrawableWidth(), getDrawableHeight());
        this.corners = new float[]{
                0, 0, getDrawableWidth(), 0,
                getDrawableWidth(), getDrawableHeight(),
                0, getDrawableHeight()
        };
        this.mappedCorners = new float[8];
        this.mappedRect = new RectF();
        this.center=new PointF(clipArea.getCenterX(),clipArea.getCenterY());
        this.centerTemp=new PointF();
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setInterpolator(new DecelerateInterpolator());
        tempMatrix=new Matrix();
    }

    private void scaleAbout(float x, float y, PointF pt) {
        matrix.postScale(x, y, pt.x, pt.y);
    }

    private void rotateAbout(float angle, PointF pt) {
        matrix.postRotate(angle, pt.x, pt.y);
    }

    /**
     * A BitmapDrawable is drawn through the matrix with its own paint in an offscreen layer, and
     * neither clip nor alpha applies to it. Other drawables are clipped to the path when clip is
     * set, transformed and drawn with the given alpha inside save and restore.
     */
    private void drawContent(Canvas canvas, int alpha, boolean clip) {
        if (drawable instanceof BitmapDrawable) {

            int clearLayer = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
            ((BitmapDrawable)drawable).getPaint().setStyle(Paint.Style.FILL);
            canvas.drawBitmap(((BitmapDrawable)drawable).getBitmap(),matrix,((BitmapDrawable)drawable).getPaint());

            ((BitmapDrawable)drawable).getPaint().setXfermode(null);

            //释放层
            canvas.restoreToCount(clearLayer);

        } else {

            canvas.save();
            if (clip) {
                canvas.clipPath(clipArea.getPath());
            }
            // Concatenated after clipPath, so the clip stays in canvas coordinates while only the
            // drawable is transformed.
            canvas.concat(matrix);
            drawable.setBounds(bounds);
            drawable.setAlpha(alpha);
            drawable.draw(canvas);
            canvas.restore();
        }
    }

    private void translateBy(float x, float y) {
        matrix.postTranslate(x, y);
    }

    public ClipArea getClipArea(){
        return clipArea;
    }
    /**
     * After turning about the clip center, the image is scaled up about its own mapped center if
     * its scale fell below the minimum; a minimum of 1.2 at scale 1.0 gives a factor of 1.2. If it
     * is then out of bounds, it is moved by the negated sums of the left and right and the top and
     * bottom offsets.
     */
    public void rotate(float angle) {
        matrix.postRotate(angle, clipArea.getCenterX(), clipArea.getCenterY());

        float scale = MatrixUtils.getMinScale(this);
        if (getScale() < scale) {
            PointF center=new PointF();
            // Copied because getMappedCenter returns the shared centerTemp.
            center.set(getMappedCenter());
            scaleAbout(scale / getScale(), scale / getScale(), center);
        }

        if (!MatrixUtils.isWithinBounds(this, getRotation())) {
            float[] offsets = MatrixUtils.getBoundsOffset(this);

            float leftOffset = offsets[0] ;
            float topOffset = offsets[1];
            float rightOffset = offsets[2];
            float bottomOffset = offsets[3];

            translateBy(-(leftOffset + rightOffset), -(bottomOffset + topOffset));
        }
    }

    /**
     * The shift is measured from the last saveMatrix: calling translateTo(10, 0) twice leaves a
     * 10px shift, not 20.
     */
    public void translateTo(float x, float y) {
        matrix.set(savedMatrix);
        translateBy(x, y);
    }

    /**
     * Rebuilds from the snapshot by translating, then scaling, then rotating, each posted, so
     * center is a point in screen space after the translation.
     */
    public void transformFromSaved(float scale, float scaleY, float angleInDegrees, PointF center, float translateX, float translateY) {
        matrix.set(savedMatrix);
        translateBy(translateX, translateY);
        scaleAbout(scale, scaleY, center);
        rotateAbout(angleInDegrees, center);
    }

    public void setAnimDuration(int millis) {
        animDuration = millis;
    }

    public void draw(Canvas canvas) {
        drawContent(canvas, 255, true);
    }

    public int getDrawableWidth() {
        return this.drawable.getIntrinsicWidth();
    }

    public int getDrawableHeight() {
        return this.drawable.getIntrinsicHeight();
    }

    /**
     * Returns the shared mappedRect, which the next call overwrites.
     */
    public RectF getMappedBounds() {
        matrix.mapRect(mappedRect, new RectF(bounds));
        return mappedRect;
    }

    private PointF getMappedCenter() {
        getMappedBounds();

        centerTemp.x=mappedRect.centerX();
        centerTemp.y=mappedRect.centerY();
        return centerTemp;
    }

    public float getScale() {
        return MatrixUtils.getScale(matrix);
    }

    public float getRotation() {
        return MatrixUtils.getRotation(matrix);
    }

    public float[] getMappedCorners() {
        matrix.mapPoints(mappedCorners, corners);
        return mappedCorners;
    }

    public void saveMatrix() {
        savedMatrix.set(matrix);
    }

    /**
     * Steps of 10% about the clip center; zoomIn then zoomOut leaves a factor of 0.99, not 1.
     */
    public void zoomIn() {
        matrix.postScale(1.1f, 1.1f, clipArea.getCenterX(), clipArea.getCenterY());
    }

    public void zoomOut() {
        matrix.postScale(0.9f, 0.9f, clipArea.getCenterX(), clipArea.getCenterY());
    }

    /**
     * Scales by the factor about the clip center, as zoomIn and zoomOut do by their steps.
     */
    public void scale(float scale) {
        matrix.postScale(scale, scale, clipArea.getCenterX(), clipArea.getCenterY());
    }

    /**
     * Mirrors across the horizontal line through the clip center; doing it twice restores the
     * matrix.
     */
    public void flipVertical() {
        matrix.postScale(1, -1, clipArea.getCenterX(), clipArea.getCenterY());
    }

    /**
     * Mirrors across the vertical line through the clip center; doing it twice restores the
     * matrix.
     */
    public void flipHorizontal() {
        matrix.postScale(-1, 1, clipArea.getCenterX(), clipArea.getCenterY());
    }
}
