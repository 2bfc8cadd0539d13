package com.lordavia.avatarmaker.utils;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImageFilterTools {

    /** The app's filters are built from shaders held in their classes and need no set-up. */
    public static void init(Context context) {
    }

    /**
     * Turns a strength bar's progress, 0 to 100, into the filter's strength.
     */
    public static class FilterIntensity {
        private final GPUImageFilter filter;

        public FilterIntensity(GPUImageFilter filter) {
            this.filter = filter;
        }

        public void setIntensity(int progress) {
            // Other filters are left unchanged. Example: progress 40 gives a ratio of 0.4.
            if (filter instanceof CutFaceFilter) {
                ((CutFaceFilter) filter).setRatio(progress / 100f);
            }
        }
    }
}
