/*
 * Interactive object that shows the images listed under "images" in its JSON in one of two ways.
 * Normally it builds an inline, horizontally scrolling strip of pictures with captions. When
 * "fullScreenOnly" is non-zero it shows nothing inline and instead acts as a launcher for
 * FullScreenGallery. setUpStandardProperties reads both keys before building the view, so
 * setupView relies on imagesJson and imageAmount already being set. In full-screen-only mode the
 * first intercepted touch starts the gallery activity, and hasTouched stops further launches.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;

import java.io.Serializable;

public class GalleryObject extends InteractiveObject implements Serializable
{
    private int width;

    private int height;

    private JsonObject imagesJson;

    private boolean isFullScreen;

    /**
     * Stays 0 without "images", which leaves the strip empty.
     */
    private int imageAmount;

    public GalleryObject(final Context context)
    {
        super(context);

        this.width = 0;
        this.height = 0;
    }

    @Override
    public void setUpStandardProperties()
    {
        super.setUpStandardProperties();

        if (this.objectJson.get("fullScreenOnly") != null && !this.objectJson.get("fullScreenOnly").isJsonNull()) {
            this.isFullScreen = this.objectJson.get("fullScreenOnly").getAsInt() != 0;
        }

        if (this.objectJson.get("images") != null && !this.objectJson.get("images").isJsonNull()) {
            this.imagesJson = this.objectJson.getAsJsonObject("images");
            this.imageAmount = this.imagesJson.entrySet().size();
        }

        this.setupView();
    }

    private void setupView() {

        // Hides fullscreenOnly galleries
        if (!isFullScreen) {
            HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
            horizontalScrollView.setBackgroundColor(Color.WHITE);

            addView(horizontalScrollView);

            LayoutInflater layoutInflater = LayoutInflater.from(context);

            LinearLayout linearLayout = new LinearLayout(context);

            // Keys are read as "0" up to imageAmount-1, so the "images" object must be numbered
            // contiguously from zero.
            for (int i = 0; i < imageAmount; i++) {

                RelativeLayout relativeLayout = (RelativeLayout) layoutInflater.inflate(R.layout.gallery_item, null, false);

                linearLayout.addView(relativeLayout);

                ImageView galleryImage = (ImageView) relativeLayout.findViewById(R.id.galleryImage);

                JsonObject contentsJson = this.imagesJson.get(String.valueOf(i)).getAsJsonObject();

                // The image path is joined to the issue folder the same way as in
                // FullScreenRotatingImage: only the "/"+path part has doubled slashes collapsed.
                final String imageFile = (FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(),
                        MainActivity.proofingEnabled) + ("/" + contentsJson.get("path").getAsString()).replace("//", "/"));

                Bitmap imageBitmap = BitmapFactory.decodeFile(imageFile);

                galleryImage.setImageBitmap(imageBitmap);
                galleryImage.setAdjustViewBounds(true);

                // toString gives the JSON form with its quotes, so "\"Harbour\"" becomes Harbour
                // once every double quote is removed.
                String galleryText = contentsJson.get("captionText").toString().replace("\"","");

                TextView imageText = (TextView) relativeLayout.findViewById(R.id.galleryText);
                imageText.setText(galleryText);
            }

            horizontalScrollView.addView(linearLayout);
        }
    }

    private void startFullScreenActivity() {

        final Intent intent = new Intent(this.getContext(), FullScreenGallery.class);

        // Passes the whole object JSON, plus the scale and issue id, so the gallery activity can
        // rebuild the image list.
        intent.putExtra("JSON_STRING", objectJson.toString());
        intent.putExtra("OBJECT_SCALE", objectScale);
        intent.putExtra("ISSUE_ID", IssuePDF.getInstance().getIssueId());

        getContext().startActivity(intent);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev)
    {
        if (isFullScreen && !hasTouched) {
            startFullScreenActivity();

            hasTouched = true;
        }
        // Returning false never takes the gesture from the child views, so inline scrolling still
        // works.
        return false;
    }
}
