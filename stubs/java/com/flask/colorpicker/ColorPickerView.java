// Stand-in for a colour picker library the app used, which no registry serves: a small working
// replacement of the members the app calls.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of colour dots in rings: the hue turns with the angle, the saturation grows outwards.
 * A touch selects the dot nearest to it.
 */
public class ColorPickerView extends View {
    public enum WHEEL_TYPE {
        FLOWER, CIRCLE
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<float[]> dots = new ArrayList<>();
    private WHEEL_TYPE wheelType = WHEEL_TYPE.FLOWER;
    private int density = 10;
    private int selectedColor = Color.WHITE;
    private float[] selectedDot;

    /**
     * This stub has only a Context constructor, so it can't be inflated from a layout, unlike the
     * library's view, which also takes XML attributes.
     */
    public ColorPickerView(Context context) {
        super(context);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3);
    }

    public void setWheelType(WHEEL_TYPE wheelType) {
        this.wheelType = wheelType;
        dots.clear();
    }

    public void setDensity(int density) {
        this.density = Math.max(2, density);
        dots.clear();
    }

    public void setInitialColor(int color) {
        selectedColor = color;
        selectedDot = null;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    /** Each dot is {x, y, radius, colour}. */
    private List<float[]> getDots() {
        if (dots.isEmpty() && getWidth() > 0) {
            float half = Math.min(getWidth(), getHeight()) / 2f;
            float step = half / density;
            for (int ring = 0; ring < density; ring++) {
                float radius = ring * step;
                float fraction = ring / (float) (density - 1);
                float dotRadius = wheelType == WHEEL_TYPE.FLOWER ? step * (0.25f + 0.3f * fraction) : step * 0.4f;
                int count = ring == 0 ? 1 : (int) (2 * Math.PI * radius / step);
                for (int i = 0; i < count; i++) {
                    float hue = 360f * i / count;
                    double angle = Math.toRadians(hue);
                    dots.add(new float[]{half + radius * (float) Math.cos(angle), half - radius * (float) Math.sin(angle),
                            dotRadius, Color.HSVToColor(new float[]{hue, fraction, 1f})});
                }
            }
        }
        return dots;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        dots.clear();
        selectedDot = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (float[] dot : getDots()) {
            paint.setColor((int) dot[3]);
            canvas.drawCircle(dot[0], dot[1], dot[2], paint);
        }
        if (selectedDot != null) {
            ringPaint.setColor(Color.DKGRAY);
            canvas.drawCircle(selectedDot[0], selectedDot[1], selectedDot[2] + 4, ringPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float[] nearest = null;
        double best = Double.MAX_VALUE;
        for (float[] dot : getDots()) {
            double distance = Math.hypot(dot[0] - event.getX(), dot[1] - event.getY());
            if (distance < best) {
                best = distance;
                nearest = dot;
            }
        }
        if (nearest != null) {
            selectedDot = nearest;
            selectedColor = (int) nearest[3];
            invalidate();
        }
        return true;
    }
}
