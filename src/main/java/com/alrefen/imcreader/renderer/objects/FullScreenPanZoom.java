/*
 * Shows a single image file, named by the IMAGE_PATH intent extra, full screen in a
 * SubsamplingScaleImageView that can be zoomed and panned, on a black background. The action bar's
 * up arrow closes the screen. The maximum zoom comes from MAX_ZOOM, and the double-tap zoom is set
 * shortly after the view is shown.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.Window;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.alrefen.imcreader.R;

public class FullScreenPanZoom extends Activity {

    /**
     * Kept in a field so onOptionsItemSelected can hide it before finishing.
     */
    ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overriding the default themes to ensure base window and action bar looks as intended.
        setTheme(R.style.AppTheme);
        Window window = getWindow();

        // Must be requested before the setContentView call below.
        window.requestFeature(Window.FEATURE_ACTION_BAR);

        actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        } // End if.

        Intent intent = getIntent();

        // Without IMAGE_PATH no content view is set.
        if (intent.hasExtra("IMAGE_PATH")) {
            final SubsamplingScaleImageView subsamplingScaleImageView = new SubsamplingScaleImageView(this);
            String path = intent.getStringExtra("IMAGE_PATH");
            final Bitmap bitmap = BitmapFactory.decodeFile(path);
            // A file that is missing or cannot be decoded is left to the view, which shows nothing.
            if (bitmap != null) Bitmap.createBitmap(bitmap);

            // Defaults to three times zoom when the extra is absent.
            float maxZoom = intent.getFloatExtra("MAX_ZOOM", 3f);
            subsamplingScaleImageView.setMaxScale(maxZoom);
            // The view loads the file itself from this path, not from the bitmap decoded above.
            subsamplingScaleImageView.setImage(ImageSource.uri(path));
            subsamplingScaleImageView.setBackgroundColor(Color.BLACK);
            setContentView(subsamplingScaleImageView);

            // Called from onCreate on the main thread, so the runnable runs at once. The handler
            // then applies a double-tap scale of 2 about 300 milliseconds later, and the view
            // keeps its default until then.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            subsamplingScaleImageView.setDoubleTapZoomScale(2f);
                        }
                    }, 300);

                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                actionBar.hide();
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
