/*
 * Declares callbacks, with no behaviour of their own, for purchase and restore outcomes, price and
 * UI refreshes and purchase tracking. Failures carry only an integer response code.
 */
package com.alrefen.imcreader.purchasing;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.data.Issue;

public interface PurchaseFinishedListener {
    void purchaseSuccessResponse(String purchaseKind, String sku);
    void purchaseFailedResponse(int responseCode);
    void restorePurchasesSuccessResponse();
    void restorePurchasesFailedResponse();
    void restorePurchasesNoConnection();
    void updateIssuePrices();
    void updateUI();
    void updateIssuePrice(Issue issue);
    void trackPurchase(String sku, MainActivity.PurchaseType purchaseType);
}
