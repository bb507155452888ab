/*
 * Shows a panorama built from numbered image tiles in full screen. The settings come from a JSON
 * object in the JSON_STRING intent extra, and the tiles come from the download folder of the issue
 * currently open in IssuePDF. onCreate styles the window and action bar, reads the view angle,
 * start offset, folder path and tile count, then decodes the tiles in order. A view angle of 360
 * degrees or more is shown in a RecyclerView backed by FullScreenCycleAdapter; a smaller angle
 * lays the tiles side by side in a HorizontalScrollView. Either view is then moved by the initial
 * offset.
 */
package com.alrefen.imcreader.renderer.objects;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

import java.util.ArrayList;

public class FullScreenPanoramaObject extends Activity {

    /**
     * Holds the tile list when the angle is 360 or more; it is not used by the plain scroller.
     */
    RecyclerView mRecycler;

    private JsonObject objectJson;
    private Intent intent;
    /**
     * Horizontal view angle in degrees, read as a whole number; it is 0 when absent, which selects
     * the plain scroller.
     */
    private float angle;
    private String path;
    /**
     * imageCount is how many tiles to read, and initialOffset is the horizontal start position in
     * pixels; both stay 0 when absent.
     */
    private int imageCount, initialOffset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap mainLogoBitmap;

        super.onCreate(savedInstanceState);


        // Overriding the default themes to ensure base window and action bar looks as intended.
        setTheme(R.style.AppTheme);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.requestFeature(Window.FEATURE_ACTION_BAR);

        overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);

        ActionBar actionBar = getActionBar();

        String logo = SupportUtilities.getActionBarLogo();

        // The logo file is used only when the path is non-empty and the file exists; otherwise the
        // bundled app_logo is decoded.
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

        if (intent.hasExtra("JSON_STRING")) {
            objectJson = (JsonObject) new JsonParser().parse(intent.getStringExtra("JSON_STRING"));
        } // End if.

        // Each setting is read only when its key is present and not JSON null, so missing keys
        // leave the field defaults.
        if ((objectJson.get("viewAngleHorizontal") != null) && (!objectJson.get("viewAngleHorizontal").isJsonNull()))
            angle = objectJson.get("viewAngleHorizontal").getAsInt();

        if ((objectJson.get("initialOffset") != null) && (!objectJson.get("initialOffset").isJsonNull()))
            initialOffset = objectJson.get("initialOffset").getAsInt();

        if ((objectJson.get("path") != null) && (!objectJson.get("path").isJsonNull()))
            path = objectJson.get("path").getAsString();

        if ((objectJson.get("imageCount") != null) && (!objectJson.get("imageCount").isJsonNull()))
            imageCount = objectJson.get("imageCount").getAsInt();

        ArrayList<Bitmap> bitmapArray = new ArrayList<>();

        // Without an open issue (e.g. after the process was restarted) there is no folder to load from.
        if (IssuePDF.getInstance() != null) {
            for (int x = 0; x < imageCount; x++) {

                // The folder path is appended directly after the download directory, so it must
                // begin with a separator. For example, the path "/pano" gives the directory plus
                // "/pano/image_0.jpg", then "image_1.jpg" and so on.
                String pathName = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(),MainActivity.proofingEnabled) + path + "/image_" + String.valueOf(x) + ".jpg";

                // A tile that is missing or does not decode is left out.
                Bitmap image = BitmapFactory.decodeFile(pathName);
                if (image != null) {
                    // Kept tiles are appended in order, so a missing tile shifts each later one
                    // down a place in the list.
                    bitmapArray.add(Bitmap.createBitmap(image));
                }

            }
        }

        if (objectJson.get("imageCount") != null && !objectJson.get("imageCount").isJsonNull())
            imageCount = objectJson.get("imageCount").getAsInt();

        mRecycler = new RecyclerView(this);

        if (bitmapArray != null) {

            // A full circle is shown as an endless cycle, anything less as a plain scroller.
            if (angle >= 360f){
                FullScreenCycleAdapter mAdapter = new FullScreenCycleAdapter(bitmapArray);

                LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
                mRecycler.setLayoutManager(mLayoutManager);
                mRecycler.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mRecycler.setHasFixedSize(false);
                mRecycler.setBackgroundColor(Color.BLACK);
                mRecycler.setAdapter(mAdapter);
                // Starts at the position given by FullScreenCycleAdapter.NON_VISIBLE_ITEMS rather
                // than at the first item.
                mRecycler.scrollToPosition(FullScreenCycleAdapter.NON_VISIBLE_ITEMS);

                setContentView(mRecycler);
                // The start offset is applied as a smooth scroll of initialOffset pixels from that
                // position.
                mRecycler.smoothScrollBy(initialOffset,0);
            }else {

                final HorizontalScrollView image_scroller_view = new HorizontalScrollView(this);

                // The cyan and red backgrounds show wherever the tiles do not cover the scroller
                // or its row.
                image_scroller_view.setBackgroundColor(Color.CYAN);
                image_scroller_view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                //add a layout to the horizontal scroller.
                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setBackgroundColor(Color.RED);
                linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                image_scroller_view.addView(linearLayout);

                //Add an image view to the linear layout for each image.
                for (int f = 0; f < bitmapArray.size() ; f++){
                    ImageView img_view = new ImageView(this);
                    img_view.setImageBitmap(bitmapArray.get(f));

                    // In portrait each tile keeps its pixel size. In landscape the view is made
                    // square at the tile's width and FIT_XY stretches the tile, so an 800 by 400
                    // tile fills 800 by 800.
                    if (!SupportUtilities.isLandscape(this)) {
                        img_view.setLayoutParams(new ViewGroup.LayoutParams(bitmapArray.get(f).getWidth(), bitmapArray.get(f).getHeight()));
                    } else {
                        img_view.setLayoutParams(new ViewGroup.LayoutParams(bitmapArray.get(f).getWidth(), bitmapArray.get(f).getWidth()));
                        img_view.setAdjustViewBounds(true);
                        img_view.setScaleType(ImageView.ScaleType.FIT_XY);
                    }

                    linearLayout.addView(img_view);

                }

                // Scrolled once laid out: before that the scroller clamps the offset to 0.
                image_scroller_view.post(new Runnable() {
                    @Override
                    public void run() {
                        image_scroller_view.scrollTo(initialOffset, 0);
                    }
                });
                setContentView(image_scroller_view);


            }

        } // End if.
    }

    /**
     * Nothing is saved, so a recreated screen starts again from the intent's settings.
     */
    @SuppressLint("SaveInstanceState")
    @Override
    protected void onSaveInstanceState(Bundle outState){

    }
}
