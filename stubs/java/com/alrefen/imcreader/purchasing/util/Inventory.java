// Stand-in for Google Play in-app billing (the app's IabHelper family): SKU details and owned
// purchases by SKU. IabHelper.store is the store's own Inventory; a query answers with a new one.
package com.alrefen.imcreader.purchasing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    // null when the SKU is unknown
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    // null when the SKU is not owned
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public void addSkuDetails(SkuDetails details) {
        skuMap.put(details.sku, details);
    }

    public void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
