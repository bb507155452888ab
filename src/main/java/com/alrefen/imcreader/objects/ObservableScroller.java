/*
 * Extends the vertical scroll view so that each scroll change is forwarded to a single optional
 * listener of the nested type. The listener receives the view itself with the new and old offsets.
 */
package com.alrefen.imcreader.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A vertical ScrollView that tells its listener when it scrolls.
 */
public class ObservableScroller extends ScrollView {

    public interface OnScrollViewListener {
        void onScrollerChanged(ObservableScroller scroller, int left, int top, int oldLeft, int oldTop);
    }

    /**
     * At most one listener; a later set replaces it, and null switches the callbacks off.
     */
    private OnScrollViewListener onScrollViewListener;

    public ObservableScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollViewListener(OnScrollViewListener onScrollViewListener) {
        this.onScrollViewListener = onScrollViewListener;
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        // The base handling runs before the listener is told, as in the horizontal variant.
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (onScrollViewListener != null) {
            onScrollViewListener.onScrollerChanged(this, left, top, oldLeft, oldTop);
        }
    }
}
