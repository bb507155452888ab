/*
 * Buys issue 103 from its shelf button twice. First the store does not complete the purchase, so
 * the reader sees the error dialog, the issue stays unbought and no purchase is sent to the
 * server. With IabHelper.storeCompletesPurchases set, the purchase is stored as a transaction
 * under the store token, the issue becomes bought and is registered to the preferred user, and the
 * button turns to Download.
 */
package com.alrefen.imcreader.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLiteTransactionDAO;
import com.alrefen.imcreader.data.Transaction;
import com.alrefen.imcreader.purchasing.util.IabHelper;
import com.alrefen.imcreader.util.IFSUserHelper;
import org.junit.Test;

/** Job 11: buying an issue from its shelf button. */
public class BuyIssueTest extends StoreTest {

    @Test
    public void unpaidEndsInTheErrorMessageAndPaidEntitlesAndRegisters() throws Exception {
        startApp();
        settleUntil(() -> main.allIssuesFragment.getView().findViewWithTag("103") != null);

        gridButton(103).performClick();
        settleUntil(() -> latestDialogMessage() != null);
        assertEquals("There was a problem trying to complete your purchase. Please try again later.", latestDialogMessage());
        assertFalse(OrmLiteIssueDAO.getInstance().getIssueFresh(103L).isIssueBought());
        // A failed purchase must not be reported to the server.
        assertTrue(requests("POST " + RVS + "api/Purchase/StoreGooglePurchase").isEmpty());

        IabHelper.storeCompletesPurchases = true;
        gridButton(103).performClick();
        // The wait ends when exactly one transaction exists, the one for this purchase.
        settleUntil(() -> OrmLiteTransactionDAO.getInstance().getAllTransactions().size() == 1);
        assertTrue(OrmLiteIssueDAO.getInstance().getIssueFresh(103L).isIssueBought());
        String token = IabHelper.store.getPurchase("com.alrefen.imcreader.issue103").getToken();
        String user = IFSUserHelper.GetPreferredIfsUser();
        assertNotNull(user);
        Transaction registered = OrmLiteTransactionDAO.getInstance().getTransaction(token);
        assertEquals(user, registered.getIFS_id());
        // the server knows the purchase: it names its user for the receipt
        assertEquals("\"" + user + "\"", rvs("GET", "api/Purchase/GetUserIdForSellerReceipt?sellerReceipt=" + token, null));
        // The button changes only after the registration, so this wait comes last.
        settleUntil(() -> main.getString(R.string.btn_txt_download).equals(((TextView) gridButton(103)).getText().toString()));
    }
}
