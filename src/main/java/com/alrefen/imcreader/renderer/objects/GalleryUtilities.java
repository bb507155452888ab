/*
 * Snaps a horizontally scrolling gallery to page boundaries after a drag, treating the scroll
 * view's width as one page. The touch listener records the finger's x on the first move of a
 * gesture and feeds each move into a velocity tracker. On lift, it either moves one page in the
 * swipe direction or snaps to the nearest page.
 */
package com.alrefen.imcreader.renderer.objects;

import android.support.v4.view.VelocityTrackerCompat;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.alrefen.imcreader.objects.ObservableHorizontalScrollView;

public class GalleryUtilities {
	/**
	 * Swipe thresholds: finger travel in pixels, and horizontal speed in pixels per second, since
	 * the tracker computes velocity over 1000 ms units.
	 */
	private static final int SWIPE_MIN_DISTANCE = 5;
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;

	/**
	 * Class to handle touch events for the scrollable gallery
	 * 
	 */
	public static final class GalleryTouchListener implements View.OnTouchListener {

		private VelocityTracker mVelocityTracker;
		/**
		 * True until the first move of a gesture, which resets the tracker and records the start
		 * x; it is set back to true on lift.
		 */
		private boolean startScroll = true;
		private int startOfScrollX = 0;
		private int endOfScrollX = 0;

		private ObservableHorizontalScrollView scrollView;
		private int imageCount;

		public GalleryTouchListener(ObservableHorizontalScrollView galleryScrollView, int imageCount) {
			this.scrollView = galleryScrollView;
			this.imageCount = imageCount;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean consumed = false;

			int index = event.getActionIndex();
			int pointerId = event.getPointerId(index);

			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					endOfScrollX = Math.round(event.getX());

					if (mVelocityTracker != null) {
						// A swipe needs speed over 300 px/s and travel over 5 px but under half
						// the view width; a longer drag snaps to the nearest page instead. With no
						// move seen, the tracker is null and nothing snaps.
						if (Math.abs(VelocityTrackerCompat.getXVelocity(mVelocityTracker, pointerId)) > SWIPE_THRESHOLD_VELOCITY &&
							Math.abs((this.endOfScrollX - startOfScrollX)) > SWIPE_MIN_DISTANCE &&
							Math.abs((this.endOfScrollX - startOfScrollX)) < Math.round(scrollView.getWidth() / 2f)) {
							int imageNumber = 0;
							// The finger moved left, so the target is the next page: width 1000
							// and scrollX 2300 give floor 2 plus 1, so the view scrolls to 3000.
							// Moving right gives ceil 3 minus 1, which is page 2, never below 0.
							if (this.startOfScrollX > this.endOfScrollX) {
								imageNumber = (int) Math.floor((float)scrollView.getScrollX() / (float)scrollView.getWidth());

								if (imageNumber + 1 <= this.imageCount) {
									imageNumber++;
								}
							} else {
								imageNumber = (int) Math.ceil((float)scrollView.getScrollX() / (float)scrollView.getWidth());

								if(imageNumber - 1 >= 0) {
									imageNumber--;
								}
							}
							scrollView.smoothScrollTo(scrollView.getWidth() * imageNumber, 0);
						} else {
							// Nearest page: scrollX 2300 rounds to page 2, and 2600 rounds to page
							// 3.
							int imageNumber = Math.round((float)scrollView.getScrollX() / (float)scrollView.getWidth());
							scrollView.smoothScrollTo(scrollView.getWidth() * imageNumber, 0);
						}
					}

					this.startScroll = true;
					// Only the lift is consumed, so down and move events still reach the scroll
					// view's own dragging.
					consumed = true;

					break;
				case MotionEvent.ACTION_MOVE:
					if (this.startScroll) {
						if (this.mVelocityTracker == null) {
							this.mVelocityTracker = VelocityTracker.obtain();
						} else {
							this.mVelocityTracker.clear();
						}
						startOfScrollX = Math.round(event.getX());
						this.mVelocityTracker.addMovement(event);
						this.startScroll = false;
					} else {
						this.mVelocityTracker.addMovement(event);
						this.mVelocityTracker.computeCurrentVelocity(1000);
					}
					break;
			}

			return consumed;
		}
	}

	public static final class ArrowImageListener implements View.OnClickListener {

		private ObservableHorizontalScrollView scrollView;
		private int imageCount;

		public ArrowImageListener(ObservableHorizontalScrollView galleryScrollView, int imageCount) {
			this.scrollView = galleryScrollView;
			this.imageCount = imageCount;
		}

		@Override
		public void onClick(View v) {
		}
	}
}
