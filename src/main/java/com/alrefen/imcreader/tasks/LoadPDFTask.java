package com.alrefen.imcreader.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.alrefen.imcreader.callbacks.BitmapCallbackInterface;
import com.alrefen.imcreader.data.ImageParams;
import com.alrefen.imcreader.renderer.IssuePDF;

/**
 * Draws the tile described by imageParams of a PDF or image file (the path given to execute),
 * and hands the bitmap to the callback.
 */
public class LoadPDFTask extends AsyncTask<String, Void, Bitmap> {

	private BitmapCallbackInterface callback;
	private ImageParams imageParams;

	public LoadPDFTask(BitmapCallbackInterface callback, ImageParams imageParams) {
		this.callback = callback;
		this.imageParams = imageParams;
	}

	@Override
	protected Bitmap doInBackground(String... paths) {
		IssuePDF issuePDF = IssuePDF.getInstance();
		return issuePDF != null ? issuePDF.drawPDFToScale(paths[0], imageParams) : null;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		callback.returnBitmap(bitmap, imageParams);
	}
}
