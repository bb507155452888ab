// Stand-in for Google Play in-app billing (the app's IabHelper family): the store's listing of one
// SKU (formatted price, price in micro-units, ISO 4217 currency code).
package com.alrefen.imcreader.purchasing.util;

public class SkuDetails {
    final String sku;
    private final String price;
    private final String priceInMicrons;
    private final String currencyCode;

    public SkuDetails(String sku, String price, String priceInMicrons, String currencyCode) {
        this.sku = sku;
        this.price = price;
        this.priceInMicrons = priceInMicrons;
        this.currencyCode = currencyCode;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceInMicrons() {
        return priceInMicrons;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + sku + " " + price + " (" + priceInMicrons + " " + currencyCode + ")";
    }
}
