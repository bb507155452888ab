/*
 * Shows a background image from the issue's download directory as bitmaps loaded off the UI thread
 * by LoadPDFTask. Setup sizes the object from its JSON and scale, then loads one bitmap into a
 * single ImageView, or a grid of tiles into a container when either side exceeds 1024 px. Each
 * task calls back into returnBitmap, which repeats the same size test to decide where the bitmap
 * goes. removeAllViews releases the bitmaps and resets the mode.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.callbacks.BitmapCallbackInterface;
import com.alrefen.imcreader.data.ImageParams;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.tasks.LoadPDFTask;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.ImageHelper;

import java.util.List;

public class ImageObject extends InteractiveObject implements BitmapCallbackInterface {
	
	/**
	 * Holds one ImageView per tile in multi-image mode; it is null otherwise and after
	 * removeAllViews.
	 */
	private RelativeLayout imageViewContainer = null;
	private ImageView singleImageView = null;
	private boolean multipleImages = false;
	/**
	 * Scaled pixel size, shared by setup and returnBitmap so that both take the same
	 * single-or-tiled branch.
	 */
	private int width = 0;
	private int height = 0;
	
	/**
	 * Largest side, in pixels, that is loaded as one bitmap; larger images are split into tiles
	 * limited to this size.
	 */
	public static final int OPEN_GL_RESTRICTION = 1024;
	
	public ImageObject (Context context) {
		super(context);

		setClickable(false);
		setEnabled(false);
		
		setEnabled(false);
	}
	
	public void setUpStandardProperties () {
		super.setUpStandardProperties();
		
		// Requires a background path and a positive width and height; otherwise nothing is laid
		// out or loaded.
		if (objectJson.get("backgroundPath") != null && !objectJson.get("backgroundPath").isJsonNull()
			&& objectJson.get("objectWidth") != null && !objectJson.get("objectWidth").isJsonNull() 
			&& objectJson.get("objectWidth").getAsInt() > 0
			&& objectJson.get("objectHeight") != null && !objectJson.get("objectHeight").isJsonNull() 
			&& objectJson.get("objectHeight").getAsInt() > 0) {
			
			this.width = Math.round(objectJson.get("objectWidth").getAsFloat() * objectScale);
			this.height = Math.round(objectJson.get("objectHeight").getAsFloat() * objectScale);

			setLayout();
			
			if (IssuePDF.getInstance() != null) {					
				// A slash is prepended and doubled slashes are collapsed, so "img/a.pdf" and
				// "/img/a.pdf" give the same path.
				String fullPath = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled) +
								  ("/" + objectJson.get("backgroundPath").getAsString()).replace("//", "/");
				
				if (FileHelper.fileExists(fullPath) && this.width > 0 && this.height > 0) {	
					// An 800 x 600 image loads in one piece; a 2500 x 800 image goes to tiles
					// because its width exceeds 1024.
					if (this.width <= OPEN_GL_RESTRICTION && this.height <= OPEN_GL_RESTRICTION) {						
						this.singleImageView = new ImageView(getContext());
						
						if(this.singleImageView != null) {
							// The thread pool lets several loads run in parallel; the view is
							// added before its bitmap arrives.
							new LoadPDFTask(ImageObject.this, new ImageParams(0f, 0f, this.width, this.height)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fullPath);
							addView(this.singleImageView);
						}
						
					} else {
						this.multipleImages = true;
						this.imageViewContainer = new RelativeLayout(getContext());
						
						if(this.imageViewContainer != null) {
							this.imageViewContainer.setLayoutParams(new LinearLayout.LayoutParams(this.width, this.height));
							
							// The grid helper gets 1024 as its tile width and height limit, and
							// each tile's params carry its position and size back to returnBitmap.
							List<ImageParams> imageParamsList = ImageHelper.splitImageIntoGrid(this.width, this.height, OPEN_GL_RESTRICTION, OPEN_GL_RESTRICTION);
							for (ImageParams imageParams: imageParamsList) {
								new LoadPDFTask(ImageObject.this, imageParams).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fullPath);
							}
							
							addView(this.imageViewContainer);
						}
					}
				}
			}
		}
	}
	
	@Override
	public void removeAllViews() {
		if (multipleImages) {
			if(this.imageViewContainer != null) {
				// The cast holds because returnBitmap is the only code that adds children, and
				// they are all ImageViews; setting a null bitmap drops each view's hold on its
				// image before the views are removed.
				for (int i = 0; i < imageViewContainer.getChildCount(); i++) {
					ImageView imageView = (ImageView) imageViewContainer.getChildAt(i);
					imageView.destroyDrawingCache();
					imageView.setImageBitmap(null);
					imageView.invalidate();
				}
				
				this.imageViewContainer.destroyDrawingCache();
				this.imageViewContainer.removeAllViewsInLayout();
				this.imageViewContainer.removeAllViews();
				this.imageViewContainer = null;
			}

			multipleImages = false;
		} else {
			if (this.singleImageView != null) {
				this.singleImageView.destroyDrawingCache();
				this.singleImageView.setImageBitmap(null);
				this.singleImageView.invalidate();
				this.singleImageView = null;
			}
		}
		
		super.removeAllViews();
	}
	
	@Override
	public void setLayout () {
		if (objectJson.get("objectWidth") != null && objectJson.get("objectHeight") != null && 
			!objectJson.get("objectWidth").isJsonNull() && !objectJson.get("objectHeight").isJsonNull()) {
			float newWidth = Float.valueOf(objectJson.get("objectWidth").getAsString());
			float newHeight = Float.valueOf(objectJson.get("objectHeight").getAsString());
	
			if (patch != null) {
				// A side larger than half the patch maximum is stretched to the maximum itself,
				// since newWidth * (max / newWidth) equals max: with max 800, a width of 500
				// becomes 800 and a width of 300 stays. Without a patch, no layout is set.
				if (patch.maxWidth > 0 && newWidth > patch.maxWidth / 2) {
					newWidth = newWidth * (patch.maxWidth / newWidth);
				}
				
				if (patch.maxHeight > 0 && newHeight > patch.maxHeight / 2) {
					newHeight = newHeight * (patch.maxHeight / newHeight);
				}
						
				ViewGroup.LayoutParams currentLayout = new ViewGroup.LayoutParams(Math.round(objectScale * newWidth), Math.round(objectScale * newHeight));
				this.setLayoutParams(currentLayout);
			}
		}
	}
	
	@Override
	public void returnBitmap(Bitmap bitmap, ImageParams imageParams) {
		// A null bitmap or null params is ignored; a tile arriving after removeAllViews finds a
		// null container and is dropped.
		if (imageParams != null && bitmap != null) {
			if (this.width <= OPEN_GL_RESTRICTION && this.height <= OPEN_GL_RESTRICTION) {
				if (this.singleImageView != null) {
					this.singleImageView.setLayoutParams(new LinearLayout.LayoutParams(Math.round(this.width), Math.round(this.height)));
					this.singleImageView.setImageBitmap(bitmap);
					this.bringToFront();
				}
			} else {
				if (this.imageViewContainer != null) {
					ImageView imageView = new ImageView(getContext());
					Log.d("IMCReader", "ObjectScale = " + objectScale);
					imageView.setLayoutParams(new LinearLayout.LayoutParams(Math.round(imageParams.getPatchWidth()), Math.round(imageParams.getPatchHeight())));
					imageView.setMinimumWidth(Math.round(imageParams.getPatchWidth()));
					imageView.setMinimumHeight(Math.round(imageParams.getPatchHeight()));
					// Each tile sits at its own offset in the container, and FIT_XY stretches its
					// bitmap to the tile size.
					imageView.setX(imageParams.getX());
					imageView.setY(imageParams.getY());

					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					imageView.setImageBitmap(bitmap);

					this.imageViewContainer.addView(imageView);
				}
			}
		}
	}
	
	@Override
	public void showObject() {
		// Dispatching a global layout notifies layout listeners now instead of at the next layout
		// pass.
		setVisibility(View.VISIBLE);
		getViewTreeObserver().dispatchOnGlobalLayout();
	}
	
}
