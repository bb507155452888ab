package com.alrefen.imcreader.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.alrefen.imcreader.data.ImageParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Bitmap composition for page spreads and tiling of large images.
 */
public class ImageHelper {
	
	/**
	 * Orientation values for createPageOneBitmap and stitchBitmaps.
	 */
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;
	
	/**
	 * This method is used to properly create a bitmap which will contain two pages of almost any size side by side.
	 * 
	 * @param leftPage	Any bitmap.
	 * @param rightPage	Any bitmap.
	 * @return		A new bitmap containing the passed in bitmaps side by side.
	 */
	public static Bitmap createSpreadBitmap(Bitmap leftPage, Bitmap rightPage) {
		Bitmap bitmap;
		int newWidth;
		int newHeight;
		float newLeftOffset = 0;
		// The canvas takes the taller height, so the shorter bitmap leaves transparent space below
		// it.
		if (leftPage != null && rightPage != null) {
			newWidth = leftPage.getWidth() + rightPage.getWidth();
			if (leftPage.getHeight() > rightPage.getHeight()) {
				newHeight = leftPage.getHeight();
			} else {
				newHeight = rightPage.getHeight();
			}

			newLeftOffset = leftPage.getWidth();
		} else if (leftPage != null) {
			newWidth = leftPage.getWidth();
			newHeight = leftPage.getHeight();
		} else {
			newWidth = rightPage.getWidth() * 2;
			newHeight = rightPage.getHeight();
			newLeftOffset = rightPage.getWidth();
		}

		bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		Canvas bitmapCanvas = new Canvas(bitmap);
		if (leftPage != null) {
			bitmapCanvas.drawBitmap(leftPage, 0, 0, null);
		}
		if (rightPage != null) {
			bitmapCanvas.drawBitmap(rightPage, newLeftOffset, 0, null);
		}

		return bitmap;
	}
	
	/**
	 * Based on the orientation of the device, this method will add a blank page to the left of the first page.
	 * 
	 * @param bitmap		Any bitmap.
	 * @param orientation	If the orientation is horizontal the bitmap will have a blank page added before it, otherwise bitmap is returned.
	 * @return				A new bitmap which has been formatted to fit in with the PageNumber order.
	 */
	public static Bitmap createPageOneBitmap(Bitmap bitmap, int orientation) {
		
		// For VERTICAL the same bitmap object is returned, not a copy.
		Bitmap pageOneBitmap = bitmap;
		if (orientation == HORIZONTAL) {
			// The page is drawn on the right half; the left half stays transparent as the blank
			// page.
			int newWidth = bitmap.getWidth() * 2;
			int newHeight = bitmap.getHeight();

			pageOneBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_4444);
			Canvas splitCanvas = new Canvas(pageOneBitmap);
			splitCanvas.drawBitmap(bitmap, bitmap.getWidth(), 0, null);
		}
		
		return pageOneBitmap;
	}
	
	/**
	 * This method will take all the bitmaps given and connect them into one big bitmap.
	 * 
	 * @param bitmaps		A list of bitmaps.
	 * @param orientation	Whether or not to attach the bitmaps horizontally or vertically.
	 * @return				A new bitmap which contains the list of bitmaps attached.
	 */
	public static Bitmap stitchBitmaps(List<Bitmap> bitmaps, int orientation) {
		Bitmap bitmap;
		
		int newWidth = 0;
		int newHeight = 0;
		for (Bitmap entry : bitmaps) {
			if (orientation == HORIZONTAL)
				newWidth += entry.getWidth();
			else
				newHeight += entry.getHeight();
		}
		
		// The list must be non-empty. The cross dimension comes from the first bitmap, so a larger
		// later bitmap is clipped.
		if (orientation == HORIZONTAL)
			newHeight = bitmaps.get(0).getHeight();
		else
			newWidth = bitmaps.get(0).getWidth();
		
		// ARGB_4444 uses two bytes per pixel.
		bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_4444);
		Canvas bitmapCanvas = new Canvas(bitmap);
		float leftOffset = 0;
		float topOffset = 0;
		for (Bitmap entry : bitmaps) {
			bitmapCanvas.drawBitmap(entry, leftOffset, topOffset, null);

			if (orientation == HORIZONTAL)
				leftOffset += entry.getWidth();
			else
				topOffset += entry.getHeight();
		}
		
		return bitmap;
	}

    /**
     * Splits an image into tiles of at most maxWidth x maxHeight, row by row. Both maxima must be
     * positive. Example: 1000x500 with 400x400 gives 3x2 tiles; the last column is 200 wide and
     * the last row 100 high.
     */
    public static List<ImageParams> splitImageIntoGrid(int width, int height,
                                               int maxWidth, int maxHeight) {

        List<ImageParams> splitImages = new ArrayList<ImageParams>();

        int horizontalCount = (int)Math.ceil(width / (double)maxWidth);
        int verticalCount = (int)Math.ceil(height / (double)maxHeight);

        float xOffset;
        float yOffset;
        float regionWidth;
        float regionHeight;


        for (int j = 0; j < verticalCount; j++) {
            for (int i = 0; i < horizontalCount; i++) {

                xOffset = i * maxWidth;
                yOffset = j * maxHeight;

                regionWidth = (xOffset + maxWidth) > width ? (width - xOffset) : maxWidth;
                regionHeight = (yOffset + maxHeight) > height ? (height - yOffset) : maxHeight;

                // Each tile carries the full image size along with its own offset and size.
                splitImages.add(new ImageParams(xOffset, yOffset, width, height, regionWidth, regionHeight));
            }
        }

        return splitImages;
    }

}
