// Stand-in for the sticker view library this app used in a customised copy (with setTemplate);
// no registry serves that copy. A small working replacement of the members the app calls.
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A square view that draws a template bitmap, then its children, then its stickers. One finger
 * drags the sticker under it, two fingers scale and rotate it, a tap clicks it.
 */
public class StickerView extends FrameLayout {
    private static final long DOUBLE_TAP_TIMEOUT = 300;

    /**
     * This stub never calls onStickerDeleted or onStickerFlipped, because it has no delete or flip
     * control; the library's StickerView calls them when a sticker is removed or flipped through
     * its icons.
     */
    public interface OnStickerOperationListener {
        void onStickerAdded(@NonNull Sticker sticker);

        void onStickerClicked(@NonNull Sticker sticker);

        void onStickerDeleted(@NonNull Sticker sticker);

        void onStickerDragFinished(@NonNull Sticker sticker);

        void onStickerTouchedDown(@NonNull Sticker sticker);

        void onStickerZoomFinished(@NonNull Sticker sticker);

        void onStickerFlipped(@NonNull Sticker sticker);

        void onStickerDoubleTapped(@NonNull Sticker sticker);
    }

    private final List<Sticker> stickers = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix savedMatrix = new Matrix();
    private final int touchSlop;
    private Bitmap template;
    private Sticker current;
    private OnStickerOperationListener listener;
    private boolean constrained;
    private boolean exporting;
    private boolean moved;
    private boolean zoomed;
    private float downX, downY, startDistance, startAngle, midX, midY;
    private long lastClickTime;
    private Sticker lastClicked;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        borderPaint.setColor(Color.rgb(255, 64, 129));
    }

    public void setTemplate(Bitmap template) {
        this.template = template;
        invalidate();
    }

    public void setOnStickerOperationListener(OnStickerOperationListener listener) {
        this.listener = listener;
    }

    /** True keeps each sticker's centre inside the view while it moves. */
    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
    }

    /** Adds the sticker in the centre and selects it. */
    public StickerView addSticker(Sticker sticker) {
        return addSticker(sticker, Sticker.Position.CENTER);
    }

    /** Adds the sticker at a position of the view (Sticker.Position) and selects it. */
    public StickerView addSticker(Sticker sticker, int position) {
        sticker.position = position;
        sticker.placed = false;
        stickers.add(sticker);
        current = sticker;
        if (getWidth() > 0) {
            place(sticker);
        }
        if (listener != null) {
            listener.onStickerAdded(sticker);
        }
        invalidate();
        return this;
    }

    /** Redraws a sticker whose content changed; it stays where it is. */
    public StickerView replace(Sticker sticker) {
        // The argument is ignored here and the view is only redrawn; the library's replace puts
        // the given sticker in place of the selected one and keeps that sticker's matrix.
        invalidate();
        return this;
    }

    public Sticker getCurrentSticker() {
        return current;
    }

    /** True when there is no sticker. */
    public boolean isNoneSticker() {
        return stickers.isEmpty();
    }

    @Override
    public void clearFocus() {
        super.clearFocus();
        current = null;
        invalidate();
    }

    /** The template and stickers as a bitmap, without the selection border. */
    public Bitmap createBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        exporting = true;
        draw(new Canvas(bitmap));
        exporting = false;
        return bitmap;
    }

    private void place(Sticker sticker) {
        float scale = Math.min(1f, Math.min((float) getWidth() / sticker.getWidth(), (float) getHeight() / sticker.getHeight()));
        float halfW = sticker.getWidth() * scale / 2;
        float halfH = sticker.getHeight() * scale / 2;
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        if ((sticker.position & Sticker.Position.TOP) != 0) y = halfH;
        if ((sticker.position & Sticker.Position.BOTTOM) != 0) y = getHeight() - halfH;
        if ((sticker.position & Sticker.Position.LEFT) != 0) x = halfW;
        if ((sticker.position & Sticker.Position.RIGHT) != 0) x = getWidth() - halfW;
        sticker.matrix.setScale(scale, scale);
        sticker.matrix.postTranslate(x, y);
        sticker.placed = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (Sticker sticker : stickers) {
            if (!sticker.placed) {
                place(sticker);
            }
        }
    }

    /** Drawing order: the ones kept below first, then the others as added. */
    private List<Sticker> drawingOrder() {
        List<Sticker> ordered = new ArrayList<>();
        for (Sticker sticker : stickers) {
            if (sticker.isKeptBelow()) ordered.add(sticker);
        }
        for (Sticker sticker : stickers) {
            if (!sticker.isKeptBelow()) ordered.add(sticker);
        }
        return ordered;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (template != null) {
            canvas.drawBitmap(template, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
        super.dispatchDraw(canvas);
        for (Sticker sticker : drawingOrder()) {
            if (!sticker.placed) continue;
            canvas.save();
            canvas.concat(sticker.matrix);
            canvas.translate(-sticker.getWidth() / 2f, -sticker.getHeight() / 2f);
            sticker.draw(canvas);
            if (sticker == current && !exporting) {
                canvas.drawRect(0, 0, sticker.getWidth(), sticker.getHeight(), borderPaint);
            }
            canvas.restore();
        }
    }

    private Sticker findSticker(float x, float y) {
        List<Sticker> ordered = drawingOrder();
        for (int i = ordered.size() - 1; i >= 0; i--) {
            if (ordered.get(i).placed && ordered.get(i).contains(x, y)) {
                return ordered.get(i);
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return event.getActionMasked() == MotionEvent.ACTION_DOWN && findSticker(event.getX(), event.getY()) != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = findSticker(event.getX(), event.getY());
                invalidate();
                if (current == null) {
                    return false;
                }
                downX = event.getX();
                downY = event.getY();
                moved = false;
                zoomed = false;
                savedMatrix.set(current.matrix);
                if (listener != null) listener.onStickerTouchedDown(current);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (current != null && event.getPointerCount() == 2) {
                    startDistance = distance(event);
                    startAngle = angle(event);
                    midX = (event.getX(0) + event.getX(1)) / 2;
                    midY = (event.getY(0) + event.getY(1)) / 2;
                    savedMatrix.set(current.matrix);
                    zoomed = true;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (current == null) return false;
                if (zoomed && event.getPointerCount() >= 2 && startDistance > 0) {
                    float scale = distance(event) / startDistance;
                    current.matrix.set(savedMatrix);
                    current.matrix.postScale(scale, scale, midX, midY);
                    current.matrix.postRotate(angle(event) - startAngle, midX, midY);
                } else if (!zoomed) {
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) moved = true;
                    if (moved) {
                        current.matrix.set(savedMatrix);
                        current.matrix.postTranslate(dx, dy);
                        constrain(current);
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (current != null && listener != null) {
                    if (zoomed) {
                        listener.onStickerZoomFinished(current);
                    } else if (moved) {
                        listener.onStickerDragFinished(current);
                    } else {
                        listener.onStickerClicked(current);
                        if (current == lastClicked && event.getEventTime() - lastClickTime < DOUBLE_TAP_TIMEOUT) {
                            listener.onStickerDoubleTapped(current);
                        }
                        lastClicked = current;
                        lastClickTime = event.getEventTime();
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void constrain(Sticker sticker) {
        if (!constrained) return;
        float[] center = sticker.getCenter();
        float x = Math.max(0, Math.min(getWidth(), center[0]));
        float y = Math.max(0, Math.min(getHeight(), center[1]));
        sticker.matrix.postTranslate(x - center[0], y - center[1]);
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1), event.getX(0) - event.getX(1)));
    }
}
