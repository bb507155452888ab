/*
 * Shows a detail screen for one issue: its title, description, one action button, a "complete your
 * collection" button and a horizontal strip of screenshots. onCreate reads the "issueId" extra and
 * loads the Issue. If there is no such issue, the screen slides out and finishes.
 * processActionButtonVisibility picks the action button's label (view, buy or download) and wires
 * both buttons so that a tap sets a result for the caller and finishes. LoadScreenshots fetches or
 * decodes each screenshot on a pool thread and posts every bitmap to the UI thread. There it is
 * inserted into screenshotsLayout, a field created lazily on the first image.
 */
package com.alrefen.imcreader.storefront;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.Download;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.IssueScreenshot;
import com.alrefen.imcreader.data.OrmLiteDownloadDAO;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLiteIssueScreenshotsDAO;
import com.alrefen.imcreader.util.AnalyticsUtilities;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * The pop up that we generate to display the issue screenshots.
 *
 */
public class SeeInside extends Activity {

    /**
     * Log tag used by the background screenshot loader.
     */
    private static final String TAG = "IMCReader.SeeIn";
    /**
     * Screen path reported to analytics when the screen is created.
     */
    private static final String GAScreenName = "/Library/seeinside";
    private static final String AnnualBundleGACategory = "Annual Bundle";
    /**
     * Analytics category sent when the complete-collection button is tapped.
     */
    private static final String CYCGACategory = "Complete your collection";
    private TextView completeYourCollectionButton;
    private TextView seeInsideIssueButton;
    private Issue issue;
    private HorizontalScrollView seeInsideScrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Records the screen view before any layout work, so it is counted even when the activity
        // finishes straight away for a missing issue.
        AnalyticsUtilities.trackScreenView(this, GAScreenName, null);

        overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
        // The theme has to be applied before setContentView below, or the inflated views would not
        // pick it up.
        setTheme(R.style.AppTheme);

        // requestFeature must run before setContentView; Android throws if window features are
        // requested after content is set.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        final ActionBar actionBar = getActionBar();
        final String actionBarLogoPath = SupportUtilities.getActionBarLogo();

        final Bitmap actionBarLogoBitmap;
        // Uses the configured logo file only when a path is set and the file exists on disk;
        // otherwise it falls back to the bundled app_logo resource.
        if ( null != actionBarLogoPath && !actionBarLogoPath.isEmpty() && FileHelper.fileExists(actionBarLogoPath)) {
               //we have an action bar logo
               actionBarLogoBitmap = BitmapFactory.decodeFile( actionBarLogoPath );
        } else {
               actionBarLogoBitmap = BitmapFactory.decodeResource( this.getResources(), R.drawable.app_logo );
         }

        final ColorDrawable colorDrawable =
        new ColorDrawable( this.getResources().getColor( R.color.interface_grey ));


        //always set a logo if we have one to set.
        if (actionBar != null ) {
            actionBar.show();
            actionBar.setLogo(new BitmapDrawable( this.getResources(), actionBarLogoBitmap ));
            actionBar.setDisplayUseLogoEnabled(true);
            // Enables the home/up affordance, which onOptionsItemSelected handles as
            // android.R.id.home to close the screen.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setBackgroundDrawable( colorDrawable );
        }

        setContentView(R.layout.see_inside_view);

        TextView issueTitle = (TextView) findViewById(R.id.seeInsideIssueTitle);
        TextView issueDescription = (TextView) findViewById(R.id.seeInsideIssueDescription);
        completeYourCollectionButton = (TextView) findViewById(R.id.btn_complete_your_collection_open);

        seeInsideScrollView = (HorizontalScrollView) findViewById(R.id.seeInsideHorizontalScrollView);

        seeInsideIssueButton = (TextView) findViewById(R.id.seeInsideIssueButton);
        // Kept invisible until processActionButtonVisibility runs, which only happens for a valid
        // issue. With no extras at all, the button stays hidden and the fields stay empty.
        seeInsideIssueButton.setVisibility(View.INVISIBLE);

        Intent intent = getIntent();

        if (intent.getExtras() != null) {
            // getLong returns 0 when the key is absent, and the id > 0 check below treats that as
            // "no issue".
            Long issueID = intent.getExtras().getLong("issueId");

            this.issue = OrmLiteIssueDAO.getInstance().getIssue(issueID);
            if (this.issue != null && this.issue.getIssueId() > 0) {

                // For issues this DAO check flags, and for special issues below, the collection
                // button is hidden. processActionButtonVisibility only changes its alpha and
                // enabled state, so it stays hidden.
                if (OrmLiteIssueDAO.getInstance().checkIfWorldHistoriesIssues(issue.getBillingId())){
                    completeYourCollectionButton.setVisibility(View.INVISIBLE);
                }

                if(this.issue.isSpecialIssue()) {
                    completeYourCollectionButton.setVisibility(View.INVISIBLE);
                }

                issueTitle.setText(issue.getTitle());
                issueDescription.setText(issue.getDescription());

                processActionButtonVisibility(issue);

                List<IssueScreenshot> issueScreenshots;

                issueScreenshots = OrmLiteIssueScreenshotsDAO.getInstance().getAllIssueScreenshots(issueID);

                if (issueScreenshots != null && issueScreenshots.size() > 0) {

                    // Runs on the shared thread pool rather than the default serial executor, so
                    // this load does not queue behind other AsyncTasks in the app.
                    new LoadScreenshots().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, issueScreenshots);

                }

            } else {
                // No matching issue, or an id of 0 or less: the screen leaves with the reverse
                // slide animation.
                overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                finish();

            }
        }


    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so the analytics session spans exactly the visible
        // lifetime.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Before closing, a translucent black overlay (alpha 100 of 255) is laid over the
                // first child of the content root, dimming the screen during the exit slide.
                RelativeLayout dimOverlay = new RelativeLayout(this);
                dimOverlay.setBackgroundColor(Color.argb(100, 0, 0, 0));
                ViewGroup contentRoot = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
                contentRoot.addView(dimOverlay);
                dimOverlay.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
                dimOverlay.bringToFront();
                contentRoot.invalidate();
                overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                finish();
                break;
            default:
                break;
        }

        // Home still falls through to the superclass, so its return value decides whether the
        // event counts as handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets up visibility and functionality of the action button.
     */
    private void processActionButtonVisibility(final Issue issue) {

        // Created once and captured by both click listeners below; the view button puts the issue
        // id on it before returning it.
        final Intent resultIntent = new Intent(this, MainActivity.class);
        seeInsideIssueButton.setVisibility(View.VISIBLE);

        final String primaryColorString = SupportUtilities.getPrimaryColor();
        final int primaryColor;

        if (null != primaryColorString && !primaryColorString.isEmpty()) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such
            // as a missing '#'.
            primaryColor = Color.parseColor(primaryColorString);
        } else {
            primaryColor = getResources().getColor(R.color.primary);
        }

        final Drawable primaryButton = getResources().getDrawable(R.drawable.rounded_button_primary);
        // MULTIPLY tints the rounded shape with the brand colour. This same Drawable instance is
        // later set on both buttons.
        primaryButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.MULTIPLY);

        /*
        If we have downloaded this, show the view button.
         */

        if ((issue.isIssueBought() || issue.isFreeIssue()) &&
            issue.getDownloaded() &&
            FileHelper.fileExists(FileHelper.getFirstJsonPathFromDir( OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(issue.getIssuePackageId() )))) {

            // Owned or free, flagged as downloaded, and the package directory's first JSON file
            // exists: the button reads "view" on a grey background. If the flag is set but the
            // file is gone, the final branch offers a download again.
            seeInsideIssueButton.setAlpha(1f);
            seeInsideIssueButton.setEnabled(true);
            seeInsideIssueButton.setText(R.string.btn_txt_view);
            seeInsideIssueButton.setBackgroundResource(R.drawable.roundedbutton_grey);

        } else if (!issue.isIssueBought() && !issue.isFreeIssue()) {
            seeInsideIssueButton.setAlpha(1f);
            seeInsideIssueButton.setEnabled(true);

            if(issue.getIssuePrice() != null) {
                seeInsideIssueButton.setText(this.getString(R.string.btn_txt_buy) + " " + issue.getIssuePrice());
            } else {
                seeInsideIssueButton.setText(R.string.btn_txt_buy);
            }

            // setBackground only exists from Jelly Bean; older versions need the deprecated
            // setBackgroundDrawable.
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
                    seeInsideIssueButton.setBackgroundDrawable(primaryButton);
                } else {
                    seeInsideIssueButton.setBackground(primaryButton);
                }

        } else {

            // Owned or free but not usable locally, so the button offers a download.
            seeInsideIssueButton.setAlpha(1f);
            seeInsideIssueButton.setEnabled(true);
            seeInsideIssueButton.setText(R.string.btn_txt_download);

            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
                    seeInsideIssueButton.setBackgroundDrawable(primaryButton);
                } else {
                    seeInsideIssueButton.setBackground(primaryButton);
                }

        }

        completeYourCollectionButton.setAlpha(1f);
        completeYourCollectionButton.setEnabled(true);
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
            completeYourCollectionButton.setBackgroundDrawable(primaryButton);
        } else {
            completeYourCollectionButton.setBackground(primaryButton);
        }

        completeYourCollectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AnalyticsUtilities.trackEvent(v.getContext(), CYCGACategory, "Complete collection", "", null, "");

                // The SKU is built from this app's package name, e.g. "com.example.app" gives
                // "com.example.app.allbackissues".
                String sku = getPackageName() + ".allbackissues";
                resultIntent.putExtra("CompleteYourCollection", sku);
                // Only result code 8888 is reported here; no data intent is passed with it.
                setResult(8888);
                finish();
                // overridePendingTransition right after finish sets the exit animation for this
                // activity.
                overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

            }
        });

        seeInsideIssueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A short 0.7 to 1.0 fade over 300 ms serves as tap feedback while the activity
                // finishes.
                AlphaAnimation alpha = new AlphaAnimation(0.7f, 1.0f);
                alpha.setDuration(300);
                v.startAnimation(alpha);

                // Carries the issue id back so the caller knows which issue to view, buy or
                // download; the button's label does not travel with it.
                resultIntent.putExtra("issueId", issue.getIssueId());

                setResult(RESULT_OK, resultIntent);
                finish();
                overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
            }
        });

    }


    /**
     * Load the issue screenshot images in background, while keeping the app responsive.
     */
    private class LoadScreenshots extends AsyncTask<List<IssueScreenshot>, Void, LinearLayout> {

        @Override
        protected LinearLayout doInBackground(List<IssueScreenshot>... lists) {
            try {
                Log.w(TAG, "Loading issue screenshots in background...");

                List<IssueScreenshot> screenshots = lists[0];
                // Target on-screen height for downloaded screenshots: e.g. a 1920 px tall screen
                // gives 768 px.
                double targetHeight = SupportUtilities.getScreenHeight(getBaseContext()) / 2.5;
                Bitmap bitmap = null;
                int[] offsets = new int[2];
                FileOutputStream fileOutputStream;
                BlurMaskFilter blurFilter = null;
                Paint shadowPaint;
                Bitmap destinationBitmap;
                double scaleFactor;

                String imageDownloadPath;


                Log.d(TAG, "- Screenshots: " + screenshots.size());

                // Walks the list from last to first; see the insert at index 0 below for why the
                // displayed order still matches the list.
                for (int i = screenshots.size(); i > 0; i--) {
                    IssueScreenshot screenshot = screenshots.get(i - 1);
                    // A screenshot already saved locally is decoded as it is, with no scaling or
                    // shadow, because that work was done when it was first saved.
                    if (OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(screenshot.getFileId()) != null &&
                            FileHelper.fileExists(OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(screenshot.getFileId()))) {

                        bitmap = BitmapFactory.decodeFile(OrmLiteDownloadDAO.getInstance().getLocalPathForDownload(screenshot.getFileId()));

                    }
                else {
                        // Not cached: the image is fetched from its download URL. decodeStream
                        // returns null for data it cannot decode, which skips the processing
                        // below.
                        InputStream in = (InputStream) new URL(OrmLiteDownloadDAO.getInstance().getURLPathForDownload(screenshot.getFileId())).getContent();
                        bitmap = BitmapFactory.decodeStream(in);

                        if (bitmap != null) {

                            // Scales to the target height, keeping the aspect ratio: with target
                            // 768, a 1000x1536 image gets factor 0.5 and becomes 500x768.
                            scaleFactor = (targetHeight / bitmap.getHeight());
                            bitmap = Bitmap.createScaledBitmap(bitmap,
                                    (int) (bitmap.getWidth() * scaleFactor),
                                    (int) (bitmap.getHeight() * scaleFactor),
                                    false);

                            blurFilter = new BlurMaskFilter(10f, BlurMaskFilter.Blur.OUTER);
                            shadowPaint = new Paint();
                            shadowPaint.setMaskFilter(blurFilter);

                            // extractAlpha with an outer blur gives a soft shadow mask larger than
                            // the image, and fills offsets with the shift that lines the mask up
                            // with the original.
                            Bitmap shadowImage = bitmap.extractAlpha(shadowPaint, offsets);
                            // extractAlpha returns an alpha-only bitmap, so a mutable ARGB_8888
                            // copy is needed before the image can be drawn onto it in colour.
                            destinationBitmap = shadowImage.copy(Bitmap.Config.ARGB_8888, true);

                            // setPremultiplied and isPremultiplied exist only from KitKat, hence
                            // the version check.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                                if (!destinationBitmap.isPremultiplied()) {
                                    destinationBitmap.setPremultiplied(true);
                                }
                            }

                            Canvas canvas = new Canvas(destinationBitmap);
                            // Drawing at the negated offsets places the image inside its shadow:
                            // if offsets came back as (-10, -10), the image lands at (10, 10).
                            canvas.drawBitmap(bitmap, -offsets[0], -offsets[1], null);

                            // File name is "<issueId>_<imageDelta>.jpg" inside the screenshots
                            // download directory, which depends on MainActivity.proofingEnabled.
                            imageDownloadPath = FileHelper.getDownloadDirectory("screenshots",
                                    MainActivity.proofingEnabled) +
                                    String.format("/%d_%d.jpg",
                                            screenshot.getIssueID(),
                                            screenshot.getImageDelta());

                            fileOutputStream = new FileOutputStream(imageDownloadPath);
                            ByteArrayOutputStream shadowStream = new ByteArrayOutputStream();

                            // The quality argument of 100 has no effect for PNG, which is
                            // lossless.
                            destinationBitmap.compress(Bitmap.CompressFormat.PNG, 100, shadowStream);
                            byte[] byteArray = shadowStream.toByteArray();

                            fileOutputStream.write(byteArray);

                            fileOutputStream.flush();
                            fileOutputStream.close();

                            // Storing the saved path on the Download record is what makes later
                            // loads of this screen take the local-file branch above.
                            Download download = OrmLiteDownloadDAO.getInstance().getDownload(screenshot.getFileId());
                            if (download != null) {
                                download.setDownloadedPath(imageDownloadPath);
                                OrmLiteDownloadDAO.getInstance().saveDownloadToDatabase(download);
                            }

                        }

                    }

                    if (bitmap != null) {

                        // A final copy is needed for the Runnable, because bitmap is reassigned on
                        // the next loop pass.
                        final Bitmap finalBitmap = bitmap;

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                ImageView screenshotImageView = new ImageView(getBaseContext());
                                if (screenshotImageView != null) {

                                    // Right padding of 10 px separates neighbouring screenshots.
                                    screenshotImageView.setPadding(0, 0, 10, 0);
                                    screenshotImageView.setAdjustViewBounds(true);
                                    screenshotImageView.setImageBitmap(finalBitmap);

                                    // Created on first use on the UI thread and added once, since
                                    // a HorizontalScrollView accepts only one direct child.
                                    if (screenshotsLayout == null) {

                                        screenshotsLayout = new LinearLayout(getBaseContext());
                                        screenshotsLayout.setPadding(0, 0, 0, 20);
                                        seeInsideScrollView.addView(screenshotsLayout);

                                    }

                                    // Inserting at index 0 while iterating backwards restores list
                                    // order: for [A, B, C], C goes in first, then B, then A,
                                    // giving A, B, C.
                                    screenshotsLayout.addView(screenshotImageView, 0);

                                    seeInsideScrollView.invalidate();
                                }
                            }

                        });

                    } else {
                        // Decode failed; this screenshot is skipped and the loop moves on.
                        Log.e(TAG, "- Bitmap was null!");
                    }

                }

                return screenshotsLayout;

            } catch (IOException e) {
                e.printStackTrace();

                return null;

            }

        }

        @Override
        protected void onPostExecute(LinearLayout result) {

        }

    }

    /**
     * Shared between the UI-thread Runnables that create and fill it and doInBackground, which
     * returns it. It is null until the first screenshot is posted.
     */
    LinearLayout screenshotsLayout = null;

}
