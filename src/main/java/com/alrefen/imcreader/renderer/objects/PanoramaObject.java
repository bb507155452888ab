/*
 * Shows a panorama built from a numbered series of JPEG images, using settings read from
 * objectJson. setUpStandardProperties reads the optional keys and decodes image_0.jpg up to
 * image_(imageCount-1).jpg on the calling thread. It then does one of two things. Inline, it lays
 * the images side by side in a horizontal scroll strip sized from the object's width and height
 * times objectScale. In full-screen mode it instead adds a full-size click target that opens
 * FullScreenPanoramaObject with the object's whole JSON. While the object handles a touch it asks
 * its parent not to intercept, so a drag along the strip stays with it.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;

import java.io.Serializable;
import java.util.ArrayList;

public class PanoramaObject extends InteractiveObject implements Serializable {
    private int imageCount;
    private int initialOffset;
    private String path;
    private boolean fullScreen;
    private int viewAngleHorizontal;
    private int angle;
    String[] imagePaths;


    @Override
   public void setUpStandardProperties() {
        super.setUpStandardProperties();

        // Each key is optional; an absent or null key leaves the field at its default of 0, null
        // or false.
        if (objectJson.get("imageCount") != null && !objectJson.get("imageCount").isJsonNull()){
            imageCount = objectJson.get("imageCount").getAsInt();
        } if (objectJson.get("initialOffset") != null && !objectJson.get("initialOffset").isJsonNull()){
            initialOffset = objectJson.get("initialOffset").getAsInt();
        } if (objectJson.get("path") != null && !objectJson.get("path").isJsonNull()) {
            path = objectJson.get("path").getAsString();
        } if (objectJson.get("fullScreen") != null && !objectJson.get("fullScreen").isJsonNull()) {
            fullScreen = objectJson.get("fullScreen").getAsInt() == 0 ? false : true;
        } if (objectJson.get("viewAngleHorizontal") != null && !objectJson.get("viewAngleHorizontal").isJsonNull()) {
            // The viewAngleHorizontal key is stored in angle.
            angle = objectJson.get("viewAngleHorizontal").getAsInt();
        }

        // Final so that the runnable below can add to it.
        final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

        Runnable imageGrabber = new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < imageCount; i++) {
                    // The path is appended with no separator, so with imageCount 3 and path
                    // "/pano" the files are <download dir>/pano/image_0.jpg to image_2.jpg.
                    String imagePath = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled) + path + "/image_" + String.valueOf(i) + ".jpg";

                    // A file that is missing or does not decode is left out of the strip.
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                    if (bitmap != null) {
                        bitmaps.add(Bitmap.createBitmap(bitmap));
                    }
                }
            }
        };

        // run is called directly, not on a new thread, so every image is decoded before this
        // method goes on.
        imageGrabber.run();


        if (!fullScreen) {
            RecyclerView rv = new RecyclerView(getContext());

            // Both sides are multiplied by objectScale: 300x100 at scale 2 gives 600x200.
            int mWidth = Math.round(objectJson.get("objectWidth").getAsFloat() * objectScale);
            int mHeight = Math.round(objectJson.get("objectHeight").getAsFloat() * objectScale);

            if (bitmaps != null) {

                final HorizontalScrollView scrollView = new HorizontalScrollView(getContext());

                LinearLayout mLinearLayout = new LinearLayout(getContext());
                mLinearLayout.setBackgroundColor(Color.RED);

                // The size goes on the inner strip; the scroll view is added with no layout params
                // of its own.
                ViewGroup.LayoutParams mLayoutParams = new ViewGroup.LayoutParams(mWidth, mHeight);
                mLinearLayout.setLayoutParams(mLayoutParams);

                scrollView.addView(mLinearLayout);


                for (int i = 0; i < bitmaps.size(); i++) {
                    final ImageView mImageView = new ImageView(getContext());
                    mImageView.setImageBitmap(bitmaps.get(i));


                    // Each image is asked to fill the strip and FIT_XY stretches it, so its aspect
                    // ratio is not kept.
                    ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    mImageView.setLayoutParams(imageParams);
                    mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    mImageView.setAdjustViewBounds(true);

                    mLinearLayout.addView(mImageView);
                }

	            // initialOffset is a horizontal pixel offset into the strip, applied once the strip
	            // is laid out: before that the scroller clamps it to 0.
	            scrollView.post(new Runnable() {
	                @Override
	                public void run() {
	                    scrollView.scrollTo(initialOffset, 0);
	                }
	            });
	            addView(scrollView);
            }
        } else {
            // In full-screen mode nothing is drawn inline; the empty layout only serves as a
            // full-size click target.
            RelativeLayout relativeLayout = new RelativeLayout(context);
            relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            relativeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFullScreenActivity();
                }
            });
            addView(relativeLayout);
        }
    }

    public PanoramaObject(Context context) {
        super(context);
    }

    private void startFullScreenActivity(){
        Intent intent = new Intent(getContext(), FullScreenPanoramaObject.class);
        // The whole object JSON goes as a string, so the full-screen activity gets the same
        // settings, including the image path and count.
        intent.putExtra("JSON_STRING", objectJson.toString());
        getContext().startActivity(intent);
    }

    @Override
    public void removeAllViews() {
        // removeObjects, the drawing cache and the in-layout children are cleared before the
        // normal removal runs.
        removeObjects();
        destroyDrawingCache();
        removeAllViewsInLayout();
        super.removeAllViews();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (getParent() != null) {
            // ViewGroup clears this flag at each new gesture, so asking on every event keeps any
            // ancestor from taking over a drag that starts on the panorama.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }
}
