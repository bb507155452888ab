/*
 * Exercises the subscribe tab. Its page loads from the feed's subscribe address with
 * platform=android, and the page's domready link makes the app call initialise. The JSInterface
 * bridge opens subscription info, reloads the page and buys, and a completed year subscription
 * takes the server's dates and entitles issues. Further tests check that links with no app to open
 * them, and a load error after the activity is destroyed, do not crash. They also check that a tab
 * built before the feed arrives still loads the page once it does.
 */
package com.alrefen.imcreader.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLitePurchasedReceiptDAO;
import com.alrefen.imcreader.data.OrmLiteSubscriptionDAO;
import com.alrefen.imcreader.data.PurchasedReceipt;
import com.alrefen.imcreader.purchasing.util.IabHelper;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import stub.WebViews;

/** Job 12: the subscribe tab's page, its JS bridge, and a subscription bought from it. */
public class SubscribeTest extends StoreTest {
    /**
     * This is the feed's subscribepage address with the platform query added.
     */
    static final String PAGE = "http://feeds.publisher.example/subscribe.html?platform=android";
    static final String YEAR = "com.alrefen.imcreader.sub.1year";

    @Test
    public void thePageGetsPricesAndItsBridgeBuysASubscriptionForTheServersDates() throws Exception {
        list("com.alrefen.imcreader.sub.1month", "£1.99", 1990000);
        list(YEAR, "£19.99", 19990000);
        startApp();
        main.changeTab(MainActivity.TAB_SUBSCRIBE, "test");
        WebView page = main.findViewById(R.id.webSubscribe);
        settleUntil(() -> PAGE.equals(shadowOf(page).getLastLoadedUrl()));
        // The page is not asked for prices until billing's prices have been saved to the
        // subscriptions.
        settleUntil(() -> "£19.99".equals(OrmLiteSubscriptionDAO.getInstance().getSubscriptionWithSKU(YEAR).getSubscriptionPrice()));

        // the page, once ready, asks for the prices
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The domready link is handled and not loaded, and the page is then told to initialise.
        assertTrue(client.shouldOverrideUrlLoading(page, "domready://xxxxx"));
        assertEquals("javascript:initialise()", shadowOf(page).getLastLoadedUrl());

        Object js = WebViews.jsInterface("JSInterface");
        WebViews.callJs(js, "viewSubscriptionInfo");
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(main.getString(R.string.subscription_info_url), info.getStringExtra("url"));
        WebViews.callJs(js, "refreshPage");
        settleUntil(() -> PAGE.equals(shadowOf(page).getLastLoadedUrl()));

        // Argument 1 leads to the YEAR receipt below. This first attempt fails because purchases
        // do not complete yet.
        WebViews.callJs(js, "buySubscription", 1);
        settleUntil(() -> latestDialogMessage() != null);
        assertEquals("There was a problem trying to complete your purchase. Please try again later.", latestDialogMessage());
        assertTrue(!StoreUtilities.isSubscribed());

        // From here the inventory completes purchases, so the same bridge call succeeds.
        IabHelper.storeCompletesPurchases = true;
        WebViews.callJs(js, "buySubscription", 1);
        settleUntil(() -> !OrmLitePurchasedReceiptDAO.getInstance().getReceiptsWithSku(YEAR).isEmpty());
        assertTrue(StoreUtilities.isSubscribed());
        List<PurchasedReceipt> receipts = OrmLitePurchasedReceiptDAO.getInstance().getReceiptsWithSku(YEAR);
        PurchasedReceipt receipt = receipts.get(0);
        // the server's end date: the purchase (sent to the second) plus the year its product runs
        Calendar end = Calendar.getInstance();
        // The start date is cut to whole seconds before adding 12 months, for example
        // 1765000123456 becomes 1765000123000. This matches the server's end date.
        end.setTimeInMillis(receipt.getReceiptStartDate() / 1000 * 1000);
        end.add(Calendar.MONTH, 12);
        assertEquals(end.getTimeInMillis(), receipt.getReceiptEndDate().longValue());
        // the subscription's window entitles the latest issue before it
        assertTrue(OrmLiteIssueDAO.getInstance().getIssueFresh(103L).isIssueBought());
    }

    @Test
    public void linksWithNoAppForThemAndALoadErrorAfterTheTabIsGoneCrashNothing() throws Exception {
        startApp();
        main.changeTab(MainActivity.TAB_SUBSCRIBE, "test");
        WebView page = main.findViewById(R.id.webSubscribe);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Starting an intent that no activity handles now fails, as on a device without that app.
        // Each link must still return true, so the client has to handle the failure.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String link : new String[] {"market://details?id=com.alrefen.imcreader", "amzn://apps/android?p=com.alrefen.imcreader",
                "mailto:support@publisher.example"}) {
            assertTrue(link, client.shouldOverrideUrlLoading(page, link));
        }
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // The activity is destroyed before the error arrives, so the client handles an error for a
        // tab that is gone.
        controller.pause().stop().destroy();
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        // The offline page is shown through loadData rather than loadUrl.
        assertTrue(shadowOf(page).getLastLoadData().data.contains("You are offline"));
    }

    /** A slow feed: the tabs are built before it gives the page's address, and the subscribe tab then loads that page. */
    @Test
    public void aTabBuiltBeforeTheFeedArrivesLoadsTheFeedsPage() throws Exception {
        CountDownLatch network = new CountDownLatch(1);
        // The serial AsyncTask executor is blocked until the latch is released, so tasks queued on
        // it, the feed load among them, wait.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { network.await(); } catch (InterruptedException e) { } });
        // startApp returns as soon as the subscribe WebView exists, while the feed is still held
        // back.
        startApp(() -> main.findViewById(R.id.webSubscribe) != null);
        WebView page = main.findViewById(R.id.webSubscribe);
        // Releasing the latch lets the queued feed work run, after which the existing tab loads
        // the page.
        network.countDown();
        settleUntil(() -> PAGE.equals(shadowOf(page).getLastLoadedUrl()));
    }
}
