/*
 * Links store purchases to user IDs on a remote service reached over HTTP at rvs_url, records
 * those links as local Transaction rows, and reads back what each known ID may access.
 * RegisterAllTransactions makes sure a preferred ID exists. It then calls
 * CreateTransactionsForAllPurchases to fill in rows and vote for the most common ID, and posts
 * each receipt through registerPurchaseWithIFS. queryInventoryWithIFS fetches details for every
 * locally known ID, marks the allowed issues as bought and sets the subscriber flag from the last
 * subscription window. State is shared through the transaction and issue DAOs, IFSUserHelper's
 * preferred user and StoreUtilities' subscribed flag. HTTP calls run synchronously on the calling
 * thread.
 */
package com.alrefen.imcreader.purchasing;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLiteTransactionDAO;
import com.alrefen.imcreader.data.Transaction;
import com.alrefen.imcreader.util.IFSUserHelper;
import com.alrefen.imcreader.util.JsonHelper;
import com.alrefen.imcreader.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class IFSSharedStoreUtilities {
    public static final boolean IFS_DEBUG_MODE = false;
    /**
     * Both paths are appended to the rvs_url string resource after a slash.
     */
    public static final String API_REQUEST_PURCHASES = "api/ContentAccess/MergedFromAllSellers";
    public static final String API_SEND_RECEIPT = "api/Purchase/StoreGooglePurchase";

    /**
     * Keys read from the JSON object that GetIfsUserDetails returns.
     */
    public static final String FEED_ISSUE_ID_KEY = "AllowedIssuesIds";
    public static final String FEED_LAST_SUB_START = "LastSubscriptionStartDate";
    public static final String FEED_LAST_SUB_END = "LastSubscriptionEndDate";

    // Distinguishing different logging
    public static final String TAG = "IMCReader.IFSssu";

    /**
     * Each level selects the matching android.util.Log method in addIfsLog.
     */
    public enum LOG_LEVEL { V, D, I, W, E}
    /**
     * Compared against SharedPurchase.getType(); only the subscription value changes behaviour, in
     * registerPurchaseWithIFS.
     */
    public static final String PURCHASE_TYPE_INAPP = "inapp";
    public static final String PURCHASE_TYPE_SUBS = "subs";

    /**
     * Every message goes to logcat under the fixed TAG, and the caller's tag is folded into the
     * text instead, so tag "X" and text "y" become "=Z= X ~ y".
     */
    public static void addIfsLog(LOG_LEVEL level, String tag, String text) {
        String logStr = "=Z= " + tag + " ~ " + text;
        switch(level) {
            case V:
                Log.v(TAG, logStr);
                break;

            case D:
                Log.d(TAG, logStr);
                break;

            case I:
                Log.i(TAG, logStr);
                break;

            case W:
                Log.w(TAG, logStr);
                break;

            case E:
                Log.e(TAG, logStr);
                break;
        }

        // The same string is also appended to the app's Logger record at every level, including
        // verbose.
        Logger.addRecordToLog(logStr);
    }

    /**
     *  FOR EACH PURCHASE
     *  - IF it HAS an IFS UUID
     *  ---- Add to that UUID's "vote"
     *  - ELSE
     *  ---- Ask the IFS for the user owning the receipt
     *  ---- When finished, we should have an IfsUuid (or null) for each token (check)
     *
     *  Commit to preferred IfsUuid
     */
    public static boolean CreateTransactionsForAllPurchases(Context context,
            ArrayList<SharedPurchase> purchases) {
        String thisTag = "CreateTransactionsForAllPurchases";
        // The list is indexed directly, so purchases must be non-null; an empty list leaves no
        // votes and returns false.
        int numberOfPurchases = purchases.size();
        addIfsLog(LOG_LEVEL.I, thisTag,
                "Creating transactions for all " + purchases.size() + " valid purchases");

        // Used for the vote system
        Map<String, Integer> idMap = new HashMap<String, Integer>();

        for(int i = 0; i < numberOfPurchases; i++) {
            SharedPurchase purchase = purchases.get(i);
            String purchaseToken = purchase.getToken();
            // A valid row (non-empty token and IFS id) contributes its stored id as a vote without
            // any network call.
            Transaction t = OrmLiteTransactionDAO.getInstance()
                    .getTransaction(purchaseToken);
            if (checkTransactionIsValid(t)) {
                String thisId = t.getIFS_id();
                addIfsLog(LOG_LEVEL.I, thisTag, "- " + i + " IFS ID (local): " + thisId);
                if (thisId != null && !thisId.isEmpty()) {
                    Integer freq = idMap.get(thisId);
                    idMap.put(thisId, (freq == null) ? 1 : freq + 1);
                }
            } else {
                // With no valid local row, the owner of the receipt is requested from the remote
                // service. The row is saved even when no id comes back, so on the next run it is
                // still invalid and the remote lookup is repeated.
                t = new Transaction();
                t.setTrans_token(purchaseToken);
                String thisId = IFSUserHelper.GetUserForReceiptFromIfs(context, purchase.getToken());

                if (thisId != null && !thisId.isEmpty()) {
                    t.setIFS_id(thisId);

                    addIfsLog(LOG_LEVEL.I, thisTag, "- " + i + " IFS ID (remote): " + thisId);
                    Integer freq = idMap.get(thisId);
                    idMap.put(thisId, (freq == null) ? 1 : freq + 1);
                } else {
                    addIfsLog(LOG_LEVEL.I, thisTag, "- " + i + " IFS ID: null or empty (is IFS down?)");
                }

                OrmLiteTransactionDAO.getInstance().addTransaction(t);
            }
        }

        // Now, pull the ID with the most votes
        String winner = "";
        // Only a strictly higher count replaces the leader, so on a tie the winner is whichever
        // key the HashMap iterates first, which is not a defined order. For example, votes {a:2,
        // b:1} give winner a with a score of 2.
        int highScore = 0;
        for(Map.Entry<String,Integer> entry : idMap.entrySet()) {
            int thisScore = entry.getValue();

            if (thisScore > highScore) {
                winner = entry.getKey();
                highScore = thisScore;
            }
        }

        // Use the winner if non-empty
        boolean success = false;
        // With no votes, the winner stays empty, the stored preferred user is left unchanged and
        // the method returns false.
        if (!winner.isEmpty()) {
            addIfsLog(LOG_LEVEL.I, thisTag, "= IFS ID of score "
                    + highScore + " is now the preferred IFS ID: " + winner);
            IFSUserHelper.SetPreferredIfsUser(winner);
            success = true;
        }

        return success;
    }

    /**
     * Returns the stored preferred ID, or asks IFSUserHelper to create one when none is stored. It
     * returns an empty string rather than null when creation fails, so callers can use the result
     * without a null check.
     */
    public static String getOrCreatePreferredIfsUser(Context context) {
        String thisTag = "getOrCreatePreferredIfsUser";
        String modeUserId = IFSUserHelper.GetPreferredIfsUser();
        if (modeUserId == null || modeUserId.isEmpty()) {
            modeUserId = IFSUserHelper.CreateNewIfsUser(context);

            if (modeUserId == null || modeUserId.isEmpty()) {
                // Something went wrong. IFS-side problem?
                addIfsLog(LOG_LEVEL.E, thisTag,
                        "Could not create a new IFS user.. Probably a network or IFS problem");
                modeUserId = "";
            }
        }

        return modeUserId;
    }

    /**
     * Always returns true. With OrphanedOnly set, rows that already hold an IFS id are left alone;
     * otherwise they are posted again under their own id. wasEarTapRegister enables bonus-title
     * allocation over the subscription window whenever a post returns an end date.
     */
    public static boolean RegisterAllTransactions(Context context,
                                                  ArrayList<SharedPurchase> purchases,
                                                  boolean OrphanedOnly,
                                                  boolean wasEarTapRegister) {
        String thisTag = "RegisterAllTransactions";
        int numberOfPurchases = purchases.size();
        if (numberOfPurchases == 0) {
            addIfsLog(LOG_LEVEL.I, thisTag, "No purchases to register.");

            // Make sure a preferred IFS User ID exists; an empty string is returned if IFS doesn't create one
            getOrCreatePreferredIfsUser(context);
        } else {
            if (OrphanedOnly) {
                addIfsLog(LOG_LEVEL.I, thisTag, "Registering " + numberOfPurchases + " transactions (if orphaned)...");
            } else {
                addIfsLog(LOG_LEVEL.I, thisTag, "Registering " + numberOfPurchases + " transactions...");
            }
            // The preferred ID is read before the vote below, so orphans in this same call are
            // registered under the earlier (or newly created) ID rather than any new vote winner.
            // The value may be empty if creation failed.
            String preferredUuid = getOrCreatePreferredIfsUser(context);

            // Create entries for all new transactions
            CreateTransactionsForAllPurchases(context, purchases);

            for(int i = 0; i < numberOfPurchases; i++) {
                SharedPurchase purchase = purchases.get(i);

                String purchaseToken = purchase.getToken();
                Transaction t = OrmLiteTransactionDAO.getInstance()
                        .getTransaction(purchaseToken);

                // Tokens without any stored row are skipped silently.
                if (t != null) {
                    if (checkTransactionIsValid(t)) {
                        // It has id and token. It was transacted. Leave it.
                        if (OrphanedOnly) {
                            addIfsLog(LOG_LEVEL.D, thisTag, "- " + i + " Fine");
                        } else {
                            // Re-register with the transaction's own IFS ID
                            addIfsLog(LOG_LEVEL.D, thisTag, "- " + i + " Forcibly registering transaction with IFS...");
                            // Returns a non-null end date only for a subscription purchase whose
                            // response carried SubscriptionEndDate.
                            Long endDate = registerPurchaseWithIFS(context, purchase, t.getIFS_id());

                            // If we see success from the call
                            if (endDate != null && wasEarTapRegister) {
                                // Entitle titles from the purchase date to the end date
                                entitleWorldHistoriesTitlesForDates(purchase.getPurchaseDate(), endDate);
                            }
                        }
                    } else {
                        // Orphaned local record found, register with our shared IFS User ID
                        addIfsLog(LOG_LEVEL.D, thisTag, "- " + i + " Registering orphaned transaction with IFS...");
                        // The row exists but has no IFS id. Posting it under the preferred ID
                        // saves a second row linking the token to that ID, but only when the reply
                        // is a 200 and carries no subscription end date.
                        Long endDate = registerPurchaseWithIFS(context, purchase, preferredUuid);

                        // If we see success from the call
                        if (endDate != null && wasEarTapRegister) {
                            // Entitle titles from the purchase date to the end date
                            entitleWorldHistoriesTitlesForDates(purchase.getPurchaseDate(), endDate);
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns true only for a non-null transaction with a non-empty token and a non-empty IFS id.
     */
    private static boolean checkTransactionIsValid(Transaction transaction) {
        boolean no;
        if (transaction == null) {
            no = true;
        } else {
            no = (transaction.getTrans_token() == null) || transaction.getTrans_token().isEmpty();
        }
        // When the transaction is null, no is already true, so the || short-circuits before
        // getIFS_id is called on it.
        no = no || (transaction.getIFS_id() == null) || transaction.getIFS_id().isEmpty();
        return !no;
    }

    public static boolean queryInventoryWithIFS(Context context, boolean wasEarTapRegister) {
        String thisTag = "QueryInventoryWithIFS";
        addIfsLog(LOG_LEVEL.I, thisTag, "Query Inventory With IFS...");
        // Shared across all IDs: once any ID shows a current subscription window, the flag stays
        // true for the rest of the loop.
        boolean isSubbed = false;
        List<String> allIfsUserIds = IFSUserHelper.GetAllIfsIdsFromLocalDatabase();

        // No un-failed transactions with valid IFS id's
        if (allIfsUserIds.size() == 0) {
            addIfsLog(LOG_LEVEL.W, thisTag, "No transactions to parse to gather ID from...");
        } else {
            // Sorting fixes the order in which IDs are queried and logged from run to run.
            Collections.sort(allIfsUserIds);

            String mag_id = String.valueOf(context.getResources().getInteger(R.integer.app_node_id));

            // Check the IFS details of each known IFS user ID
            for(String thisId : allIfsUserIds) {
                addIfsLog(LOG_LEVEL.I, thisTag, "=== Checking IFS details for user ID: '" + thisId + "' ===");
                JsonObject data = GetIfsUserDetails(context, thisId, mag_id);

                // If a feed did not 'fail', then it succeeded, parse it accordingly
                if (data != null) {
                    // JsonHelper returns null when the key is missing or not an array, which takes
                    // the "was null" branch below.
                    JsonArray allowedIssueIds = JsonHelper.getArrayOrNullFromJSONObject(data, FEED_ISSUE_ID_KEY);
                    if (allowedIssueIds != null && allowedIssueIds.size() > 0) {
                        int count = allowedIssueIds.size();
                        addIfsLog(LOG_LEVEL.I, thisTag, "Allowed Issue IDs: " + count);
                        for(int i = 0; i < count; i++) {
                            addIfsLog(LOG_LEVEL.D, thisTag,
                                    "- Allowed Issue " + i + ": " + allowedIssueIds.get(i));
                        }

                        // Set any found issues to bought
                        registerPurchasesWithIssueIdList(context, allowedIssueIds);

                    } else {
                        addIfsLog(LOG_LEVEL.I, thisTag, "Allowed Issue IDs was null");
                    }

                    // We try and update the subscriber state with one of these IDs even if
                    // there is no Allowed Issue Id array. This will make things simpler for now
                    try {
                        String subStartStr = JsonHelper
                                .getStringOrNullFromJSONObject(data, FEED_LAST_SUB_START);
                        String subEndStr = JsonHelper
                                .getStringOrNullFromJSONObject(data, FEED_LAST_SUB_END);
                        addIfsLog(LOG_LEVEL.D, thisTag, "Last subscription details: " + subStartStr + " to " + subEndStr);

                        if (subStartStr != null && subEndStr != null) {
                            // The quoted 'Z' is matched as literal text, not as a zone, so without
                            // a time zone set on the format the timestamps are read in the
                            // device's default time zone. A malformed string throws
                            // ParseException, which skips only this ID's subscription check.
                            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                            Date subStartDate = format.parse(subStartStr);
                            Date currentTime = new Date();
                            Date subEndDate = format.parse(subEndStr);

                            // Both bounds are exclusive: the device must be strictly after the
                            // start and strictly before the end to count as subscribed.
                            if (currentTime.after(subStartDate) && currentTime.before((subEndDate))) {
                                isSubbed = true;
                            }

                            // Bonus titles are allocated over the whole window even when it has
                            // already ended.
                            if (wasEarTapRegister) {
                                try {
                                    entitleWorldHistoriesTitlesForDates(subStartDate.getTime(), subEndDate.getTime());
                                } catch (NumberFormatException nfe) {
                                    Log.e(TAG, "Number format exception: " + nfe.toString());
                                }
                            }
                            addIfsLog(LOG_LEVEL.I, thisTag, "Is Subscriber: " + isSubbed);
                            addIfsLog(LOG_LEVEL.D, thisTag, "- Start: " + subStartStr);
                            addIfsLog(LOG_LEVEL.D, thisTag, "- End: " + subEndStr);
                        }
                    } catch (ParseException e) {
                        addIfsLog(LOG_LEVEL.E, thisTag, "Parse exception");
                    }
                }
            }

            addIfsLog(LOG_LEVEL.I, thisTag, "=== Finished checking IFS details ===");
            addIfsLog(LOG_LEVEL.I, thisTag, "Updating subscriber status to " + isSubbed);
            // Reached only when at least one ID exists; with no IDs, the subscribed flag keeps its
            // previous value.
            StoreUtilities.setSubscribed(isSubbed);

            // Check the issue statuses
            List<Issue> allIssues = OrmLiteIssueDAO.getInstance().getAllIssues(false);
            addIfsLog(LOG_LEVEL.I, thisTag, "== List of purchased issues: ==");
            // Only logs issues already marked bought; nothing is changed here.
            for(int i = 0; i < allIssues.size(); i++) {
                Issue thisIssue = allIssues.get(i);
                if (thisIssue.isIssueBought()) {
                    addIfsLog(LOG_LEVEL.D, thisTag, "- ID '" + thisIssue.getIssueId() + "' Title: '" + thisIssue.getTitle() + "'");
                }
            }

            addIfsLog(LOG_LEVEL.I, thisTag, "== End of purchased issues ==");
        }

        // Always returns true, whatever the network outcome.
        return true;
    }

    /**
     *  Requests the content access details of an IFS user for this magazine
     *  (R.integer.app_node_id). If it is successful _200_, a JSON object is returned.
     *  This object should contain a list of Issue ID's and the last subscription dates.
     * @return returns the parsed JSON object, or null if there was an issue.
     *
     * Example output:
     * {"AllowedIssuesIds":[1,3]}
     */
    private static JsonObject GetIfsUserDetails(Context context,
                                           String userId,
                                           String magId) {
        String thisTag = "GetIfsUserDetails";
        // Builds rvs_url + "/api/ContentAccess/MergedFromAllSellers/{userId}/{magId}", inserting
        // both values into the path as given.
        String url = context.getString(R.string.rvs_url)
                + String.format("/%s/%s/%s", API_REQUEST_PURCHASES, userId, magId);
        HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);

        JsonObject jsonObj = null;

        HttpResponse response;
        try {
            response = client.execute(httpGet);

            StatusLine statusLine = response.getStatusLine();
            // Any status other than 200 leaves jsonObj null, so the caller skips this ID.
            if (statusLine.getStatusCode() != 200) {
                // Header code was not a success code
                addIfsLog(LOG_LEVEL.E, thisTag, "Non 200 status returned while requesting user details from IFS");
            } else {
                // Successful HTTP, parse into JSON
                HttpEntity httpEntity = response.getEntity();
                // The body stream is handed straight to JsonHelper, which decides how to parse it.
                InputStream is = httpEntity.getContent();
                JsonHelper jsonHelper = new JsonHelper();
                jsonObj = jsonHelper.createJSONObject(is);

                // Failed to parse JSON
                if (jsonObj == null) {
                    addIfsLog(LOG_LEVEL.E, thisTag, "JSON returned from IFS parsed as null");
                }
            }
        } catch (IOException e) {
            // A network failure also yields null rather than an exception.
            addIfsLog(LOG_LEVEL.E, thisTag, "IOException while requesting user details from IFS...");
        }

        return jsonObj;
    }

    /**
     * Tell IFS that a certain issue is now bought, so it's users can access it
     *
     * @return returns the server's subscription end date for a subscription purchase,
     * OR null for other purchases or if the registration failed.
     */
    public static Long registerPurchaseWithIFS(Context context, SharedPurchase purchase, String id) {
        String thisTag = "RegisterPurchaseWithIFS";
        addIfsLog(LOG_LEVEL.I, thisTag, "Registering purchase With IFS...");
        addIfsLog(LOG_LEVEL.D, thisTag, "- Purchase: '" + purchase.getSku() + "'");
        String url = context.getString(R.string.rvs_url)
                + "/" + API_SEND_RECEIPT;
        HttpClient client = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);

        // Create the JSON object to send with the request
        JsonObject rootObj = new JsonObject();
        // The request body carries UserId, MagazineId from the app_node_id resource, ProductId
        // (the SKU) and PurchaseToken, plus PurchaseDate below.
        rootObj.addProperty("UserId", id);
        rootObj.addProperty("MagazineId", context.getResources().getInteger(R.integer.app_node_id));
        rootObj.addProperty("ProductId", purchase.getSku());
        rootObj.addProperty("PurchaseToken", purchase.getToken());

        // format the date to yyyy/MM/ddTHH:mm:ss
        String dateString = new SimpleDateFormat("yyyy/MM/dd'T'HH:mm:ss", Locale.getDefault()).format(new Date(purchase.getPurchaseDate()));
        rootObj.addProperty("PurchaseDate", dateString);

        addIfsLog(LOG_LEVEL.D, thisTag, "Details: " + rootObj.toString());

        // Set the HTTP header info
        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-Type", "application/json");

        // A response that cannot be read, or whose JSON cannot be parsed, ends in null.
        try {

            httpPost.setEntity(new StringEntity(rootObj.toString()));

            HttpResponse response = client.execute(httpPost);

            StatusLine statusLine = response.getStatusLine();
            // On any status other than 200, no transaction is saved and null is returned.
            if (statusLine.getStatusCode() != 200) {
                // Header code was not a success code
                addIfsLog(LOG_LEVEL.E, thisTag, "Non 200 status returned while registering purchase with");
            } else {
                addIfsLog(LOG_LEVEL.D, thisTag, "Success: IFS HTTP Response: " + statusLine.getStatusCode());

                // Only subscription purchases have their response body read; getType() must not be
                // null here.
                if (purchase.getType().equals(PURCHASE_TYPE_SUBS)) {
                    HttpEntity responseEntity = response.getEntity();
                    String jsonResponse = EntityUtils.toString(responseEntity, "UTF-8");
                    JsonParser parser = new JsonParser();
                    JsonElement rootJson = parser.parse(jsonResponse);
                    JsonObject rootJsonObj = rootJson.isJsonObject() ? rootJson.getAsJsonObject() : null;
                    addIfsLog(LOG_LEVEL.D, thisTag, "IFS Response: " + rootJson);

                    if (rootJsonObj != null && rootJsonObj.has("SubscriptionEndDate")) {
                        // Successful response code
                        // So, try and get the end date, and return it
                        long subsEndDate = rootJsonObj.get("SubscriptionEndDate").getAsLong();
                        long currentTimestamp = System.currentTimeMillis();

                        // If the subscription has not ended yet, set ourself as subscribed
                        if (subsEndDate > currentTimestamp) {
                            // This only ever sets the flag to true; an end date in the past leaves
                            // the flag as it was.
                            StoreUtilities.setSubscribed(true);
                        }

                        // Returning here skips saveTransaction, so a subscription with an end date
                        // does not get a link row from this call.
                        return subsEndDate;
                    } else {
                        addIfsLog(LOG_LEVEL.E, thisTag, "Failed to register purchase: No subscription end date from IFS");
                    }
                }

                // Save a transaction linked with the IFS user for this purchase
                saveTransaction(id, purchase.getToken());
            }
        } catch(IOException e) {
            // Covers building the entity, executing the request and reading the body; all of these
            // end in null.
            addIfsLog(LOG_LEVEL.E, thisTag, "IOException: " + e.toString());
            e.printStackTrace();
        } catch(JsonParseException e) {
            // Thrown by parser.parse when the body is not valid JSON.
            addIfsLog(LOG_LEVEL.E, thisTag, "Failed to register purchase: " + e.toString());
        }

        return null;
    }

    /**
     * The DAO's result is only logged; callers carry on whether or not any issue was allocated.
     */
    private static void entitleWorldHistoriesTitlesForDates(long startDate, long endDate) {
        Log.w(TAG, "Attempting to entitle world histories titles between " + startDate + " and " + endDate);
        boolean success = OrmLiteIssueDAO.getInstance()
                .allocateBonusIssuesForDates(startDate, endDate);
        Log.d(TAG, "- Success: " + (success ? "true" : "false"));
    }

    /**
     * Always builds a new row; whether an existing row with the same token is replaced depends on
     * addTransaction.
     */
    private static void saveTransaction(String ifsId, String transToken) {
        Transaction transaction = new Transaction();
        transaction.setIFS_id(ifsId);
        transaction.setTrans_token(transToken);
        OrmLiteTransactionDAO.getInstance().addTransaction(transaction);
    }

    private static void registerPurchasesWithIssueIdList(final Context context,
                                                         JsonArray allowedIssueIds) {
        String thisTag = "RegisterPurchaseWithIssueList";
        // allowedIssueIds is dereferenced before the null check below, so it must not be null; the
        // only caller passes a non-empty array.
        addIfsLog(LOG_LEVEL.I, thisTag, "Registering purchase: " + allowedIssueIds.toString());
        if (allowedIssueIds != null && allowedIssueIds.size() != 0) {
            // Loop through the issue list, check item by item, matching IFS to Mag Store
            for(final JsonElement element : allowedIssueIds) {
                // Each element must be a number; getAsLong is applied to every entry and used as
                // the local issue ID.
                addIfsLog(LOG_LEVEL.D, thisTag, "Setting issue to bought: " + element.getAsLong());
                // See if we have an issue with this ID
                final Issue issue = OrmLiteIssueDAO.getInstance().getIssue(element.getAsLong());
                if (issue == null) {
                    addIfsLog(LOG_LEVEL.E, thisTag, "Issue was null...");
                } else {
                    // Found matching issue
                    Log.w(TAG, "- Setting " + issue.getTitle() + " to bought (issue ID was in allowed issue IDs)");
                    // The change is made in memory first. The UI refresh is posted to the main
                    // thread, which requires context to be a MainActivity, and the database save
                    // happens afterwards on this thread, so the refresh may run before the row is
                    // stored.
                    issue.setIssueBought(true);
                    ((MainActivity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ((MainActivity) context).allIssuesFragment.updatePriceForIssue(issue);
                        }
                    });
                    addIfsLog(LOG_LEVEL.D, thisTag, "- Issue set as bought: " + issue.getIssueId());
                    // Issue IDs that are not found locally are only logged; every found issue is
                    // persisted here.
                    OrmLiteIssueDAO.getInstance().saveIssueToDB(issue);
                }
            }
        } else {
            addIfsLog(LOG_LEVEL.W, thisTag, "Zero or null allowed issue IDs");
        }
    }
}
