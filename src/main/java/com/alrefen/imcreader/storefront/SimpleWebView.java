/*
 * Opens the page in the "url" extra in a WebView that is built in code, but only after
 * SupportUtilities.isNetworkAvailable passes. loadWebView is the shared entry point: onCreate
 * calls it only for this exact class, so a subclass sets url first and then calls it. Both a load
 * error and no network start ErrorFeedbackHandler for a result. Mailto links become an email
 * intent, and other links load in the same view.
 */
package com.alrefen.imcreader.storefront;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alrefen.imcreader.util.SupportUtilities;

/**
 * Shows the page given in the intent extra "url" in a WebView, with an up button that closes it.
 * Errors and a missing network show the ErrorFeedbackHandler screen.
 */
public class SimpleWebView extends Activity {

    private static final String TAG = "IMCReader.SimWeb";

    /**
     * Protected so that a subclass can set the page before it calls loadWebView. It is null if the
     * extra is absent.
     */
    protected String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar can be absent, and then the up button is simply not shown.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A subclass reads its own extras and then calls loadWebView itself
        if (getClass() == SimpleWebView.class) {
            url = getIntent().getStringExtra("url");
            loadWebView();
        }
    }

    public void loadWebView() {
        Log.v(TAG, "Loading " + url);
        // Without a network no content view is set. Only the error screen is started on top of
        // this activity.
        if (SupportUtilities.isNetworkAvailable(this)) {
            WebView webView = new WebView(this);
            setContentView(webView);

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    // Each error the client reports for the page starts the error screen with the
                    // page-not-loaded code.
                    showError(ErrorFeedbackHandler.MESSAGE_PAGE_NOT_LOADED);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Mail links are parsed into recipient, subject, body and cc and handed to
                    // SubscribeFragment.newEmailIntent. Returning true tells the WebView the URL
                    // is handled, so it does not load it.
                    if (url.startsWith("mailto:")) {
                        MailTo mailTo = MailTo.parse(url);
                        startActivity(SubscribeFragment.newEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc()));
                        return true;
                    }
                    // everything else stays inside this view
                    return false;
                }
            });
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);
        } else {
            showError(ErrorFeedbackHandler.MESSAGE_NO_NETWORK);
        }
    }

    private void showError(int errorMessage) {
        Intent errorIntent = new Intent(this, ErrorFeedbackHandler.class);
        // ErrorFeedbackHandler only logs error_type; the message code chooses the text shown.
        errorIntent.putExtra("error_type", 2);
        errorIntent.putExtra("error_message", errorMessage);
        startActivityForResult(errorIntent, ErrorFeedbackHandler.ERROR_FEEDBACK_REQUEST);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up button enabled in onCreate.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
