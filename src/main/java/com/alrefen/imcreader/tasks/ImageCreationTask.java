/*
 * Renders each page of an issue's first PDF into a PNG file in a "lowres" subfolder of the issue's
 * download directory, then broadcasts the outcome. doInBackground stores the issue id, creates the
 * folder, looks the issue up, opens a renderer and writes one file per page. onPostExecute reuses
 * the stored id, looks the issue up again and sends a "com.alrefen.lowres" intent carrying the id
 * and the result.
 */
package com.alrefen.imcreader.tasks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.renderer.PDFCore;
import com.alrefen.imcreader.renderer.PDFCoreFactory;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.PDFHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCreationTask extends AsyncTask<Long, Integer, Boolean> {

	private Long issueId;
	private Context context;
	
	public ImageCreationTask(Context context) {
		this.context = context;
	}
	
	@Override
	protected Boolean doInBackground(Long... issueIds) {
		// Only the first argument is read; it is kept in a field because onPostExecute needs it
		// for the broadcast.
		this.issueId = issueIds[0];

		String dir = FileHelper.getDownloadDirectory(this.issueId.toString(), MainActivity.proofingEnabled)+"/lowres";
		File destDir = new File(dir);
		if(!destDir.exists()) {
			destDir.mkdirs();
		}
		Issue issue = OrmLiteIssueDAO.getInstance().getIssue(issueIds[0]);
		if(issue != null) {
			PDFCore pdfCore = PDFCoreFactory.getPDFCore("mupdf", FileHelper.getFirstPDFPathFromDir( new File(FileHelper.getDownloadDirectory(issue.getIssueId().toString(), MainActivity.proofingEnabled)).getAbsolutePath()));
			if(pdfCore != null) {
				int count = pdfCore.countPages();
				Point newSize = PDFHelper.getScaledWidthAndHeight(pdfCore, context);
				for(int x = 0; x < count; x++) {
					// Files are numbered from 1, so page index 0 is written as "1.png".
					String name = dir+"/"+(x+1)+".png";	// eliminate all zero numbered files
					Bitmap bm = pdfCore.drawPage(x, newSize.x, newSize.y, 0, 0, newSize.x, newSize.y);
					FileOutputStream fos;
					try {
						fos = new FileOutputStream(name);
						bm.compress(Bitmap.CompressFormat.PNG, 90, fos);
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// True is returned only after the last page, even when some writes failed and
					// were only printed. With zero pages the loop never runs and the method
					// returns false.
					if(x == count-1) { 
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if(context != null) {
			Issue issue = OrmLiteIssueDAO.getInstance().getIssue(issueId);
			if(issue != null) {
				Intent intent = new Intent("com.alrefen.lowres");
				intent.putExtra("issueId", issueId);
				intent.putExtra("imageCreateSuccess", result);
				context.sendBroadcast(intent);
			}
		}
		context = null;
	}

}
