package com.privetro.cronosurfbreeze.wear;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A drawable as a GL texture, drawn by GlRenderer as a quad centred at x, y (pixels) and turned
 * by rotation degrees. The quad is size wide; it is square unless hand is set, when it keeps the
 * bitmap's aspect. A gauge sprite is moved round the centre by its rotation. A tinted sprite is
 * multiplied by the watch colour.
 */
class GlSprite {
    int texture;
    int bitmapWidth;
    int bitmapHeight;
    float size;
    float x;
    float y;
    float rotation;
    boolean tinted;
    boolean hand;
    boolean gauge;

    static GlSprite load(Context context, int drawableId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId, options);
        GlSprite sprite = new GlSprite();
        sprite.bitmapWidth = bitmap.getWidth();
        sprite.bitmapHeight = bitmap.getHeight();
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        sprite.texture = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sprite.texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
        return sprite;
    }
}
