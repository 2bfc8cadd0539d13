// Stand-in for the GPU under Robolectric, which has no OpenGL: a shadow of GPUImage that renders
// nothing. It lets the app's GPUImage calls run, and hands back a copy of the picture it is given
// instead of a filtered one. Registered for every Robolectric run in robolectric.properties.
package com.lordavia.avatarmaker.shadows;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

@Implements(value = GPUImage.class, isInAndroidSdk = false)
public class ShadowGPUImage {
    private GPUImageFilter filter;

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected void setGLSurfaceView(GLSurfaceView view) {
    }

    @Implementation
    protected void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
    }

    @Implementation
    protected void setRotation(Rotation rotation) {
    }

    @Implementation
    protected void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    @Implementation
    protected void requestRender() {
    }

    @Implementation
    protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        // The set filter is ignored and an unfiltered copy comes back, where GPUImage would render
        // the filter.
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /** The filter the app set last. */
    public GPUImageFilter getFilter() {
        return filter;
    }
}
