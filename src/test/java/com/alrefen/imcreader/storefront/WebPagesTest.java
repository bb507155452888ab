/*
 * Checks that the support, privacy and subscription-info entries start SimpleWebView with the
 * matching URL resource in the "url" extra, and that the screen itself loads that URL. It also
 * feeds the screen's WebViewClient events directly: a mailto link must become a mail intent, and a
 * load error must start ErrorFeedbackHandler. The subscription page is reached by calling the
 * JavaScript interface of the SubscribeFragment's WebView, as the page's script would.
 */
package com.alrefen.imcreader.storefront;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.alrefen.imcreader.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import stub.WebViews;

/** Job 23: support, privacy and subscription-info pages in SimpleWebView, and its error screen. */
public class WebPagesTest extends AccountsAppTest {

    @Test
    public void supportPrivacyAndSubscriptionInfoOpenInTheAppsWebView() throws Exception {
        startApp();
        chooseMenu(R.string.main_menu_support);
        Intent support = started(SimpleWebView.class);
        assertEquals(main.getString(R.string.support_url), support.getStringExtra("url"));

        chooseMenu(R.string.main_menu_privacy);
        assertEquals(main.getString(R.string.privacy_policy_url), started(SimpleWebView.class).getStringExtra("url"));

        // Every attached fragment is scanned, and only a SubscribeFragment gets the JavaScript
        // call on its embedded page.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SubscribeFragment) {
                WebView page = MoreFromUsTest.findWebView(f.getView());
                WebViews.callJs(shadowOf(page).getJavascriptInterface("JSInterface"), "viewSubscriptionInfo");
            }
        }
        // Lets queued work run for a short while before the next started activity is read.
        settle(50);
        assertEquals(main.getString(R.string.subscription_info_url), started(SimpleWebView.class).getStringExtra("url"));

        // Reuses the intent the support menu produced, so the screen is built exactly as the app
        // would start it.
        SimpleWebView screen = Robolectric.buildActivity(SimpleWebView.class, support).setup().get();
        WebView web = MoreFromUsTest.findWebView(screen.getWindow().getDecorView());
        assertEquals(main.getString(R.string.support_url), shadowOf(web).getLastLoadedUrl());
        // A mailto URL is handed to the client; the screen is expected to start a mail intent
        // carrying the address in EXTRA_EMAIL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:support@publisher.example?subject=Help");
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertArrayEquals(new String[] {"support@publisher.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void aPageThatCannotLoadShowsTheErrorScreen() throws Exception {
        startApp();
        Intent intent = new Intent(main, SimpleWebView.class).putExtra("url", main.getString(R.string.privacy_policy_url));
        SimpleWebView screen = Robolectric.buildActivity(SimpleWebView.class, intent).setup().get();
        WebView web = MoreFromUsTest.findWebView(screen.getWindow().getDecorView());
        // Simulates a refused connection for the very URL the screen was opened with.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", intent.getStringExtra("url"));

        Intent error = shadowOf(screen).getNextStartedActivity();
        // The error screen is then built from the intent it was started with, and its visible
        // texts are searched for the message.
        assertEquals(ErrorFeedbackHandler.class.getName(), error.getComponent().getClassName());
        ErrorFeedbackHandler errorScreen = Robolectric.buildActivity(ErrorFeedbackHandler.class, error).setup().get();
        assertTrue(texts(errorScreen.getWindow().getDecorView()).contains("The page could not be loaded. Please try again later."));
    }
}
