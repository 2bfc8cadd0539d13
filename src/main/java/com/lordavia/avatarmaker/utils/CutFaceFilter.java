package com.lordavia.avatarmaker.utils;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageMixBlendFilter;

/**
 * Gives the picture a paper cut-out look: its colours flattened into a few tones, mixed with the
 * original by the ratio. The second input (setBitmap) is laid over the result where it is opaque.
 */
public class CutFaceFilter extends GPUImageMixBlendFilter {
    /**
     * Example of the flattening step: a channel of 0.3 gives floor(1.7) / 4 = 0.25, so each
     * channel snaps to 0, 0.25, 0.5, 0.75 or 1. Alpha stays the picture's own.
     */
    public static final String CUT_FACE_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "varying highp vec2 textureCoordinate2;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform lowp float mixturePercent;\n"
            + "void main() {\n"
            + "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    lowp vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n"
            + "    lowp vec3 cut = floor(color.rgb * 4.0 + 0.5) / 4.0;\n"
            + "    lowp vec3 result = mix(color.rgb, cut, mixturePercent);\n"
            + "    gl_FragColor = vec4(mix(result, overlay.rgb, overlay.a), color.a);\n"
            + "}";

    public CutFaceFilter() {
        // Starts at half strength.
        super(CUT_FACE_FRAGMENT_SHADER, 0.5f);
    }

    /** Strength of the effect, 0 (the picture as it is) to 1 (fully cut out). */
    public void setRatio(float ratio) {
        setMix(ratio);
    }
}
