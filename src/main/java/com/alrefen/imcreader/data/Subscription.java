/*
 * Maps one purchasable subscription row through ORMLite, with public column-name constants that
 * OrmLiteSubscriptionDAO uses in its raw ALTER TABLE statements. Prices are kept as text: a
 * display price, an amount in micros and a currency code.
 */
package com.alrefen.imcreader.data;

import com.alrefen.imcreader.MainActivity;
import com.j256.ormlite.field.DatabaseField;

public class Subscription {
	
	public static final String SUBSCRIBE_SKU = "com.alrefen.imcreader.data.subscription";
	/**
	 * Built once when the class is loaded, from the value of MainActivity.deviceType at that
	 * moment; a later change to deviceType does not change it.
	 */
	public static final String JSON_FIELD_NAME = MainActivity.deviceType + "subslist";
	/**
	 * The DAO queries use the literals "order" and "sku", so renaming these constants alone would
	 * not change those queries.
	 */
	public static final String FIELD_NAME_SUB_ORDER = "order";
	public static final String FIELD_NAME_SUB_SKU = "sku";
	public static final String FIELD_NAME_SUB_PRICE = "price";
    public static final String FIELD_NAME_PRICE_AMOUNT_MICRONS = "price_amount_micros";
    public static final String FIELD_NAME_PRICE_CURRENCY_CODE = "price_currency_code";

    /**
     * Generated by the database on create; OrmLiteSubscriptionDAO's update locates the row by this
     * id.
     */
    @DatabaseField(generatedId = true, columnName = "sub_id")
	private Long subscriptionID;
	@DatabaseField(columnName = FIELD_NAME_SUB_ORDER)
	private int subscriptionOrder;
	@DatabaseField(columnName = FIELD_NAME_SUB_SKU)
	private String subscriptionSku;
	@DatabaseField(columnName = "title")
	private String subscriptionTitle;
	@DatabaseField(columnName = FIELD_NAME_SUB_PRICE)
	private String subscriptionPrice;
	/**
	 * These two columns are added by the DAO's ALTER TABLE methods to tables created without them,
	 * where existing rows get the empty string.
	 */
	@DatabaseField(columnName = FIELD_NAME_PRICE_AMOUNT_MICRONS)
	private String priceAmountMicros;
	@DatabaseField(columnName = FIELD_NAME_PRICE_CURRENCY_CODE)
	private String priceCurrencyCode;

	public Long getSubscriptionID() {
		return subscriptionID;
	}
	
	public void setSubscriptionID(Long id) {
		subscriptionID = id;
	}
	
	public int getSubscriptionOrder() {
		return subscriptionOrder;
	}
	
	public void setSubscriptionOrder(int order) {
		subscriptionOrder = order;
	}
	
	public String getSubscriptionSku() {
		return subscriptionSku;
	}
	
	public void setSubscriptionSku(String sku) {
		subscriptionSku = sku;
	}

	public String getSubscriptionTitle() {
		return subscriptionTitle;
	}

	public void setSubscriptionTitle(String subscriptionTitle) {
		this.subscriptionTitle = subscriptionTitle;
	}
	
	public String getSubscriptionPrice() { return subscriptionPrice; }

	public void setSubscriptionPrice(String subPrice) { this.subscriptionPrice = subPrice; }

	public String getPriceAmountMicros() { return priceAmountMicros; }

	public void setPriceAmountMicros(String priceAmountMicros) { this.priceAmountMicros = priceAmountMicros; }

	public String getPriceCurrencyCode() { return priceCurrencyCode; }

	public void setPriceCurrencyCode(String priceCurrencyCode) { this.priceCurrencyCode = priceCurrencyCode; }
}
