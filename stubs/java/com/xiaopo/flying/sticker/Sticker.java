// Stand-in for the sticker view library this app used in a customised copy (with setTemplate);
// no registry serves that copy. A small working replacement of the members the app calls.
package com.xiaopo.flying.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * Something drawn on a StickerView. Its matrix places its centre: it maps the box
 * (-width/2, -height/2, width/2, height/2) onto the view, so a sticker whose size changes keeps
 * its centre.
 */
public abstract class Sticker {
    /** Where StickerView.addSticker puts a sticker: centre, or a side's centre, or a corner. */
    public interface Position {
        int CENTER = 1;
        int TOP = 1 << 1;
        int LEFT = 1 << 2;
        int RIGHT = 1 << 3;
        int BOTTOM = 1 << 4;
    }

    final Matrix matrix = new Matrix();
    boolean placed;
    int position;
    private boolean keepBelow;

    public abstract int getWidth();

    public abstract int getHeight();

    protected abstract void draw(Canvas canvas);

    /** True keeps this sticker beneath the others, whatever their order of adding. */
    public Sticker setKeptBelow(boolean keepBelow) {
        this.keepBelow = keepBelow;
        return this;
    }

    boolean isKeptBelow() {
        return keepBelow;
    }

    /** Whether the view point (x, y) falls on the sticker. */
    boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        return Math.abs(point[0]) <= getWidth() / 2f && Math.abs(point[1]) <= getHeight() / 2f;
    }

    float[] getCenter() {
        float[] center = {0, 0};
        matrix.mapPoints(center);
        return center;
    }
}
