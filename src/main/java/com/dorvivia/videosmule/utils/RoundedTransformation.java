/*
 * Copies the source into a new ARGB bitmap of the same size. It paints through a clamped
 * BitmapShader onto a rounded rectangle, so only the pixels inside that shape are kept and the
 * corners stay transparent.
 */
package com.dorvivia.videosmule.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation giving the image rounded corners. The radius is in pixels, and margin
 * leaves a transparent border of that many pixels around the image.
 */
public class RoundedTransformation implements Transformation {

    private final int radius;
    private final int margin;

    public RoundedTransformation(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Canvas canvas = new Canvas(output);
        // Inset by margin on every side: a 100 x 80 image with margin 4 keeps the rectangle from
        // 4,4 to 96,76.
        canvas.drawRoundRect(new RectF(margin, margin, width - margin, height - margin),
                radius, radius, paint);

        if (source != output) {
            // Picasso expects a transformation to recycle its input when it returns a different
            // bitmap.
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        // Picasso caches transformed images by this key, so the key has to change whenever radius
        // or margin does.
        return "rounded(radius=" + radius + ", margin=" + margin + ")";
    }
}
