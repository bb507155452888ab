/*
 * Runs in-app billing for the reader. It sets up an IabHelper and launches purchase flows for
 * single issues, subscriptions and bundle SKUs, then turns the store's inventory into local price,
 * purchase and entitlement records. A caller must run setupInAppBilling first, and each buy or
 * query method does nothing until the asynchronous setup callback marks the store as ready.
 * Inventory results go through one listener that updates issues, subscriptions and bundle
 * preferences on a background thread, clears stored transactions, sends the found purchases to the
 * IFS and then asks it for the restored inventory. Purchase results go through a second listener
 * that reports to the PurchaseFinishedListener and, for single issues and subscriptions, registers
 * the purchase with the IFS and stores a receipt.
 */
package com.alrefen.imcreader.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.data.OrmLitePurchasedReceiptDAO;
import com.alrefen.imcreader.data.OrmLiteSubscriptionDAO;
import com.alrefen.imcreader.data.OrmLiteTransactionDAO;
import com.alrefen.imcreader.data.PurchasedReceipt;
import com.alrefen.imcreader.data.Subscription;
import com.alrefen.imcreader.purchasing.util.IabHelper;
import com.alrefen.imcreader.purchasing.util.IabResult;
import com.alrefen.imcreader.purchasing.util.Inventory;
import com.alrefen.imcreader.purchasing.util.Purchase;
import com.alrefen.imcreader.purchasing.util.SkuDetails;
import com.alrefen.imcreader.storefront.CompleteYourCollectionFragment;
import com.alrefen.imcreader.storefront.CompleteYourSpecialEditionsFragment;
import com.alrefen.imcreader.util.DSBUtilities;
import com.alrefen.imcreader.util.IFSUserHelper;
import com.alrefen.imcreader.util.Logger;
import com.alrefen.imcreader.util.SupportUtilities;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;

/**
 * Instance members belong to one activity and one PurchaseFinishedListener, set in
 * setupInAppBilling. The static members read and write fixed preference keys, so other screens can
 * use them without an instance.
 */
public class StoreUtilities {
    private static final String TAG = "IMCReader.StoUt";

    /**
     * checkCooldown compares against this gap. RestorePurchases skips its query while less time
     * than this has passed since timeLastRestorePerformed, unless it is forced.
     */
    private static final int RESTORE_COOLDOWN = 5 * 1000; // 5000 millis (5 sec)

    private Activity activity; // main activity context
    private PurchaseFinishedListener pfListener;

    /**
     * Only the setup callback sets this, from the result's success. It stays false until that
     * asynchronous callback runs, and every buy and query method checks it together with mHelper.
     */
    private boolean storeSetup = false;
    /**
     * Set true by RestorePurchases and whenever the inventory listener finds an owned purchase,
     * CYC or CYS.
     */
    public boolean restorePurchases = true;
    /**
     * Holds the billing id passed to buyIssue. The purchase listener reads it only for an
     * already-owned reply and resets it to empty at the end of every callback, so after any other
     * buy method it is empty.
     */
    private String lastAttemptedIssueSku = "";

    /**
     * The same request code is passed to every launchPurchaseFlow call in this class.
     */
    private final int RC_REQUEST = 10001; // arbitrary purchase request code

    // The helper object for in-app billing
    private IabHelper mHelper;
    /**
     * Static, so every instance shares one restore clock. With the initial 0, the cooldown check
     * passes at any real clock time, because now minus 5,000 ms is still far above 0.
     */
    public static long timeLastRestorePerformed = 0;

    /**
     * Passed through to every IFS call that the background tasks make.
     */
    private boolean isWorldHistories = false;

    private static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Must run before any other instance method. handleActivityResult uses mHelper without a null
     * check, and the other methods need storeSetup. Calling it again replaces the helper, activity
     * and listener, and setup starts over.
     */
    public void setupInAppBilling(Activity activity, PurchaseFinishedListener listener, boolean isWorldHistories) {
        this.isWorldHistories = isWorldHistories;
        this.activity = activity;
        pfListener = listener;

        mHelper = new IabHelper(activity, base64EncodedPublicKey);

        // Setup finishes asynchronously. A getProductDetails or buy call made right after this
        // returns still sees storeSetup false and does nothing.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            // Record whether billing setup succeeded
            public void onIabSetupFinished(IabResult result) {
                storeSetup = result.isSuccess();
            }
        });
    }

    // ========================================
    // ** CRITICAL METHODS: BUY AND RESTORE ***
    // ========================================

    // Query Google for the details (prices) and purchases of all known SKUs
    public boolean getProductDetails() {
        Log.e(TAG, "Get product details...");

        // Returns true once the queries are sent, not when results arrive. It returns false only
        // when billing is not ready, and then nothing is queried.
        boolean result = false;
        if (mHelper != null && storeSetup) {
            // build SKU list
            ArrayList<String> listofallskus = new ArrayList<>();
            // prepare ALL issue bundles for query - requires custom approach: read DB, remove null skus
            List<Issue> issues = OrmLiteIssueDAO.getInstance().getAllIssues(false);

            // Free issues are left out, and so are billing ids that are null, empty or the literal
            // text "null". Only sellable issue SKUs join the detail query.
            for (Issue validIssue : issues) {
                if (!validIssue.isFreeIssue() && validIssue.getBillingId() != null
                        && !validIssue.getBillingId().isEmpty() && !validIssue.getBillingId().equals("null")) {
                    listofallskus.add(validIssue.getBillingId());
                }
            }

            // prepare ALL subscription bundles for query - requires custom approach: read DB, remove null skus
            List<Subscription> allsubscriptions = OrmLiteSubscriptionDAO.getInstance().getAllSubscriptions();

            for (Subscription validSub : allsubscriptions) {
                if (validSub.getSubscriptionSku() != null && !validSub.getSubscriptionSku().isEmpty()
                        && !validSub.getSubscriptionSku().equals("null")) {
                    listofallskus.add(validSub.getSubscriptionSku());
                }
            }
            // prepare Complete Your Collection IAP Bundle
            listofallskus.add(StoreUtilities.GetSkuOfPurchase(CompleteYourCollectionFragment.SKU_CYC));
            // and the Complete Your Specials and Annual Bundle ones, whose details the listener reads
            listofallskus.add(StoreUtilities.GetSkuOfPurchase(CompleteYourSpecialEditionsFragment.SKU_CYS));
            listofallskus.add(StoreUtilities.GetSkuOfPurchase(".prev12monthsdec2017"));
            listofallskus.add(StoreUtilities.GetSkuOfPurchase(".prev12months"));

            if (listofallskus.size() > 0) {
                // First a purchases-only restore starts, subject to the cooldown. Then a second
                // query with this SKU list follows. Both report to mGotInventoryListener, so that
                // listener can run twice for one call.
                RestorePurchases(false);

                mHelper.queryInventoryAsync(true, listofallskus, mGotInventoryListener);
                // next: wait for result to use inventory object (below)
            }

            result = true;
        }
        return result;
    }

    private boolean checkCooldown() {

        // True when more than RESTORE_COOLDOWN ms have passed since the last restore. Example: at
        // now = 20,000 with the last restore at 14,000, 20,000 - 5,000 = 15,000 > 14,000, so the
        // restore may run. With the last restore at 16,000, the gap is exactly 5,000 and the
        // strict comparison fails.
        return System.currentTimeMillis() - StoreUtilities.RESTORE_COOLDOWN > StoreUtilities.timeLastRestorePerformed;

    }

    // "Re-query Google Play: BOUGHT ONLY"
    public void RestorePurchases(boolean debugOverride) {
        Log.i(TAG, "Restoring purchases (force: " + debugOverride + ")...");

        // verify not on cooldown -- but allow override
        if (!(debugOverride || checkCooldown())) {
            Log.w(TAG, "- Restore aborted, cooldown in effect");
            return;
        }

        // The flag is set even when billing is not ready and no query follows.
        restorePurchases = true;

        // Update our DB with purchase data from Google
        if (mHelper != null && storeSetup) {

            // Unlike getProductDetails, no SKU list is passed here, and results go to the same
            // inventory listener.
            mHelper.queryInventoryAsync(mGotInventoryListener);
        }
    }

    /**
     * The IFS query runs in the background. Its outcome reaches pfListener as a restore success or
     * a restore failure.
     */
    public void restorePurchasesWithIFS() {
        new InventoryRestoreTask().execute();
    }

    // -----------------------------
    // ** Listeners for BUY/RESTORE
    // -----------------------------

    // Stores prices and restores purchases found in the Google inventory
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.i(TAG, "OnQueryInventoryFinished");

            if (mHelper != null && storeSetup) {

                // A failed query or a null inventory stops here with no pfListener call. The
                // caller then hears neither restore success nor restore failure, and stored
                // transactions are kept.
                if (result.isFailure()) {
                    return;
                }

                if (inventory != null) {
                    // Go through the ENTIRE issue archive (found in the local DB) and get
                    // the Google purchase data for each relevant sku, storing with our data.

                    new AsyncTask<Void, Void, ArrayList<SharedPurchase>>() {

                        // All database reads and writes below run off the main thread. The list it
                        // returns holds one SharedPurchase for each owned issue or subscription,
                        // for the IFS.
                        @Override
                        protected ArrayList<SharedPurchase> doInBackground(Void... params) {
                            ArrayList<SharedPurchase> sharedPurchases = new ArrayList<>();
                            // read from issue DB -- updates issue billing data
                            List<Issue> validissues = null;

                            // Becomes true only when setCurrencyFromReceiptData actually writes a
                            // code. If an earlier run already stored one, it stays false, and each
                            // later call only rereads the preference.
                            boolean isCurrencyStored = false;

                            Issue issueObject = null;
                            Purchase purchase_object = null;
                            // SkuDetails from inventory
                            SkuDetails issueDetails;

                            // Process issue SKUs from the local DB against our Google purchases
                            validissues = OrmLiteIssueDAO.getInstance().getAllIssues(false);
                            // Goes through every issue in the DB, whatever its billing id. SKU
                            // details refresh its price fields. An owned purchase marks it bought
                            // and adds a SharedPurchase.
                            for (Iterator<Issue> it = validissues.iterator(); it.hasNext();) {
                                issueObject = it.next();
                                // update available billing data
                                issueDetails = inventory.getSkuDetails(issueObject.getBillingId());
                                // Without details for this billing id, the issue keeps the price
                                // fields it already had.
                                if (issueDetails != null) {
                                    String price = issueDetails.getPrice();
                                    String priceInMicrons = issueDetails.getPriceInMicrons();
                                    String priceCurrencyCode = issueDetails.getCurrencyCode();
                                    if (!isCurrencyStored) {
                                        isCurrencyStored = setCurrencyFromReceiptData(issueDetails);
                                    }
                                    issueObject.setIssuePrice(price);
                                    issueObject.setPriceAmountMicros(priceInMicrons);
                                    issueObject.setPriceCurrencyCode(priceCurrencyCode);

                                    issueObject.getIssueId();
                                }

                                purchase_object = inventory.getPurchase(issueObject.getBillingId());

                                if (purchase_object != null) {
                                    restorePurchases = true;

                                    SharedPurchase newPurchase = new SharedPurchase();
                                    newPurchase.setSku(purchase_object.getSku());
                                    // Every SharedPurchase carries the app's node id from
                                    // resources as its magazine id.
                                    newPurchase.setMagId(activity.getResources().getInteger(R.integer.app_node_id));
                                    newPurchase.setType(purchase_object.getItemType());
                                    newPurchase.setToken(purchase_object.getToken());
                                    newPurchase.setPurchaseDate(purchase_object.getPurchaseTime());

                                    // save found user inv rec
                                    sharedPurchases.add(newPurchase);
                                    issueObject.setIssueBought(true); // initialize purchased status
                                }
                                // updates issue billing data, and only that: the row may have moved on since the read
                                OrmLiteIssueDAO.getInstance().saveIssueBillingToDB(issueObject);
                            }

                            List<Subscription> validsubscriptions = OrmLiteSubscriptionDAO.getInstance()
                                    .getAllSubscriptions();

                            Log.v(TAG, "[][] subsize = " + validsubscriptions.size());

                            Subscription subscriptionObject = null;
                            // Unlike issues, a subscription row is written back only when its SKU
                            // details are found. An owned purchase alone just adds a
                            // SharedPurchase and runs the entitlement check from its purchase
                            // date.
                            for (Iterator<Subscription> it = validsubscriptions.iterator(); it.hasNext();) {
                                subscriptionObject = it.next();
                                purchase_object = inventory.getPurchase(subscriptionObject.getSubscriptionSku());

                                if (purchase_object != null) {

                                    // refresh found user subscription status

                                    restorePurchases = true;

                                    SharedPurchase newPurchase = new SharedPurchase();
                                    newPurchase.setSku(purchase_object.getSku());
                                    newPurchase.setMagId(activity.getResources().getInteger(R.integer.app_node_id));
                                    newPurchase.setType(purchase_object.getItemType());
                                    newPurchase.setToken(purchase_object.getToken());
                                    newPurchase.setPurchaseDate(purchase_object.getPurchaseTime());
                                    // to IFS

                                    sharedPurchases.add(newPurchase);
                                    Logger.addRecordToLog("     SUB Found From Google");
                                    Logger.addRecordToLog(newPurchase.getToken());
                                    Logger.addRecordToLog(newPurchase.getPurchaseDate().toString());
                                    // No end date is passed here. The entitlement check works from
                                    // the purchase date alone.
                                    IssueEntitlementHelper.checkForAllowedIssues(newPurchase.getPurchaseDate(), null);
                                    Logger.addRecordToLog("");
                                }

                                // retrieve price
                                issueDetails = inventory.getSkuDetails(subscriptionObject.getSubscriptionSku());
                                if (issueDetails != null) {
                                    String price = issueDetails.getPrice();
                                    subscriptionObject.setSubscriptionPrice(price);
                                    String priceInMicrons = issueDetails.getPriceInMicrons();
                                    subscriptionObject.setPriceAmountMicros(priceInMicrons);
                                    String currencyCode = issueDetails.getCurrencyCode();
                                    subscriptionObject.setPriceCurrencyCode(currencyCode);

                                    if (!isCurrencyStored) {
                                        isCurrencyStored = setCurrencyFromReceiptData(issueDetails);
                                    }

                                    OrmLiteSubscriptionDAO.getInstance().saveSubscriptionToDB(subscriptionObject);

                                    Log.v(TAG, "*-*-* SUB PRICE " + issueDetails.getPrice() + " "
                                            + subscriptionObject.getSubscriptionSku());
                                    Log.v(TAG, "*-*-* SKU raw - " + issueDetails.toString());
                                    Log.v(TAG, "*-*-* SUB PRICE - " + subscriptionObject.getSubscriptionPrice());
                                } else {
                                    Log.v(TAG, "*-*-* NO SUB DETAILS FOUND!!!" + subscriptionObject.getSubscriptionSku());
                                }
                            }

                            // - Process Complete Your Collection SKU -
                            String completeYourCollectionSku = StoreUtilities
                                    .GetSkuOfPurchase(CompleteYourCollectionFragment.SKU_CYC);
                            SkuDetails skudetails = inventory.getSkuDetails(completeYourCollectionSku);
                            // CYC is handled only when its details are in the inventory. Prices
                            // are stored first, and an owned purchase then records its time and
                            // allocates CYC issues from that time. A purchase without details is
                            // not restored.
                            if (skudetails != null) {
                                setCompleteYourCollectionInventoryDetails(skudetails);
                                if (!isCurrencyStored) {
                                    isCurrencyStored = setCurrencyFromReceiptData(skudetails);
                                }
                                Purchase cycPurch = inventory.getPurchase(completeYourCollectionSku);
                                if (cycPurch != null) {
                                    restorePurchases = true;

                                    // checkUserPurchasedCYC later tests this stored date, so a
                                    // restored CYC counts as purchased even if allocation fails.
                                    setCompleteYourCollectionPurchaseDetails(cycPurch.getPurchaseTime());

                                    Long entitlementStartDate = cycPurch.getPurchaseTime();
                                    boolean success = OrmLiteIssueDAO.getInstance()
                                            .allocateCompleteYourCollectionIssues(null, entitlementStartDate);
                                    if (success) {
                                        Log.v(TAG, "***CYC restore of CYC success");
                                    } else {
                                        Log.v(TAG, "***CYC allocateCompleteYourCollectionIssues returned null");
                                    }

                                    Logger.addRecordToLog("     CYC Found From Google");
                                    Logger.addRecordToLog(cycPurch.getToken());
                                    Logger.addRecordToLog(String.valueOf(cycPurch.getPurchaseTime()));
                                } else {
                                    Log.v(TAG, "***CYC cycPurchase was null");
                                }
                            } else {
                                Log.v(TAG, "***CYC skudetails was null");
                            }

                            // - Process Complete Your Specials SKU -
                            String completeYourSpecialsSku = StoreUtilities
                                    .GetSkuOfPurchase(CompleteYourSpecialEditionsFragment.SKU_CYS);
                            SkuDetails cysSkuDetails = inventory.getSkuDetails(completeYourSpecialsSku);
                            // Same pattern as CYC: the CYS price is stored, then any owned
                            // purchase records its date and allocates special-edition issues from
                            // it.
                            if (cysSkuDetails != null) {
                                StoreUtilities.setCompleteYourSpecialsInventoryDetails(cysSkuDetails);
                                if (!isCurrencyStored) {
                                    isCurrencyStored = setCurrencyFromReceiptData(cysSkuDetails);
                                }
                                Purchase cysPurchase = inventory.getPurchase(completeYourSpecialsSku);
                                if (cysPurchase != null) {
                                    Log.v(TAG, "Restoring CYS purchase");

                                    StoreUtilities.setCompleteYourSpecialsPurchaseDetails(cysPurchase.getPurchaseTime());

                                    Long entitlementStartDate = cysPurchase.getPurchaseTime();
                                    Log.v(TAG, "- Date: "
                                            + (null != entitlementStartDate ? Long.toString(entitlementStartDate)
                                                    : "null!"));
                                    boolean success = OrmLiteIssueDAO.getInstance()
                                            .allocateCompleteYourSpecialIssues(null, entitlementStartDate);
                                    Log.v(TAG, "- Restore success: " + success);
                                    StoreUtilities.this.restorePurchases = true;
                                } else {
                                    Log.v(TAG, "No CYS purchase to restore");
                                }
                            } else {
                                Log.v(TAG, "No CYS SKU to restore");
                            }

                            // Annual bundle prices, SKU choice and entitlements are handled last,
                            // in queryAndRestoreAnnualBundle.
                            queryAndRestoreAnnualBundle(inventory);

                            return sharedPurchases;
                        }

                        protected void onPostExecute(ArrayList<SharedPurchase> sharedPurchases) {
                            // Needed even when zero subscriptions found to ensure data
                            // is wiped & re-acquired!
                            // Send user data to the IFS so we can restore transactions!
                            Log.i("IMCReader", "Going to restore IFS transactions...");
                            // Runs on the main thread. Stored transactions are deleted before the
                            // new list is registered, so the IFS data is rebuilt from this
                            // inventory.
                            OrmLiteTransactionDAO.getInstance().deleteAllTransactions();
                            // AsyncTask.execute runs tasks one at a time in submission order on
                            // current Android versions. Registration with the IFS therefore
                            // finishes before InventoryRestoreTask queries it.
                            new UserRequestTask().execute(sharedPurchases);
                            restorePurchasesWithIFS();
                        }
                    }.execute();
                }

            }

        }
    };

    // - - - Listeners for actual PURCHASE REQUEST - - -

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            Log.i(TAG, "onIabPurchaseFinished...");

            // purchase can be null, for example on failure, so its SKU is read only for the log
            // line, with "null" in its place.
            String sku;
            if (purchase == null) {
                sku = "null";
            } else {
                sku = purchase.getSku();
            }
            String logMessage = "=Z= StoreUtilities ~ Purchase " + (result.isFailure() ? "failure" : "success")
                    + " (code " + result.getResponse() + ") for '" + sku + "'";
            Logger.addRecordToLog(logMessage);
            Log.d(TAG, logMessage);

            // Code 7 is handled apart. After buyIssue, the remembered issue is entitled locally
            // and the listener gets 22. After any other buy method, lastAttemptedIssueSku is empty
            // and the listener gets 7 itself. All other failures pass their code on unchanged.
            if (result.isFailure()) {
                // 7: item already owned
                if (result.getResponse() == 7) {
                    Log.w(TAG, "Google returned Issue already owned..");

                    // Check for valid 'last attempted SKU'
                    if (lastAttemptedIssueSku == null || lastAttemptedIssueSku.isEmpty()) {
                        // Show error message
                        pfListener.purchaseFailedResponse(result.getResponse());
                    } else {
                        // Entitle the user to the issue that was already owned.
                        logMessage = "=Z= StoreUtilities ~ User tried to purchase '" + lastAttemptedIssueSku
                                + "' but it was already owned. Entitling issue to user now...";
                        Logger.addRecordToLog(logMessage);
                        Log.w(TAG, logMessage);

                        entitleUserToIssue(lastAttemptedIssueSku);

                        // Set Item Already Owned response code
                        pfListener.purchaseFailedResponse(22);
                    }
                } else {
                    // other purchase failed responses:
                    pfListener.purchaseFailedResponse(result.getResponse());
                }
            } else if (result.getResponse() == 0) // IabHelper.BILLING_RESPONSE_RESULT_OK - completed successfully
            {
                // A success result without a Purchase object is reported below as failure code 8.
                if (purchase != null) {
                    Log.v(TAG, "************************* 1 IabHelper.OnIabPurchaseFinishedListener - purchase != null");

                    SharedPurchase newPurchase = new SharedPurchase();
                    newPurchase.setSku(purchase.getSku());
                    newPurchase.setMagId(activity.getResources().getInteger(R.integer.app_node_id));
                    newPurchase.setType(purchase.getItemType());
                    newPurchase.setToken(purchase.getToken());
                    newPurchase.setPurchaseDate(purchase.getPurchaseTime());

                    // Bundle SKUs only record their purchase date in preferences and report at
                    // once, with no IFS registration. Any other in-app SKU is reported as ENTITLED
                    // now, and RegisterPurchaseTask reports it again once the IFS registration
                    // returns.
                    if (purchase.getItemType().equals(IabHelper.ITEM_TYPE_INAPP)) {
                        Log.v(TAG,
                                "************************* 1 IabHelper.OnIabPurchaseFinishedListener - purchase.getItemType().equals(IabHelper.ITEM_TYPE_INAPP");

                        String completeYourCollectionSku = StoreUtilities
                                .GetSkuOfPurchase(CompleteYourCollectionFragment.SKU_CYC);
                        String completeYourSpecialsSku = StoreUtilities
                                .GetSkuOfPurchase(CompleteYourSpecialEditionsFragment.SKU_CYS);

                        if (purchase.getSku().equals(completeYourCollectionSku)) {
                            Log.v(TAG,
                                    "************** Complete Your Collection Purchased All The Way Through ***********");

                            pfListener.trackPurchase(completeYourCollectionSku, MainActivity.PurchaseType.COMPLETE_COLLECTION);
                            setCompleteYourCollectionPurchaseDetails(purchase.getPurchaseTime());
                            pfListener.purchaseSuccessResponse("COMPLETEYOURCOLLECTION", purchase.getSku());

                        } else if (purchase.getSku().equals(completeYourSpecialsSku)) {
                            Log.v(TAG,
                                    "************** Complete Your Specials Purchased All The Way Through ***********");

                            pfListener.trackPurchase(completeYourSpecialsSku, MainActivity.PurchaseType.COMPLETE_SPECIALS);
                            setCompleteYourSpecialsPurchaseDetails(purchase.getPurchaseTime());
                            pfListener.purchaseSuccessResponse("COMPLETEYOURSPECIALS", purchase.getSku());
                        }
                        else {
                            pfListener.trackPurchase(newPurchase.getSku(), MainActivity.PurchaseType.SINGLE_ISSUE);

                            // Send purchaseSuccessResponse
                            pfListener.purchaseSuccessResponse("ENTITLED", purchase.getSku());

                            // The original Purchase goes with the task, so that onPostExecute can
                            // build the local receipt from its SKU, time and token.
                            new RegisterPurchaseTask(purchase).execute(newPurchase);
                        }

                    }
                    // local sale-result purchases processing:
                    else if (purchase.getItemType().equals(IabHelper.ITEM_TYPE_SUBS)) {
                        Log.v(TAG,
                                "************************* 1 IabHelper.OnIabPurchaseFinishedListener - purchase.getItemType().equals(IabHelper.ITEM_TYPE_SUBS");

                        final String oldAnnualBundleSku = StoreUtilities.GetSkuOfPurchase(".prev12months");
                        final String annualBundleSku = StoreUtilities.GetSkuOfPurchase(".prev12monthsdec2017");
                        // An annual bundle, old or Dec 2017 SKU, is reported as ANNUALBUNDLE. Like
                        // every subscription, it is then also tracked as SUBSCRIPTION and
                        // registered with the IFS, so its listener gets two trackPurchase calls.
                        if (purchase.getSku().equals(annualBundleSku) || purchase.getSku().equals(oldAnnualBundleSku)) {
                            Log.v(TAG, "************** Annual Bundle Purchased All The Way Through ***********");
                            pfListener.trackPurchase(purchase.getSku(), MainActivity.PurchaseType.ANNUAL_BUNDLE);
                            setAnnualBundlePurchaseDetails(purchase.getPurchaseTime());
                            pfListener.purchaseSuccessResponse("ANNUALBUNDLE", purchase.getSku());
                        }
                        pfListener.trackPurchase(newPurchase.getSku(), MainActivity.PurchaseType.SUBSCRIPTION);
                        new RegisterPurchaseTask(purchase).execute(newPurchase);

                    }
                } else {
                    Log.v(TAG,
                            "************************* 1 IabHelper.OnIabPurchaseFinishedListener - purchaseFailedResponse(8)");
                    pfListener.purchaseFailedResponse(8);

                }

            }
            // This runs after every outcome, including a success whose response is not 0, which
            // calls no listener at all. A later already-owned reply for another buy method
            // therefore cannot entitle a stale issue.
            lastAttemptedIssueSku = ""; // always clear this state to prevent conflicts
        }
    };

    // ----------------------------------
    // ** MULTI-THREADED REG SUPPORT
    // ----------------------------------

    private class UserRequestTask extends AsyncTask<ArrayList<SharedPurchase>, Void, Boolean> {

        @Override
        protected Boolean doInBackground(ArrayList<SharedPurchase>... lists) {
            Log.i(TAG, "UserRequestTask doInBackground...");
            // Only the first list is registered. With no list, nothing is sent, yet the task still
            // returns true.
            if (lists.length > 0) {
                IFSSharedStoreUtilities.RegisterAllTransactions(activity, lists[0], false, isWorldHistories);
            }
            return true;
        }

    }

    // Restores an annual bundle purchase of the given SKU, if one is in the inventory
    private boolean restoreBundle(Inventory inventory, String sku) {
        final Purchase bundlePurchase = inventory.getPurchase(sku);
        if (bundlePurchase == null) {
            Log.v(TAG, "***ANN Bundle '" + sku + "' was null");
            return false;
        } else {
            // The purchase time serves as the end of the entitlement window, and the start is
            // derived from it, so the issues between the two are allocated. The method returns
            // true whenever the purchase exists, even when allocation reports failure.
            final Long entitlementEndDate = bundlePurchase.getPurchaseTime();
            final String purchaseToken = bundlePurchase.getToken();
            final Long entitlementStartDate = SupportUtilities.getStartDateForAnnualBundle(entitlementEndDate);
            setAnnualBundlePurchaseDetails(entitlementEndDate);
            boolean success = OrmLiteIssueDAO.getInstance().allocateAnnualBundleIssues(entitlementStartDate,
                    entitlementEndDate);
            Log.v(TAG, "***ANN Bundle '" + sku + "'  restored: " + Boolean.toString(success));
            Logger.addRecordToLog("     ANN Bundle '" + sku + "' found From Google");
            Logger.addRecordToLog(purchaseToken);
            Logger.addRecordToLog(String.valueOf(entitlementEndDate));
            return true;
        }

    }

    // Set SKU for new Annual (bundle) purchases
    private void setAnnualBundleSku(String sku) {
        Log.i(TAG, "Setting annual bundle SKU to '" + sku + "'");
        // getAnnualBundleSku reads this back. queryAndRestoreAnnualBundle writes it at most twice
        // per inventory, and the Dec 2017 SKU takes priority.
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue("annual_bundle_sku", sku);
    }

    public static String getAnnualBundleSku() {
        String annSku = OrmLitePreferenceDAO.getInstance()
                .prefsFieldStringValue("annual_bundle_sku");
        // Falls back to the older 12-month SKU when no bundle SKU has been stored yet. Example:
        // ".prev12months" becomes "com.im.hhnewsstand.prev12months".
        if (annSku == null) {
            annSku = GetSkuOfPurchase(".prev12months");
        }
        return annSku;
    }

    // this is found, regardless of eligibility, just in case the dates are ready from Google!
    private boolean queryAndRestoreAnnualBundle(final Inventory inventory) {
        boolean bundleRestored = false;
        boolean dec17dBundleRestored = false;

        // First check for the most recent Dec 2017 Annual SKU
        boolean dec17PriceSet = false;
        final String dec17AnnualBundleSku = GetSkuOfPurchase(".prev12monthsdec2017");
        SkuDetails dec17AnnualBundleDetails = inventory.getSkuDetails(dec17AnnualBundleSku);
        // With Dec 2017 details present, its prices and currency are stored, and it becomes the
        // stored bundle SKU. Its purchase is restored only inside this branch, so an owned Dec
        // 2017 bundle without details is not restored.
        if (dec17AnnualBundleDetails != null) {
            setAnnualBundleInventoryPrices(dec17AnnualBundleDetails);

            setCurrencyFromReceiptData(dec17AnnualBundleDetails);
            dec17PriceSet = true;

            setAnnualBundleSku(dec17AnnualBundleSku);
            dec17dBundleRestored = restoreBundle(inventory, dec17AnnualBundleSku);
        } else {
            Log.v(TAG, "***ANN Bundle '" + dec17AnnualBundleSku + "' SKU details was null");
        }

        // Then the older annual SKU; its prices are only stored if the Dec 2017 ones were not
        final String annualBundleSku = GetSkuOfPurchase(".prev12months"); // 12 month sub
        SkuDetails annualBundleDetails = inventory.getSkuDetails(annualBundleSku);
        if (annualBundleDetails != null) {
            if (!dec17PriceSet) {
                setAnnualBundleInventoryPrices(annualBundleDetails);
                setCurrencyFromReceiptData(annualBundleDetails);
                setAnnualBundleSku(annualBundleSku);
            }
            // Both SKUs are restored when owned. The older one runs second, so its purchase time
            // is what stays in annual_bundle_purchase_date.
            bundleRestored = restoreBundle(inventory, annualBundleSku);
        } else {
            Log.v(TAG, "***ANN Bundle '" + annualBundleSku + "' SKU details was null");
        }

        // True when either bundle SKU had an owned purchase.
        return (bundleRestored || dec17dBundleRestored);
    }

    // Restores the user's purchases from the IFS
    public class InventoryRestoreTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... lists) {
            Log.i(TAG, "InventoryRestoreTask doInBackground...");
            return IFSSharedStoreUtilities.queryInventoryWithIFS(activity, isWorldHistories);
        }

        protected void onPostExecute(Boolean success) {
            Log.i(TAG, "InventoryRestoreTask onPostExecute (success: " + success + ")...");
            // The Boolean from the IFS query picks the pfListener callback, which runs on the main
            // thread.
            if (success) {
                pfListener.restorePurchasesSuccessResponse();
            } else {
                Log.v(TAG, "************************* 1 onPostExecute - restorePurchasesFailedResponse");
                pfListener.restorePurchasesFailedResponse();
            }
        }

    }

    // ======================================================= //
    // * * * BUY/RESTORE SUPPORT CALLS
    // ======================================================= //

    // Complete Your Collection code of: BUYING, RESTORING + VERIFY
    public static void setCompleteYourCollectionPurchaseDetails(long purchaseTime) {

        OrmLitePreferenceDAO.getInstance().insertPrefsFieldLongValue("cyc_purchase_date",
                purchaseTime);

    }

    public static void setCompleteYourSpecialsPurchaseDetails(long purchaseTime) {

        OrmLitePreferenceDAO.getInstance().insertPrefsFieldLongValue("cys_purchase_date",
                purchaseTime);

    }

    /**
     * Called whenever an inventory holds CYC details, so the stored price always reflects the
     * latest query.
     */
    public static void setCompleteYourCollectionInventoryDetails(SkuDetails skuDetails) {
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue("cyc_purchase_price",
                skuDetails.getPrice());
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue(
                "cyc_purchase_price_in_microns", skuDetails.getPriceInMicrons());
    }

    public static void setCompleteYourSpecialsInventoryDetails(SkuDetails skuDetails) {
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue("cys_purchase_price",
                skuDetails.getPrice());
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue(
                "cys_purchase_price_in_microns", skuDetails.getPriceInMicrons());
    }

    public static String getCompleteYourCollectionPurchasePrice() {
        return OrmLitePreferenceDAO.getInstance().prefsFieldStringValue("cyc_purchase_price");
    }
    public static String getCompleteYourCollectionPurchasePriceMicrons() {
        return OrmLitePreferenceDAO.getInstance().prefsFieldStringValue("cyc_purchase_price_in_microns");
    }

    public static String getCompleteYourSpecialsPurchasePrice() {
        return OrmLitePreferenceDAO.getInstance().prefsFieldStringValue("cys_purchase_price");
    }
    public static String getCompleteYourSpecialsPurchasePriceMicrons() {
        return OrmLitePreferenceDAO.getInstance().prefsFieldStringValue("cys_purchase_price_in_microns");
    }

    public static Long getCompleteYourCollectionPurchaseDate() {
        return OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("cyc_purchase_date");
    }

    public static Long getCompleteYourSpecialsPurchaseDate() {
        return OrmLitePreferenceDAO.getInstance().prefsFieldLongValue("cys_purchase_date");
    }

    public static boolean checkUserPurchasedCYC() {
        Long dateCYCPuchased = OrmLitePreferenceDAO.getInstance().prefsFieldLongValue(
                "cyc_purchase_date");
        // Any stored date counts as purchased. Only a missing value means the bundle was not
        // bought.
        return null != dateCYCPuchased;
    }

    // Annual Bundle code for: BUYING, RESTORING + VERIFY
    public static void setAnnualBundlePurchaseDetails(long purchaseDate) {

        OrmLitePreferenceDAO.getInstance().insertPrefsFieldLongValue(
                "annual_bundle_purchase_date", purchaseDate);

    }

    /**
     * queryAndRestoreAnnualBundle calls this with whichever bundle SKU it picks, Dec 2017 first.
     */
    public static void setAnnualBundleInventoryPrices(SkuDetails annSkuDetails) {
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue(
                "annual_bundle_purchase_price", annSkuDetails.getPrice());
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue(
                "annual_bundle_purchase_price_in_microns",
                annSkuDetails.getPriceInMicrons());
    }

    public static Long getAnnualBundlePurchaseDate() {
        return OrmLitePreferenceDAO.getInstance().prefsFieldLongValue(
                "annual_bundle_purchase_date");
    }

    public static String getAnnualBundlePurchasePrice() {
        return OrmLitePreferenceDAO.getInstance().prefsFieldStringValue(
                "annual_bundle_purchase_price");
    }
    public static String getAnnualBundlePurchasePriceMicrons() {
        return OrmLitePreferenceDAO.getInstance().prefsFieldStringValue(
                "annual_bundle_purchase_price_in_microns");
    }

    /**
     * Holds the first currency code that setCurrencyFromReceiptData stored. Later SKUs do not
     * replace it.
     */
    public static String getCurrencyCodeFromReceiptData() {
        return OrmLitePreferenceDAO.getInstance().prefsFieldStringValue("currency_code");
    }

    // Stores the currency code of the given SKU if none is stored yet; returns whether it was stored
    public boolean setCurrencyFromReceiptData(SkuDetails inventorySKUDetails) {
        boolean currencySet = false;
        String currencyCode = OrmLitePreferenceDAO.getInstance().prefsFieldStringValue(
                "currency_code");
        // The first writer wins: the code is written only when none is stored, and only that write
        // returns true. Example: with nothing stored, a SKU priced in EUR stores "EUR" and returns
        // true. A later USD SKU leaves "EUR" in place and returns false.
        if (currencyCode == null) {
            currencySet = true;
            currencyCode = inventorySKUDetails.getCurrencyCode();
            OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue("currency_code",
                    currencyCode);
        }
        return currencySet;
    }

    public static boolean checkCurrencyCode(String currencyTest) {
        boolean success;

        // Returns false for an empty code, for a null code (its equals call throws and is caught),
        // or for a code that Currency.getInstance rejects. "USD" passes this block, while "" and
        // "US" do not. The second block only checks that a default currency format can be created.
        try {
            java.text.NumberFormat formatTest;
            formatTest = java.text.NumberFormat.getCurrencyInstance();
            if (null == formatTest || currencyTest.equals("")) {
                Log.e(TAG, "Currency test failed: currency code was null");
                return false;
            }

            Currency currency = Currency.getInstance(currencyTest);
            formatTest.setCurrency(currency);
        } catch (NullPointerException e) {
            Log.e(TAG, "Null pointer exception while testing currency: " + e.toString());
            return false;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Illegal argument exception while testing currency: " + e.toString());
            return false;
        }

        try {
            NumberFormat defaultFormat = NumberFormat.getCurrencyInstance();
            if (defaultFormat == null) {
                Log.e(TAG, "Currency test failed: currency instance was null");
                success = false;
            } else {
                success = true;
            }

        } catch (NullPointerException e) {
            Log.e(TAG, "Exception while testing currency: " + e.toString());
            success = false;
        }

        return success;

    }

    // - - - Complete-Your-Collection
    // - buying IAP Bundle - NOT SUBSCRIPTION
    public void buyCompleteYourCollection(Activity activity) {
        // No purchase starts until billing is set up or when the SKU is empty. The result arrives
        // later in mPurchaseFinishedListener. lastAttemptedIssueSku stays empty, so an
        // already-owned reply reaches the listener as code 7.
        String completeYourCollectionSku = StoreUtilities.GetSkuOfPurchase(CompleteYourCollectionFragment.SKU_CYC);
        Log.v(TAG, "***CYC buyCompleteYourCollection " + completeYourCollectionSku);

        // Do the Complete Your Collection purchase now
        if (mHelper != null && storeSetup && !completeYourCollectionSku.isEmpty()) {
            mHelper.launchPurchaseFlow(activity, completeYourCollectionSku, RC_REQUEST, mPurchaseFinishedListener, "");
        }
    }

    public void buyCompleteYourSpecials(Activity activity) {
        // Same flow as buyCompleteYourCollection, with the CYS SKU, and its success takes the CYS
        // branch of the purchase listener.
        String completeYourSpecialsSku = StoreUtilities.GetSkuOfPurchase(CompleteYourSpecialEditionsFragment.SKU_CYS);
        Log.v(TAG, "***CYS buyCompleteYourSpecials " + completeYourSpecialsSku);

        // Do the Complete Your Specials purchase now
        if (mHelper != null && storeSetup && !completeYourSpecialsSku.isEmpty()) {
            mHelper.launchPurchaseFlow(activity, completeYourSpecialsSku, RC_REQUEST, mPurchaseFinishedListener, "");
        }
    }

    public void buyAnnualBundle(Activity activity, String annualSubscriptionSKU) {
        // Launched as a subscription, so the result takes the SUBS branch of the purchase
        // listener. Nothing starts when subscriptions are unsupported or the SKU is null or empty.
        if (this.mHelper != null && this.storeSetup && annualSubscriptionSKU != null
                && !annualSubscriptionSKU.isEmpty() && mHelper.subscriptionsSupported()) {
            mHelper.launchPurchaseFlow(activity, annualSubscriptionSKU, IabHelper.ITEM_TYPE_SUBS, RC_REQUEST,
                    mPurchaseFinishedListener, "");
        }
    }


    public void buyIssue(Activity activity, Issue issue) {
        // The billing id is remembered before launching, so an already-owned reply can entitle
        // this issue locally.
        if (mHelper != null && storeSetup && issue != null && !issue.getBillingId().isEmpty()) {
            lastAttemptedIssueSku = issue.getBillingId();
            mHelper.launchPurchaseFlow(activity, issue.getBillingId(), RC_REQUEST, mPurchaseFinishedListener, "");
        }
    }

    public void buySubscription(Activity activity, String subSKU) {
        // Same checks as buyAnnualBundle. A successful purchase is tracked as SUBSCRIPTION and
        // registered with the IFS.
        if (this.mHelper != null && this.storeSetup && subSKU != null
                && !subSKU.isEmpty() && mHelper.subscriptionsSupported()) {
            mHelper.launchPurchaseFlow(activity, subSKU, IabHelper.ITEM_TYPE_SUBS, RC_REQUEST,
                    mPurchaseFinishedListener, "");
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Precondition: setupInAppBilling has already run, because mHelper is used here without a
        // null check.
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    // ----------: REGISTRATION

    private void addReceiptToDB(Purchase purchase, Long eDate) {

        if (purchase == null) {
            return;
        }

        // Add the PurchasedReceipt to the local DB
        PurchasedReceipt receipt = new PurchasedReceipt();
        receipt.setReceiptSKU(purchase.getSku());
        receipt.setReceiptStartDate(purchase.getPurchaseTime());
        // A null end date from the IFS produces an issue receipt. Any end date produces a
        // subscription receipt, which also marks every issue between the purchase time and that
        // date as bought and saves it.
        if (eDate != null) {
            receipt.setReceiptEndDate(eDate);
            receipt.setReceiptType("subscription");
        } else {
            receipt.setReceiptType("issue");
        }

        receipt.setReceiptUser("Android");

        receipt.setReceiptToken(purchase.getToken());

        OrmLitePurchasedReceiptDAO.getInstance().saveReceipt(receipt);

        // unblock each issue that matches the grabbed subscription date range
        if (receipt.getReceiptType().equals("subscription")) {
            List<Issue> subscribeIssues = OrmLiteIssueDAO.getInstance().getIssuesBetweenSubscriptionDates(
                    purchase.getPurchaseTime(), eDate);

            for (Issue matchingIssue : subscribeIssues) {
                matchingIssue.setIssueBought(true);
                OrmLiteIssueDAO.getInstance().saveIssueToDB(matchingIssue);
            }
        }

    }

    /**
     * Entitles user to all issues who's product codes are found in the provided list.
     * 
     * @param productCodes A list of issue product codes to entitle the user to.
     * @return The titles of the issues that were redeemed
     */
    public static ArrayList<String> entitleUserToIssues(ArrayList<String> productCodes) {
        ArrayList<String> redeemedIssues = new ArrayList<>();

        // Each code is entitled, then looked up again to get its title. Codes with no matching
        // issue are skipped, and a duplicate code adds its title twice. Example: ["a", "missing",
        // "a"] yields the title of "a" two times.
        for (String sku : productCodes) {
            if(entitleUserToIssue(sku)) {
                // Get issue with SKU and save result 
                Issue issue = OrmLiteIssueDAO.getInstance().getIssueWithProductCode(sku);
                redeemedIssues.add(issue.getTitle());
            }
        }

        return redeemedIssues;
    }

    public static boolean entitleUserToIssue(String productCode) {
        // Marks the issue bought and saves it. Returns false only when no issue has this product
        // code, and then nothing is written.
        final Issue issue = OrmLiteIssueDAO.getInstance().getIssueWithProductCode(productCode);
        if(issue != null) {
            issue.setIssueBought(true);
            OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);
            return true;
        } else {
            Log.w(DSBUtilities.TAG, "Issue not found for sku: '" + productCode + "'");
            return false;
        }
    }

    /**
     * 
     * @return true if the store considers the user to be a paying subscriber (at least, the last
     *         time we asked.)
     */
    public static Boolean isSubscribed() {
        return OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue("iscurrentlysubscribed");
    }

    /**
     * Call this when we've asked the store if this user is actually a subscriber. No magic.
     * 
     * @param isSubscribed
     *            true if user is indeed a paying subscriber.
     */
    public static void setSubscribed(boolean isSubscribed) {
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldBooleanValue("iscurrentlysubscribed",
                isSubscribed);
        Log.v(TAG, "***Z User subscriber status set to " + isSubscribed);
    }

    /**
     * 
     * @return true if the store considers the user to be a paying DSB subscriber (at least, the last
     *         time we asked.)
     */
    public static Boolean isDsbSubscriber() {
        return OrmLitePreferenceDAO.getInstance().prefsFieldBooleanValue("iscurrentlydsbsubscribed");
    }

    /**
     * Call this when we've asked the store if this user is actually a DSB subscriber. No magic.
     * 
     * @param isSubscribed
     *            true if user is indeed a paying subscriber.
     */
    public static void setDsbSubscriber(boolean isSubscribed) {
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldBooleanValue("iscurrentlydsbsubscribed",
                isSubscribed);
        Log.v(TAG, "***Z User DSB subscriber status set to " + isSubscribed);
    }

    public static String GetSkuOfPurchase(String specificSKUCode) {
        // Prepends the fixed prefix and lowercases the whole result, so callers pass codes that
        // start with a dot. Example: ".prev12monthsdec2017" gives
        // "com.im.hhnewsstand.prev12monthsdec2017", and the suffix's case does not matter.
        return ("com.im.HHnewsstand" + specificSKUCode).toLowerCase();       
    }

    private class RegisterPurchaseTask extends AsyncTask<SharedPurchase, Void, Long> {
        Purchase originalPurchase;
        
        public RegisterPurchaseTask(Purchase originalPurchase) {
            this.originalPurchase = originalPurchase;
        }

        /**
         * Only the first SharedPurchase is registered, with the IFS user from
         * IFSUserHelper.CreateNewIfsUser. The Long returned becomes the receipt's end date in
         * onPostExecute.
         */
        protected Long doInBackground(SharedPurchase... sPurchases) {
            Log.i(TAG, "RegisterPurchaseTask doInBackground...");
            return IFSSharedStoreUtilities.registerPurchaseWithIFS(activity, sPurchases[0],
                    IFSUserHelper.CreateNewIfsUser(activity));
        }

        protected void onPostExecute(Long endDate) {

            Log.i(TAG, "RegisterPurchaseTask onPostExecute (date: "
                    + (null != endDate ? Long.toString(endDate) : "null")
                    + ")...");

            // Runs on the main thread. The receipt, and for subscriptions the issue entitlements,
            // are saved before the success callback fires.
            addReceiptToDB(originalPurchase, endDate);
            String itemType = originalPurchase.getItemType();
            String itemSku = originalPurchase.getSku();
            Log.v(TAG, "***Z Post Execute. Item type: " + itemType + ", Item SKU: " + itemSku);
            // Item types other than in-app and subscription get the receipt but no pfListener
            // callback.
            switch(itemType) {
                case (IabHelper.ITEM_TYPE_INAPP): {
                    
                    String completeYourCollectionSKU = StoreUtilities.GetSkuOfPurchase(CompleteYourCollectionFragment.SKU_CYC);
                    if (itemSku.equals(completeYourCollectionSKU)) {
                        pfListener.purchaseSuccessResponse("COMPLETEYOURCOLLECTION", itemSku); 
                    } else {
                        pfListener.purchaseSuccessResponse("ENTITLED", itemSku); 
                    }
                    break;
                }
                case (IabHelper.ITEM_TYPE_SUBS): {
                    pfListener.purchaseSuccessResponse("SUBSCRIPTION", itemSku);
                    break;
                }
            }
            

        }
    }

}
