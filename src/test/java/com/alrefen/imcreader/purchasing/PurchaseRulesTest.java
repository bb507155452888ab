/*
 * Checks the rules the purchase flow depends on. It covers which dialog message each
 * failed-purchase response code shows, and how a purchase already held by the billing inventory is
 * entitled. It also covers which issues a subscription window entitles, whether bundle prices are
 * fetched, and that a lapsed or incompletely answered subscription leaves the reader unsubscribed
 * with no crash. Each test starts from the empty inventory and cleared stubs that StoreTest sets
 * up, adds purchases or prices, starts the app, and polls with settleUntil until the expected
 * state appears.
 */
package com.alrefen.imcreader.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.purchasing.util.IabHelper;
import com.alrefen.imcreader.purchasing.util.Purchase;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.Test;
import stub.Stub;

/** The rules the purchase jobs rest on. */
public class PurchaseRulesTest extends StoreTest {

    @Test
    public void failedPurchasesShowTheMessageOfTheirCode() throws Exception {
        startApp();
        // Codes 1 and 6 both give the generic text and only 7 gets the restore hint, so the
        // message depends on the code and not merely on failure.
        main.purchaseFailedResponse(1); // cancelled: not paid
        assertEquals("There was a problem trying to complete your purchase. Please try again later.", latestDialogMessage());
        main.purchaseFailedResponse(7); // billing: already owned
        assertEquals("You already own this product, please click 'Restore Purchases' from the options menu to restore previously bought issues.",
                latestDialogMessage());
        main.purchaseFailedResponse(6); // billing: error, not a download problem
        assertEquals("There was a problem trying to complete your purchase. Please try again later.", latestDialogMessage());

        // buying an issue the store already holds entitles it and says so
        IabHelper.store.addPurchase(new Purchase("inapp", "com.alrefen.imcreader.issue103", UUID.randomUUID().toString(), 0));
        // The inventory already holds issue103 when buyIssue is called, so the buy is answered as
        // already owned. The settleUntil is there because the dialog and the entitlement appear
        // only after the call returns.
        main.buyIssue(OrmLiteIssueDAO.getInstance().getIssueFresh(103L));
        settleUntil(() -> "You already own this product. It has been added to your issues.".equals(latestDialogMessage()));
        assertTrue(OrmLiteIssueDAO.getInstance().getIssueFresh(103L).isIssueBought());
    }

    @Test
    public void aSubscriptionEntitlesTheIssuesOfItsDatesAndTheOneBefore() throws Exception {
        startApp();
        // issues on sale (seconds): 101 1759000000, 102 1762000000, special 201 1763000000, 103 1765000000
        IssueEntitlementHelper.checkForAllowedIssues(1763500000000L, 1766000000000L);
        assertTrue(OrmLiteIssueDAO.getInstance().getIssueFresh(103L).isIssueBought());
        assertTrue(OrmLiteIssueDAO.getInstance().getIssueFresh(102L).isIssueBought());
        assertFalse(OrmLiteIssueDAO.getInstance().getIssueFresh(101L).isIssueBought());
        assertFalse(OrmLiteIssueDAO.getInstance().getIssueFresh(201L).isIssueBought());
    }

    @Test
    public void productDetailsAskForEveryBundleSku() throws Exception {
        // The ".allSpecials" key maps to this SKU. list() uses the same id, so the inventory's
        // details match what the app asks for.
        assertEquals("com.im.hhnewsstand.allspecials", StoreUtilities.GetSkuOfPurchase(".allSpecials"));
        list("com.im.hhnewsstand.allspecials", "£4.99", 4990000);
        list("com.im.hhnewsstand.prev12monthsdec2017", "£9.99", 9990000);
        startApp();
        // Prices are compared as micro-unit strings: £4.99 × 1,000,000 = 4990000, and £9.99 gives
        // 9990000.
        settleUntil(() -> "4990000".equals(StoreUtilities.getCompleteYourSpecialsPurchasePriceMicrons())
                && "9990000".equals(StoreUtilities.getAnnualBundlePurchasePriceMicrons()));
        assertEquals("com.im.hhnewsstand.prev12monthsdec2017", StoreUtilities.getAnnualBundleSku());
    }

    @Test
    public void aLapsedSubscriptionLeavesTheReaderUnsubscribed() throws Exception {
        // DAY is in seconds, so it is multiplied by 1000 for milliseconds. A one-month
        // subscription bought 61 days ago has ended.
        long twoMonthsAgo = System.currentTimeMillis() - 61 * DAY * 1000;
        IabHelper.store.addPurchase(new Purchase("subs", "com.alrefen.imcreader.sub.1month", UUID.randomUUID().toString(), twoMonthsAgo));
        startApp();
        // Waits until the subscription has been sent for registration, then settles a further
        // second so the answer is applied before isSubscribed is read.
        settleUntil(() -> !requests("POST " + RVS + "api/Purchase/StoreGooglePurchase").isEmpty());
        settle(1000);
        assertFalse(StoreUtilities.isSubscribed());
    }

    /** A subscription's registration answered without its end date ends the sync without a crash. */
    @Test
    public void aRegistrationAnsweredWithoutAnEndDateEndsTheSyncWithoutACrash() throws Exception {
        // The registration answers 200 with an empty JSON object, which has no end date for the
        // subscription.
        Stub.put(RVS + "api/Purchase/StoreGooglePurchase", 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        IabHelper.store.addPurchase(new Purchase("subs", "com.alrefen.imcreader.sub.1month", UUID.randomUUID().toString(), System.currentTimeMillis()));
        // on a device a background thread's uncaught exception ends the app
        List<Throwable> uncaught = new ArrayList<>();
        // The previous default handler is kept and put back in finally, so the recording handler
        // does not outlast this test.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions uncaught on any thread are recorded here instead of being passed on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            startApp();
            settleUntil(() -> !requests("POST " + RVS + "api/Purchase/StoreGooglePurchase").isEmpty());
            // Background work is allowed to finish after the registration request, so any
            // exception it throws is recorded before the check.
            letBackgroundWorkEnd();
            // Comparing against an empty list puts any recorded exceptions into the failure
            // message.
            assertEquals(new ArrayList<Throwable>(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
