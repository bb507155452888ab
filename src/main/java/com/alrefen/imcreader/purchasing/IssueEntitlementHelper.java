/*
 * Marks issues as bought when the issue DAO places them inside a subscription date range, saving
 * each one back to the database. A missing end time is replaced with the current time before the
 * range query.
 */
package com.alrefen.imcreader.purchasing;

import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;

import java.sql.Timestamp;
import java.util.List;

public class IssueEntitlementHelper {

    /**
     * A null endLong means "now", so end is never null and the query always runs. startLong is
     * passed through unchanged, even when it is null.
     */
    public static void checkForAllowedIssues(Long startLong, Long endLong) {
        Timestamp end = endLong != null ? new Timestamp(endLong) : new Timestamp(System.currentTimeMillis());

        if (end != null) {
            List<Issue> allowedIssues = getSubscriptionRangeIssues(startLong, end.getTime());
            if (allowedIssues != null && allowedIssues.size() > 0) {
                // Null entries in the DAO's list are skipped; every other issue is marked bought
                // and saved individually.
                for (Issue i : allowedIssues) {
                    if (i != null) {
                        i.setIssueBought(true);
                        OrmLiteIssueDAO.getInstance().saveIssueToDB(i);
                    }
                }
            }
        }
    }

    private static List<Issue> issues() {
        return OrmLiteIssueDAO.getInstance().getAllIssues(false);
    }

    private static List<Issue> getSubscriptionRangeIssues(Long startDate, Long endDate) {
        return OrmLiteIssueDAO.getInstance().getIssuesBetweenSubscriptionDates(startDate, endDate);
    }

    public static void calcualteIssueEndDate() {

    }
}
