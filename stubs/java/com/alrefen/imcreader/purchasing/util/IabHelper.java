// Stand-in for Google Play in-app billing (the app's IabHelper, which talks to the Play billing
// service). It answers as the store for an account that has paid nothing: setup succeeds, no
// purchase is owned, no SKU is listed, and a purchase flow ends unpaid (user cancelled, response 1).
// The store's state is the static fields below, empty by default; only test code may fill them.
// Answers come on the main thread, after the call returns, as the service's would.
package com.alrefen.imcreader.purchasing.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public class IabHelper {
    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    // The store's side: SKUs it lists and purchases the user owns. Empty by default.
    public static Inventory store = new Inventory();
    // Whether the user pays in a purchase flow. False by default: the flow ends unpaid.
    public static boolean storeCompletesPurchases = false;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    // No signatures are checked here, so the public key is not kept
    public IabHelper(Activity ctx, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
            }
        });
    }

    public boolean subscriptionsSupported() {
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(true, null, listener);
    }

    // Answers with every owned purchase and, if asked, the listings of the owned and the given SKUs
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                Inventory inv = new Inventory();
                for (Purchase purchase : store.purchaseMap.values()) {
                    inv.addPurchase(purchase);
                    if (querySkuDetails && store.getSkuDetails(purchase.getSku()) != null) {
                        inv.addSkuDetails(store.getSkuDetails(purchase.getSku()));
                    }
                }
                if (querySkuDetails && moreSkus != null) {
                    for (String sku : moreSkus) {
                        if (store.getSkuDetails(sku) != null) {
                            inv.addSkuDetails(store.getSkuDetails(sku));
                        }
                    }
                }
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), inv);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchPurchaseFlow(Activity act, final String sku, final String itemType, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        handler.post(new Runnable() {
            public void run() {
                int response;
                Purchase purchase = null;
                if (store.getPurchase(sku) != null) {
                    response = BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
                } else if (storeCompletesPurchases) {
                    response = BILLING_RESPONSE_RESULT_OK;
                    purchase = new Purchase(itemType, sku, UUID.randomUUID().toString(), System.currentTimeMillis());
                    store.addPurchase(purchase);
                } else {
                    response = BILLING_RESPONSE_RESULT_USER_CANCELED;
                }
                Log.i(TAG, "Purchase flow for '" + sku + "' (" + itemType + ") ended with response " + response);
                listener.onIabPurchaseFinished(new IabResult(response), purchase);
            }
        });
    }

    // The purchase flow above opens no purchase screen, so no activity result is ever its own
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
