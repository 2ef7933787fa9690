/*
 * Fills the oval of the current bounds with the bitmap, painted through a clamped shader that has
 * no matrix, so the bitmap is not scaled to fit. Where the oval reaches past the bitmap, its edge
 * pixels are stretched. onBoundsChange keeps the oval in step with the bounds. The intrinsic size
 * reports the bitmap's own size so a view can size the bounds to match.
 */
package com.jalreren.guide.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap inside the oval of its bounds (a circle for a square bitmap); outside it stays
 * transparent.
 */
public class RoundImage extends Drawable {

	private final Bitmap mBitmap;
	private final Paint mPaint;
	/**
	 * Stays empty until the first bounds change, so drawing before then fills nothing.
	 */
	private final RectF mRectF = new RectF();

	public RoundImage(Bitmap bitmap) {
		mBitmap = bitmap;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawOval(mRectF, mPaint);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		mRectF.set(bounds);
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// Always translucent, because pixels outside the oval are left transparent.
		return PixelFormat.TRANSLUCENT;
	}
}
