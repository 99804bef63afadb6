package com.app.inboxhr;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms with a pinch and pans with a drag, through its image Matrix. The image
 * starts fitted and centred; it never zooms out below that fit, and while it is zoomed its edges
 * stay on the view's edges. ExtendedViewPager asks canPanHorizontally, so a zoomed photo pans
 * before the gallery turns the page.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private final Matrix imageMatrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private float zoom = 1f;
	private float lastX, lastY;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
				float factor = newZoom / zoom;
				zoom = newZoom;
				imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInView();
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * True when the zoomed image has more to show in that direction: a negative direction asks
	 * about its left side, a positive one about its right side (as View.canScrollHorizontally).
	 */
	public boolean canPanHorizontally(int direction) {
		RectF bounds = imageBounds();
		if (bounds == null || bounds.width() <= getWidth()) {
			return false;
		}
		return direction < 0 ? bounds.left < -0.5f : bounds.right > getWidth() + 0.5f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		int index = event.getActionIndex();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The drag goes on from a finger that stays down.
				int other = index == 0 ? 1 : 0;
				lastX = event.getX(other);
				lastY = event.getY(other);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!scaleDetector.isInProgress() && zoom > 1f) {
					imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					keepInView();
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
		}
		return true;
	}

	/** Scales the image to fit inside the view, centred, and resets the zoom. */
	private void fitImage() {
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || getHeight() == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
				(float) getHeight() / drawable.getIntrinsicHeight());
		imageMatrix.setScale(scale, scale);
		imageMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2f,
				(getHeight() - drawable.getIntrinsicHeight() * scale) / 2f);
		zoom = 1f;
		setImageMatrix(imageMatrix);
	}

	/** Centres a side smaller than the view, and keeps a larger side's edges on the view's. */
	private void keepInView() {
		RectF bounds = imageBounds();
		if (bounds == null) {
			return;
		}
		imageMatrix.postTranslate(offset(bounds.left, bounds.right, getWidth()),
				offset(bounds.top, bounds.bottom, getHeight()));
		setImageMatrix(imageMatrix);
	}

	private static float offset(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2f - start;
		}
		if (start > 0) {
			return -start;
		}
		return end < size ? size - end : 0;
	}

	private RectF imageBounds() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return null;
		}
		RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		imageMatrix.mapRect(bounds);
		return bounds;
	}
}
