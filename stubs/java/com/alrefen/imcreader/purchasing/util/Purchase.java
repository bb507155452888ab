// Stand-in for Google Play in-app billing (the app's IabHelper family): one purchase the store holds
// for the user (item type "inapp"/"subs", SKU, purchase token, purchase time in epoch milliseconds).
package com.alrefen.imcreader.purchasing.util;

public class Purchase {
    private final String itemType;
    private final String sku;
    private final String token;
    private final long purchaseTime;

    public Purchase(String itemType, String sku, String token, long purchaseTime) {
        this.itemType = itemType;
        this.sku = sku;
        this.token = token;
        this.purchaseTime = purchaseTime;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
