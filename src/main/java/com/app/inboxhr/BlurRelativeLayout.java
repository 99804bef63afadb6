/*
 * A RelativeLayout that hands blurring to a BlurEngine bound to itself. The constructors read the
 * blur radius from XML, and window attach and detach are forwarded to the engine. Each draw either
 * goes to the engine's own handling or paints the blur behind the children.
 */
package com.app.inboxhr;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class BlurRelativeLayout extends RelativeLayout {
    private BlurEngine blurEngine;

    public BlurRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBlur(attrs);
    }

    public BlurRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBlur(attrs);
    }

    /**
     * Only the radius attribute is handled; any other BlurView attribute set in XML is ignored.
     * The TypedArray is recycled after the loop, as TypedArray requires.
     */
    private void initBlur(AttributeSet attrs) {
        blurEngine = new BlurEngine(this);
        final TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.BlurView);
        for (int i = 0; i < attributes.getIndexCount(); ++i) {
            final int attr = attributes.getIndex(i);
            switch (attr) {
                // first attribute of the BlurView styleable: the blur radius
                case R.styleable.BlurView_blurRadius:
                    final int blurRadius = attributes.getDimensionPixelSize(attr, 1);
                    blurEngine.setRadius(blurRadius);
                    break;
            }
        }
        attributes.recycle();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A canvas the engine recognises gets only handleSelfDraw, with no children drawn.
        // Otherwise the blur is drawn first, so the children paint over it.
        if (blurEngine.isBlurCanvas(canvas)) {
            blurEngine.handleSelfDraw();
        } else {
            blurEngine.drawBlur(canvas);
            super.dispatchDraw(canvas);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        blurEngine.attach();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        blurEngine.detach();
    }

    public void setBlurRadius(int radius) {
        // invalidate makes the next draw use the new radius.
        blurEngine.setRadius(radius);
        invalidate();
    }

}
