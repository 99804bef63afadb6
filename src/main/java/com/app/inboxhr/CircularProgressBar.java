/*
 * Draws progress as a ring: a full background circle and a front arc that sweeps clockwise from
 * the top in proportion to progress over max. An optional title and subtitle are centred inside.
 * initFromAttributes sets up the four paints from XML attributes or resource defaults, onMeasure
 * sizes a square view and the arc bounds, and onDraw reads them; the setters change a paint or
 * field and invalidate. animateProgressTo moves progress over 500 ms through setProgress and
 * reports each step to a ProgressAnimationListener.
 */
package com.app.inboxhr;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

public class CircularProgressBar extends ProgressBar {
    private final RectF arcBounds = new RectF();
    private final Paint frontPaint = new Paint();
    private final Paint backPaint = new Paint();
    private final Paint titlePaint = new Paint();
    private final Paint subTitlePaint = new Paint();
    int density = 0;
    Context context;
    private int startOffset = 0;
    private int endOffset = 0;
    private String title = "";
    private int titleSize = 160;
    private String subTitle = "";
    private int subTitleSize = 65;
    private int strokeWidth = 20;
    private boolean hasShadow = true;
    private int shadowColor = Color.BLACK;

    public CircularProgressBar(Context context) {
        super(context);
        this.context = context;
        initFromAttributes(null, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initFromAttributes(attrs, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initFromAttributes(attrs, defStyle);
    }

    /**
     * setColor also sets the paint's alpha from the colour, so the alpha has to be applied after
     * it to take effect.
     */
    public synchronized void setBackArcColorAndAlpha(final int color, int alpha) {
        backPaint.setColor(color);
        backPaint.setAlpha(alpha);
        invalidate();
    }

    /**
     * Progress reaches the view only through the update listener. It truncates each animated float
     * and calls setProgress when the whole number changes: animating 0 to 50 linearly over 500 ms,
     * the frame at 250 ms gives 25.0 and progress 25. A start of 0 is not set up front, so the bar
     * keeps its old value until the first frame.
     */
    public void animateProgressTo(final int startProgress, final int endProgress, final ProgressAnimationListener listener) {

        if (startProgress != 0) {
            setProgress(startProgress);
        }
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, "animateProgress", startProgress, endProgress);
        anim.setDuration(500);
        anim.setInterpolator(new LinearInterpolator());
        anim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Animator calls onAnimationEnd after a cancel too, so the bar is left at
                // endProgress either way.
                setProgress(endProgress);
                if (listener != null) {
                    listener.onAnimationEnd2();
                }

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) {
                    listener.onAnimationStart2();
                }

            }

        });
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int p = ((Float) animation.getAnimatedValue()).intValue();
                if (p != getProgress()) {
                    Log.d("CircularProgressBar", "" + p);
                    setProgress(p);
                    if (listener != null) {
                        listener.onProgressChanged(p);
                    }
                }

            }
        });
        anim.start();
    }

    public void initFromAttributes(AttributeSet attrs, int defStyle) {
        // A software layer lets the arc paint's shadow layer be drawn; under hardware
        // acceleration, older Android versions apply setShadowLayer only to text.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        density = (int) getResources().getDisplayMetrics().density;
        final TypedArray attributes = getContext()
                .obtainStyledAttributes(attrs, R.styleable.CircularProgressBar, defStyle, 0);
        Resources res = getResources();

        hasShadow = attributes.getBoolean(R.styleable.CircularProgressBar_cpb_hasShadow, true);

        // Colour attributes are read as strings and parsed with Color.parseColor, so they must be
        // in a form it accepts, such as "#RRGGBB". When an attribute is absent, a colour resource
        // is used.
        String frontColorString = attributes.getString(R.styleable.CircularProgressBar_cpb_progressColor);
        if (frontColorString == null) {
            frontPaint.setColor(res.getColor(R.color.color_blue));
        } else {
            frontPaint.setColor(Color.parseColor(frontColorString));
        }

        String backColorString = attributes.getString(R.styleable.CircularProgressBar_cpb_backgroundColor);
        if (backColorString == null) {
            backPaint.setColor(res.getColor(R.color.color_separation));
        } else {
            backPaint.setColor(Color.parseColor(backColorString));
        }

        String titleColorString = attributes.getString(R.styleable.CircularProgressBar_cpb_titleColor);
        if (titleColorString == null) {
            titlePaint.setColor(res.getColor(R.color.color_blue));
        } else {
            titlePaint.setColor(Color.parseColor(titleColorString));
        }

        String subTitleColorString = attributes.getString(R.styleable.CircularProgressBar_cpb_subtitleColor);
        if (subTitleColorString == null) {
            subTitlePaint.setColor(res.getColor(R.color.color_blue));
        } else {
            subTitlePaint.setColor(Color.parseColor(subTitleColorString));
        }


        String titleValue = attributes.getString(R.styleable.CircularProgressBar_cpb_title);
        if (titleValue != null) {
            title = titleValue;
        }

        String subTitleValue = attributes.getString(R.styleable.CircularProgressBar_cpb_subtitle);
        if (subTitleValue != null) {
            subTitle = subTitleValue;
        }

        // Used as a raw pixel count for both ring paints, default 20.
        strokeWidth = attributes.getInt(R.styleable.CircularProgressBar_cpb_strokeWidth, 20);

        attributes.recycle();

        frontPaint.setAntiAlias(true);
        frontPaint.setStyle(Paint.Style.STROKE);
        frontPaint.setStrokeWidth(strokeWidth);

        backPaint.setAntiAlias(true);
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setStrokeWidth(strokeWidth);

        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setAntiAlias(true);
        titlePaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "Univers-Light.otf"));
        // Only the title gets a fixed grey shadow; the arc's shadow is set on each draw in onDraw.
        titlePaint.setShadowLayer((float) 0.1, 0, (float) 1.0, Color.GRAY);

        subTitlePaint.setStyle(Paint.Style.FILL);
        subTitlePaint.setAntiAlias(true);
        subTitlePaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "Univers-Light.otf"));

        // Initial text sizes are set on the paints here; setTitleSize and setSubTitleSize replace
        // them later. Above the 1280 threshold they come from
        // titleSize and subTitleSize (160 and 65); otherwise they are 80 and 25.
        if (FrontEngine.sortOrder > 1280) {
            titlePaint.setTextSize(titleSize);
            subTitlePaint.setTextSize(subTitleSize);
        } else {
            titlePaint.setTextSize(80);
            subTitlePaint.setTextSize(25);
        }


    }

    public boolean getHasShadow() {
        return hasShadow;

    }

    public String getTitle() {
        return title;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.drawArc(arcBounds, 0, 360, false, backPaint);

        int progress = getProgress();
        // Sweep angle in degrees: progress 25 with max 100 gives 90, a quarter ring from the top
        // (270) clockwise to the right. A max of 0 draws no arc rather than dividing by zero.
        float scale = getMax() > 0 ? (float) progress / getMax() * 360 : 0;

        // Set or cleared on every draw, so setHasShadow and setShadow take effect on the next
        // invalidate.
        if (hasShadow) {
            frontPaint.setShadowLayer(3, 0, 1, shadowColor);
        } else {
            frontPaint.clearShadowLayer();
        }

        canvas.drawArc(arcBounds, 270, scale, false, frontPaint);
        if (!TextUtils.isEmpty(title)) {
            // Each text is centred horizontally by its own measured width. d is the absolute sum
            // of the title paint's descent and ascent. With no subtitle, the baseline moves down
            // by d/2 so the single line sits around the middle; otherwise the title baseline stays
            // at the middle and the subtitle goes d below it. An empty title skips both texts,
            // even when a subtitle is set.
            int x = (int) (getMeasuredWidth() / 2 - titlePaint.measureText(title) / 2);
            int y = getMeasuredHeight() / 2;
            float d = Math.abs(titlePaint.descent() + titlePaint.ascent());
            if (TextUtils.isEmpty(subTitle)) {
                y = (int) (y + d / 2);
            }
            canvas.drawText(title, x, y, titlePaint);

            x = (int) (getMeasuredWidth() / 2 - subTitlePaint.measureText(subTitle) / 2);
            y = (int) (y + d);
            canvas.drawText(subTitle, x, y, subTitlePaint);
        }
        // Runs last, so anything ProgressBar itself draws lands over the ring and text.
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is a square of the smaller default dimension plus 40 px, with the arc inset 20
        // px on each side: 300 by 400 gives a 340 by 340 view and arc bounds from 20 to 320. The
        // stroke is centred on these bounds, so widths up to 40 stay inside the margin.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int min = Math.min(width, height);

        setMeasuredDimension(min + 40, min + 40);
        arcBounds.set(20, 20, min + 20, min + 20);
    }

    /**
     * Like the other setters, synchronized on the view as onDraw is, so a change waits for a draw
     * holding the lock; invalidate then triggers a redraw.
     */
    public synchronized void setFrontColor(int color) {
        frontPaint.setColor(color);

        invalidate();

    }

    public synchronized void setHasShadow(boolean has) {
        hasShadow = has;
        invalidate();
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        invalidate();
    }

    public synchronized void setShadow(int color) {
        shadowColor = color;
        invalidate();
    }

    public synchronized void setSubTitle(String subTitle_) {
        subTitle = subTitle_;
        invalidate();
    }

    public synchronized void setSubTitleColor(int color) {
        subTitlePaint.setColor(color);
        invalidate();
    }

    public synchronized void setSubTitleSize(int size) {
        subTitleSize = size;
        subTitlePaint.setTextSize(size);
        invalidate();
    }

    public synchronized void setTitle(String title_) {
        title = title_;
        invalidate();
    }

    public synchronized void setTitleColor(int color) {
        titlePaint.setColor(color);
        invalidate();
    }

    public synchronized void setTitleSize(int size) {
        titleSize = size;
        titlePaint.setTextSize(size);
        invalidate();
    }


    public synchronized void setBackColor(int color) {
        backPaint.setColor(color);
        invalidate();

    }

    /**
     * Callbacks from animateProgressTo: start, each whole-number progress change, and end, which
     * also follows a cancel.
     */
    public interface ProgressAnimationListener {
        public void onAnimationStart2();

        public void onAnimationEnd2();

        public void onProgressChanged(int progress);
    }

}
