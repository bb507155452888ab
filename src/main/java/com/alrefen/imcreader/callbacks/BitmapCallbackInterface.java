package com.alrefen.imcreader.callbacks;

import android.graphics.Bitmap;

import com.alrefen.imcreader.data.ImageParams;

/**
 * Receives a bitmap drawn for the tile described by imageParams.
 */
public interface BitmapCallbackInterface {
	public void returnBitmap(Bitmap bitmap, ImageParams imageParams);
}
