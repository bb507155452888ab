/*
 * Shows one page image: it decodes a low-res or thumbnail file into an ImageView, then on a later
 * UI-thread message shows the interactive layer and renders one HQ patch over it. Rotation pages
 * instead show a rotate prompt drawable and never load an HQ image. When the HQ view reports
 * through imageLoaded, the low-res view is hidden. hideInteractiveLayer discards the HQ view and
 * the lowResView reference, so loadPDFIntoImageView and addHQImage look them up by id again.
 */
package com.alrefen.imcreader.renderer.pageviews;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.HQImageView;
import com.alrefen.imcreader.renderer.ImageDelegate;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

public class SinglePageView extends BasePageView implements ImageDelegate {

	private HQImageView hqView;
	private Bitmap lowResBitmap;
	private ImageView lowResView;
	private RelativeLayout underPage;
	/**
	 * Stays empty unless a path is found; an empty or null path skips image loading.
	 */
	private String path = "";

	public SinglePageView(Activity activity, LayoutInflater inflater, ViewGroup container, int currentPage) {
		super(activity, inflater, container, currentPage);
	}

	@Override
	public int getViewLayoutId() {
		return R.layout.single_page_fragment;
	}

	public void setupView() {

		Log.v("IMCReader", "?? SinglePage setupView start");

		hqView = (HQImageView) view.findViewById(R.id.hqView);
		underPage = (RelativeLayout) view.findViewById(R.id.underPage);
		lowResView = (ImageView) view.findViewById(R.id.pdfImage);

		// if in rotate page
		if (lowResView != null && IssuePDF.getInstance().isRotationPage(page, position)) {

			// set flag
			rotatePage = true;

			// load image
			int imgId = SupportUtilities.isLandscape(rendererActivity) ? R.drawable.rotate_landscape : R.drawable.rotate_portrait;
			lowResBitmap = BitmapFactory.decodeResource(rendererActivity.getResources(), imgId);

			lowResView.setImageBitmap(lowResBitmap);

		} else {

			if (view != null) {

				//load bitmap path
				path = SupportUtilities.isHighDensity(view.getContext()) ? IssuePDF.getInstance().getLowResPathForPage(page, position) : IssuePDF.getInstance().getThumbnailPathForPage(page, position);

				if (path != null && !path.equals("")) {
					loadPDFIntoImageView();
				}

			}

		}

		Log.v("IMCReader", "?? SinglePage setupView End");
		super.setupView();

	}

	private void loadPDFIntoImageView() {
		Log.v("IMCReader", "?? SinglePage loadPDFIntoImageView start");

		if (view != null) {

			/* look up the image view if it has not been set yet */
			if (lowResView == null)
				lowResView = (ImageView) view.findViewById(R.id.pdfImage);

			if (lowResView != null && IssuePDF.getInstance() != null) {

				//get background color
				String pageColor = IssuePDF.getInstance().getBackgroundColorForPage(page, position);

				// Set Thumbnail for page
				if (FileHelper.fileExists(path) && FileHelper.checkFileIsImage(path)) {
					lowResView.setImageBitmap(BitmapFactory.decodeFile(path));
					Log.v("IMCReader", "?? SinglePage loadPDFIntoImageView end");

					// init hqView
					hqView.init(this, pageColor, underPage);

					// Deferred to a later UI-thread message, so addHQImage can read the HQ view's
					// measured size instead of falling back to screen size.
					lowResView.post(new Runnable() {
						public void run() {
							showInteractiveLayer();
							showHQView();
						}
					});

				}
			}

		}

	}

	protected void setViewLayoutParameters() {
		super.setViewLayoutParameters();
		if (rendererActivity != null && lowResView != null) {
			// Fits the page to the screen width, then to the height if it is still too tall. For
			// example, on a 1080x1920 screen a 600x1200 page first scales by 1.8 to 2160 high,
			// then uses 1.6 to become 960x1920.
			float scaleFactor = (float) SupportUtilities.getScreenWidth(rendererActivity) / IssuePDF.getInstance().getWidth(page, position);

			// fit the page within the screen height
			if ((IssuePDF.getInstance().getHeight(page, position) * scaleFactor) > SupportUtilities.getScreenHeight(rendererActivity)) {
				scaleFactor = (float) SupportUtilities.getScreenHeight(rendererActivity) / IssuePDF.getInstance().getHeight(page, position);
			}

			int lowResWidth = Math.round(IssuePDF.getInstance().getWidth(page, position) * scaleFactor);
			int lowResHeight = Math.round(IssuePDF.getInstance().getHeight(page, position) * scaleFactor);

			lowResView.setLayoutParams(new RelativeLayout.LayoutParams(lowResWidth, lowResHeight));

		}

	}

	public void showHQView() {
		if (!rotatePage) {
			PDFPatch patch = new PDFPatch();

			Log.v("IMCReader", this.path);

			// hq image loading
			addHQImage(patch);

			// custom interface
			if (rendererActivity != null)
				rendererActivity.loadCustomInterfaceWithId(IssuePDF.getInstance().getCustomInterfaceIdForPage(page, position));
		}
	}

	public void hideInteractiveLayer() {
		super.hideInteractiveLayer();
		if (!rotatePage) {
			// Drops hqView; addHQImage finds it again by id on the next showHQView.
			removeHQImage();

			if (lowResView != null) {
				lowResView.setVisibility(View.VISIBLE);
				lowResView = null;
			}
		}
	}

	public void removeHQImage() {
		if (hqView != null) {
			hqView.clearPatch();
			hqView.clearAnimation();
			hqView.cleanUp();
			hqView = null;
		}

		if (objectContainer != null) {
			objectContainer.removeAllViews();
		}
	}

	protected void addHQImage(PDFPatch patch) {
		if (view != null) {

			/* look up the hq view if it has not been set yet */
			if (hqView == null)
				hqView = (HQImageView) view.findViewById(R.id.hqView);

			if (patch != null && hqView != null) {

				patch.page = page;
				patch.position = position;

				// A pdfWidth outside 1 to the view width is replaced by the view's width. If the
				// view is unmeasured (width 1 or less), the screen width is used instead; the
				// height below follows the same rule.
				if (!(patch.pdfWidth > 0 && patch.pdfWidth <= hqView.getWidth())) {

					if (hqView.getWidth() > 1) {
						patch.patchWidth = hqView.getWidth();
					} else {

						if (rendererActivity != null) {
							patch.patchWidth = SupportUtilities.getScreenWidth(rendererActivity);
						} else if (view != null && view.getContext() != null) {
							patch.patchWidth = SupportUtilities.getScreenWidth(view.getContext());
						}

					}

				} else {
					patch.left = 0;
					patch.patchWidth = patch.pdfWidth;
				}

				if (!(patch.pdfHeight > 0 && patch.pdfHeight <= hqView.getHeight())) {
					if (hqView.getHeight() > 1) {
						patch.patchHeight = hqView.getHeight();
					} else {

						if (rendererActivity != null) {
							patch.patchHeight = SupportUtilities.getScreenHeight(rendererActivity);
						} else if (view != null && view.getContext() != null) {
							patch.patchHeight = SupportUtilities.getScreenHeight(view.getContext());
						}
					}
				} else {
					patch.top = 0;
					patch.patchHeight = patch.pdfHeight;
				}

				patch.orientation = 4545;

				// Nothing is rendered when neither the view nor a context could supply a positive
				// size.
				if (patch.patchWidth > 0 && patch.patchHeight > 0)
					hqView.renderPatches(patch);
			}

		}
	}

	public void cleanUp() {
		// clean lowres and hq images
		if (hqView != null) {
			hqView.cleanUp();
			hqView.setImageDrawable(null);
			hqView.setImageBitmap(null);
			hqView.destroyDrawingCache();
			hqView.destroy();
			hqView.invalidate();
			hqView = null;
		}

		if (lowResView != null) {
			lowResView.setImageBitmap(null);
			lowResView.destroyDrawingCache();
			lowResView.invalidate();
			lowResView = null;
		}

		// lowResBitmap is only set for rotation pages.
		if (lowResBitmap != null) {
			interactiveContainer.clearAnimation();
		}

		super.cleanUp();
	}

	@Override
	public void imageLoaded(int position) {
		if (lowResView != null) {
			// Called back by the HQ view once its image is drawn, uncovering it by hiding the
			// low-res image.
			lowResView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public View getView() {
		// setupView runs on every call, reloading the page image each time.
		setupView();
		return view;
	}
}
