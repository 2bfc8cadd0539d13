// Stand-in for the GPU under Robolectric, beside ShadowGPUImage: with no renderer set (GPUImage's
// stand-in sets none), GLSurfaceView has no GL thread, so its render mode is only kept here.
// Registered for every Robolectric run in robolectric.properties.
package com.lordavia.avatarmaker.shadows;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurface extends ShadowGLSurfaceView {
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

    @Implementation
    protected void setRenderMode(int renderMode) {
        // Any value is kept, while a real GLSurfaceView rejects unknown modes.
        this.renderMode = renderMode;
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }
}
