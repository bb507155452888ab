/*
 * Shows a web page inside an activity whose action bar carries a downloaded or bundled logo.
 * onCreate reads the URL and display flags from the launching intent's extras into fields, then
 * calls loadWebView. loadWebView builds a WebView only when the network is available and applies
 * those fields to its settings. Link taps are routed by scheme: mailto opens an email intent,
 * buysubscription finishes the activity with a result for the issues grid, amzn is handed to the
 * system, and any other URL loads in place. Load errors and a missing network both open
 * ErrorFeedbackHandler for a result.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.OrmLiteSubscriptionDAO;
import com.alrefen.imcreader.storefront.ErrorFeedbackHandler;
import com.alrefen.imcreader.storefront.IssuesGridFragment;
import com.alrefen.imcreader.storefront.SimpleWebView;
import com.alrefen.imcreader.storefront.SubscribeFragment;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

public class RendererWebView extends SimpleWebView {

    /**
     * Keys for the boolean extras read in onCreate; a caller that leaves one out gets false, since
     * Bundle.getBoolean defaults to false.
     */
    public static final String SCALE_PAGE = "scalePage";
    public static final String INTERACTION_ENABLED = "interactionEnabled";
    public static final String SCROLLING_ENABLED = "scrollingEnabled";
    public static final String HORIZONTAL_SCROLLBAR = "horizontalScrollBar";
    public static final String ZOOMING_ENABLED = "zoomingEnabled";
    public static final String VERTICAL_SCROLLBAR = "verticalScrollBar";

    private boolean scalesPageToFit;
    private boolean userInteractionEnabled, scrollingEnabled;
    private boolean zoomingEnabled;
    private boolean showVerticalScrollbar, showHorizontalScrollbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTheme(R.style.AppTheme);
        this.overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
        ActionBar actionBar = this.getActionBar();
        String imagePath = SupportUtilities.getActionBarLogo();
        Bitmap logoBitmap = null;
        // The configured logo file is used only when a path is set and the file exists on disk; in
        // every other case the bundled drawable is decoded.
        if (imagePath != null && !imagePath.isEmpty() && FileHelper.fileExists(imagePath)) {
            logoBitmap = BitmapFactory.decodeFile(imagePath);
        } else {
            // fall back to the bundled logo
            logoBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.app_logo);
        }
        ColorDrawable colorDrawable = new ColorDrawable(this.getResources().getColor(R.color.interface_grey));
        // getActionBar returns null when the theme has no action bar, and then all of the logo and
        // colour styling is skipped.
        if (actionBar != null) {
            actionBar.show();
            actionBar.setLogo(new BitmapDrawable(this.getResources(), logoBitmap));
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setBackgroundDrawable(colorDrawable);
        }
        Intent intent = this.getIntent();
        // Without extras, url keeps its inherited value and every flag stays false.
        if (intent.getExtras() != null) {
            url = intent.getExtras().getString("url");
            scalesPageToFit = intent.getExtras().getBoolean(SCALE_PAGE);
            userInteractionEnabled = intent.getExtras().getBoolean(INTERACTION_ENABLED);
            scrollingEnabled = intent.getExtras().getBoolean(SCROLLING_ENABLED);
            showHorizontalScrollbar = intent.getExtras().getBoolean(HORIZONTAL_SCROLLBAR);
            showVerticalScrollbar = intent.getExtras().getBoolean(VERTICAL_SCROLLBAR);
        }
        // Must come after the extras are read, because loadWebView copies these flags into the
        // WebView settings.
        this.loadWebView();
    }

    @Override
    public void loadWebView() {
        if(SupportUtilities.isNetworkAvailable(this)) {
            // A new WebView is created and set as the content view on each call, replacing any
            // earlier one.
            WebView mWebView = new WebView(this);
            this.setContentView(mWebView);

            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);

                    // if there is an error loading the page, show the error screen
                    Intent errorIntent = new Intent(RendererWebView.this.getApplicationContext(), ErrorFeedbackHandler.class);
                    // The error screen is started for a result with ERROR_FEEDBACK_REQUEST, so its
                    // outcome comes back to this activity.
                    errorIntent.putExtra("error_type", 2);
                    errorIntent.putExtra("error_message", ErrorFeedbackHandler.MESSAGE_PAGE_NOT_LOADED);
                    RendererWebView.this.startActivityForResult(errorIntent, ErrorFeedbackHandler.ERROR_FEEDBACK_REQUEST);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The method returns true for every URL, so the WebView never navigates by
                    // itself and each branch decides what happens to the link.
                    if (url.startsWith("mailto:")) {
                        // MailTo.parse splits the recipient, subject, body and cc out of the
                        // mailto URL, and newEmailIntent builds the email intent from them.
                        MailTo mailTo = MailTo.parse(url);
                        Intent emailIntent = SubscribeFragment.newEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
                        RendererWebView.this.startActivity(emailIntent);
                        view.reload();

                    } else if (url.startsWith("buysubscription://")) {

                        if (OrmLiteSubscriptionDAO.getInstance().getSubscriptionWithSKU(url.replace("buysubscription://", "")) != null) {

                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("com.alrefen.imcreader.data.subscription", url.replace("buysubscription://", ""));
                            RendererWebView.this.setResult(IssuesGridFragment.RESULT_CODE_SUBSCRIBE_PAGE, resultIntent);
                            RendererWebView.this.finish();
                        } else {
                            RendererWebView.this.setResult(IssuesGridFragment.RESULT_CODE_SUBSCRIBE_PAGE);
                            RendererWebView.this.finish();
                        }
                    } else if (url.startsWith("amzn://")){
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // FLAG_ACTIVITY_NEW_TASK lets the external app start in a task of its own.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        RendererWebView.this.startActivity(intent);

                    }	else {
                        // Any other URL is loaded into the same WebView, so navigation stays
                        // inside this activity.
                        view.loadUrl(url);
                    }
                    return true;
                }
            });
            mWebView.getSettings().setJavaScriptEnabled(true);
            // Wide viewport and overview mode both follow SCALE_PAGE, so the page is laid out at
            // its own width and zoomed out to fit only when that flag is true.
            mWebView.getSettings().setUseWideViewPort(scalesPageToFit);
            mWebView.getSettings().setLoadWithOverviewMode(scalesPageToFit);
            mWebView.getSettings().setDisplayZoomControls(zoomingEnabled);
            mWebView.setVerticalScrollBarEnabled(showVerticalScrollbar);
            mWebView.setHorizontalScrollBarEnabled(showHorizontalScrollbar);
            // Loading starts only after the client and settings are set, so the first page already
            // uses them.
            mWebView.loadUrl(url);
        }
        else{
            //show error screen
            Intent errorIntent = new Intent(this, ErrorFeedbackHandler.class);
            errorIntent.putExtra("error_type", 2);
            errorIntent.putExtra("error_message", ErrorFeedbackHandler.MESSAGE_NO_NETWORK);
            startActivityForResult(errorIntent, ErrorFeedbackHandler.ERROR_FEEDBACK_REQUEST);
        }
    }
}
