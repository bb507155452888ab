/*
 * Reads and writes the issue table through OrmLite, as one shared instance that gets its
 * DatabaseHelper from init. saveIssueToDB creates or updates a row by id and sets the hasChanged
 * flag. getAllIssues and getIssuesWithFilter refill the cached issues list when that flag is set,
 * and getIssue reads from the list while the flag is clear. A one-permit semaphore serialises the
 * bulk save, the list refreshes and clearIssues. The subscription methods turn receipt times into
 * seconds, select issues by onsaledate, and either return them or mark them bought through
 * saveIssueToDB. The add* methods add columns to the existing table with raw ALTER TABLE
 * statements.
 */
package com.alrefen.imcreader.data;

import android.util.Log;

import com.alrefen.imcreader.storefront.IssuesGridFragment;
import com.alrefen.imcreader.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Callers reach the one object through getInstance, so the cached list, the flag and the semaphore
 * below are shared by every caller in the process.
 */
public class OrmLiteIssueDAO implements IssueDao {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static OrmLiteIssueDAO instance;
    /**
     * Null until init is called. Methods that check it return an empty list, null, zero, false or
     * the cached list instead of querying.
     */
    private DatabaseHelper databaseHelper;

    /**
     * Tag for some of the Log calls below; the other calls log under their own literal tag.
     */
    private static String TAG = "IMCReader.OrmIss";

    /**
     * Only one permit, so at most one of saveIssuesToDB, getAllIssues, getAllDownloadingIssues,
     * getIssuesWithFilter and clearIssues runs its guarded part at a time. A Semaphore is not
     * reentrant, so a guarded section must not call another guarded method on the same thread, or
     * it waits forever.
     */
    private Semaphore semaphore = new Semaphore(1);

    /**
     * Starts true, so the first getIssue goes to the database and the first getAllIssues runs a
     * query. Every write method sets it; the list refreshes clear it.
     */
    private boolean hasChanged = true;

    /**
     * Holds the last query result from getAllIssues or getIssuesWithFilter. A refresh assigns a
     * new list object rather than refilling this one.
     */
    private List<Issue> issues = new ArrayList<Issue>();

    private final boolean showDate = true;

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private OrmLiteIssueDAO() {
        // Intentionally blank
    }

    /**
     * synchronized, so two threads calling this at the same time on first use still end up with a
     * single instance.
     */
    public static synchronized OrmLiteIssueDAO getInstance(){
        if (instance == null) {
            instance = new OrmLiteIssueDAO();
        }
        return instance;
    }

    /**
     * Must run before the database methods can do anything. A later call replaces the helper that
     * every method uses.
     */
    public void init(DatabaseHelper helper) {
        this.databaseHelper = helper;
    }

    /**
     * Works as an upsert keyed on issueId: it looks the id up, then creates the row or updates it.
     * An SQLException is logged and not rethrown, so callers cannot tell whether the write
     * succeeded.
     */
    public void saveIssueToDB(Issue issue) {

        Logger.addRecordToLog("Saving Issue " + issue.getIssueId(), true);

        try {
            if (databaseHelper != null) {
                Dao<Issue, Long> issueDao = databaseHelper.getIssueDao();

                if (issue != null) {
                    long issueId = issue.getIssueId();

                    // An id of zero or below skips the write completely. For example, an issue
                    // with id 0 is neither created nor updated, yet hasChanged is still set below.
                    if(issueId > 0) {
                        // getIssue can answer from the cached list while hasChanged is false. An
                        // id found there counts as existing and leads to update; otherwise the
                        // database decides.
                        Issue savedIssue = getIssue(issueId);
                        if (savedIssue == null) {
                            issueDao.create(issue);
                            Logger.addRecordToLog("Created new Issue in DB " + issue.getIssueId(), true);
                        } else {
                            issueDao.update(issue);
                            Logger.addRecordToLog("Updated Issue in DB " + issue.getIssueId(), true);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.addRecordToLog("Save Issue To Database error: " + e.toString());
        }
        // Set even when nothing was written, so the next list read runs its query again.
        hasChanged = true;

        Logger.addRecordToLog("Finished Saving Issue " + issue.getIssueId(), true);
    }

    /**
     * Writes an issue's billing data onto its current row: its prices, and bought once it is. The
     * rest of the row stays as other work last saved it.
     */
    public void saveIssueBillingToDB(Issue issue) {
        try {
            if (databaseHelper != null) {
                // Builds UPDATE ... SET for only these columns, so columns written elsewhere keep
                // their stored values. SelectArg binds each value as a query parameter.
                UpdateBuilder<Issue, Long> updateBuilder = databaseHelper.getIssueDao().updateBuilder();
                updateBuilder.updateColumnValue("price", new SelectArg(issue.getIssuePrice()));
                updateBuilder.updateColumnValue("price_amount_micros", new SelectArg(issue.getPriceAmountMicros()));
                updateBuilder.updateColumnValue("price_currency_code", new SelectArg(issue.getPriceCurrencyCode()));
                if (issue.isIssueBought()) {
                    updateBuilder.updateColumnValue("issuebought", new SelectArg(true));
                }
                // Matches on issueid. When no row has that id, the update changes zero rows and no
                // row is created, unlike saveIssueToDB.
                updateBuilder.where().eq("issueid", new SelectArg(issue.getIssueId()));
                updateBuilder.update();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        hasChanged = true;
    }

    /**
     * Holds the permit for the whole loop, so a list refresh cannot run between two of the saves.
     * A null or empty list saves nothing but still sets hasChanged.
     */
    public void saveIssuesToDB(List<Issue> issues) {
        try {
            // If the wait for the permit is interrupted, the outer catch logs it and no issue is
            // saved.
            semaphore.acquire();
            try {
                if (issues != null && issues.size() > 0) {
                    for (Issue issue : issues) {
                        saveIssueToDB(issue);
                    }
                }
            } finally {
                // Released in finally, so an unchecked exception thrown by one save does not leave
                // the permit held and block the refresh methods.
                semaphore.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        hasChanged = true;
    }

    /**
     * Returns null when the id is neither in the cached list nor in the table, when init has not
     * run, or when the query fails.
     */
    public Issue getIssue(Long issueId) {

        // Cache first, while no save has marked it changed. The database is queried otherwise, or
        // when the id is not in the cached list.
        Issue issue = hasChanged ? null : getIssueFromIssuesArrayGivenId(issueId);

        if(issue == null){
            issue = getIssueFresh(issueId);
        }

        return issue;
    }

    /**
     * Always queries the database and ignores the cache. Ordering by onsaledate descending with a
     * limit of 1 means that if several rows share the id, the one with the latest sale date is
     * returned.
     */
    public Issue getIssueFresh(Long issueId){
        try {
            if (databaseHelper != null) {
                QueryBuilder<Issue, Long> qb = databaseHelper.getIssueDao().queryBuilder();
                qb.where().eq("issueid", issueId);

                qb.orderBy("onsaledate", false);
                qb.limit(1L);

                List<Issue> issues = qb.query();

                if (issues.size() > 0) {
                    return issues.get(0);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A linear scan that compares ids with equals, so boxed Long values are compared by value.
     * Null entries are skipped, and a null issueId never matches.
     */
    private Issue getIssueFromIssuesArrayGivenId(Long issueId) {
        if(issues != null && !issues.isEmpty()) {
            for (int i = 0; i < issues.size(); i++) {
                Issue issue = issues.get(i);
                if(issue != null && issue.getIssueId().equals(issueId)) {
                    return issue;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Picks the newest paid issue that is neither for subscribers, special nor hidden. Returns
     * null when none match, when init has not run, or when the query fails.
     */
    public Issue getLatestIssue() {
        List<Issue> issues = new ArrayList<Issue>();

        try {
            if (databaseHelper != null) {
                QueryBuilder<Issue, Long> qb = databaseHelper.getIssueDao().queryBuilder();
                qb.where().eq("free", false).and().eq("freetosubscribers", false).and().eq("isspecialissue", false).and().eq("hidden", false);

                qb.orderBy("onsaledate", false).query();

                issues = qb.query();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The rows are sorted by onsaledate descending, so index 0 is the most recent one on sale.
        return issues.size() > 0 ? issues.get(0) : null;
    }

    /**
     * Returns the cached list object itself and reuses it unless it is empty or flagged.
     * ownedIssuesOnly chooses the query only when a refresh happens; a cache filled by the other
     * branch, or by getIssuesWithFilter, is returned as it is. Sorting and clearIssues act on the
     * returned list in place.
     */
    public List<Issue> getAllIssues(boolean ownedIssuesOnly) {
        try {
            semaphore.acquire();
            if(issues == null || issues.isEmpty() || hasChanged) {
                // Cleared before the query, so that a save made while it runs marks the new list
                // changed again.
                hasChanged = false;

                try {
                    if (databaseHelper != null) {
                        Dao<Issue, Long> issueDao = databaseHelper.getIssueDao();

                        if (issueDao != null) {
                            if (!ownedIssuesOnly) {
                                issues = issueDao.queryBuilder().where().eq("hidden", false).query();
                            } else {
                                // Owned here covers issues that are bought or downloaded, with the
                                // hidden test chained after them. getIssuesWithFilter's OWNED case
                                // tests only bought.
                                issues = issueDao.queryBuilder().where().eq("issuebought", true).or().eq("issuedownloaded", true).and().eq("hidden", false).query();
                            }
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } catch(NullPointerException n){
                    n.printStackTrace();
                }
                // Collections.sort uses Issue's natural ordering, and reversing gives the
                // descending order of that comparison. After a query error, the previous list is
                // sorted and returned instead.
                Collections.sort(issues);
                Collections.reverse(issues);
            }
            semaphore.release();
        }catch(Exception e){
            e.printStackTrace();
        }

        return issues;
    }

    /**
     * Returns a fresh list rather than the cache and does not touch hasChanged. Returns null when
     * init has not run or the query fails.
     */
    public List<Issue> getAllDownloadingIssues() {
        List<Issue> result = null;
        try {
            semaphore.acquire();
            // Queried on every call, whether or not the cached list is valid.
            try {
                if (databaseHelper != null) {
                    Dao<Issue, Long> issueDao = databaseHelper.getIssueDao();

                    if (issueDao != null) {
                        result = issueDao.queryBuilder().where().eq("hidden", false).and().eq("issuedownloading", true).query();
                        // Released here because this early return skips the release further down.
                        semaphore.release();
                        return result;
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } catch(NullPointerException n){
                n.printStackTrace();
            }
            Collections.sort(issues);
            Collections.reverse(issues);
            semaphore.release();
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Keeps the result in the shared cache, so getAllIssues and getIssue see the filtered list
     * until the next refresh.
     */
    public List<Issue> getIssuesWithFilter(IssuesGridFragment.IssueFilter issueFilterType) {
        if(databaseHelper == null) {
            // Clearing the flag here makes later getIssue calls search the cached list first, even
            // though nothing was read.
            hasChanged = false;
            return issues;

        }

        try {
            semaphore.acquire();

            Dao<Issue, Long> issueDao = databaseHelper.getIssueDao();

            // Without a DAO the cached list is only put into order and returned, with hasChanged
            // left as it was.
            if(issueDao == null){
                Collections.sort(issues);
                Collections.reverse(issues);
                semaphore.release();
                return issues;
            }

            // A null filter throws here; the catch below logs it, and the previous cached list is
            // returned. A filter value not listed here leaves the list as it was, though it is
            // still sorted. The cache is marked fresh before the query, so that a save made while
            // it runs marks the new list changed again.
            hasChanged = false;
            switch(issueFilterType) {
                case ALL:
                    issues = issueDao.queryBuilder().where().eq("hidden", false).query();
                    break;

                case OWNED:
                    // Bought only; downloaded issues that were never bought are left out of this
                    // view.
                    issues = issueDao.queryBuilder().where().eq("issuebought", true).and().eq("hidden", false).query();
                    break;

                case SPECIAL:
                    issues = issueDao.queryBuilder().where().eq("isspecialissue", true).and().eq("hidden", false).query();
                    break;

                case NORMAL:
                    issues = issueDao.queryBuilder().where().eq("isspecialissue", false).and().eq("hidden", false).query();
                    break;

                case DOWNLOADED:
                    // Unlike the cases above, this one has no hidden test, so downloaded issues
                    // are listed whether or not they are hidden.
                    issues = issueDao.queryBuilder().where().eq("issuedownloaded", true).query();
                    break;

                case HIDDEN:
                    // The only case that returns hidden rows, and only those.
                    issues = issueDao.queryBuilder().where().eq("hidden", true).query();
                    break;

            }

            Collections.sort(issues);
            Collections.reverse(issues);
        } catch (Exception e) {
            Log.e(TAG, "OrmLite exception" + e.toString());
        } finally {
            // Runs on every path after the try is entered, including the return of an unsorted
            // list after an exception.
            semaphore.release();
        }

        return issues;
    }

    /**
     * Counts every row in the table, hidden ones included, so it can be true while every filtered
     * list is empty.
     */
    public boolean areThereIssues(){
        return getIssueCount() > 0;
    }

    public int getIssueCount() {
        int issueCount = 0;

        if (databaseHelper != null) {
            try {
                // countOf returns a long, which is narrowed to int. The result is zero when init
                // has not run or the count fails.
                issueCount = (int) databaseHelper.getIssueDao().countOf();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return issueCount;
    }

    public Issue findIssueByDownloadId(long downloadId) {
        Issue issue  = null;

        try {
            if (databaseHelper != null) {
                // The first row whose issuedownloadid matches; null if none.
                List<Issue> issues = databaseHelper.getIssueDao().queryForEq("issuedownloadid", downloadId);
                if(issues != null && issues.size() > 0) {
                    issue = issues.get(0);
                }
            }
        } catch (SQLException s) {
            s.printStackTrace();
        }

        return issue;
    }


    /**
     * True only when at least one visible row has freetosubscribers set. With no helper or a
     * failed query the list stays empty, so the result is false.
     */
    public boolean getWhetherBonusIssueIsVisible()
    {
		boolean bonusIssueIsVisible = true;
		
        List<Issue> bonusIssues = new ArrayList<Issue>();

        try {
            if (databaseHelper != null)
            {
		        bonusIssues = databaseHelper.getIssueDao().queryBuilder().where().eq("freetosubscribers", true).and().eq("hidden", false).query();
			}
            else
            {
				Log.v("IMCReader", "****** getWhetherBonusIssueIsVisible - databaseHelper = null");
			}
        } catch (SQLException e) 
        {
			Log.v("IMCReader", "****** getWhetherBonusIssueIsVisible - SQLException !!!!! would return false");
			e.printStackTrace();
        }
		
		// A non-empty result keeps the initial true; the inner test repeats the outer one and only
		// adds a log line.
		if (bonusIssues != null && bonusIssues.size() > 0)
		{
			if (bonusIssues.size() > 0)
			{
				Log.v("IMCReader", "****** getWhetherBonusIssueIsVisible - issueList not null but not issues found");
			}
		}
		else
		{
			Log.v("IMCReader", "****** getWhetherBonusIssueIsVisible - returned false");
			bonusIssueIsVisible = false;
		}

        return bonusIssueIsVisible;
    }
	
    /**
     * Returns the first row whose billingid equals productCode. With no ORDER BY, which of several
     * matches comes first depends on the database. Returns null when none match or the query
     * fails.
     */
    public Issue getIssueWithProductCode(String productCode)
	{
		List<Issue> matchingIssues = new ArrayList<Issue>();
        try
		{
            if (databaseHelper != null)
			{
				matchingIssues = databaseHelper.getIssueDao().queryBuilder().where().eq("billingid", productCode).query();
            }
        } catch (SQLException e)
		{
			e.printStackTrace();
        }
	    return (matchingIssues.size() > 0 ? matchingIssues.get(0) : null);
	}
	
    /**
     * True when the product code belongs to a freetosubscribers row. Unlike the bonus queries
     * below, hidden rows count as well.
     */
    public boolean checkIfWorldHistoriesIssues(String productCode)
	{
		boolean isWorldHistories = false;

		List<Issue> bonusIssues = new ArrayList<Issue>();
		try {
			if (databaseHelper != null)
			{
				bonusIssues = databaseHelper.getIssueDao().queryBuilder().where().eq("billingid", productCode).and().eq("freetosubscribers", true).query();
			}
		} catch (SQLException e)
		{
			e.printStackTrace();
		}

		if (bonusIssues.size() > 0)
		{
			isWorldHistories = true;
			Log.v("IMCReader", "***CYC checkIfWorldHistoriesIssues TRUE ");
		}
		else
		{
			Log.v("IMCReader", "***CYC checkIfWorldHistoriesIssues FALSE ");
		}
		return isWorldHistories;
	}

    public List<Issue> getIssuesBetweenSubscriptionDates(Long receiptStartDateMs, Long receiptEndDateMs) {
        // Convert the ms to s if required
        Long receiptStartDate = null;
        // Values above 32503680000 are taken as milliseconds and divided by 1000; smaller ones are
        // kept as seconds. For example, 1500000000000 becomes 1500000000, while 1500000000 passes
        // through unchanged.
        if(receiptStartDateMs != null) {
            receiptStartDate = receiptStartDateMs > 32503680000l ? receiptStartDateMs / 1000l : receiptStartDateMs;
        }
        Long receiptEndDate = null;
        if(receiptEndDateMs != null) {
            receiptEndDate = receiptEndDateMs > 32503680000l ? receiptEndDateMs / 1000l : receiptEndDateMs;
        }

        Log.wtf(TAG, "WHX: Getting issues between subscription dates");
        Log.d(TAG, "- Start: " + (receiptStartDate != null ? receiptStartDate : "null"));
        Log.d(TAG, "- End: " + (receiptEndDate != null ? receiptEndDate : "null"));


        List<Issue> issues = new ArrayList<Issue>();

		// check if the subs is for world histories
		if (databaseHelper.isWorldHistoriesMode())
        {
			// The helper's isWorldHistoriesMode flag sends the call to the variant below. That
			// variant converts the times again, which leaves them as they are because values
			// already in seconds are below the threshold.
			Log.wtf(TAG, "WHX: IS world histories, getting issues for subs date. Issues:");

			issues = getIssuesBetweenSubscriptionDatesForWorldHistories(receiptStartDate, receiptEndDate);
			for (Issue i : issues) {
			    Log.wtf(TAG, "- " + i.getTitle());
            }
		}
        else
        {
			Log.wtf(TAG, "WHX: NOT world histories.");
			
            try
            {
                if (databaseHelper != null)
                {
                    // between is inclusive at both ends, while the open-ended query uses gt. With
                    // start 1000, an issue on sale at exactly 1000 is included when an end is
                    // given but left out when the end is null.
                    if (receiptEndDate != null) {
                                                    issues = databaseHelper.getIssueDao().queryBuilder().where().between("onsaledate", receiptStartDate,
                                receiptEndDate).and().eq("hidden", false).and().eq("isspecialissue", false).query();
                    } else {
                                                    issues = databaseHelper.getIssueDao().queryBuilder().where().gt("onsaledate", receiptStartDate).and().eq("hidden", false).and().eq("isspecialissue", false).query();
                    }

 		 			// Now add in an extra issue before the subscription start date if there is one
		 			Issue firstIssue = getFirstIssueBeforeSubscriptionStartDate(receiptStartDate);
		 			// Both issues added here are on sale strictly before the start, and the range
		 			// query begins at the start, so they cannot repeat a row already in the list.
		 			// They go at the end, so the list is not in date order.
		 			if (firstIssue != null)
		 			{
		 				issues.add(firstIssue);
		 			}
		 			Issue bonusIssue = getFirstBonusIssueBeforeSubscriptionStartDate(receiptStartDate);
		 			if (bonusIssue != null)
		 			{
		 				issues.add(bonusIssue);
		 			}
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return issues;
    }

	// Get the non-special issues from a subscription date, plus the issues just before it
    public List<Issue> getIssuesBetweenSubscriptionDatesForWorldHistories(Long receiptStartDateMs, Long receiptEndDateMs)
    {
		// Convert the ms to s if required
        Long receiptStartDate = null;
        if(receiptStartDateMs != null) {
            receiptStartDate = receiptStartDateMs > 32503680000l ? receiptStartDateMs / 1000l : receiptStartDateMs;
        }
        Long receiptEndDate = null;
        if(receiptEndDateMs != null) {
            receiptEndDate = receiptEndDateMs > 32503680000l ? receiptEndDateMs / 1000l : receiptEndDateMs;
        }


        // Stays empty when init has not run or a query fails; the result never comes back null.
        List<Issue> issues = new ArrayList<Issue>();
        try
        {
            if (databaseHelper != null)
            {
                // The same selection as the other branch of getIssuesBetweenSubscriptionDates:
                // visible, non-special issues in the range, including bonus ones, because
                // freetosubscribers is not tested.
                if (receiptEndDate != null) {
                    Log.wtf(TAG, "WHX: GIBSDFWH Receipt end date was not null");
                    issues = databaseHelper.getIssueDao().queryBuilder().where().between("onsaledate", receiptStartDate,
                            receiptEndDate).and().eq("isspecialissue", false).and().eq("hidden", false).query();
                } else {
                    Log.wtf(TAG, "WHX: GIBSDFWH Receipt end date was null!");
                    issues = databaseHelper.getIssueDao().queryBuilder().where().gt("onsaledate", receiptStartDate).and().eq("isspecialissue", false).and().eq("hidden", false).query();
                }

                // Now add in an extra issue before the subscription start date if there is one
                Issue firstIssue = getFirstIssueBeforeSubscriptionStartDate(receiptStartDate);
                // getFirstIssueBeforeSubscriptionStartDate converts the start again, which changes
                // nothing for a value already in seconds.
                if (firstIssue != null)
                {
                    Log.wtf(TAG, "WHX: GIBSDFWH First issue was: " + firstIssue.getTitle());
                    issues.add(firstIssue);
                }
				Issue bonusIssue = getFirstBonusIssueBeforeSubscriptionStartDate(receiptStartDate);
                if (bonusIssue != null)
                {
                    Log.wtf(TAG, "WHX: GIBSDFWH First bonus issue was: " + bonusIssue.getTitle());
                    issues.add(bonusIssue);
                }

			} else {
                Log.wtf(TAG, "WHX: GIBSDFWH Database helper was null!!");
            }
        }
        catch (SQLException e)
        {
			Log.e(TAG, "DATABASE ERROR: " + e.toString());
        }

        return issues;
	}
	
	 /**
	  * Marks as bought every paid, visible special issue on sale before the receipt end, saving
	  * each one through saveIssueToDB. Only the end date bounds the query. Returns true when at
	  * least one row was found, including rows that were already bought.
	  */
	 public boolean allocateCompleteYourSpecialIssues(Long receiptStartDateMs, Long receiptEndDateMs) {
		 if (databaseHelper == null)
		 {
			 Log.e(TAG, "Database helper was null...");
			 return false;
		 }

		 Long receiptStartDate = null;
		 if(receiptStartDateMs != null) {
			 receiptStartDate = receiptStartDateMs > 32503680000l ? receiptStartDateMs / 1000l : receiptStartDateMs;
		 }

		 Long receiptEndDate = null;
		 if(receiptEndDateMs != null) {
			 receiptEndDate = receiptEndDateMs > 32503680000l ? receiptEndDateMs / 1000l : receiptEndDateMs;
		 }

		 try {
			 List<Issue> issuesUnbought = databaseHelper.getIssueDao().queryBuilder().orderBy("onsaledate", false).where().eq("freetosubscribers", false).and().eq("free", false).and().eq("isspecialissue", true).and().eq("hidden", false).and().eq("hidden", false).and().lt("onsaledate", receiptEndDate).query();

			 if (issuesUnbought.size() > 0)
			 {
				 for (int i = 0; i < issuesUnbought.size(); i++)
				 {
					 Issue unboughtIssue = issuesUnbought.get(i);
					 unboughtIssue.setIssueBought(true);
					 // getInstance() is this same object, so each call is an ordinary upsert that
					 // sets hasChanged.
					 getInstance().saveIssueToDB(unboughtIssue);
				 }
				 return true; // Return 'allocation successful'
			 }
		 }
		 catch (SQLException e)
		 {
			 Log.e(TAG, "Error completing special issues: " + e.toString());
		 }
		 return false;
	 }
	 
	 /**
	  * Selects paid, visible, non-special issues on sale before the end, newest first, and marks
	  * all but the newest as bought. For example, with four rows, indices 1 to 3 are saved as
	  * bought. A single row, or none, gives false and writes nothing.
	  */
	 public boolean allocateCompleteYourCollectionIssues(Long receiptStartDateMs, Long receiptEndDateMs) {

		 Long receiptStartDate = null;
		 if(receiptStartDateMs != null) {
			 receiptStartDate = receiptStartDateMs > 32503680000l ? receiptStartDateMs / 1000l : receiptStartDateMs;
		 }

		 Long receiptEndDate = null;
		 if(receiptEndDateMs != null) {
			 receiptEndDate = receiptEndDateMs > 32503680000l ? receiptEndDateMs / 1000l : receiptEndDateMs;
		 }

		boolean isCYCallocated = false;
		
		List<Issue> cycUnboughtIssues = new ArrayList<Issue>();
		
		try
		{
			if (databaseHelper != null)
				 {
					 cycUnboughtIssues = databaseHelper.getIssueDao().queryBuilder().orderBy("onsaledate", false).where().eq("freetosubscribers", false).and().eq("free", false).and().eq("isspecialissue", false).and().eq("hidden", false).and().eq("hidden", false).and().lt("onsaledate", receiptEndDate).query();
				}
			if (cycUnboughtIssues.size() > 1)
			{
				// skip the latest issue
				for (int i=1 ; i<cycUnboughtIssues.size() ; i++)
				{
					Issue unboughtIssue = cycUnboughtIssues.get(i);
					
					unboughtIssue.setIssueBought(true);
					getInstance().saveIssueToDB(unboughtIssue);
				}
				isCYCallocated = true;
			}

		 }
		 catch (SQLException e)
		 {
			Log.v("IMCReader", "***CYC - CYC allocateCompleteYourCollectionIssues FAILED !!!");
			e.printStackTrace();
		 }
		return isCYCallocated;
	}

     /**
      * Lists paid, visible special issues on sale before the end that are still unbought, newest
      * first. Returns null, not an empty list, when init has not run or the query fails.
      */
     public List<Issue> getUnownedSpecials(Long receiptStartDateMs, Long receiptEndDateMs) {

         Long receiptStartDate = null;
         if(receiptStartDateMs != null) {
             receiptStartDate = receiptStartDateMs > 32503680000l ? receiptStartDateMs / 1000l : receiptStartDateMs;
         }

         Long receiptEndDate = null;
         if(receiptEndDateMs != null) {
             receiptEndDate = receiptEndDateMs > 32503680000l ? receiptEndDateMs / 1000l : receiptEndDateMs;
         }

         try {
             if (databaseHelper != null) {
                 return databaseHelper.getIssueDao().queryBuilder().orderBy("onsaledate", false).where().eq("freetosubscribers", false).and().eq("free", false).and().eq("issuebought", false).and().eq("isspecialissue", true).and().eq("hidden", false).and().lt("onsaledate", receiptEndDate).query();
             }
         } catch (SQLException e) {
             Log.e(TAG, "Database error while running getCompleteYourCollectionIssues");
             Log.e(TAG, "- Start date: " + (receiptStartDateMs == null ? "null" : receiptStartDateMs));
             Log.e(TAG, "- End date: " + (receiptEndDateMs == null ? "null" : receiptEndDateMs));
             Log.e(TAG, "- Database error: " + e.toString());
         }

         return null;
     }

    /**
     * Lists the unbought issues that allocateCompleteYourCollectionIssues would leave out of its
     * skip. Index 0 here is the newest unbought issue, not the newest overall. With A (newest,
     * bought), B and C, allocate marks B and C, while this returns only C.
     */
    public List<Issue> getCompleteYourCollectionIssues(Long receiptStartDateMs, Long receiptEndDateMs) {


        Long receiptStartDate = null;
        if(receiptStartDateMs != null) {
            receiptStartDate = receiptStartDateMs > 32503680000l ? receiptStartDateMs / 1000l : receiptStartDateMs;
        }

        Long receiptEndDate = null;
        if(receiptEndDateMs != null) {
            receiptEndDate = receiptEndDateMs > 32503680000l ? receiptEndDateMs / 1000l : receiptEndDateMs;
        }

        List<Issue> cycUnboughtIssues = new ArrayList<Issue>();
        List<Issue> cycUnboughtNonSpecialIssues = new ArrayList<Issue>();

        try
        {
            if (databaseHelper != null)
            {
                cycUnboughtIssues = databaseHelper.getIssueDao().queryBuilder().orderBy("onsaledate", false).where().eq("freetosubscribers", false).and().eq("free", false).and().eq("issuebought", false).and().eq("isspecialissue", false).and().eq("hidden", false).and().lt("onsaledate", receiptEndDate).query();
            }
            if (cycUnboughtIssues.size() > 1)
            {
                // skip the latest issue
                for (int i = 1; i < cycUnboughtIssues.size(); i++)
                {
                    Issue unboughtIssue = cycUnboughtIssues.get(i);
                    cycUnboughtNonSpecialIssues.add(unboughtIssue);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return cycUnboughtNonSpecialIssues;
    }
	
	/**
	 * Selects unbought, paid, visible, non-special issues on sale between start and end (both
	 * inclusive), newest first, and leaves out the newest. Three matches give the two older ones;
	 * one or none gives an empty list.
	 */
	public List<Issue> getAnnualBundleIssues(Long receiptStartDateMs, Long receiptEndDateMs)
	{
        Long receiptStartDate = null;
        if(receiptStartDateMs != null) {
            receiptStartDate = receiptStartDateMs > 32503680000l ? receiptStartDateMs / 1000l : receiptStartDateMs;
        }

        Long receiptEndDate = null;
        if(receiptEndDateMs != null) {
            receiptEndDate = receiptEndDateMs > 32503680000l ? receiptEndDateMs / 1000l : receiptEndDateMs;
        }


		List<Issue> annBundleUnboughtIssuesQuery = new ArrayList<Issue>();
		List<Issue> annBundleUnboughtIssues = new ArrayList<Issue>();
		try
        {
			if (databaseHelper != null)
			{
				annBundleUnboughtIssuesQuery = databaseHelper.getIssueDao().queryBuilder().orderBy("onsaledate", false).where().between("onsaledate", receiptStartDate, receiptEndDate).and().eq("freetosubscribers", false).and().eq("free", false).and().eq("issuebought", false).and().eq("hidden", false).and().eq("isspecialissue", false).query();
			}
			if (annBundleUnboughtIssuesQuery.size() > 1)
			{
				// skip the latest issue
				for (int i = 1; i < annBundleUnboughtIssuesQuery.size(); i++)
				{
					Issue unboughtIssue = annBundleUnboughtIssuesQuery.get(i);
					annBundleUnboughtIssues.add(unboughtIssue);
				}
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return annBundleUnboughtIssues;
	}

	/**
	 * Same range and filters as getAnnualBundleIssues, but without the bought test. All but the
	 * newest row are saved as bought. Returns true only when more than one row matched.
	 */
	public boolean allocateAnnualBundleIssues(Long receiptStartDateMs, Long receiptEndDateMs) {
		
		Long receiptStartDate = null;
		if(receiptStartDateMs != null) {
		    receiptStartDate = receiptStartDateMs > 32503680000l ? receiptStartDateMs / 1000l : receiptStartDateMs;
		}
	
		Long receiptEndDate = null;
		if(receiptEndDateMs != null) {
		    receiptEndDate = receiptEndDateMs > 32503680000l ? receiptEndDateMs / 1000l : receiptEndDateMs;
		}
		
		 List<Issue> annBundleUnboughtIssuesQuery = new ArrayList<Issue>();

         try {
             if (databaseHelper != null) {
				annBundleUnboughtIssuesQuery = databaseHelper.getIssueDao().queryBuilder().orderBy("onsaledate", false).where().between("onsaledate", receiptStartDate, receiptEndDate).and().eq("freetosubscribers", false).and().eq("free", false).and().eq("isspecialissue", false).and().eq("hidden", false).query();
			 }
			 if (annBundleUnboughtIssuesQuery.size() > 1)
			 {
				 // skip the latest issue
				 for (int i=1 ; i<annBundleUnboughtIssuesQuery.size() ; i++)
				 {
					 Issue unboughtIssue = annBundleUnboughtIssuesQuery.get(i);
					 
					 unboughtIssue.setIssueBought(true);
					 getInstance().saveIssueToDB(unboughtIssue);
					 
				 }
				 return true;
			 }
         }
		 catch (SQLException e)
		 {
			Log.v("IMCReader", "***ANN - ANN allocateAnnualBundleIssues FAILED !!!");
            e.printStackTrace();
         }
		 return false;
		 
	}
	
	/**
	 * Counts the issues whose priceAmountMicros is present and not empty. The list must not be
	 * null. Rows added by addPriceInMicrons default to '', so unpriced issues are not counted.
	 */
	public int getNumberOfCompleteYourCollectionIssues(List<Issue> issues)
	{
		int numberOfIssues = 0;

		String priceAmount = "";
		
		if (issues.size() > 0)
		{
			for(Issue issue: issues)
			{
				if (issue != null && issue.getPriceAmountMicros() != null)
				{
					priceAmount = issue.getPriceAmountMicros();
					if (!priceAmount.equals(""))
					{
						numberOfIssues++;
					}

				}
				else
				{
					Log.v("IMCReader", "***CYC issue == null || issue.getPriceAmountMicros() == null");
				}
			}
		}
		
		return numberOfIssues;
	}
	
	/**
	 * Same count as getNumberOfCompleteYourCollectionIssues, without logging the skipped entries.
	 */
	public int getNumberOfAnnualBundleIssues(List<Issue> issues)
	{
		int numberOfIssues = 0;

		String priceAmount = "";
		
		if (issues.size() > 0)
		{
			for(Issue issue: issues)
			{
				if (issue != null && issue.getPriceAmountMicros() != null)
				{
					priceAmount = issue.getPriceAmountMicros();
					if (!priceAmount.equals(""))
					{
						numberOfIssues++;
					}
				}
			}
		}
		
		return numberOfIssues;
	}
	
	/**
	 * Counts priced issues in the inclusive start-to-end range, whether or not they are bought.
	 * With no helper or a failed query, the list stays empty and the count is 0.
	 */
	public int getNumberOfIssuesFor12MonthSub(Long receiptStartDateMs, Long receiptEndDateMs)
	{
		
		Long receiptStartDate = null;
		if(receiptStartDateMs != null) {
		    receiptStartDate = receiptStartDateMs > 32503680000l ? receiptStartDateMs / 1000l : receiptStartDateMs;
		}
	
		Long receiptEndDate = null;
		if(receiptEndDateMs != null) {
		    receiptEndDate = receiptEndDateMs > 32503680000l ? receiptEndDateMs / 1000l : receiptEndDateMs;
		}
		
		String priceAmount = "";
		 List<Issue> annBundleUnboughtIssuesQuery = new ArrayList<Issue>();
		 try
		 {
			 if (databaseHelper != null)
			 {
				annBundleUnboughtIssuesQuery = databaseHelper.getIssueDao().queryBuilder().orderBy("onsaledate", false).where().between("onsaledate", receiptStartDate, receiptEndDate).and().eq("freetosubscribers", false).and().eq("free", false).and().eq("isspecialissue", false).and().eq("hidden", false).query();
			 }
		 }
		 catch (SQLException e)
		 {
			 Log.v("IMCReader", "***ANN - ANN getNumberOfIssuesIn1Year FAILED !!!");
             e.printStackTrace();
         }
		 
		 int numberOfIssues = 0;
		 
		if (annBundleUnboughtIssuesQuery.size() > 0)
		{
			for(Issue issue: annBundleUnboughtIssuesQuery)
			{
				if (issue != null && issue.getPriceAmountMicros() != null)
				{
					priceAmount = issue.getPriceAmountMicros();
					if (!priceAmount.equals(""))
					{
						numberOfIssues++;
					}
				}
				else
				{
					Log.v("IMCReader", "***ANN issue == null || issue.getPriceAmountMicros() == null");
				}
			}
		}
		return numberOfIssues;
	}
	
	
	/**
	 * Sums the micro-unit prices of the priced issues, parsing each string with Long.valueOf. For
	 * example, "990000" and "1490000" give 2480000. Text that is not a number throws
	 * NumberFormatException, which is not caught here. The list must not be null.
	 */
	public long getCompleteYourCollectionIssuesCostInMicros(List<Issue> cycUnownedIssues)
	{
		String priceAmount = "";
		long totalCostOfCYCIssues = 0;
		
		if (cycUnownedIssues.size() > 0)
		{
			for(Issue issue: cycUnownedIssues)
			{
				if (issue != null && issue.getPriceAmountMicros() != null)
				{
					priceAmount = issue.getPriceAmountMicros();
					if (!priceAmount.equals(""))
					{
						totalCostOfCYCIssues += Long.valueOf(issue.getPriceAmountMicros()).longValue();
					}
				}
			}
		}
		
		return totalCostOfCYCIssues;
	}
	
	/**
	 * The same sum, but a null or empty list returns 0 before the loop.
	 */
	public long getTotalCostOfSpecifiedIssuesInMicros(List<Issue> issuesList)
	{
		String priceAmount = "";
		
		long totalCostOfIssues = 0;
		
		if (issuesList == null || issuesList.size() == 0)
		{
			return totalCostOfIssues;
		}
		
		for(Issue issue: issuesList)
		{
			if (issue != null && issue.getPriceAmountMicros() != null)
			{
				priceAmount = issue.getPriceAmountMicros();
				if (!priceAmount.equals(""))
				{
					totalCostOfIssues += Long.valueOf(issue.getPriceAmountMicros()).longValue();
				}
			}
		}
		
		return totalCostOfIssues;
	}
	
	/**
	 * The same sum as above. An empty list returns 0 early; a null list is not checked.
	 */
	public long getTotalCostOfSelectedIssues(List<Issue> issuesList)
	{
		String priceAmount = "";
		
		if (issuesList.size() == 0) return 0;
		
		long totalCostOfIssues = 0;
		for(Issue issue: issuesList)
		{
			if (issue != null && issue.getPriceAmountMicros() != null)
			{
				priceAmount = issue.getPriceAmountMicros();
				if (!priceAmount.equals(""))
				{
					totalCostOfIssues += Long.valueOf(issue.getPriceAmountMicros()).longValue();
				}
			}
		}
		
		return totalCostOfIssues;
	}
	

    /**
     * Allocates the bonus issues since the start of the subscription, except the most recent one,
     * plus the last bonus issue before the start of the subscription
     */
    public boolean allocateBonusIssuesForDates(Long receiptStartDateMs, Long receiptEndDateMs) {

        // Both dates go through the same milliseconds-to-seconds rule as in the other subscription
        // methods.
        Long receiptStartDate = null;
        if(receiptStartDateMs != null) {
            receiptStartDate = receiptStartDateMs > 32503680000l ? receiptStartDateMs / 1000l : receiptStartDateMs;
        }

        Long receiptEndDate = null;
        if(receiptEndDateMs != null) {
            receiptEndDate = receiptEndDateMs > 32503680000l ? receiptEndDateMs / 1000l : receiptEndDateMs;
        }

        try {
            if (databaseHelper != null) {
				// Get the bonus issues in the date range and mark all but the most recent one as bought
                List<Issue> issues = databaseHelper.getIssueDao().queryBuilder().orderBy("onsaledate", false).where().between("onsaledate", receiptStartDate, receiptEndDate).and().eq("freetosubscribers", true).and().eq("hidden", false).query();
                // At least two rows are needed, because index 0, the newest bonus issue in the
                // range, is never marked.
                if (issues.size() > 1) {
                    for (int i=1 ; i<issues.size() ; i++){
                        issues.get(i).setIssueBought(true);
                        saveIssueToDB(issues.get(i));
                    }
                }

                // Get the last bonus issue available before the subscription started and allocate it
                // to the subscription
                List<Issue> issues2 = databaseHelper.getIssueDao().queryBuilder().orderBy("onsaledate", false).where().lt("onsaledate", receiptStartDate).and().eq("freetosubscribers", true).and().eq("hidden", false).query();
                // Date-descending order makes index 0 the most recent visible bonus issue before
                // the start. Because lt is strict, an issue exactly at the start falls in the
                // range query instead.
                if (issues2 != null && issues2.size() > 0) {
                    issues2.get(0).setIssueBought(true);
                    saveIssueToDB(issues2.get(0));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The result is true on every path, including a missing helper or a failed query.
        return true;
    }

    /**
     * Builds the same selection that allocateBonusIssuesForDates marks bought, without writing
     * anything, so on the same data the two agree. Returns an empty list when init has not run or
     * a query fails.
     */
    public List<Issue> getBonusIssuesForDates(Long receiptStartDateMs, Long receiptEndDateMs) {

        Long receiptStartDate = null;
        if(receiptStartDateMs != null) {
            receiptStartDate = receiptStartDateMs > 32503680000l ? receiptStartDateMs / 1000l : receiptStartDateMs;
        }

        Long receiptEndDate = null;
        if(receiptEndDateMs != null) {
            receiptEndDate = receiptEndDateMs > 32503680000l ? receiptEndDateMs / 1000l : receiptEndDateMs;
        }

        List<Issue> issues = new ArrayList<Issue>();
        try {

            if (databaseHelper != null) {
                // Get the bonus issues in the date range, all but the most recent one
                List<Issue> bonusIssues = databaseHelper.getIssueDao().queryBuilder().orderBy("onsaledate", false).where().between("onsaledate", receiptStartDate, receiptEndDate).and().eq("freetosubscribers", true).and().eq("hidden", false).query();
                if (bonusIssues.size() > 1) {
                    for (int i=1 ; i<bonusIssues.size() ; i++){
                        issues.add(bonusIssues.get(i));
                    }
                }

                // Add the last bonus issue available before the subscription started
                List<Issue> issues2 = databaseHelper.getIssueDao().queryBuilder().orderBy("onsaledate", false).where().lt("onsaledate", receiptStartDate).and().eq("freetosubscribers", true).and().eq("hidden", false).query();
                if (issues2 != null && issues2.size() > 0) {
                    issues.add(issues2.get(0));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return issues;
    }
	
	
	/**
	 * Returns the most recent visible bonus issue on sale strictly before the start, because index
	 * 0 of the date-descending list is taken. Returns null when none exist.
	 */
	public Issue getFirstBonusIssueBeforeSubscriptionStartDate(Long receiptStartDateMs)
	{
		// convert receiptStartDateMs to secs
        Long receiptStartDate = null;
        if(receiptStartDateMs != null) {
            receiptStartDate = receiptStartDateMs > 32503680000l ? receiptStartDateMs / 1000l : receiptStartDateMs;
        }

		Issue firstBonusIssue = null;
		List<Issue> firstBonusIssues = new ArrayList<Issue>();
       try {
		   if (databaseHelper != null) 
		   {
			   firstBonusIssues = databaseHelper.getIssueDao().queryBuilder().orderBy("onsaledate", false).where().eq("freetosubscribers", true).and().lt("onsaledate", receiptStartDate).and().eq("hidden", false).query();
		   }
       } catch (SQLException e) {
		   e.printStackTrace();
       }
	    return (firstBonusIssues.size() > 0 ? firstBonusIssues.get(0) : firstBonusIssue);
	}

     /**
      * Returns the most recent visible, non-special, non-bonus issue on sale strictly before the
      * start, or null.
      */
     public Issue getFirstIssueBeforeSubscriptionStartDate(Long receiptStartDateMs)
     {
         // convert receiptStartDateMs to secs
         Long receiptStartDate = null;
         if(receiptStartDateMs != null) {
             receiptStartDate = receiptStartDateMs > 32503680000l ? receiptStartDateMs / 1000l : receiptStartDateMs;
         }

         Issue firstIssue = null;
         List<Issue> firstIssues = new ArrayList<Issue>();
         try {
             if (databaseHelper != null)
             {
                 firstIssues = databaseHelper.getIssueDao().queryBuilder().orderBy("onsaledate", false).where().eq("freetosubscribers", false).and().lt("onsaledate", receiptStartDate).and().eq("isspecialissue", false).and().eq("hidden", false).query();
             }
         } catch (SQLException e) {
             e.printStackTrace();
         }
         return (firstIssues.size() > 0 ? firstIssues.get(0) : firstIssue);
     }

	 
	 /**
	  * Reads the bought flag of the newest freetosubscribers row, hidden or not. Returns false
	  * when there is none, so the boxed result is never null.
	  */
	 public Boolean getIfWorldhistoryBought() {
		 
		List<Issue> latestBonusIssue = new ArrayList<Issue>();
		  try {
				   if (databaseHelper != null) 
				   {
					   latestBonusIssue = databaseHelper.getIssueDao().queryBuilder().orderBy("onsaledate", false).where().eq("freetosubscribers", true).query();
				   }
		      } catch (SQLException e) {
				  e.printStackTrace();
		      }
		      
		  Issue issue = null;
		  boolean hasBeenbought = false;
		  if (latestBonusIssue.size() > 0)
		  {
			   issue = latestBonusIssue.get(0);
			   hasBeenbought = issue.isIssueBought();
		  }
		  
		  return hasBeenbought; 
		   
	 }
	 
	 /**
	  * Returns the price string of the newest visible bonus issue, or an empty string when there
	  * is none.
	  */
	 public String getLatestBonusIssuePrice() {
		 
		 List<Issue> latestBonusIssue = new ArrayList<Issue>();
		  try {
			   if (databaseHelper != null) 
			   {
				   latestBonusIssue = databaseHelper.getIssueDao().queryBuilder().orderBy("onsaledate", false).where().eq("freetosubscribers", true).and().eq("hidden", false).query();
			   }
		      } catch (SQLException e) {
			   e.printStackTrace();
		      }
		      
		  Issue issue = null;
		  String issuePrice = "";
		  if (latestBonusIssue.size() > 0)
		  {
			   issue = latestBonusIssue.get(0);
			   issuePrice = issue.getIssuePrice();
		  }
		  
		  return issuePrice; 
		   
	 }
	 
	 /**
	  * Returns the newest visible bonus issue, or null when none exists, when init has not run, or
	  * when the query fails.
	  */
	 public Issue getLatestBonusIssue() {
		 
		 List<Issue> latestBonusIssue = new ArrayList<Issue>();
		  try {
			   if (databaseHelper != null) 
			   {
				   latestBonusIssue = databaseHelper.getIssueDao().queryBuilder().orderBy("onsaledate", false).where().eq("freetosubscribers", true).and().eq("hidden", false).query();
			   }
		      } catch (SQLException e) {
			   e.printStackTrace();
		      }
		      
		  return (latestBonusIssue.size() > 0 ? latestBonusIssue.get(0) : null); 

	 }

    /**
     * clearTable deletes every row but keeps the table. If it throws, clearIssues is skipped and
     * the cached list keeps its entries, though hasChanged is still set.
     */
    public void deleteAllIssues() {

        try {
            if (databaseHelper != null) {
                TableUtils.clearTable(databaseHelper.getConnectionSource(), Issue.class);
            }

            clearIssues();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        hasChanged = true;
    }

    /**
     * Adds a column to the live table. Unlike the add* methods below, a failure, such as running
     * it twice on the same table, is only logged and not rethrown. The helper must be set, since
     * it is not checked.
     */
    public void addIssuePageIndex() {
        try {

            Dao<Issue, Long> issueDao = databaseHelper.getIssueDao();
            issueDao.executeRaw("ALTER TABLE `issue` ADD COLUMN lastPageIndex INTEGER;");

        } catch (SQLException e) {

            e.printStackTrace();

            Log.v("IMCReader", "********** lastPageIndex field failed !!!!!!!!");
        }
        hasChanged = true;
    }

	/**
	 * NOT NULL with default false gives every existing row false. A failure is rethrown as
	 * RuntimeException, so the caller stops instead of going on with the old table.
	 */
	public void addFreeToSubscribers() {
		try {

			Dao<Issue, Long> issueDao = databaseHelper.getIssueDao();
			issueDao.executeRaw("ALTER TABLE `issue` ADD COLUMN freetosubscribers BOOLEAN NOT NULL default false;");

			Log.v("IMCReader", "********** addFreeToSubscribers field succeeded");

		}
		catch (SQLException e) {

			e.printStackTrace();

			Log.v("IMCReader", "********** addFreeToSubscribers field failed !!!!!!!!");

			throw new RuntimeException(e);
		}
        hasChanged = true;
	}

    /**
     * Existing rows get false, so they pass the isspecialissue = false tests used by the
     * regular-issue queries.
     */
    public void addIsSpecialIssue() {
        try {

            Dao<Issue, Long> issueDao = databaseHelper.getIssueDao();
            issueDao.executeRaw("ALTER TABLE `issue` ADD COLUMN isspecialissue BOOLEAN NOT NULL default false;");

            Log.v("IMCReader", "********** isspecialissue field succeeded");

        }
        catch (SQLException e) {

            e.printStackTrace();

            Log.v("IMCReader", "********** isspecialissue field failed !!!!!!!!");

            throw new RuntimeException(e);
        }

        hasChanged = true;
    }
	
	/**
	 * Existing rows get an empty string. Failures are rethrown, as in the other add* methods.
	 */
	public void addLastModified() {
		try {
			
			Dao<Issue, Long> issueDao = databaseHelper.getIssueDao(); 
			issueDao.executeRaw("ALTER TABLE `issue` ADD COLUMN lastmodified STRING DEFAULT '';");
					
			Log.v("IMCReader", "********** add lastmodified field succeeded");
			
		} 
		catch (SQLException e) {
			
			e.printStackTrace();
			
			Log.v("IMCReader", "********** add lastmodified field failed !!!!!!!!");
			
			throw new RuntimeException(e);
		}
        hasChanged = true;
	}
	
	/**
	 * Existing rows get '', which the count and cost methods treat as no price and skip.
	 */
	public void addPriceInMicrons() {
		try {
		
			Dao<Issue, Long> issueDao = databaseHelper.getIssueDao(); 
			issueDao.executeRaw("ALTER TABLE `issue` ADD COLUMN price_amount_micros STRING DEFAULT '';");
					
			Log.v("IMCReader", "********** add price_amount_micros field succeeded");
			
		} 
		catch (SQLException e) {
			
			e.printStackTrace();
			
			Log.v("IMCReader", "********** add price_amount_micros field failed !!!!!!!!");
			
			throw new RuntimeException(e);
		}
        hasChanged = true;
	}
	
	/**
	 * Existing rows get an empty currency code until saveIssueBillingToDB writes a real one.
	 */
	public void addCurrencyCode() {
		try {
		
			Dao<Issue, Long> issueDao = databaseHelper.getIssueDao(); 
			issueDao.executeRaw("ALTER TABLE `issue` ADD COLUMN price_currency_code STRING DEFAULT '';");
					
			Log.v("IMCReader", "********** add price_currency_code field succeeded");
			
		} 
		catch (SQLException e) {
			
			e.printStackTrace();
			
			Log.v("IMCReader", "********** add price_currency_code field failed !!!!!!!!");
			
			throw new RuntimeException(e);
		}
        hasChanged = true;
	}

    /**
     * Empties the cached list in place under the semaphore, so a caller still holding the list
     * from getAllIssues sees it empty. hasChanged is left as it is, but getAllIssues refreshes an
     * empty cache anyway, and getIssue falls through to the database.
     */
    public void clearIssues() {
        try {
            databaseHelper.getIssueDao();
            semaphore.acquire();
            issues.clear();
            semaphore.release();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
