package com.alrefen.imcreader.data;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Single shared DAO for purchase receipts. init must run before use, because databaseHelper is
 * used without a null check.
 */
public class OrmLitePurchasedReceiptDAO implements PurchasedReceiptDao {

    private DatabaseHelper databaseHelper;

    private static OrmLitePurchasedReceiptDAO instance = null;

    /**
     * Method to return an instance of this class.
     *
     * @return DAO instance.
     */
    public static synchronized OrmLitePurchasedReceiptDAO getInstance() {
        if (instance == null) {
            instance = new OrmLitePurchasedReceiptDAO();
        }
        return instance;
    }


    /**
     * Initializes the DatabaseHelper.
     *
     * @param databaseHelper An instance of the DatabaseHelper.
     */
    public void init(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    /**
     * Returns a single receipt from the database based upon the
     * SKU and the start date of the subscription.
     *
     * @param sku       The SKU of the receipt.
     * @param startDate The start date of the subscription.
     * @return PurchasedReceipt or null
     */
    @Override
    public PurchasedReceipt getReceipt(String sku, Long startDate) {
        // Stays empty if the query throws, so the method returns null both on no match and on
        // failure.
        List<PurchasedReceipt> purchasedReceipts = new ArrayList<PurchasedReceipt>();
        try {
            // Sorted by end_date descending, so when several receipts share the SKU and start
            // date, the one ending latest is returned.
            purchasedReceipts = databaseHelper.getPurchasedReceiptDao()
                    .queryBuilder().orderBy("end_date", false).where().eq("sku", sku).and().eq("start_date", startDate).query();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        return purchasedReceipts.size() > 0 ? purchasedReceipts.get(0) : null;
    }

    /**
     * Returns a list of all receipts with the given sku.
     *
     * @param sku The SKU of the receipts to be returned.
     * @return A list of all receipts with the given sku.
     */
    @Override
    public List<PurchasedReceipt> getReceiptsWithSku(String sku) {

        List<PurchasedReceipt> purchasedReceipts = new ArrayList<PurchasedReceipt>();
        try {
            // Receipts come back latest end date first. The list is empty on no match or failure.
            purchasedReceipts = databaseHelper.getPurchasedReceiptDao()
                    .queryBuilder().orderBy("end_date", false).where().eq("sku", sku).query();

        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }

        return purchasedReceipts;
    }

    /**
     * Returns a list of all purchased receipts in the database.
     *
     * @return A list of all purchased receipts in the database.
     */
    @Override
    public List<PurchasedReceipt> getAllReceipts() {
        List<PurchasedReceipt> receiptList = new ArrayList<PurchasedReceipt>();
        try {
            Dao<PurchasedReceipt, Long> receiptDao = databaseHelper
                    .getPurchasedReceiptDao();
            receiptList = receiptDao.queryForAll();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        return receiptList;
    }

    /**
     * Returns a list of all receipts of the given type.
     *
     * @param type The type of the receipts to be returned.
     * @return A list of all receipts of the given type.
     */
    @Override
    public List<PurchasedReceipt> getReceiptsByType(String type) {
        List<PurchasedReceipt> purchasedReceipts = new ArrayList<PurchasedReceipt>();
        try {
            purchasedReceipts = databaseHelper.getPurchasedReceiptDao()
                    .queryBuilder().where().eq("type", type).query();

        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }

        return purchasedReceipts;
    }

    /**
     * Inserts a purchased receipt into the database, or updates it if it already exists.
     *
     * @param pR The receipt to be saved.
     */
    @Override
    public void saveReceipt(PurchasedReceipt pR) {
        // Receipts without a SKU or end date are ignored without any error.
        if (pR != null && pR.getReceiptSKU() != null && pR.getReceiptEndDate() != null) {
            try {
                Dao<PurchasedReceipt, Long> receiptDao = databaseHelper
                        .getPurchasedReceiptDao();

                PurchasedReceipt receipt = null;

                if (pR != null && pR.getReceiptSKU() != null) {

                    receipt = getReceipt(pR.getReceiptSKU(),
                            pR.getReceiptEndDate());
                    if (receipt == null)
                        receiptDao.create(pR);
                    else {
                        receiptDao.update(pR);
                    }
                }

            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }
        }
    }

    /**
     * Returns a new purchased receipt that is a copy of the original.
     *
     * @param originalPR The purchased receipt to be copied.
     * @return A copy of the input purchased receipt.
     */
    @Override
    public PurchasedReceipt duplicateReceipt(PurchasedReceipt originalPR) {

        // Null is returned for a null original or one without a SKU.
        PurchasedReceipt duplicatedReceipt = null;

        if (originalPR != null && originalPR.getReceiptSKU() != null) {
            duplicatedReceipt = new PurchasedReceipt();

            // Only SKU, user, type and price are copied. The copy has no dates, so saveReceipt
            // ignores it until an end date is set.
            duplicatedReceipt.setReceiptSKU(originalPR.getReceiptSKU());
            duplicatedReceipt.setReceiptUser(originalPR.getReceiptUser());
            duplicatedReceipt.setReceiptType(originalPR.getReceiptType());
            duplicatedReceipt.setReceiptPrice(originalPR.getReceiptPrice());

        }

        return duplicatedReceipt;
    }

    /**
     * Checks if the user is currently subscribed.
     *
     * @return Returns true if a receipt matching the subscription query
     * for the current time was found.
     */
    public boolean isSubscribed() {
        boolean subscribed = false;


        try {

            // start_date and end_date are compared in whole seconds. For example,
            // 1,700,000,000,123 ms becomes 1,700,000,000, so the columns are expected to hold Unix
            // seconds.
            Timestamp subCheckDate = new Timestamp(System.currentTimeMillis());

            // Both bounds are inclusive. A subscription whose end_date equals the current second
            // still counts as active.
            List<PurchasedReceipt> purchasedReceipts = databaseHelper
                    .getPurchasedReceiptDao().queryBuilder().where().eq("type", "subscription").and().le("start_date", subCheckDate.getTime() / 1000).and().ge("end_date", subCheckDate.getTime() / 1000).query();

            if (purchasedReceipts != null) {
                if (purchasedReceipts.size() > 0) {
                    subscribed = true;
                }
            }

        } catch (SQLException e) {
            // A database error reports the user as not subscribed.
            e.printStackTrace();
        }

        return subscribed;
    }

}
