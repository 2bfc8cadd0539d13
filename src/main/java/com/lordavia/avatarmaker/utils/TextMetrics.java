package com.lordavia.avatarmaker.utils;

import android.graphics.Paint;

public class TextMetrics {

    /**
     * Height of one line of text at the paint's size: from the ascent to the descent.
     */
    public static float measureTextHeight(Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative (above the baseline), so this difference is a positive height.
        return metrics.descent - metrics.ascent;
    }
}
