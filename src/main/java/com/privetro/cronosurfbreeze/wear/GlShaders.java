package com.privetro.cronosurfbreeze.wear;

import android.opengl.GLES20;

/**
 * The one shader program the watch face draws with: a unit quad scaled to the sprite's size,
 * turned by its angle and moved to its centre (in pixels, y down), textured and multiplied by a
 * tint colour.
 */
final class GlShaders {
    private static final String VERTEX_SHADER =
            "attribute vec2 aPos;\n" +
            "uniform vec2 uScreen;\n" +
            "uniform vec2 uCenter;\n" +
            "uniform vec2 uSize;\n" +
            "uniform float uAngle;\n" +
            "varying vec2 vTex;\n" +
            "void main() {\n" +
            "  vec2 p = aPos * uSize;\n" +
            "  float c = cos(uAngle);\n" +
            "  float s = sin(uAngle);\n" +
            "  p = vec2(p.x * c - p.y * s, p.x * s + p.y * c) + uCenter;\n" +
            "  gl_Position = vec4(p.x / uScreen.x * 2.0 - 1.0, 1.0 - p.y / uScreen.y * 2.0, 0.0, 1.0);\n" +
            "  vTex = aPos + 0.5;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform vec3 uTint;\n" +
            "varying vec2 vTex;\n" +
            "void main() {\n" +
            "  vec4 color = texture2D(uTexture, vTex);\n" +
            "  gl_FragColor = vec4(color.rgb * uTint, color.a);\n" +
            "}\n";

    static int program;

    private GlShaders() {
    }

    static void init() {
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The linked program keeps the shaders' code.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
    }

    static void release() {
        GLES20.glDeleteProgram(program);
        program = 0;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
