/*
 * Extends the horizontal scroll view so that every change of scroll position is passed, after the
 * base class has handled it, to a single optional ScrollViewListener.
 */
package com.alrefen.imcreader.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.alrefen.imcreader.renderer.ScrollViewListener;

/**
 * A HorizontalScrollView that tells its ScrollViewListener when it scrolls.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

    /**
     * Only one listener is held; setting another replaces it, and null stops the callbacks.
     */
    private ScrollViewListener scrollViewListener;

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // With no listener set, scrolling behaves exactly as in the base view.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
