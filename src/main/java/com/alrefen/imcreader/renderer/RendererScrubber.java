package com.alrefen.imcreader.renderer;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.objects.ObservableHorizontalScrollView;
import com.alrefen.imcreader.util.SupportUtilities;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Scrubber fragment responsible for handling the
 * showing of the thumbnails at the bottom of the
 * screen.
 */
public class RendererScrubber extends Fragment implements ScrollViewListener {
	/** LinearLayout that contains the scrubber thumbnails. */
	private LinearLayout linearLayout;
	
	/** HorizontalScrollView that the scrubber thumbnails view is contained in. */
	private ObservableHorizontalScrollView observableHorizontalScrollView = null;
	
	/** Scrubber listener for the scrubber fragment. */
	private RendererScrubberListener scrubberListener;
	
	/** A worker thread. */
	private static final ScheduledExecutorService worker = 
			  Executors.newSingleThreadScheduledExecutor();
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// The host activity is the listener; if it does not implement the interface, this
			// rethrows with a message naming the activity.
			scrubberListener = (RendererScrubberListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement RendererScrubberListener");
		}
	}
	
	/**
	 * Public interface that this fragment instance
	 * and the rendering activity use to communicate.
	 */
	public interface RendererScrubberListener {
		public int scrubberGetPageCount();
		public String scrubberGetPathForThumbnailAtPosition(int position);
		public void scrubberPageSelected(int position);
		public int scrubberCurrentPage();
		public void scrubberSetOrientation();
		public int getPortraitPosition(int pageNumber);
		public int getLandscapePosition(int pageNumber);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the relevant layout
		View scrubberView = inflater.inflate(R.layout.renderer_scrubber, container, false);
		
		if (scrubberView != null) {
			RelativeLayout scrubberWrapper = (RelativeLayout)scrubberView.findViewById(R.id.rendererScrubberWrapper);
			if (scrubberWrapper != null)scrubberWrapper.setVisibility(View.VISIBLE);
			
			observableHorizontalScrollView = (ObservableHorizontalScrollView) scrubberView.findViewById(R.id.scrubberHorizontalScrollView);
			observableHorizontalScrollView.setScrollViewListener(this);
			
			// Set up the inner scroll view for the thumbnails.
			linearLayout = (LinearLayout) scrubberView.findViewById(R.id.scrubberInnerLinearLayout);
			
			// The sizes come from the first page only (x < 1) and every thumbnail reuses them. If
			// that bitmap fails to decode they stay 0 and all thumbnails get zero size.
			int imageHeight = 0;
			int imageWidth = 0;
			int firstThumbnailWidth =0;
			int desiredHeight =0;
			
			if (SupportUtilities.isLandscape(getActivity())) {
				// Landscape thumbnails are a third of the screen height less 40, portrait ones a
				// fifth. For example, a height of 1200 gives 360 in landscape and 200 in portrait.
				desiredHeight = (SupportUtilities.getScreenHeight(getActivity()) / 3)-40;
				
			} else {
				// We want desiredHeight to be the approximate height of the thumbnails
				desiredHeight = (SupportUtilities.getScreenHeight(getActivity()) / 5) -40; // Minus 40 for padding etc
			}

			// Number of view to create..
		
			int numOfPages = scrubberListener.scrubberGetPageCount();
			// One view per page. The view id is the page index, which the click handler and
			// loadScrubberImages rely on.
			for (int x = 0; x < numOfPages; x++) {			
				RendererScrubberImageView image = new RendererScrubberImageView(getActivity());
				
				// Set display size.
				
				if (x < 1) {
					// check for file path error or rotation
					String path = scrubberListener.scrubberGetPathForThumbnailAtPosition(x);
					Bitmap bitmap;
					
					if (path == null || path.isEmpty()) {
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cover_unavailable);
					} else {
						bitmap = BitmapFactory.decodeFile(path);
					}
					
					if(bitmap != null) {
						// The height is scaled to desiredHeight and the width keeps the aspect
						// ratio, plus 10 for spacing. For example, a 600x400 bitmap with
						// desiredHeight 200 gives factor 0.5, height 200 and width 310.
						double scaleFactor = (double) desiredHeight / bitmap.getHeight();
						imageHeight = (int) (bitmap.getHeight() * scaleFactor);
						imageWidth = (int) (bitmap.getWidth() * scaleFactor) + 10;
					}
				}
	
				
				image.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));				
					
				
				// The first thumbnail's width is kept for centring the row below.
				if(firstThumbnailWidth==0){
					
					firstThumbnailWidth = imageWidth;
				}
	
				
				// Set id and listener to the image view. 
				
				image.setId(x);
				// Each view stores the layout position of its page for both orientations.
				image.setPortraitPosition(scrubberListener.getPortraitPosition(x));
				image.setLandscapePosition(scrubberListener.getLandscapePosition(x));

				// The tapped view's id is passed back as the selected page.
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						scrubberListener.scrubberPageSelected(v.getId());
					}
				});
				
				linearLayout.addView(image);
			}
			
			// Center the scrubber with some padding.
			int sidePadding = (SupportUtilities.getScreenWidth(getActivity()) / 2)-firstThumbnailWidth / 2;			
			// Padding of half the screen less half a thumbnail lets the first and last thumbnails
			// sit mid-screen. For example, width 1080 and thumbnail 310 give 540 - 155 = 385.
			// Vertical padding is 20 on high density and 10 otherwise.
			if (SupportUtilities.isHighDensity(getActivity())) {
							
				linearLayout.setPadding(sidePadding, 20, sidePadding, 20);
			} else {
				linearLayout.setPadding(sidePadding, 10, sidePadding, 10);
			}
			// Posting defers loading until after layout, when child bounds and the scroll view
			// width are no longer zero.
			linearLayout.post(new Runnable() {	
				@Override
				public void run() {					
					loadScrubberImages();
				}
			});
		}
		return scrubberView;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (observableHorizontalScrollView != null) {
			observableHorizontalScrollView.destroyDrawingCache();
			observableHorizontalScrollView.removeAllViewsInLayout();
			observableHorizontalScrollView.removeAllViews();
			// Detaching the listener stops later scroll callbacks from reaching this fragment.
			observableHorizontalScrollView.setScrollViewListener(null);
			observableHorizontalScrollView = null;
		}
		
		if (linearLayout != null) {
			linearLayout = null;
		}
		if (scrubberListener != null) {
			scrubberListener = null;
		}
	}

	@Override
	public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldX, int oldY) {
		// Only horizontal movement of this fragment's own scroll view changes which thumbnails are
		// visible.
		if (scrollView == observableHorizontalScrollView) {
			if (x != oldX) {
				loadScrubberImages();
			}
		}
	}
	
	/**
	 * Loads the bitmaps of the scrubber images. 
	 */
	public void loadScrubberImages() {
		if (linearLayout != null) {
			// Bitmaps are held only for views overlapping the visible window [scrollX, scrollX +
			// width]; a view touching an edge counts as visible. Views outside it drop their
			// image.
			for (int x = 0; x < (linearLayout.getChildCount()); x++) {
				ImageView imageView = (ImageView) linearLayout.getChildAt(x);
				if (imageView != null) {
					if (observableHorizontalScrollView != null) {
						
						if (observableHorizontalScrollView.getScrollX() <= imageView.getRight() &&
								(observableHorizontalScrollView.getScrollX() + observableHorizontalScrollView.getWidth()) >= imageView.getLeft()) {
							// Image is within the visible bounds of the scrolling view.
							if (imageView.getDrawable() == null) {
								
									// Rotation pages show a fixed placeholder instead of a file.
									// Decoding happens only when the view has no drawable, so
									// repeated scroll events do not reload.
									if(IssuePDF.getInstance().isRotationPage(imageView.getId(), 0)){	
																		
										imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.rotate_thumb));									
									} else {									
										String imgFile = scrubberListener.scrubberGetPathForThumbnailAtPosition(imageView.getId());
										imageView.setImageBitmap(BitmapFactory.decodeFile(imgFile));
									}
								
							}
						} else {
							if (imageView.getDrawable() != null) {
								imageView.setImageDrawable(null);
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Set the current page on the scrubber.
	 * @param currentPage - The current page to set on the scrubber.
	 */
	public void setScrubberToCurrentPage(final int currentPage) {
	
		
		// The UI thread posts with a 100 ms delay so child positions and widths are read after
		// layout.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// A Handler created without a looper uses the current thread's looper, here the UI
				// thread.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						int thumbnailIndex = currentPage;
						if (SupportUtilities.isLandscape(getActivity())) {
							// In landscape the screen maps to the portrait position of its first page,
							// which is its thumbnail's child index.
							thumbnailIndex = IssuePDF.getInstance().getPortraitPositionFromLandscapePosition(thumbnailIndex);
						}
						if (linearLayout != null) {
							View thumbnail = linearLayout.getChildAt(thumbnailIndex);
							
							if(thumbnail != null){
								// The offset puts the child's centre at screen centre. For
								// example, screen 1080 and child 310 give offset 385, so the
								// scroll goes to left - 385.
								int offset = (SupportUtilities.getScreenWidth(getActivity()) / 2) - (thumbnail.getWidth() / 2);			
								observableHorizontalScrollView.smoothScrollTo(thumbnail.getLeft() - offset, 0);
							}
						}
					}
				}, 100);
			}
		});
	}
}
