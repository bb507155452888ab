/*
 * Renders one or more PDF patches in the background and shows the result in a high-quality image
 * view. Each patch is drawn through the shared IssuePDF instance, and the bitmaps that come back
 * are joined in the given orientation. On the main thread the bitmap is placed in the view, and
 * the layout beneath is painted white.
 */
package com.alrefen.imcreader.tasks;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.renderer.HQImageView;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.util.ImageHelper;

import java.util.ArrayList;
import java.util.List;

public class LoadHQViewTask extends AsyncTask<PDFPatch, Void, Bitmap> {

	private HQImageView hqImageView;
	private RelativeLayout underPage;
	private int stitchOrientation;

	public LoadHQViewTask(HQImageView hqImageView, int stitchOrientation, RelativeLayout underPage) {
		this.hqImageView = hqImageView;
		this.stitchOrientation = stitchOrientation;
		this.underPage = underPage;
	}

	@Override
	protected Bitmap doInBackground(PDFPatch... patches) {
		List<Bitmap> bitmaps = new ArrayList<Bitmap>();

		for(PDFPatch patch : patches) {
			if(IssuePDF.getInstance() != null) {
				Bitmap bitmap;
				// Patches marked scaled go to drawPage; the others go through drawPageToScale.
				if(patch.scaled) {	
					bitmap = IssuePDF.getInstance().drawPage(patch);
				} else {
					bitmap = IssuePDF.getInstance().drawPageToScale(patch);
				}
				if(bitmap != null) {
					bitmaps.add(bitmap);	
				}
			}
		}

		// No bitmaps gives null, one bitmap is returned as is, and two or more are stitched with
		// ImageHelper.stitchBitmaps.
		return bitmaps.size() > 0 ? bitmaps.size() > 1 ? ImageHelper.stitchBitmaps(bitmaps, stitchOrientation) : bitmaps.get(0) : null;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if(result != null && hqImageView != null) {
			HQImageView temp = hqImageView;
			if(temp != null) {
				temp.setImageBitmap(result);
				temp.cleanUp();
				temp.clearAnimation();	
				temp.getDrawable().setCallback(null);
			}
		}
		// This runs even when no bitmap was produced.
		underPage.setBackgroundColor(Color.WHITE);
	}
}
