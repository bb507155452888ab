/*
 * Shows a full-screen, horizontally scrolling gallery of images with captions. The gallery is
 * described by a JSON object passed in the launching intent, along with the issue id that locates
 * the image files. onCreate styles the window and action bar, reads the intent extras and any
 * saved page index, then setupView builds one screen-sized page per image once the scroll view is
 * laid out and scrolls to that index. As the user scrolls, onScrollChanged decodes bitmaps for
 * pages on screen, clears those off screen and updates the page index that onSaveInstanceState
 * stores. Tapping an image shows or hides its caption.
 */
package com.alrefen.imcreader.renderer.objects;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.objects.ObservableHorizontalScrollView;
import com.alrefen.imcreader.renderer.ScrollViewListener;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

import java.lang.ref.WeakReference;

public class FullScreenGallery extends Activity implements ScrollViewListener, View.OnClickListener {

    /**
     * Weak reference to this activity, handed to each image as its click listener in setupView.
     */
    private WeakReference<FullScreenGallery> fullScreenGallery;

    private LinearLayout innerLinearLayout;
    private ObservableHorizontalScrollView galleryScrollView;
    private JsonObject objectJson, imagesJson;
    private ImageView leftArrow, rightArrow;
    private Float objectScale;
    /**
     * actionBarHeight stays 0 until setupView measures the bar after layout, and page height is
     * the screen height minus it. currentImage is the index of the page in view; it is restored
     * from saved state and kept up to date by onScrollChanged.
     */
    private int imageAmount, actionBarHeight = 0, currentImage = 0;
    /**
     * Used to find the download directory that holds the image files; it stays 0 when the intent
     * carries no ISSUE_ID.
     */
    private Long issueId = 0L;
    private boolean smoothScrolling = false;

    private Intent intent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap mainLogoBitmap;

        // Overriding the default themes to ensure base window and action bar looks as intended.
        setTheme(R.style.AppTheme);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before setContentView, which is called further down;
        // requesting one afterwards throws.
        window.requestFeature(Window.FEATURE_ACTION_BAR);
        overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);

        ActionBar actionBar = getActionBar();

        String logo = SupportUtilities.getActionBarLogo();

        // The logo file named by SupportUtilities is used only when the path is non-empty and the
        // file exists; otherwise the bundled app_logo resource is decoded.
        if (logo != null && !logo.isEmpty() && FileHelper.fileExists(logo)) {
            mainLogoBitmap = BitmapFactory.decodeFile(logo);
        } else {
            mainLogoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo);
        }

        ColorDrawable colorDrawable = new ColorDrawable(this.getResources().getColor(R.color.interface_grey));

        if (actionBar != null) {
            actionBar.show();
            actionBar.setLogo(new BitmapDrawable(getResources(),mainLogoBitmap));
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setBackgroundDrawable(colorDrawable);
        } // End if.

        if (this.intent == null) {
            this.intent = getIntent();
        }

        // The lines below read objectJson without a null check, so callers must supply
        // JSON_STRING.
        if (intent.hasExtra("JSON_STRING")) {
            objectJson = (JsonObject) new JsonParser().parse(intent.getStringExtra("JSON_STRING"));
        } // End if.

        if (intent.hasExtra("OBJECT_SCALE")) {
            objectScale = intent.getFloatExtra("OBJECT_SCALE", 1f);
        }

        if (intent.hasExtra("ISSUE_ID")) {
            issueId = intent.getLongExtra("ISSUE_ID", 0);
        }

        // True only when pagedScrolling is present, not JSON null and zero; when false (paged
        // scrolling asked for, or not set), a GalleryTouchListener is attached in setupView.
        smoothScrolling = (objectJson.get("pagedScrolling") != null) && (!objectJson.get("pagedScrolling").isJsonNull()) && (objectJson.get("pagedScrolling").getAsInt() == 0);

        // On recreation the page index stored by onSaveInstanceState comes back here, and
        // setupView scrolls to it.
        if (savedInstanceState != null) {
            currentImage = savedInstanceState.getInt("CURRENT_POSITION");
        }

        setContentView(R.layout.gallery_view);
        setupView();

    }

    /**
     * Stores currentImage under the CURRENT_POSITION key that onCreate reads back.
     */
    @SuppressLint("SaveInstanceState")
    @Override
    protected void onSaveInstanceState(Bundle outState){
        // Saves the current position.
        outState.putInt("CURRENT_POSITION", currentImage);
    }

    /**
     * Sets up the view by adding the images to the layout.
     */
    @SuppressWarnings("deprecation")
    private void setupView() {

        galleryScrollView = (ObservableHorizontalScrollView) findViewById(R.id.galleryScrollView);
        fullScreenGallery = new WeakReference<>(this);

        galleryScrollView.setScrollViewListener(this);
        innerLinearLayout = (LinearLayout) findViewById(R.id.galleryItemWrapper);
        // Runs after the scroll view's first layout pass, when the action bar has a measured
        // height; before layout getHeight returns 0 and the pages would be sized too tall.
        galleryScrollView.post(new Runnable() {
            @Override
            public void run() {

                // Kept hidden while pages are added, so the first page does not flash before the
                // jump to the restored index.
                galleryScrollView.setVisibility(View.INVISIBLE);
                actionBarHeight = getActionBar().getHeight();

                if (objectJson.get("images") != null && !objectJson.get("images").isJsonNull()) {

                    imagesJson = objectJson.getAsJsonObject("images");
                    // Entries are looked up by the keys "0", "1" and so on up to this count, so
                    // the images object must use consecutive index keys starting at zero.
                    imageAmount = imagesJson.entrySet().size();

                    int width = SupportUtilities.getScreenWidth(getBaseContext());
                    int height = SupportUtilities.getScreenHeight(getBaseContext()) - actionBarHeight;

                    for (int x = 0; x < imageAmount; x++) {

                        RelativeLayout mainLayout = (RelativeLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.fullscreen_gallery_item, null);
                        ImageView galleryImageView = (ImageView) mainLayout.findViewById(R.id.galleryImage);

                        galleryImageView.setOnClickListener(fullScreenGallery.get()); // Setting on click listener.

                        // Each page is exactly one screen wide, which the restore scroll and the
                        // rounding in onScrollChanged both rely on; if the screen size comes back
                        // non-positive, the inflated layout's own size is kept.
                        if (width > 0 && height > 0) {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                            mainLayout.setLayoutParams(params);
                            galleryImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }

                        JsonObject objectJson = imagesJson.get(String.valueOf(x)).getAsJsonObject();

                        // The image path gets a leading slash and any doubled slash in that part
                        // is collapsed, so the path "/img/a.jpg" is appended as "/img/a.jpg"
                        // rather than "//img/a.jpg".
                        String filePath = FileHelper.getDownloadDirectory(issueId.toString(), MainActivity.proofingEnabled) + ("/" + objectJson.get("path").getAsString()).replace("//", "/");

                        Bitmap scaleBitmap = BitmapFactory.decodeFile(filePath);

                        // A file that is missing or does not decode leaves the page empty.
                        if (scaleBitmap != null) {
                            // Fits the bitmap inside width by height while keeping its aspect
                            // ratio. For a 1080 by 1700 area, a 2000 by 1000 bitmap gets scale
                            // 0.54 and becomes 1080 by 540. A 1000 by 2000 bitmap first gets 1.08,
                            // but its height of 2160 is too tall, so the scale drops to 0.85,
                            // giving 850 by 1700.
                            float scale = (float) width / scaleBitmap.getWidth();

                            if ((scaleBitmap.getHeight() * scale) > height) {
                                scale = (float) height / scaleBitmap.getHeight();
                            }

                            scaleBitmap = Bitmap.createScaledBitmap(scaleBitmap, Math.round(scaleBitmap.getWidth() * scale), Math.round(scaleBitmap.getHeight() * scale), false);
                        }

                        galleryImageView.setImageBitmap(scaleBitmap);

                        TextView infoTextView = (TextView) mainLayout.findViewById(R.id.galleryText);
                        infoTextView.setText(objectJson.get("captionText").getAsString());
                        // Lets a long caption scroll inside its text view.
                        infoTextView.setMovementMethod(new ScrollingMovementMethod());

                        innerLinearLayout.addView(mainLayout); // Adding the main layout to the inner layout.

                    } // End for.
                } // End if.

                // Posted again so the scroll happens after the pages just added are laid out;
                // scrolling earlier would be clamped to the old content width.
                galleryScrollView.post(new Runnable() {
                    @Override
                    public void run() {

                        // Moving to the current position.
                        int moveX = Math.round((float) SupportUtilities.getScreenWidth(getBaseContext()) * currentImage);

                        // With a 1080-pixel screen and currentImage 2, the view jumps to x 2160,
                        // the left edge of the third page.
                        galleryScrollView.scrollTo(moveX, 0);
                        galleryScrollView.setVisibility(View.VISIBLE);

                    }
                });

                // In paged mode, a GalleryTouchListener that is given the page count takes over
                // the scroller's touch handling.
                if (!smoothScrolling) {
                    galleryScrollView.setOnTouchListener(new GalleryUtilities.GalleryTouchListener(galleryScrollView, imageAmount));
                }

            }
        });
    }

    @Override
    public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {

        // Only horizontal movement of this activity's own scroller triggers reloading.
        if (scrollView == galleryScrollView) {

            if (x != oldx) {
                loadGalleryImages();

                // Rounds the offset to the nearest page: a scrollX of 1700 in a 1080-wide view is
                // 1.57, so currentImage becomes 2.
                currentImage = Math.round(((float) scrollView.getScrollX() / (float) scrollView.getMeasuredWidth()));
            }
        }
    }

    /**
     * Loads the gallery images currently visible on screen and releases the hidden ones.
     */
    private void loadGalleryImages() {
        if (innerLinearLayout != null) {

            int width = SupportUtilities.getScreenWidth(this);
            int height = SupportUtilities.getScreenHeight(this) - actionBarHeight;

            // Child index x matches images key x because setupView adds the pages in key order.
            for (int x = 0; x < innerLinearLayout.getChildCount(); x++) {
                RelativeLayout mainLayout = (RelativeLayout) innerLinearLayout.getChildAt(x);
                ImageView galleryImageView = (ImageView) mainLayout.findViewById(R.id.galleryImage);

                if ((galleryImageView != null) && (galleryScrollView != null)) {
                    Rect scrollBounds = new Rect();
                    galleryScrollView.getHitRect(scrollBounds);
                    // getLocalVisibleRect overwrites the rectangle filled just above, and returns
                    // true when any part of the page is on screen.
                    if (mainLayout.getLocalVisibleRect(scrollBounds)) {
                        if (imagesJson.get(String.valueOf(x)).getAsJsonObject() != null) {
                            // Only an empty page is decoded, so repeated scroll events do not
                            // reload a bitmap already shown; decoding and scaling match setupView.
                            if (galleryImageView.getDrawable() == null) {
                                JsonObject objectJson = imagesJson.get(String.valueOf(x)).getAsJsonObject();

                                // Getting the current issue path and file name, to load the image.
                                String filePath = FileHelper.getDownloadDirectory(issueId.toString(), MainActivity.proofingEnabled) + ("/" + objectJson.get("path").getAsString()).replace("//", "/");

                                Bitmap scaleBitmap = BitmapFactory.decodeFile(filePath);

                                if (scaleBitmap != null) {
                                    float scale = (float) width / scaleBitmap.getWidth();

                                    if ((scaleBitmap.getHeight() * scale) > height) {
                                        scale = (float) height / scaleBitmap.getHeight();
                                    }

                                    scaleBitmap = Bitmap.createScaledBitmap(scaleBitmap, Math.round(scaleBitmap.getWidth() * scale), Math.round(scaleBitmap.getHeight() * scale), false);
                                }

                                galleryImageView.setImageBitmap(scaleBitmap);
                            }
                        }
                    } else {
                        // A page scrolled out of view drops its bitmap to limit memory, and it is
                        // decoded again when it comes back.
                        if (galleryImageView.getDrawable() != null) {
                            galleryImageView.setImageDrawable(null);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {

        // The tapped view is an image; its parent is the page layout, which also holds the
        // caption.
        View mainLayout = (View) view.getParent();
        TextView infoTextView = (TextView) mainLayout.findViewById(R.id.galleryText);

        // Making sure there is a text view to be shown.
        if (infoTextView != null) {

            // Toggle the visibility.
            if (infoTextView.getVisibility() == View.VISIBLE) {
                infoTextView.setVisibility(View.INVISIBLE);
            } else if (infoTextView.getVisibility() == View.INVISIBLE) {
                // Brought to the front so the caption draws over the image; a caption in any state
                // other than VISIBLE or INVISIBLE is left unchanged.
                infoTextView.setVisibility(View.VISIBLE);
                infoTextView.bringToFront();
            }
        } // End if.
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // The up arrow enabled in onCreate closes the gallery.
            case android.R.id.home:
                this.finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

}
