package com.app.inboxhr;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the corners of an image with the given radius in pixels.
 * The size of the image is kept.
 */
public class RoundedTransform implements Transformation {
	int radius;

	public RoundedTransform(int radius) {
		this.radius = radius;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		Bitmap rounded = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		Canvas canvas = new Canvas(rounded);
		canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
		// Picasso expects the source to be recycled when a new bitmap is returned.
		source.recycle();
		return rounded;
	}

	@Override
	public String key() {
		// Part of Picasso's cache key, so it changes with the radius.
		return "rounded_" + radius;
	}
}
