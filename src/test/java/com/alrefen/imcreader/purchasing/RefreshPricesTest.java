package com.alrefen.imcreader.purchasing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.TextView;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLiteSubscriptionDAO;
import com.alrefen.imcreader.purchasing.util.IabHelper;
import com.alrefen.imcreader.purchasing.util.SkuDetails;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import stub.Downloads;

/** Job 16: refreshing prices brings billing's prices to the shelf buttons, the subscribe page and the offers. */
public class RefreshPricesTest extends StoreTest {

    @Test
    public void refreshedPricesReachTheShelfThePageAndTheOffers() throws Exception {
        startApp();
        settleUntil(() -> main.allIssuesFragment.getView().findViewWithTag("103") != null);
        settle(1000);
        assertEquals(main.getString(R.string.btn_txt_buy), ((TextView) gridButton(103)).getText().toString());

        list("com.alrefen.imcreader.issue103", "£2.49", 2490000);
        list("com.alrefen.imcreader.sub.1month", "£1.99", 1990000);
        list("com.im.hhnewsstand.allbackissues", "£5.99", 5990000);
        selectMenuItem("Refresh prices");
        settleUntil(() -> "Buy £2.49".equals(((TextView) gridButton(103)).getText().toString()));

        settleUntil(() -> "£1.99".equals(OrmLiteSubscriptionDAO.getInstance()
                .getSubscriptionWithSKU("com.alrefen.imcreader.sub.1month").getSubscriptionPrice()));
        WebView page = main.findViewById(R.id.webSubscribe);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "domready://xxxxx");
        assertEquals("javascript:initialise()", shadowOf(page).getLastLoadedUrl());

        // the offer now has a price to compare: the sample shelf has too few back issues for it
        main.openCompleteYourCollectionScreen();
        settleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("complete_your_collection") != null
                && ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("complete_your_collection")).getView() != null);
        TextView offer = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("complete_your_collection"))
                .getView().findViewById(R.id.complete_your_collection_text_view);
        assertEquals(main.getString(R.string.complete_your_collection_text_does_not_save), offer.getText().toString());
    }

    /** Prices refreshed while a downloaded issue is processed: the billing task writes only its own part. */
    @Test
    public void pricesRefreshedDuringADownloadLeaveItToEndInView() throws Exception {
        startApp();
        CountDownLatch read = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        // the billing answer's task, between its read of the issues and its writes, waits for go
        IabHelper.store.addSkuDetails(new SkuDetails("com.alrefen.imcreader.issue103", "£2.49", "2490000", "GBP") {
            @Override
            public String getPrice() {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    read.countDown();
                    try { go.await(20, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new IllegalStateException(e); }
                }
                return super.getPrice();
            }
        });
        selectMenuItem("Refresh prices");
        settleUntil(() -> read.getCount() == 0);

        gridButton(101).performClick();
        Downloads.completeAll(main); // DownloadReceiver: the issue is processing, its unzip under way
        go.countDown();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 1000 && pool.getActiveCount() > 0; i++) Thread.sleep(20); // then the unzip's receiver
        settleUntil(() -> main.getString(R.string.btn_txt_view).equals(((TextView) gridButton(101)).getText().toString())
                && OrmLiteIssueDAO.getInstance().getIssueFresh(101L).getDownloaded());
    }
}
