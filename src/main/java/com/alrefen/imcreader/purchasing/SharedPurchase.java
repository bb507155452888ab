package com.alrefen.imcreader.purchasing;

/**
 * A store purchase as it is registered with IFS: product, purchase type ("inapp"/"subs"),
 * purchase token, purchase time in milliseconds, and the magazine (app node) it belongs to.
 */
public class SharedPurchase {

    private String sku;
    private int magId;
    private String type;
    private String token;
    private Long purchaseDate;

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setMagId(int magId) {
        this.magId = magId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Long getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(long purchaseDate) {
        this.purchaseDate = purchaseDate;
    }
}
