/*
 * Draws the source through a clamped BitmapShader into a new ARGB_8888 bitmap shaped by a rounded
 * rectangle. In circle mode it first takes the centred square, so a corner radius of half the side
 * yields a full circle.
 */
package com.melveren.user.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso变换：无参时裁成圆形（头像），给出半径时画圆角。
 */
public class ImageCircleTransformUtil implements Transformation {
    private int radius = -1;   //-1 表示圆形

    public ImageCircleTransformUtil() {
    }

    public ImageCircleTransformUtil(int radius) {
        this.radius = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        float r = radius;
        // Example: a 200×100 source becomes a 100×100 result with r = 50, while a given radius
        // keeps the source size.
        if (radius < 0) {
            width = height = Math.min(source.getWidth(), source.getHeight());
            r = width / 2f;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (radius < 0) {
            Matrix matrix = new Matrix();
            // Centres the square: for 200×100 the shader is shifted by (-50, 0).
            matrix.setTranslate(-(source.getWidth() - width) / 2f, -(source.getHeight() - height) / 2f);
            shader.setLocalMatrix(matrix);
        }
        paint.setShader(shader);
        new Canvas(result).drawRoundRect(new RectF(0, 0, width, height), r, r, paint);
        // Picasso expects the source to be recycled when a different bitmap is returned.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // Keeps cached circles and each radius apart, e.g. radius 12 gives "round12".
        return radius < 0 ? "circle" : "round" + radius;
    }
}
