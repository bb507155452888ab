/*
 * Maps one purchase receipt row through ORMLite: what was bought, by which user, its token and
 * price, and its start, end and final end dates. The two RECEIPT_TYPE constants give string values
 * for the type column. The accessors copy values without checks.
 */
package com.alrefen.imcreader.data;

import com.j256.ormlite.field.DatabaseField;

public class PurchasedReceipt {
	
	public static final String RECEIPT_TYPE_ISSUE = "issue";
	public static final String RECEIPT_TYPE_SUBSCRIPTION = "subscription";
	
	/**
	 * id = true without generatedId, so the caller must set receiptID before a create; the
	 * database does not assign it.
	 */
	@DatabaseField(id = true, columnName = "receipt_id")
	private Long receiptID;
	@DatabaseField(columnName = "type")
	private String receiptType;
	@DatabaseField(columnName = "sku")
	private String receiptSKU;
	@DatabaseField(columnName = "token")
	private String receiptToken;
	@DatabaseField(columnName = "price")
	private String receiptPrice;
	@DatabaseField(columnName = "user")
	private String receiptUser;
	/**
	 * Dates are nullable Long values, so an unset date stays null rather than 0.
	 */
	@DatabaseField(columnName = "start_date")
	private Long receiptStartDate;
	@DatabaseField(columnName = "end_date")
	private Long receiptEndDate;
	@DatabaseField(columnName = "final_end_date")
	private Long finalEndDate;
	/**
	 * A primitive boolean, so a receipt whose flag was never set holds false.
	 */
	@DatabaseField(columnName = "hasTrial")
	private boolean hasTrial;
	
	public Long getReceiptID() {
		return receiptID;
	}
	
	public void setReceiptID(Long id) {
		receiptID = id;
	}
	
	public String getReceiptType() {
		return receiptType;
	}
	
	public void setReceiptType(String type) {
		receiptType = type;
	}
	
	public String getReceiptSKU() {
		return receiptSKU;
	}
	
	public void setReceiptSKU(String SKU) {
		receiptSKU = SKU;
	}
	
	public String getReceiptToken() {
		return receiptToken;
	}
	
	public void setReceiptToken(String token) {
		receiptToken = token;
	}
	
	public String getReceiptPrice() {
		return receiptPrice;
	}
	
	public void setReceiptPrice(String price) {
		receiptPrice = price;
	}

	public String getReceiptUser() {
		return receiptUser;
	}
	
	public void setReceiptUser(String user) {
		receiptUser = user;
	}

	public Long getReceiptStartDate() {
		return receiptStartDate;
	}

	public void setReceiptStartDate(Long startDate) {
		receiptStartDate = startDate;
	}

	public Long getReceiptEndDate() {
		return receiptEndDate;
	}

	public void setReceiptEndDate(Long endDate) {
		receiptEndDate = endDate;
	}
	
	public void setFinalEndDate(Long finalEndDate) {
		this.finalEndDate = finalEndDate;
	}
	
	public Long getFinalEndDate() {
		return finalEndDate;
	}
	
	public boolean hasTrial() {
		return hasTrial;
	}
	
	/**
	 * Setter for hasTrial, which is read back through hasTrial().
	 */
	public void setHasTrail(boolean hasTrial) {
		this.hasTrial = hasTrial;
	}

}
