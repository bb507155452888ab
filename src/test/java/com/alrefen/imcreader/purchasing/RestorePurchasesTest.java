/*
 * Checks restoring purchases. Purchases that another device registered with the server, together
 * with the billing inventory, become entitled issues and an active subscription, and that reader
 * becomes the preferred user. A restore whose activity is recreated leaves exactly one shelf
 * fragment. A purchase the server does not yet know is registered under the reader's id, and
 * access for it is read back. register() posts purchase records straight to the server through
 * StoreTest's rvs, so they exist before the app starts.
 */
package com.alrefen.imcreader.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLiteTransactionDAO;
import com.alrefen.imcreader.purchasing.util.IabHelper;
import com.alrefen.imcreader.purchasing.util.Purchase;
import com.alrefen.imcreader.util.IFSUserHelper;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import org.junit.Test;

/** Job 15: restoring purchases applies the billing inventory and the server's allowed issues and subscription dates. */
public class RestorePurchasesTest extends StoreTest {

    /**
     * The JSON body is built by concatenation without escaping, so the user, SKU and token must
     * not contain quotes. The date is formatted in the default locale and time zone.
     */
    static void register(String user, String sku, String token, long time) throws Exception {
        String date = new SimpleDateFormat("yyyy/MM/dd'T'HH:mm:ss", Locale.getDefault()).format(new Date(time));
        rvs("POST", "api/Purchase/StoreGooglePurchase", "{\"UserId\":\"" + user + "\",\"MagazineId\":5001,\"ProductId\":\""
                + sku + "\",\"PurchaseToken\":\"" + token + "\",\"PurchaseDate\":\"" + date + "\"}");
    }

    @Test
    public void restoreAppliesTheInventoryAndWhatTheServerAllows() throws Exception {
        // the reader's purchases as another of their devices registered them
        long tenDaysAgo = System.currentTimeMillis() - 10 * DAY * 1000;
        String token = UUID.randomUUID().toString();
        // The server answers with a JSON string, so its quotes are stripped: "\"abc\"" becomes
        // abc.
        String user = rvs("POST", "api/Authentication/RegisterAnonymousUser", null).replace("\"", "");
        // The token is kept, so the inventory purchase added later carries the same token as this
        // registration.
        register(user, "com.alrefen.imcreader.issue103", token, tenDaysAgo);
        register(user, "com.alrefen.imcreader.special201", UUID.randomUUID().toString(), tenDaysAgo);
        register(user, "com.alrefen.imcreader.sub.1month", UUID.randomUUID().toString(), tenDaysAgo);

        startApp();
        settle(2000);
        // Even though the server holds the purchases, issue 103 is not bought before a restore is
        // asked for.
        assertFalse(OrmLiteIssueDAO.getInstance().getIssueFresh(103L).isIssueBought());

        IabHelper.store.addPurchase(new Purchase("inapp", "com.alrefen.imcreader.issue103", token, tenDaysAgo));
        selectMenuItem("Restore Purchases");
        // Issue 201 and the subscription are registered only on the server, so they show that the
        // server's allowances were applied. Issue 103 is then checked as coming through the
        // inventory.
        settleUntil(() -> OrmLiteIssueDAO.getInstance().getIssueFresh(201L).isIssueBought() && StoreUtilities.isSubscribed());
        assertTrue(OrmLiteIssueDAO.getInstance().getIssueFresh(103L).isIssueBought());
        assertEquals(user, IFSUserHelper.GetPreferredIfsUser());
    }

    /** A rotation while the restore runs: its answer reaches the storefront that is gone, which leaves it be. */
    @Test
    public void aRestoreAnsweringAfterARotationLeavesTheGoneStorefrontBe() throws Exception {
        startApp();
        selectMenuItem("Restore Purchases");
        // recreate() replaces main with a new activity, while the restore started on the old one
        // is still answering during the settle below.
        main = controller.recreate().get();
        settle(3000);
        // Exactly one fragment in the new activity's manager is its shelf fragment, so the late
        // answer added nothing to it.
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> f == main.allIssuesFragment).count());
    }

    @Test
    public void aPurchaseTheServerDoesNotKnowIsRegisteredForTheReaderAndReadBack() throws Exception {
        startApp();
        settle(3000); // the restores at start have answered
        String token = UUID.randomUUID().toString();
        IabHelper.store.addPurchase(new Purchase("inapp", "com.alrefen.imcreader.issue103", token, System.currentTimeMillis()));
        selectMenuItem("Restore Purchases");
        // Waits until the transaction for this token is stored and carries a user id. The id is
        // filled in only after the registration has answered.
        settleUntil(() -> OrmLiteTransactionDAO.getInstance().getTransaction(token) != null
                && OrmLiteTransactionDAO.getInstance().getTransaction(token).getIFS_id() != null);
        String user = IFSUserHelper.GetPreferredIfsUser();
        assertEquals(user, OrmLiteTransactionDAO.getInstance().getTransaction(token).getIFS_id());
        // After registering, the app reads the reader's access back for this user and magazine.
        settleUntil(() -> !requests("GET " + RVS + "api/ContentAccess/MergedFromAllSellers/" + user + "/5001").isEmpty());
        // The server now maps the token to the same user, answered as a quoted JSON string.
        assertEquals("\"" + user + "\"", rvs("GET", "api/Purchase/GetUserIdForSellerReceipt?sellerReceipt=" + token, null));
    }
}
