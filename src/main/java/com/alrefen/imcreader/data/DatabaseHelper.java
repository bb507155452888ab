package com.alrefen.imcreader.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.util.Logger;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.sql.SQLException;
import java.util.List;

@SuppressWarnings("unused")
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Name of the database file.
     */
    private static final String DB_NAME = "issues.db";

    /**
     * Database version. This is used to support schema upgrades by clients.
     */
    private static final int DB_VERSION = 15;
    private Context mContext;
    /**
     * Each DAO is created on first use by its getter and cached in these fields.
     */
    private Dao<CarouselMedia, Long> carouselMediaDao;
    private Dao<DataCaptureFormData, Long> dataCaptureFormDataDao;
    private Dao<Issue, Long> issueDao;
    private Dao<IssueScreenshot, Long> issueScreenshotsDao;
    private Dao<Preference, Long> preferenceDao;
    private Dao<PurchasedReceipt, Long> purchasedReceiptDao;
    private Dao<Subscription, Long> subscriptionDao;
    private Dao<Download, Long> downloadDao;
    private Dao<Transaction, Long> transactionDao;


    /**
     * Built lazily by getInstance and kept for the life of the process.
     */
    private static DatabaseHelper databaseHelper;

    /**
     * Instantiates a new database helper.
     *
     * @param context the context
     */
    public DatabaseHelper(final Context context) {
        // A null cursor factory means default cursors are used. DB_VERSION is compared with the
        // stored version to trigger onUpgrade.
        super(context, DB_NAME, null, DB_VERSION);
        android.os.Environment.getExternalStorageDirectory().toString();
        mContext = context;
        // Only debuggable builds copy the database file out, and they do so on every construction.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            debugDumpDatabaseToSDCard();
        }


    }

    /**
     * Are we in World Histories mode
     */
    public Boolean isWorldHistoriesMode() {
        return mContext.getResources().getBoolean(R.bool.is_world_histories);
    }

    /**
     * Only the context passed on the first call is kept. Contexts passed on later calls are
     * ignored.
     */
    public static DatabaseHelper getInstance(Context context) {
        databaseHelper = databaseHelper != null ? databaseHelper
                : new DatabaseHelper(context);

        return databaseHelper;
    }

    /**
     * @return true if data base was found and deleted
     */
    public boolean customDeleteDataBase() {
        // An absolute path under the app's databases directory is used. The method returns false
        // when no such file existed.
        return mContext.deleteDatabase("/data/data/" + mContext.getPackageName() + "/databases/" + DB_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource cs) {
        try {
            // createTableIfNotExists lets onUpgrade call onCreate again. It then adds only the
            // tables that are missing and leaves existing tables untouched.
            TableUtils.createTableIfNotExists(cs, CarouselMedia.class);
            TableUtils.createTableIfNotExists(cs, DataCaptureFormData.class);
            TableUtils.createTableIfNotExists(cs, Issue.class);
            TableUtils.createTableIfNotExists(cs, IssueScreenshot.class);
            TableUtils.createTableIfNotExists(cs, Preference.class);
            TableUtils.createTableIfNotExists(cs, PurchasedReceipt.class);
            TableUtils.createTableIfNotExists(cs, Subscription.class);
            TableUtils.createTableIfNotExists(cs, Download.class);
            TableUtils.createTableIfNotExists(cs, Transaction.class);

        } catch(SQLException s) {
            s.printStackTrace();
        }
    }

    /**
     * Applies each schema step newer than the old version: missing columns are
     * added, and some steps clear the tables and re-create any missing ones.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldVersion, int newVersion) {
        Log.i(DatabaseHelper.class.getName(), "******* TRY UPGRADE - onUpgrade oldVersion: " + oldVersion + " newVersion:" + newVersion);
        // Each version check is separate, not an else-if, so the steps add up. For example, a
        // database at version 3 runs every step from <5 through <15, in this order.
        if(oldVersion < 5) {
            // check to see if we have a table that we just added first
            boolean columnFound = columnExistsInTable(db, "issue", "lastPageIndex");
            if(columnFound) {
                Log.i(DatabaseHelper.class.getName(), "******* ALREADY lastPageIndex TO ISSUE oldVer " + oldVersion + " newVersion:" + newVersion);
            } else {
                try {
                    // This deletes every row in every table. onCreate then creates any tables not
                    // yet present; existing table definitions are left as they are, so the issue
                    // table's missing column is added after it.
                    TableUtils.clearTable(cs, CarouselMedia.class);
                    TableUtils.clearTable(cs, DataCaptureFormData.class);
                    TableUtils.clearTable(cs, Issue.class);
                    TableUtils.clearTable(cs, IssueScreenshot.class);
                    TableUtils.clearTable(cs, Preference.class);
                    TableUtils.clearTable(cs, PurchasedReceipt.class);
                    TableUtils.clearTable(cs, Subscription.class);
                    TableUtils.clearTable(cs, Download.class);
                    TableUtils.clearTable(cs, Transaction.class);
                    onCreate(db, cs);
                    OrmLiteIssueDAO.getInstance().addIssuePageIndex();
                } catch (SQLException s) {
                    Log.e("IMCReader", "Unable to upgrade database from: " + oldVersion + " to: " + newVersion, s);
                    s.printStackTrace();
                }
            }
        }
        if(oldVersion < 6) {
            // check to see if we already added the column...
            boolean columnFound = columnExistsInTable(db, "issue", "freetosubscribers");
            if(columnFound) {
                Log.i(DatabaseHelper.class.getName(), "******* ALREADY ADDED FREE TO SUBSCRIBERS oldVer " + oldVersion + " newVersion:" + newVersion);
            } else {
                // Adds the column through the issue DAO singleton, not through db.
                OrmLiteIssueDAO.getInstance().addFreeToSubscribers();
                Log.i(DatabaseHelper.class.getName(), "******* ADDED FREE TO SUBSCRIBERS oldVer " + oldVersion + " newVersion:" + newVersion);
            }
        }
        if(oldVersion < 8) {
            try {
                // With ignoreErrors true, a missing table is not an error. onCreate then rebuilds
                // subscription from the current class, so the subscription column checks below may
                // find their columns already present.
                TableUtils.dropTable(cs, Subscription.class, true);
                onCreate(db, cs);
                // A fixed feed_last_modified value is stored after the subscription table is
                // rebuilt.
                Long lastModified = Long.valueOf("1451606400");
                OrmLitePreferenceDAO.getInstance().insertPrefsFieldLongValue("feed_last_modified", lastModified);
                Log.i(DatabaseHelper.class.getName(), "******* Dropped Subscription table - oldVer " + oldVersion + " newVersion:" + newVersion);
            } catch(SQLException e) {
                e.printStackTrace();
                Log.e(DatabaseHelper.class.getName(), "******* Can't drop Subscription table and/or re-update - oldVer " + oldVersion, e);
                // Unlike the other steps, a failure here is rethrown. This aborts the rest of the
                // upgrade instead of logging and continuing.
                throw new RuntimeException(e);
            }
            // check to see if we have a table that we just added first
            boolean columnFound = columnExistsInTable(db, "subscription", "price_amount_micros");
            if(columnFound) {
                Log.i(DatabaseHelper.class.getName(), "******* ALREADY ADDED PRICE IN MICRONS TO SUBSCRIPTIONS oldVer " + oldVersion + " newVersion:" + newVersion);
            } else {
                OrmLiteSubscriptionDAO.getInstance().addPriceInMicrons();
                Log.i(DatabaseHelper.class.getName(), "******* ADDED PRICE IN MICRONS oldVer TO SUBSCRIPTIONS " + oldVersion + " newVersion:" + newVersion);
            }

            // check to see if we have a table that we just added first
            columnFound = columnExistsInTable(db, "subscription", "price_currency_code");
            if(columnFound) {
                Log.i(DatabaseHelper.class.getName(), "******* ALREADY ADDED CURRENCY CODE TO SUBSCRIPTIONS oldVer " + oldVersion + " newVersion:" + newVersion);
            } else {
                OrmLiteSubscriptionDAO.getInstance().addCurrencyCode();
                Log.i(DatabaseHelper.class.getName(), "******* ADDED CURRENCY CODE  TO SUBSCRIPTIONS oldVer " + oldVersion + " newVersion:" + newVersion);
            }

            // check to see if we have a table that we just added first
            columnFound = columnExistsInTable(db, "issue", "price_amount_micros");
            if(columnFound) {
                Log.i(DatabaseHelper.class.getName(), "******* ALREADY ADDED PRICE IN MICRONS TO ISSUE oldVer " + oldVersion + " newVersion:" + newVersion);
            } else {
                OrmLiteIssueDAO.getInstance().addPriceInMicrons();
                Log.i(DatabaseHelper.class.getName(), "******* ADDED PRICE IN MICRONS TO ISSUE oldVer " + oldVersion + " newVersion:" + newVersion);
            }
            // check to see if we have a table that we just added first
            columnFound = columnExistsInTable(db, "issue", "price_currency_code");
            if(columnFound) {
                Log.i(DatabaseHelper.class.getName(), "******* ALREADY ADDED CURRENCY CODE TO ISSUE oldVer " + oldVersion + " newVersion:" + newVersion);
            } else {
                OrmLiteIssueDAO.getInstance().addCurrencyCode();
                Log.i(DatabaseHelper.class.getName(), "******* ADDED CURRENCY CODE TO ISSUE oldVer " + oldVersion + " newVersion:" + newVersion);
            }
        }

        if(oldVersion < 12) {
            // This repeats the <5 check. A database coming from below 5 has already been through
            // that step by the time it gets here.
            boolean columnFound = columnExistsInTable(db, "issue", "lastPageIndex");
            if(columnFound) {
                Log.i(DatabaseHelper.class.getName(), "******* ALREADY lastPageIndex TO ISSUE oldVer " + oldVersion + " newVersion:" + newVersion);
            } else {
                try {
                    TableUtils.clearTable(cs, CarouselMedia.class);
                    TableUtils.clearTable(cs, DataCaptureFormData.class);
                    TableUtils.clearTable(cs, Issue.class);
                    TableUtils.clearTable(cs, IssueScreenshot.class);
                    TableUtils.clearTable(cs, Preference.class);
                    TableUtils.clearTable(cs, PurchasedReceipt.class);
                    TableUtils.clearTable(cs, Subscription.class);
                    TableUtils.clearTable(cs, Download.class);
                    TableUtils.clearTable(cs, Transaction.class);
                    onCreate(db, cs);
                    OrmLiteIssueDAO.getInstance().addIssuePageIndex();
                } catch (SQLException s) {
                    Log.e("IMCReader", "******* Unable to add lastPageIndex from: " + oldVersion + " to: " + newVersion, s);
                    s.printStackTrace();
                }
            }
        }
        if(oldVersion < 13) {
            try {
                // Only transaction rows are deleted here. onCreate then creates any tables that
                // are missing.
                TableUtils.clearTable(cs, Transaction.class);
                onCreate(db, cs);
            } catch (SQLException s) {
                Log.e("IMCReader", "******* Unable to add lastPageIndex from: " + oldVersion + " to: " + newVersion, s);
                s.printStackTrace();
            }
        }
        if(oldVersion < 14) {
            // An existing column is left alone, so running this step twice does no harm.
            boolean columnFound = columnExistsInTable(db, "issue", "isspecialissue");
            if(columnFound) {
                Log.i(DatabaseHelper.class.getName(), "******* ALREADY ADDED isspecialissue oldVer " + oldVersion + " newVersion:" + newVersion);
            } else {
                // add the 'isspecialissue' field in
                OrmLiteIssueDAO.getInstance().addIsSpecialIssue();
                Log.i(DatabaseHelper.class.getName(), "******* ADDED isspecialissue oldVer " + oldVersion + " newVersion:" + newVersion);
            }
        }
        if(oldVersion < 15) {
            // The same guarded add pattern as the step before, here for lastmodified.
            boolean columnFound = columnExistsInTable(db, "issue", "lastmodified");
            if(columnFound) {
                Log.i(DatabaseHelper.class.getName(), "******* ALREADY ADDED lastmodified oldVer " + oldVersion + " newVersion:" + newVersion);
            } else {
                // add the 'lastmodified' field in
                OrmLiteIssueDAO.getInstance().addLastModified();
                Log.i(DatabaseHelper.class.getName(), "******* ADDED lastmodified oldVer " + oldVersion + " newVersion:" + newVersion);
            }
        }
    }

    /**
     * Returns the Database Access Object (DAO) for the CarouselMedia class. It will create it or just give the cached
     * value.
     */
    public Dao<CarouselMedia, Long> getCarouselMediaDao() throws SQLException {
        if(carouselMediaDao == null) {
            carouselMediaDao = getDao(CarouselMedia.class);
        }
        return carouselMediaDao;
    }

    /**
     * Returns the Database Access Object (DAO) for the DataCaptureFormData class. It will create it or just give the cached
     * value.
     */
    public Dao<DataCaptureFormData, Long> getDataCaptureFormDataDao() throws SQLException {
        if(dataCaptureFormDataDao == null) {
            dataCaptureFormDataDao = getDao(DataCaptureFormData.class);
        }
        return dataCaptureFormDataDao;
    }

    /**
     * Returns the Database Access Object (DAO) for the Issue class. It will create it or just give the cached
     * value.
     */
    public Dao<Issue, Long> getIssueDao() throws SQLException {
        if(issueDao == null) {
            issueDao = getDao(Issue.class);
        }
        return issueDao;
    }

    /**
     * Returns the Database Access Object (DAO) for the IssueScreenshot class. It will create it or just give the cached
     * value.
     */
    public Dao<IssueScreenshot, Long> getIssueScreenshotsDao() throws SQLException {
        if(issueScreenshotsDao == null) {
            issueScreenshotsDao = getDao(IssueScreenshot.class);
        }
        return issueScreenshotsDao;
    }

    /**
     * Returns the Database Access Object (DAO) for the Preference class. It will create it or just give the cached
     * value.
     */
    public Dao<Preference, Long> getPreferenceDao() throws SQLException {
        if(preferenceDao == null) {
            preferenceDao = getDao(Preference.class);
        }
        return preferenceDao;
    }

    /**
     * Returns the Database Access Object (DAO) for the PurchasedReceipt class. It will create it or just give the cached
     * value.
     */
    public Dao<PurchasedReceipt, Long> getPurchasedReceiptDao() throws SQLException {
        if(purchasedReceiptDao == null) {
            purchasedReceiptDao = getDao(PurchasedReceipt.class);
        }
        return purchasedReceiptDao;
    }

    /**
     * Returns the Database Access Object (DAO) for the Subscription class. It will create it or just give the cached
     * value.
     */
    public Dao<Subscription, Long> getSubscriptionDao() throws SQLException {
        if(subscriptionDao == null) {
            subscriptionDao = getDao(Subscription.class);
        }
        return subscriptionDao;
    }

    /**
     * Returns the Database Access Object (DAO) for the Download class. It will create it or just give the cached
     * value.
     */
    public Dao<Download, Long> getDownloadDao() throws SQLException {
        if(downloadDao == null) {
            downloadDao = getDao(Download.class);
        }
        return downloadDao;
    }

    /**
     * Returns the Database Access Object (DAO) for the Transaction class. It will create it or just give the cached
     * value.
     */
    public Dao<Transaction, Long> getTransactionDao() throws SQLException {
        if(transactionDao == null) {
            transactionDao = getDao(Transaction.class);
        }
        return transactionDao;
    }

    /**
     * Copies the internal application database to external storage, if it is writable.
     */

    public void debugDumpDatabaseToSDCard() {
        try {

            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            // Nothing is copied unless external storage is writable. Each copy overwrites
            // copyissueDb at the storage root.
            if(sd.canWrite()) {
                // File collapses the doubled separators, so this resolves to the app's database
                // file under the data directory.
                String currentDBPath = "//data//" + mContext.getPackageName() + "//databases//" + DB_NAME + "";

                String backupDBPath = "copyissueDb";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if(currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();

                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
            }
        } catch(Exception e) {
            Log.v("IMCReader", "Error - saving db to downloads");
            e.printStackTrace();
        }

    }


    /**
     * Returns false when the column is absent, and also when the table is missing or the query
     * fails. table is concatenated into the SQL, so pass only literal table names.
     */
    public static boolean columnExistsInTable(SQLiteDatabase db, String table, String columnToCheck) {
        Cursor cursor = null;
        try {
            // LIMIT 0 returns no rows, only the result's column names.
            cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
            // getColumnIndex returns -1 for a name that is not among the columns.
            return cursor.getColumnIndex(columnToCheck) != -1;
        } catch (SQLiteException e) {
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Writes every issue row to Logger, one line per column, with blank lines between records.
     */
    public void dumpData() {

        try {
            GenericRawResults<String[]> rawResults = getIssueDao().queryRaw("select * from issue");
            List<String[]> results = null;
            // The whole issue table is loaded into memory before any logging happens.
            results = rawResults.getResults();
            String[] fieldNames = rawResults.getColumnNames();
            String value;
            String fieldName;
            int fieldCount = fieldNames.length;
            int rowCount = results.size();
            Logger.addRecordToLog("[][][] ");
            Logger.addRecordToLog("[][][] ");

            for (int i= 0; i<rowCount;i++) {
                Logger.addRecordToLog("[][][] " + "Record " + String.valueOf(i), false );
                String[] resultArray = results.get(i);
                for (int x=0;x<fieldCount;x++) {
                    fieldName = fieldNames[x];
                    // Row arrays follow the order of getColumnNames, so index x pairs each value
                    // with its field name.
                    value =  resultArray[x];
                    Logger.addRecordToLog("[][][] " + fieldName + " = " + value, false );
                }
                Logger.addRecordToLog("[][][] ", false );
                Logger.addRecordToLog("[][][] ", false );
            }


        } catch (SQLException e) {
            e.printStackTrace();
        }

    }


}
