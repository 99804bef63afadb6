package com.app.inboxhr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Blurs what lies behind a view, for BlurRelativeLayout. Before each frame the window's content
 * under the view is drawn, scaled down, into a bitmap of its own, and StackBlurScript blurs that
 * bitmap with RenderScript; the view then draws it behind its children. Where RenderScript cannot
 * start (no native backend, as under Robolectric, or no compiled "stackblur" script), nothing is
 * captured and the view is drawn unblurred.
 */
public class BlurEngine {

    // The capture is taken at a quarter of the view's size, which also widens the blur.
    private static final int DOWNSAMPLE = 4;

    /** Thrown when the capture reaches the view itself, to leave out what lies on top of it. */
    private static class StopCapture extends RuntimeException {
    }

    private static final StopCapture STOP_CAPTURE = new StopCapture();

    private final View view;
    private int radius = 1;
    private boolean unavailable = false;
    private boolean capturing = false;
    private boolean blurred = false;

    private RenderScript renderScript;
    private StackBlurScript blurScript;
    private Allocation inputAllocation, outputAllocation, scratchAllocation;
    private Bitmap blurBitmap;
    private Canvas blurCanvas;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect destRect = new Rect();
    private final int[] viewLocation = new int[2];
    private final int[] rootLocation = new int[2];

    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (view.isShown()) {
                capture();
            }
            return true;
        }
    };

    public BlurEngine(View view) {
        this.view = view;
    }

    /**
     * The radius is in the view's pixels; the blur runs on the scaled-down capture.
     */
    public void setRadius(int radius) {
        this.radius = Math.max(1, radius);
    }

    public boolean isBlurCanvas(Canvas canvas) {
        return capturing && canvas == blurCanvas;
    }

    /**
     * Called when the capture reaches the view's own children: they and everything drawn after
     * them lie on top of the blur, so the capture ends here.
     */
    public void handleSelfDraw() {
        throw STOP_CAPTURE;
    }

    /**
     * Draws the last blurred capture over the view's bounds. Nothing is drawn until a capture has
     * been blurred, or when RenderScript is unavailable.
     */
    public void drawBlur(Canvas canvas) {
        if (!blurred || blurBitmap == null) {
            return;
        }
        destRect.set(0, 0, view.getWidth(), view.getHeight());
        canvas.drawBitmap(blurBitmap, null, destRect, paint);
    }

    public void attach() {
        view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    public void detach() {
        view.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        release();
    }

    private void capture() {
        Bitmap lastBitmap = blurBitmap;
        if (!prepare()) {
            return;
        }
        View root = view.getRootView();
        view.getLocationInWindow(viewLocation);
        root.getLocationInWindow(rootLocation);

        blurBitmap.eraseColor(Color.TRANSPARENT);
        int saveCount = blurCanvas.save();
        capturing = true;
        try {
            blurCanvas.scale(1f / DOWNSAMPLE, 1f / DOWNSAMPLE);
            blurCanvas.translate(rootLocation[0] - viewLocation[0], rootLocation[1] - viewLocation[1]);
            root.draw(blurCanvas);
        } catch (StopCapture stop) {
            // The capture ended at the view, as handleSelfDraw means it to.
        } finally {
            capturing = false;
            blurCanvas.restoreToCount(saveCount);
        }

        blur();
        blurred = true;
        // A new bitmap is not in what the view drew last, so the view draws again.
        if (blurBitmap != lastBitmap) {
            view.invalidate();
        }
    }

    /**
     * Starts RenderScript on first use and sizes the capture to the view. Returns false, for good,
     * when RenderScript cannot start.
     */
    private boolean prepare() {
        if (unavailable || view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        int width = Math.max(1, view.getWidth() / DOWNSAMPLE);
        int height = Math.max(1, view.getHeight() / DOWNSAMPLE);
        try {
            if (blurScript == null) {
                renderScript = RenderScript.create(view.getContext());
                if (renderScript == null) {
                    throw new IllegalStateException("RenderScript is disabled");
                }
                blurScript = new StackBlurScript(renderScript);
            }
            if (blurBitmap == null || blurBitmap.getWidth() != width || blurBitmap.getHeight() != height) {
                releaseBuffers();
                blurBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                blurCanvas = new Canvas(blurBitmap);
                inputAllocation = Allocation.createFromBitmap(renderScript, blurBitmap);
                outputAllocation = Allocation.createTyped(renderScript, inputAllocation.getType());
                scratchAllocation = Allocation.createTyped(renderScript, inputAllocation.getType());
                blurred = false;
            }
            return true;
        } catch (Throwable e) {
            // RSRuntimeException, a missing script resource, or no native library at all.
            unavailable = true;
            release();
            return false;
        }
    }

    /**
     * Runs the stack blur over the capture: a horizontal pass from the input into the scratch
     * allocation, then a vertical pass into the output, which is copied back into the bitmap.
     */
    private void blur() {
        int blurRadius = Math.max(1, Math.min(254, radius / DOWNSAMPLE));

        SizeFields.SizeValues size = new SizeFields.SizeValues();
        size.width = blurBitmap.getWidth();
        size.height = blurBitmap.getHeight();

        StackBlurParamsFields.StackBlurParams params = new StackBlurParamsFields.StackBlurParams();
        params.radius = blurRadius;
        params.div = blurRadius + blurRadius + 1;
        params.divsum = ((params.div + 1) >> 1) * ((params.div + 1) >> 1);

        inputAllocation.copyFrom(blurBitmap);
        blurScript.setSizeParams(size);
        blurScript.setBlurParams(params);
        blurScript.setRadius(blurRadius);
        blurScript.setInput(inputAllocation);
        blurScript.setOutput(outputAllocation);
        blurScript.setScratch(scratchAllocation);
        blurScript.launchU8x4Input(inputAllocation, null);
        blurScript.launchU8x4Output(outputAllocation, null);
        outputAllocation.copyTo(blurBitmap);
    }

    private void releaseBuffers() {
        if (inputAllocation != null) {
            inputAllocation.destroy();
            inputAllocation = null;
        }
        if (outputAllocation != null) {
            outputAllocation.destroy();
            outputAllocation = null;
        }
        if (scratchAllocation != null) {
            scratchAllocation.destroy();
            scratchAllocation = null;
        }
        if (blurBitmap != null) {
            blurBitmap.recycle();
            blurBitmap = null;
        }
        blurCanvas = null;
        blurred = false;
    }

    private void release() {
        releaseBuffers();
        if (blurScript != null) {
            blurScript.destroy();
            blurScript = null;
        }
        if (renderScript != null) {
            renderScript.destroy();
            renderScript = null;
        }
    }
}
