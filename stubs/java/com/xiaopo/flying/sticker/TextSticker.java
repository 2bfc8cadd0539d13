// Stand-in for the sticker view library (see Sticker.java): a sticker showing a text in a box.
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class TextSticker extends Sticker {
    private final float density;
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private Drawable background;
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
    private String text = "";
    private int width;
    private int height;
    private StaticLayout layout;

    public TextSticker(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        width = Math.round(200 * density);
        height = Math.round(64 * density);
        paint.setColor(Color.BLACK);
        paint.setTextSize(32 * density);
    }

    /** The box behind the text; its size becomes the sticker's size. */
    public TextSticker setDrawable(Drawable background) {
        this.background = background;
        width = background.getIntrinsicWidth();
        height = background.getIntrinsicHeight();
        return this;
    }

    public TextSticker setTextAlign(Layout.Alignment alignment) {
        this.alignment = alignment;
        layout = null;
        return this;
    }

    public TextSticker setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        layout = null;
        return this;
    }

    public TextSticker setText(String text) {
        this.text = text;
        layout = null;
        return this;
    }

    public TextSticker setTextColor(int color) {
        paint.setColor(color);
        return this;
    }

    public Typeface getTypeface() {
        return paint.getTypeface();
    }

    public int getTextColor() {
        return paint.getColor();
    }

    public String getText() {
        return text;
    }

    /**
     * Fits the text to the box: the largest size, from 64dp down to 6dp, at which the text's
     * lines fit the box's height.
     */
    public TextSticker resizeText() {
        float low = 6 * density;
        float high = 64 * density;
        paint.setTextSize(high);
        if (makeLayout().getHeight() > height) {
            while (high - low > 0.5f) {
                float mid = (low + high) / 2;
                paint.setTextSize(mid);
                if (makeLayout().getHeight() > height) {
                    high = mid;
                } else {
                    low = mid;
                }
            }
            paint.setTextSize(low);
        }
        layout = makeLayout();
        return this;
    }

    private StaticLayout makeLayout() {
        return new StaticLayout(text, paint, width, alignment, 1.0f, 0.0f, false);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    protected void draw(Canvas canvas) {
        if (background != null) {
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        }
        if (layout == null) {
            layout = makeLayout();
        }
        canvas.save();
        canvas.translate(0, (height - layout.getHeight()) / 2f);
        layout.draw(canvas);
        canvas.restore();
    }
}
