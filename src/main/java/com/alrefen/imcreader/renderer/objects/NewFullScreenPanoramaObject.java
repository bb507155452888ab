/*
 * A full-screen activity that shows a panorama as a horizontally looping strip of images. It reads
 * its settings from the object JSON passed in the JSON_STRING extra, then fills an infinite
 * scroller with one image view per panorama image from the issue's download folder. The strip is
 * as wide as the JSON objectWidth and as tall as the screen, and the action bar's home button
 * closes the activity.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.objects.ObservableHorizontalScrollView;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.objects.InfiniteScrollView.CloneableImageView;
import com.alrefen.imcreader.renderer.objects.InfiniteScrollView.PSInfiniteScrollView;
import com.alrefen.imcreader.renderer.objects.InfiniteScrollView.PSSize;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

public class NewFullScreenPanoramaObject extends Activity {
	private RelativeLayout panoramaView;
	private ObservableHorizontalScrollView panoramaScrollView;
	private LinearLayout innerLinearLayout;

	private JsonObject objectJson;
	private int imageCount;
	private int initialOffset;
	private String path;
	private int width;
	private int height;

	protected float objectScale;
	private Intent intent;
	private int imageWidth = 0;

	int measuredWidth = 0;
	int measuredHeight = 0;
	ActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(R.style.AppTheme);
		
		// Window features must be requested before setContentView, so this comes first.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		if(intent == null)
			intent = getIntent();

		// The intent must carry JSON_STRING, because every setter below reads objectJson.
		if (intent.hasExtra("JSON_STRING")) {

			JsonParser parser = new JsonParser();
			objectJson = (JsonObject) parser.parse(intent.getStringExtra("JSON_STRING"));
		}

		// Scroll parameters
		setImageCount();
		setInitialOffset();
		setPath();
		setObjectWidth();
		setObjectHeight();
		
		// The strip uses the screen height, not the JSON objectHeight.
		int screenHeight = SupportUtilities.getScreenHeight(getBaseContext());

		setContentView(R.layout.loopingscrollview);
		
		RelativeLayout container = (RelativeLayout) findViewById(R.id.relativeLayout);
		final PSInfiniteScrollView scroller = new PSInfiniteScrollView(
				NewFullScreenPanoramaObject.this, new PSSize(width, screenHeight));
		// Over-scroll effects are turned off.
		scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);

		// Loads image_0.jpg up to image_{imageCount-1}.jpg. path is joined with no separator, so
		// it must start with "/", e.g. "/pano" gives "<dir>/pano/image_0.jpg". With imageCount 0
		// the scroller is empty. A missing file decodes to null.
		// Without an open issue (e.g. after the process was restarted) there is no folder to load from.
		if (IssuePDF.getInstance() != null) {
			for (int i = 0; i < imageCount; i++) {
				CloneableImageView img = new CloneableImageView(this);
			
				// View ids start at 20, one per image index.
				img.setId(i + 20);
				String bitmapPath = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled) + path + "/image_"+String.valueOf(i)+".jpg";
				Bitmap bitmap = BitmapFactory.decodeFile(bitmapPath);
				img.setImageBitmap(bitmap);
				img.setScaleType(ImageView.ScaleType.FIT_XY);
				scroller.addItem(img);
			}
		}

		container.addView(scroller);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Home closes only this activity; other items go to the default handling.
	    switch (item.getItemId()) 
	    {
	        case android.R.id.home:
	        	finish();
	            return true;
	        default:
	        	return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * Each setter below copies one key when it is present and not null. A missing key leaves the
	 * field at its default of 0 or null.
	 */
	private void setImageCount() {
		if (objectJson.get("imageCount") != null
				&& !objectJson.get("imageCount").isJsonNull()) {
			imageCount = objectJson.get("imageCount").getAsInt();
		}
	}

	private void setInitialOffset() {
		if (objectJson.get("initialOffset") != null
				&& !objectJson.get("initialOffset").isJsonNull()) {
			initialOffset = objectJson.get("initialOffset").getAsInt();
		}
	}

	private void setPath() {
		if (objectJson.get("path") != null
				&& !objectJson.get("path").isJsonNull()) {
			path = objectJson.get("path").getAsString();
		}
	}

	private void setObjectWidth() {
		if (objectJson.get("objectWidth") != null
				&& !objectJson.get("objectWidth").isJsonNull()) {
			width = objectJson.get("objectWidth").getAsInt();
		}
	}

	private void setObjectHeight() {
		if (objectJson.get("objectHeight") != null
				&& !objectJson.get("objectHeight").isJsonNull()) {
			height = objectJson.get("objectHeight").getAsInt();
		}
	}
}
