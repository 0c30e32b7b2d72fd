/*
 * Draws each sprite as a textured, tinted quad in three phases that share the locations looked up
 * at the start. begin() selects GlShaders.program, stores its attribute and uniform locations,
 * sets the screen size and texture unit 0, and binds the single quad buffer. draw() sets one
 * sprite's centre, size, angle and tint and issues a four-vertex strip; end() turns the position
 * array off. setSize must come before begin(), because uScreen is read from width and height
 * there.
 */
package com.privetro.cronosurfbreeze.wear;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws GlSprites with GlShaders' program between begin() and end(), in the order given.
 */
class GlRenderer {
    /** A gauge sprite circles the centre at this share of the screen width. */
    private static final float GAUGE_RADIUS = 0.38f;
    private static final float[] QUAD = {-0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f};

    /**
     * Direct, native-order storage, because glVertexAttribPointer reads it from client memory: 8
     * floats times 4 bytes is 32 bytes. put() leaves the position at 8, which is why begin()
     * rewinds it.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    private int width;
    private int height;
    private int positionAttrib;
    private int centerUniform;
    private int sizeUniform;
    private int angleUniform;
    private int tintUniform;

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void begin() {
        int program = GlShaders.program;
        GLES20.glUseProgram(program);
        positionAttrib = GLES20.glGetAttribLocation(program, "aPos");
        centerUniform = GLES20.glGetUniformLocation(program, "uCenter");
        sizeUniform = GLES20.glGetUniformLocation(program, "uSize");
        angleUniform = GLES20.glGetUniformLocation(program, "uAngle");
        tintUniform = GLES20.glGetUniformLocation(program, "uTint");
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uScreen"), width, height);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        quad.position(0);
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glEnableVertexAttribArray(positionAttrib);
    }

    void draw(GlSprite sprite) {
        float angle = (float) Math.toRadians(sprite.rotation);
        float x = sprite.x;
        float y = sprite.y;
        if (sprite.gauge) {
            // Gauge sprites sit on a circle: with width 400 the radius is 152, so rotation 0 puts
            // the sprite 152 px above its x, y and rotation 90 puts it 152 px to the right, as y
            // grows downward.
            x += width * GAUGE_RADIUS * (float) Math.sin(angle);
            y -= width * GAUGE_RADIUS * (float) Math.cos(angle);
        }
        // A hand keeps the bitmap's aspect: size 40 on a 20 by 100 bitmap gives a 40 by 200 quad.
        float spriteHeight = sprite.hand ? sprite.size * sprite.bitmapHeight / sprite.bitmapWidth : sprite.size;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sprite.texture);
        GLES20.glUniform2f(centerUniform, x, y);
        GLES20.glUniform2f(sizeUniform, sprite.size, spriteHeight);
        GLES20.glUniform1f(angleUniform, angle);
        if (sprite.tinted) {
            GLES20.glUniform3f(tintUniform, CronosurfGLWatchFace.colorRed, CronosurfGLWatchFace.colorGreen, CronosurfGLWatchFace.colorBlue);
        }
        else {
            GLES20.glUniform3f(tintUniform, 1, 1, 1);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    void end() {
        GLES20.glDisableVertexAttribArray(positionAttrib);
    }
}
