/*
 * Places a pan-and-zoom image on a page from the settings in objectJson. setUpStandardProperties
 * builds the image path under the issue's download directory and reads an optional zoom limit,
 * which defaults to 3.0. In full-screen-only mode the object only opens FullScreenPanZoom on a
 * click, passing the path and the limit. Otherwise it embeds a ZoomableImageView and claims every
 * touch that reaches this view. It also animates a zoom to 1.4 after 1.2 seconds.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.ZoomableImageView;
import com.alrefen.imcreader.util.FileHelper;

public class PanZoomObject extends InteractiveObject {
    /*
    JSON Scaffold:
    fullScreenOnly - int (0 or 1)
    path
    maximumZoom - float
     */

    private boolean isFullScreen = false;
    private String imagePath;
    private ZoomableImageView zoomableImageView;
    private float maximumZoom = 3.0f;

    @Override
    public void setUpStandardProperties() {
       super.setUpStandardProperties();


        // A missing or null key leaves full-screen off; any non-zero number turns it on.
        if (objectJson.get("fullScreenOnly") != null && !objectJson.get("fullScreenOnly").isJsonNull()){
            isFullScreen = objectJson.get("fullScreenOnly").getAsInt() == 0 ? false : true;
        }

        if (!objectJson.get("path").isJsonNull()){
            // Only the joined part is cleaned up: a path of "/img.png" first becomes "//img.png"
            // and then "/img.png", while the directory part is left as returned.
            imagePath = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled) + ("/" + objectJson.get("path").getAsString()).replace("//", "/");
            if (objectJson.get("maximumZoom") != null && !objectJson.get("maximumZoom").isJsonNull()){
                // Without a maximumZoom key the default of 3.0 is kept.
                maximumZoom = objectJson.get("maximumZoom").getAsFloat();
            }
            if (isFullScreen){
                setOnClickListener(new customOnClick());
            } else {
                zoomableImageView = new ZoomableImageView(getContext());
                zoomableImageView.setImageURI(Uri.parse(imagePath));


                addView(zoomableImageView);

                //Event Listener for small view, consumes every touch event
                this.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });

            //Animate zoom to 1.4f after 1.2 seconds so that the user knows that the view is zoomable
                ((Activity)getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The Handler is created inside runOnUiThread, so it is bound to the main
                        // looper and the delayed zoom runs on the UI thread.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                zoomableImageView.animateSetZoom(1.4f);
                            }
                        }, 1200);
                    }
                });

            }

        }
    }

    /**
     * Replaces the InteractiveObject click action; it is only attached in full-screen-only mode.
     */
    public class customOnClick extends InteractiveObject.customOnClick {
        @Override
        public void onClick(View v){
            //add on click for full screen object which will start a new activity
            Intent myIntent = new Intent(getContext(),FullScreenPanZoom.class);
            // The extras carry the resolved absolute path and the zoom limit rather than the raw
            // JSON.
            myIntent.putExtra("IMAGE_PATH", imagePath);
            myIntent.putExtra("MAX_ZOOM", maximumZoom);
            getContext().startActivity(myIntent);

        }
    }


    public PanZoomObject(Context context) {
        super(context);
    }
}
