/*
 * ViewPager that lets a TouchImageView page keep horizontal drags while the image can still pan,
 * so a swipe changes pages only once the image reaches its edge.
 */
package com.app.inboxhr;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context paramContext) {
        super(paramContext);
    }

    public ExtendedViewPager(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    @Override
    protected boolean canScroll(View paramView, boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3) {
        // The drag delta is negated before the image is asked; any other view falls back to the
        // default check.
        return paramView instanceof TouchImageView ? ((TouchImageView) paramView).canPanHorizontally(-paramInt1) : super.canScroll(paramView, paramBoolean, paramInt1, paramInt2, paramInt3);
    }

}
