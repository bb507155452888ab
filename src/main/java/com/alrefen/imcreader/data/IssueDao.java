package com.alrefen.imcreader.data;

/**
 * Issues of the catalogue. OrmLiteIssueDAO is used directly by its callers, so the type declares
 * no methods.
 */
public interface IssueDao {
}
