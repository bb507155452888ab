/*
 * Gates both touch entry points of the pager on a single flag, which starts out true.
 */
package com.alrefen.imcreader.objects;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose paging by swipe can be switched off; setCurrentItem still changes the page.
 */
public class TogglableViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public TogglableViewPager(Context context) {
        super(context);
    }

    public TogglableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && short-circuits, so when paging is disabled the base method never runs, and child
        // views receive the whole gesture.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when paging is disabled leaves the event unconsumed, so it passes back
        // up to the parent.
        return pagingEnabled && super.onTouchEvent(event);
    }
}
