package com.alrefen.imcreader.data;

/**
 * Subscription products of the feed. OrmLiteSubscriptionDAO is used directly by its callers, so
 * the type declares no methods.
 */
public interface SubscriptionDao {
}
