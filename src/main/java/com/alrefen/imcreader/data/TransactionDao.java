package com.alrefen.imcreader.data;

/**
 * Purchase tokens and their IFS user ids. OrmLiteTransactionDAO is used directly by its callers,
 * so the type declares no methods.
 */
public interface TransactionDao {
}
