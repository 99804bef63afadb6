/*
 * A span that applies a given Typeface to text. When the new typeface lacks bold or italic that
 * the paint's current typeface had, it imitates that style with fake bold or a skew.
 */
package com.app.inboxhr;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        typeface = type;
    }

    @Override
    public void updateDrawState(TextPaint drawState) {
        applyTypeface(drawState, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }

    private static void applyTypeface(Paint paint, Typeface type) {
        int oldStyle;
        Typeface old = paint.getTypeface();
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }

        // fake holds the style bits that the old typeface had and the new one lacks. For example,
        // old BOLD_ITALIC (3) with new ITALIC (2) gives 3 & ~2 = 1, so only bold is faked. A null
        // old typeface counts as style 0, so nothing is faked.
        int fake = oldStyle & ~type.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(type);
    }
}
