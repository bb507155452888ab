/*
 * Declares receipt lookups by product and start date, by product alone, by type, or all at once,
 * plus saving and duplicating a receipt.
 */
package com.alrefen.imcreader.data;

import java.util.List;

/**
 * Receipts of purchases made in the store.
 */
public interface PurchasedReceiptDao {
    public PurchasedReceipt getReceipt(String sku, Long startDate);

    public List<PurchasedReceipt> getReceiptsWithSku(String sku);

    public List<PurchasedReceipt> getAllReceipts();

    public List<PurchasedReceipt> getReceiptsByType(String type);

    public void saveReceipt(PurchasedReceipt pR);

    public PurchasedReceipt duplicateReceipt(PurchasedReceipt originalPR);
}
