/*
 * Cuts the largest centred square out of the source and paints it through a clamped shader as a
 * circle on a new ARGB_8888 bitmap. Both intermediate bitmaps are recycled and only the circle is
 * returned. key() gives Picasso a fixed cache name for this transformation.
 */
package com.jalreren.guide.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the centre square of a bitmap to a circle; the corners are
 * transparent.
 */
public class CircleTransform implements Transformation {

	@Override
	public Bitmap transform(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());
		// For a 300×200 source, size is 200 and the square starts at x 50, y 0.
		Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
				(source.getHeight() - size) / 2, size, size);
		// createBitmap can hand back the source itself when the square covers all of it, so the
		// source is recycled only when a separate bitmap was made.
		if (squared != source) {
			source.recycle();
		}
		Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		float radius = size / 2f;
		new Canvas(circle).drawCircle(radius, radius, radius, paint);
		squared.recycle();
		return circle;
	}

	@Override
	public String key() {
		return "circle";
	}
}
