/*
 * Receives the scrolling view together with its new and old x and y offsets.
 */
package com.alrefen.imcreader.renderer;

import com.alrefen.imcreader.objects.ObservableHorizontalScrollView;

/**
 * Told when an ObservableHorizontalScrollView scrolls.
 */
public interface ScrollViewListener
{
	public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
}
