/*
 * Grid view that, after setExpanded(true), measures itself at full content height instead of
 * scrolling internally; while expanded stays false it behaves as a plain GridView.
 */
package com.app.inboxhr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class ExpandableHeightGridView extends GridView {
    boolean expanded = false;

    public ExpandableHeightGridView(Context paramContext)
    {
        super(paramContext);
    }

    public ExpandableHeightGridView(Context paramContext, AttributeSet paramAttributeSet)
    {
        super(paramContext, paramAttributeSet);
    }

    public ExpandableHeightGridView(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
    {
        super(paramContext, paramAttributeSet, paramInt);
    }

    public boolean isExpanded()
    {
        return this.expanded;
    }

    @Override
    public void onMeasure(int paramInt1, int paramInt2)
    {
        if (isExpanded())
        {
            // Swaps the parent's height limit for a large AT_MOST bound so every row is measured,
            // then writes the measured height into the layout params.
            int i = View.MeasureSpec.makeMeasureSpec(16777215, MeasureSpec.AT_MOST);
            super.onMeasure(paramInt1, i);
            getLayoutParams().height = getMeasuredHeight();
            return;
        }
        super.onMeasure(paramInt1, paramInt2);
    }

    public void setExpanded(boolean paramBoolean)
    {
        this.expanded = paramBoolean;
    }
}
