/*
 * Finds the more-from-us tab's WebView and checks what the tab does with it. It loads the feed
 * page with app and platform query values, and reloads it when the page's script calls refreshPage
 * on the JSInterface bridge. It turns market: and mailto: links into VIEW and SEND intents, and
 * falls back to a bundled offline page on a load error. The last test shows that links no app can
 * handle, and an error arriving after the tab is destroyed, end without a crash.
 */
package com.alrefen.imcreader.storefront;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import stub.WebViews;

/** Job 22: the more-from-us tab loads the feed's page, reloads on the page's request and hands on store and mail links. */
public class MoreFromUsTest extends AccountsAppTest {

    /**
     * The exact URL the tab must load, query string included, since it is compared with equals.
     */
    private static final String PAGE = "http://feeds.publisher.example/morefromus.html?app=imcreader&platform=android";

    @Test
    public void theFeedsPageLoadsAndItsLinksWork() throws Exception {
        startApp();
        WebView page = moreFromUsPage();
        settleUntil(() -> PAGE.equals(shadowOf(page).getLastLoadedUrl()));
        // Reads the served page to prove it really calls the refresh bridge, so the reload below
        // mirrors real use.
        try (InputStream in = new URL(PAGE).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("JSInterface.refreshPage()"));
        }

        // Moving to another page first makes the reload visible as a change of the last loaded
        // URL.
        page.loadUrl("http://feeds.publisher.example/about.html");
        WebViews.callJs(shadowOf(page).getJavascriptInterface("JSInterface"), "refreshPage");
        settleUntil(() -> PAGE.equals(shadowOf(page).getLastLoadedUrl()));

        WebViewClient client = shadowOf(page).getWebViewClient();
        client.shouldOverrideUrlLoading(page, "market://details?id=com.alrefen.imcreader");
        assertEquals("market://details?id=com.alrefen.imcreader", startedAction(Intent.ACTION_VIEW).getDataString());
        // The mailto address becomes EXTRA_EMAIL and its subject query becomes EXTRA_SUBJECT.
        client.shouldOverrideUrlLoading(page, "mailto:support@publisher.example?subject=Hello");
        Intent mail = startedAction(Intent.ACTION_SEND);
        assertArrayEquals(new String[] {"support@publisher.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aPageThatFailsGivesWayToTheBundledOne() throws Exception {
        startApp();
        WebView page = moreFromUsPage();
        // A host lookup failure for the page must replace it with loaded data rather than another
        // URL.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        assertTrue(shadowOf(page).getLastLoadData().data.contains("You are offline"));
    }

    /**
     * Fails the test when no attached fragment is the tab.
     */
    private WebView moreFromUsPage() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MoreFromUsFragment) return findWebView(f.getView());
        }
        throw new AssertionError("no more-from-us tab");
    }

    /**
     * Depth-first search; returns the first WebView found, or null.
     */
    static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test
    public void linksWithNoAppForThemAndALoadErrorAfterTheTabIsGoneCrashNothing() throws Exception {
        startApp();
        WebView page = moreFromUsPage();
        WebViewClient client = shadowOf(page).getWebViewClient();
        // With activity checking on, starting an intent that no app resolves fails as it would on
        // a device. The client must still report both links as handled.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(page, "market://details?id=com.alrefen.imcreader"));
        assertTrue(client.shouldOverrideUrlLoading(page, "mailto:support@publisher.example?subject=Hello"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // The error arrives after the activity is destroyed, and the fallback page must still be
        // written.
        controller.pause().stop().destroy();
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        assertTrue(shadowOf(page).getLastLoadData().data.contains("You are offline"));
    }
}
