/*
 * Shows a vertical stack of page images inside a scroller. It first fills a low-res container with
 * one scaled ImageView per stacked image, then, on a later UI-thread message, adds a matching
 * HQImageView per image to an overlaid HQ container. Each vertical scroll reruns lazyLoadHQImages,
 * which renders HQ views that are on screen and clears those that are not. When an HQ view reports
 * back through imageLoaded, the low-res view at the same index is hidden. Views are paired by
 * index through the tag prefixes, and cleanUp nulls both containers, so later calls depend on the
 * null checks.
 */
package com.alrefen.imcreader.renderer.pageviews;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.objects.ObservableScroller;
import com.alrefen.imcreader.renderer.HQImageView;
import com.alrefen.imcreader.renderer.ImageDelegate;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.util.SupportUtilities;

import java.util.ArrayList;

public class ScrollPageView extends BasePageView implements ObservableScroller.OnScrollViewListener, ImageDelegate {

	/**
	 * Tag prefixes get the image index appended, e.g. "HIGH_RES_TAG2" for the third image, so
	 * low-res and HQ views can be paired by findViewWithTag.
	 */
	private static final String LOW_RES_TAG = "LOW_RES_TAG";
	private static final String HIGH_RES_TAG = "HIGH_RES_TAG";

	/**
	 * Guards addHQImages so HQ views are added only once; removeHQImage and cleanUp set it back to
	 * false.
	 */
	private boolean imagesLoaded = false;
	private ObservableScroller scrollView;
	private LinearLayout lowResContainer;
	private LinearLayout hqContainer;
	private ArrayList<PDFPatch> patches = new ArrayList<PDFPatch>();
	
	int y = 0;

	public ScrollPageView(Activity activity, LayoutInflater inflater, ViewGroup container, int currentPage) {
		super(activity, inflater, container, currentPage);
	}

	@Override
	public int getViewLayoutId() {
		return R.layout.scroll_page_fragment;
	}

	public void setupView() {

		scrollView = (ObservableScroller) view.findViewById(R.id.pdfFragmentFrame);
		((ObservableScroller) view).setOnScrollViewListener(this);

		hqContainer = (LinearLayout) view.findViewById(R.id.hqContainer);
		// The HQ overlay is made non-clickable and disabled so it does not handle clicks itself.
		hqContainer.setClickable(false);
		hqContainer.setEnabled(false);

		lowResContainer = (LinearLayout) view.findViewById(R.id.lowResContainer);

		// Low-res images and the later HQ pass are only set up when the layout has a low-res
		// container; super.setupView runs either way.
		if (lowResContainer != null)
			loadPDFIntoImageView();

		super.setupView();
	}

	private void loadPDFIntoImageView() {
		int imageCount = IssuePDF.getInstance().pageCountForStack(page);

		for (int i = 0; i < imageCount; i++) {

			String lowPath = IssuePDF.getInstance().getLowResPathForPage(page, i);
			ImageView iv = new ImageView(rendererActivity);
			iv.setTag(LOW_RES_TAG + i);

			Bitmap lowResBitmap;
			lowResBitmap = BitmapFactory.decodeFile(lowPath);
			// Fits each image to the screen width, e.g. screen 1080 and image 540x800 gives 2.0
			// and a height of 1600; the view spans the parent's width, so only the height is
			// applied.
			float scaleFactor = (float) SupportUtilities.getScreenWidth(rendererActivity) / IssuePDF.getInstance().getWidth(page, i);
			int lowResWidth = Math.round(IssuePDF.getInstance().getWidth(page, i) * scaleFactor);
			int lowResHeight = Math.round(IssuePDF.getInstance().getHeight(page, i) * scaleFactor);

			iv.setImageBitmap(lowResBitmap);
			iv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lowResHeight));
			iv.setAdjustViewBounds(true);

			lowResContainer.addView(iv);

		}

		// Defers the HQ and interactive setup to a later UI-thread message, so addHQImages reads
		// hqContainer's width after layout rather than during setup.
		lowResContainer.post(new Runnable() {
			public void run() {
				showInteractiveLayer();
			}
		});

	}

	protected void setViewLayoutParameters() {

		if (rendererActivity != null) {
			// The scale comes from image 0's width and is applied to the summed height of all
			// images. For example, with a screen width of 1080 and images 540 wide and 800 and 600
			// high, the factor is 2 and the total is 2800; *= truncates the float result back to
			// int.
			float scaleFactor = (float) SupportUtilities.getScreenWidth(rendererActivity) / IssuePDF.getInstance().getWidth(page, 0);

			int lowResHeight = 0;
			int imageCount = IssuePDF.getInstance().pageCountForStack(page);

			for (int i = 0; i < imageCount; i++) {
				lowResHeight += IssuePDF.getInstance().getHeight(page, i);
			}

			lowResHeight *= scaleFactor;

			int lowResWidth = Math.round(IssuePDF.getInstance().getWidth(page, 0) * scaleFactor);

			// Skips resizing when there is no size, e.g. an empty stack with zero total height.
			if (lowResWidth > 0 && lowResHeight > 0) {
				// interactive container
				if (interactiveContainer != null) {
					FrameLayout.LayoutParams interactiveLayoutParams = (FrameLayout.LayoutParams) interactiveContainer.getLayoutParams();
					if (interactiveLayoutParams != null) {
						interactiveLayoutParams.width = lowResWidth;
						interactiveLayoutParams.height = lowResHeight;
						interactiveContainer.setLayoutParams(interactiveLayoutParams);
					}
				}
				
				if (objectContainer != null) {

					// shared by the object, low res and hq containers
					android.widget.RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) objectContainer.getLayoutParams();
					if (layoutParams != null) {
						layoutParams.width = lowResWidth;
						layoutParams.height = lowResHeight;
						objectContainer.setLayoutParams(layoutParams);
						
						// The same params object is given to the object, low-res and HQ containers
						// so all three cover the same area.
						lowResContainer.setLayoutParams(layoutParams);
						hqContainer.setLayoutParams(layoutParams);
					}
				}
			}
		}
	}

	public void showInteractiveLayer() {
		super.showInteractiveLayer();
		// Rotation-prompt pages get neither HQ images nor a custom interface.
		if (!rotatePage) {
			PDFPatch patch = new PDFPatch();

			// hq image loading
			addHQImages(patch);

			// custom interface
			if (rendererActivity != null)
				rendererActivity.loadCustomInterfaceWithId(IssuePDF.getInstance().getCustomInterfaceIdForPage(page, position));
		}
	}

	public void hideInteractiveLayer() {
		super.hideInteractiveLayer();
		if (!rotatePage && lowResContainer != null) {
			lowResContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each image gets a clone of a base patch: the full container width, the image's height scaled
	 * by image 0's width, and its index as position. Its HQ view is created, rendered at once and
	 * added in index order, which imageLoaded relies on.
	 */
	private void addHQImages(PDFPatch patch) {
		if (!imagesLoaded) {

			int y = 0;

			int imageCount = IssuePDF.getInstance().pageCountForStack(page);

			if (hqContainer != null) {

				// set up patch
				patch.patchWidth = patch.pdfWidth = hqContainer.getWidth();
				patch.orientation = Configuration.ORIENTATION_PORTRAIT;
				patch.page = page;

				float scaleFactor = (float) SupportUtilities.getScreenWidth(rendererActivity) / IssuePDF.getInstance().getWidth(page, 0);

				// set up images
				for (int i = 0; i < imageCount; i++) {

					// duplicate patch for modification
					PDFPatch cpPatch = patch.clonePatch();
					cpPatch.patchHeight = cpPatch.pdfHeight = Math.round(IssuePDF.getInstance().getHeight(page, i) * scaleFactor);
					cpPatch.position = i;

					// create image
					final HQImageView hqImageView = new HQImageView(rendererActivity, null);
					hqImageView.setTag(HIGH_RES_TAG + i);

					hqImageView.setAdjustViewBounds(true);
					hqImageView.init(this, IssuePDF.getInstance().getBackgroundColorForPage(page, i), interactiveContainer);

					hqImageView.renderPatches(cpPatch);

					hqContainer.addView(hqImageView);

					y += cpPatch.patchHeight;

				}
			}

			// Set even when hqContainer is null, so no HQ views are added until a reset.
			imagesLoaded = true;
		}
	}

	/**
	 * Clears each HQ view's patch and drawable and shows its paired low-res image again, while
	 * keeping the HQ views in the container.
	 */
	public void removeHQImage() {
		if (hqContainer != null && hqContainer.getChildCount() > 0) {

			for (int i = 0; i < hqContainer.getChildCount(); i++) {
				View hqImage = hqContainer.findViewWithTag(HIGH_RES_TAG + i);
				ImageView lrImage = (ImageView) lowResContainer.findViewWithTag(LOW_RES_TAG + i);

				if (hqImage instanceof HQImageView) {

					((HQImageView) hqImage).clearPatch();
					((HQImageView) hqImage).setImageDrawable(null);

					if (lrImage != null)
						lrImage.setVisibility(View.VISIBLE);
				}

			}

		}

		imagesLoaded = false;
	}

	/**
	 * Rebuilds the same per-image patches as addHQImages, but renders only the HQ views now
	 * visible. Off-screen views that hold a drawable are cleared and their low-res image is
	 * reshown, which bounds how many HQ bitmaps stay loaded.
	 */
	public void lazyLoadHQImages() {

		// only when hq images have been added
		if (hqContainer != null && hqContainer.getChildCount() > 0) {

			// set up patch
			PDFPatch patch = new PDFPatch();
			patch.patchWidth = patch.pdfWidth = hqContainer.getWidth();

			patch.orientation = Configuration.ORIENTATION_PORTRAIT;
			patch.page = page;

			int imageCount = IssuePDF.getInstance().pageCountForStack(page);

			float scaleFactor = (float) SupportUtilities.getScreenWidth(rendererActivity) / IssuePDF.getInstance().getWidth(page, 0);

			// set up images
			for (int i = 0; i < imageCount; i++) {

				PDFPatch cpPatch = patch.clonePatch();

				cpPatch.patchHeight = cpPatch.pdfHeight = Math.round(IssuePDF.getInstance().getHeight(page, i) * scaleFactor);
				cpPatch.position = i;

				View hqImage = hqContainer.findViewWithTag(HIGH_RES_TAG + i);
				ImageView lrImage = (ImageView) lowResContainer.findViewWithTag(LOW_RES_TAG + i);

				if (hqImage instanceof HQImageView && scrollView != null) {
					Rect scrollBounds = new Rect();
					scrollView.getHitRect(scrollBounds);
					// getLocalVisibleRect overwrites scrollBounds and returns true if any part of
					// the view is visible.
					if (hqImage.getLocalVisibleRect(scrollBounds)) {
						// Skips views already rendering so scrolling does not restart their
						// render.
						if (!((HQImageView) hqImage).isDrawing) {
							((HQImageView) hqImage).renderPatches(cpPatch);
						}
					} else {
						// Only views that have drawn something are cleared, so the low-res image
						// is not toggled again for already-empty views.
						if (((HQImageView) hqImage).getDrawable() != null) {

							if (lrImage != null)
								lrImage.setVisibility(View.VISIBLE);

							((HQImageView) hqImage).clearPatch();
						}

					}

				}

			}

		}
	}

	public void cleanUp() {
		if (hqContainer != null && hqContainer.getChildCount() > 0) {

			for (int i = 0; i < hqContainer.getChildCount(); i++) {
				View iv = hqContainer.findViewWithTag(HIGH_RES_TAG + i);
				if (iv instanceof HQImageView) {
					((HQImageView) iv).cleanUp();
				}
			}

			hqContainer.destroyDrawingCache();
			// Nulling the container makes later lazyLoadHQImages, removeHQImage and addHQImages
			// calls no-ops.
			hqContainer = null;

		}

		imagesLoaded = false;

		if (lowResContainer != null && lowResContainer.getChildCount() > 0) {

			for (int i = 0; i < lowResContainer.getChildCount(); i++) {
				View iv = lowResContainer.findViewWithTag(LOW_RES_TAG + i);

				if (iv instanceof ImageView) {
					((ImageView) iv).setImageBitmap(null);
					((ImageView) iv).setImageDrawable(null);
					iv.destroyDrawingCache();
					iv.invalidate();
					iv.removeCallbacks(null);
				}

			}

			lowResContainer.destroyDrawingCache();
			lowResContainer = null;

		}

		super.cleanUp();
	}

	@Override
	public void onScrollerChanged(ObservableScroller scrollView, int l, int t, int oldl, int oldt) {
		if (scrollView.equals(this.scrollView)) {
			// Only vertical movement triggers lazy loading; horizontal-only changes are ignored.
			if (t != oldt) {
				lazyLoadHQImages();
			}
		}

	}

	@Override
	public void imageLoaded(int position) {
		ImageView imageView;

		if (lowResContainer != null) {
			imageView = (ImageView) lowResContainer.getChildAt(position);
			imageView.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public View getView() {
		// setupView runs on every call, so the low-res images are decoded again each time.
		setupView();
		return view;
	}
}
