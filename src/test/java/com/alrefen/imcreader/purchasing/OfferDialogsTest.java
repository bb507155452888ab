/*
 * Tests of the three offer dialogs, each found by its fragment tag once its view exists. loaded()
 * waits for the loading panel to stop showing, and closedWhileLoading closes an offer while its
 * cover tasks are under way. Without billing prices, each dialog shows its error text and hides
 * its Buy button. With listed prices, the feed holds issues 301 to 308 and specials 401 to 403;
 * after two offers are closed while loading, the annual bundle, complete-your-collection and
 * complete-your-specials offers are bought in that order, and each must mark its issues bought.
 */
package com.alrefen.imcreader.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.purchasing.util.IabHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.Test;

/** Job 13: the complete-your-collection, complete-your-specials and annual bundle offers. */
public class OfferDialogsTest extends StoreTest {

    /**
     * Waits until the tagged DialogFragment exists and has created its view, because the fragment
     * is added before its view.
     */
    private View dialog(String tag) throws Exception {
        settleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getView() != null);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** The offer as a reader sees it before buying: its covers loaded. */
    private View loaded(View dialog) throws Exception {
        settleUntil(() -> dialog.findViewById(R.id.loadingPanel).getVisibility() != View.VISIBLE);
        return dialog;
    }

    private static String text(View dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private boolean bought(long... issueIds) {
        // Returns true only if every id is bought, and also true for an empty list.
        for (long id : issueIds) if (!OrmLiteIssueDAO.getInstance().getIssueFresh(id).isIssueBought()) return false;
        return true;
    }

    /** The offer is closed once its covers are loaded and on their way to the screen. */
    private void closedWhileLoading(Runnable open, String tag, int closeButton) throws Exception {
        open.run();
        // Running pending transactions creates the dialog at once, so its view and its cover tasks
        // exist before polling.
        main.getSupportFragmentManager().executePendingTransactions();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Polls at most 500 times at 20 ms, about 10 s, until no AsyncTask pool thread is active.
        for (int i = 0; i < 500 && pool.getActiveCount() > 0; i++) Thread.sleep(20);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getView().findViewById(closeButton).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        settle(100);
    }

    @Test
    public void withNoPriceFromBillingEachShowsItsErrorText() throws Exception {
        startApp();
        main.openCompleteYourCollectionScreen();
        View cyc = dialog("complete_your_collection");
        assertEquals(main.getString(R.string.complete_your_collection_text_does_error), text(cyc, R.id.complete_your_collection_text_view));
        assertEquals(View.INVISIBLE, cyc.findViewById(R.id.btn_complete_your_collection_buy).getVisibility());
        main.openCompleteYourSpecialsScreen();
        View cys = dialog("complete_your_specials");
        assertEquals(main.getString(R.string.complete_your_specials_text_does_error), text(cys, R.id.complete_your_specials_text_view));
        assertEquals(View.INVISIBLE, cys.findViewById(R.id.btn_complete_your_specials_buy).getVisibility());
        main.openAnnualBundleScreen();
        View annual = dialog("annual_bundle");
        // The annual bundle reuses the complete-your-collection error string.
        assertEquals(main.getString(R.string.complete_your_collection_text_does_error), text(annual, R.id.annual_bundle_text_view));
        assertEquals(View.INVISIBLE, annual.findViewById(R.id.btn_annual_bundle_buy).getVisibility());
    }

    @Test
    public void withPricesTheyOfferTheirIssuesAndBuyThem() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        List<String> issues = new ArrayList<>();
        List<String> specials = new ArrayList<>();
        // 301-304 in the last year, 305-308 before it; specials 401-403
        long[] daysAgo = {30, 60, 90, 120, 400, 430, 460, 490};
        for (int i = 0; i < daysAgo.length; i++) {
            issues.add(issue(301 + i, "com.alrefen.imcreader.issue" + (301 + i), now - daysAgo[i] * DAY, false, false));
            // The second price is in micros, so £2.99 is 2,990,000.
            list("com.alrefen.imcreader.issue" + (301 + i), "£2.99", 2990000);
        }
        for (int i = 0; i < 3; i++) {
            // The specials are dated 40, 80 and 120 days back.
            specials.add(issue(401 + i, "com.alrefen.imcreader.special" + (401 + i), now - (40 + 40 * i) * DAY, false, false));
            list("com.alrefen.imcreader.special" + (401 + i), "£2.99", 2990000);
        }
        serveFeed(issues, specials);
        list("com.im.hhnewsstand.allbackissues", "£5.99", 5990000);
        list("com.im.hhnewsstand.allspecials", "£4.99", 4990000);
        list("com.im.hhnewsstand.prev12monthsdec2017", "£9.99", 9990000);
        startApp();
        // The offers need the bundle prices and the issue prices from billing, so the test waits
        // for those before opening any offer.
        settleUntil(() -> StoreUtilities.getAnnualBundlePurchasePriceMicrons() != null
                && StoreUtilities.getCompleteYourSpecialsPurchasePriceMicrons() != null
                && OrmLiteIssueDAO.getInstance().getIssueFresh(308L).getPriceAmountMicros() != null);
        // Purchases complete only from this point, after every price has arrived.
        IabHelper.storeCompletesPurchases = true;

        // each offer closed while its covers still load
        closedWhileLoading(main::openCompleteYourCollectionScreen, "complete_your_collection", R.id.btn_cancel_complete_your_collection_container);
        closedWhileLoading(main::openCompleteYourSpecialsScreen, "complete_your_specials", R.id.btn_cancel_complete_your_specials_container);

        main.openAnnualBundleScreen();
        View annual = loaded(dialog("annual_bundle"));
        assertTrue(text(annual, R.id.annual_bundle_text_view), text(annual, R.id.annual_bundle_text_view).contains("£9.99"));
        annual.findViewById(R.id.btn_annual_bundle_buy).performClick();
        // the year before the purchase, and as a subscription the latest issue before it
        settleUntil(() -> bought(301, 302, 303, 304) && StoreUtilities.isSubscribed());
        assertFalse(bought(305));

        main.openCompleteYourCollectionScreen();
        View cyc = loaded(dialog("complete_your_collection"));
        assertTrue(text(cyc, R.id.complete_your_collection_text_view),
                text(cyc, R.id.complete_your_collection_text_view).startsWith("Get all 3 back issues")
                        && text(cyc, R.id.complete_your_collection_text_view).contains("£5.99"));
        cyc.findViewById(R.id.btn_complete_your_collection_buy).performClick();
        // Buying the collection covers the four older issues, 305 to 308.
        settleUntil(() -> bought(305, 306, 307, 308));

        main.openCompleteYourSpecialsScreen();
        View cys = loaded(dialog("complete_your_specials"));
        assertTrue(text(cys, R.id.complete_your_specials_text_view),
                text(cys, R.id.complete_your_specials_text_view).startsWith("Get all 3 special editions")
                        && text(cys, R.id.complete_your_specials_text_view).contains("4.99"));
        cys.findViewById(R.id.btn_complete_your_specials_buy).performClick();
        settleUntil(() -> bought(401, 402, 403));
    }
}
