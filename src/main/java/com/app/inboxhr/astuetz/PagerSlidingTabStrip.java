/*
 * Builds one tab per adapter page as equal-width TextViews in a horizontal LinearLayout that fills
 * this scroll view, and keeps their styling in step with the pager. attachViewPager stores the
 * pager, registers the inner PageListener on it and creates the tabs. A tap calls setCurrentItem;
 * the pager then reports onPageSelected to PageListener, which restyles the tabs, scrolls the
 * strip and forwards the event. The pager, the delegate and the log tag are the state both sides
 * share. attachViewPager must run before any tabs exist, while setOnPageChangeListener can be
 * called before or after it, because the delegate is read at each event.
 */
package com.app.inboxhr.astuetz;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tabs, one per page of a ViewPager, titled by the adapter's getPageTitle. Tapping a tab
 * selects its page, and the selected page's tab is highlighted and scrolled into view. The strip
 * registers itself on the pager, so page events reach the listener given to
 * setOnPageChangeListener through the strip.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * In dp; createTabs converts it to pixels for the current screen density.
     */
    private static final int TAB_PADDING_DP = 16;
    private static final int SELECTED_TEXT_COLOR = Color.WHITE;
    /**
     * ARGB: the same white as SELECTED_TEXT_COLOR but with alpha byte 0xB3 instead of 0xFF, so
     * unselected titles are drawn dimmer.
     */
    private static final int TEXT_COLOR = 0xB3FFFFFF;

    private final LinearLayout tabsContainer;
    /**
     * One instance for the strip's lifetime, so that attachViewPager can remove the same object it
     * added before.
     */
    private final PageListener pageListener = new PageListener();
    /**
     * Null until setOnPageChangeListener is called; the strip still styles and scrolls its tabs
     * without it.
     */
    private ViewPager.OnPageChangeListener delegatePageListener;
    private ViewPager pager;
    /**
     * Used by onPageSelected's log line until attachViewPager replaces it.
     */
    private String tag = "PagerSlidingTabStrip";

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the container to the strip's width when the tabs are narrower than it, so that
        // the tab weights have room to share.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);
    }

    /**
     * Builds the tabs from the pager's adapter and registers on the pager. The tag names this strip
     * in the log.
     */
    public void attachViewPager(ViewPager pager, String tag) {
        this.pager = pager;
        this.tag = tag;
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        // Removing first means that attaching to the same pager twice still leaves only one
        // registration.
        pager.removeOnPageChangeListener(pageListener);
        pager.addOnPageChangeListener(pageListener);
        createTabs();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegatePageListener = listener;
    }

    private void createTabs() {
        // Clears the tabs of an earlier attach so that a rebuild doesn't append to them.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // For example, 16 dp at density 2.0 is 32 px; the cast truncates any fraction.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TAB_PADDING_DP,
                getResources().getDisplayMetrics());
        for (int i = 0; i < adapter.getCount(); i++) {
            // A final copy for the click listener, so each tab keeps its own index.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only selects the page; the restyle comes later, when the pager reports
                    // onPageSelected to PageListener.
                    pager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 splits the container equally, e.g. three tabs in a 900 px
            // strip get 300 px each.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
        }
        // Styles the page already showing, since no onPageSelected arrives for it.
        updateTabStyles(pager.getCurrentItem());
    }

    /**
     * An index outside the tabs, such as -1, leaves every tab with the normal style.
     */
    private void updateTabStyles(int selected) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setTextColor(i == selected ? SELECTED_TEXT_COLOR : TEXT_COLOR);
            tab.setTypeface(null, i == selected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    private void scrollToTab(int position) {
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            // Centres the tab: with left 600, width 200 and a 400 px strip, it scrolls to 500, so
            // the tab spans 100 to 300 on screen. smoothScrollTo clamps this at the ends of the
            // scroll range.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Forwarded unchanged; the strip itself draws nothing from scroll offsets.
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            Log.d(tag, "page " + position + " selected");
            updateTabStyles(position);
            scrollToTab(position);
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }
    }
}
