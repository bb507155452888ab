package com.alrefen.imcreader.util;

import android.content.Context;
import android.util.Log;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.data.OrmLiteTransactionDAO;
import com.alrefen.imcreader.data.Transaction;
import com.alrefen.imcreader.purchasing.IFSSharedStoreUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Keeps the preferred IFS user in preferences and fetches users over blocking HTTP calls to
 * rvs_url. Android forbids network calls on the main thread.
 */
public class IFSUserHelper {

    public static final String TAG = "IMCReader.IFSuser";


    /**
     * Attempts to retrieve the 'preferred IFS user' as per the device's preference store
     * @return  a string object containing the preferred user (or null; if not found)
     */
    public static String GetPreferredIfsUser() {

        String ifsUser = null;
        // Callers below treat null and "" alike as "no preferred user".
        ifsUser = OrmLitePreferenceDAO.getInstance().prefsFieldStringValue("preferred_ifs_user");

        return ifsUser;
    }


    /**
     * Assigns the given IFS user ID to the 'preferred IFS user' within the device's preference store
     * @param ifsUser   the IFS user ID to set as preferred; should not be null
     */
    public static void SetPreferredIfsUser(String ifsUser) {
        OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue("preferred_ifs_user", ifsUser);
    }


    /**
     * Parses the set of Transaction objects within the local database to compile a list of IFS IDs (if any)
     * @return  the distinct, non-empty IFS IDs found
     */
    public static List<String> GetAllIfsIdsFromLocalDatabase() {

        // Keeps the first-seen order. contains is a linear scan, so the cost grows with the square
        // of the transaction count.
        List<String> ifsIds = new ArrayList<String>();
        String ifsIdFromTransaction = "";
        List<Transaction> transactions = OrmLiteTransactionDAO.getInstance().getAllTransactions();

        for (int i=0; i < transactions.size(); i++) {
            ifsIdFromTransaction = transactions.get(i).getIFS_id();
            if ((ifsIdFromTransaction != null) && (!ifsIdFromTransaction.isEmpty())) {
                if (!ifsIds.contains(ifsIdFromTransaction)) {
                    ifsIds.add(ifsIdFromTransaction);
                }
            }
        }

        return ifsIds;
    }


    /**
     * Checks if this device already has a 'preferred IFS user'.  If not, calls the IFS API to get a new user;
     * after successfully completing the API call, the new user is stored to the device preference store
     * as the preferred IFS user.
     * @param context   the context this method is called from; required for retrieving the RVS API URL from resources
     * @return          the resultant IFS anonymous user; or, null if an error occurred
     */
    public static String CreateNewIfsUser(Context context) {

        // An existing preferred user is returned without any network call.
        String androidIfsUser = GetPreferredIfsUser();

        if ((androidIfsUser == null) || (androidIfsUser.isEmpty())) {

            IFSSharedStoreUtilities.addIfsLog(IFSSharedStoreUtilities.LOG_LEVEL.W,
                    TAG,
                    "Creating new IFS user...");


            // [1] Call "RegisterAnonymousUser" IFS API method...

            Log.i(TAG, "Calling " + IFSUserHelper.API_REGISTER_USER);

            String rvsUrl = context.getString(R.string.rvs_url) + "/" + API_REGISTER_USER;
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost request = new HttpPost(rvsUrl);
            HttpResponse reply;
            StatusLine replyStatus;
            HttpEntity replyEntity;
            // Reset so that any failure below returns null rather than the empty preference value.
            androidIfsUser = null;  //clear local variable

            try {
                reply = httpclient.execute(request);
                replyStatus = reply.getStatusLine();
                // Only status 200 yields a user; any other status is logged and null is returned.
                if (replyStatus.getStatusCode() == 200) {

                    replyEntity = reply.getEntity();
                    androidIfsUser = EntityUtils.toString(replyEntity, "UTF-8");  //retrieve response body from IFS API call
                    // Strips every double quote, so a JSON string reply like "\"abc\"" becomes
                    // abc.
                    androidIfsUser = androidIfsUser.replace("\"", "");  //remove quotation marks from the IFS User reply
                }
                else {

                    String LOG_TAG = "CreateNewIfsUser";
                    IFSSharedStoreUtilities.addIfsLog(IFSSharedStoreUtilities.LOG_LEVEL.E,
                            LOG_TAG,
                            "Non 200 status returned while requesting a new IFS user ID");
                }
            }
            catch (IOException e1) {
                // Only IOException is caught; runtime exceptions from the client propagate to the
                // caller.
                Log.e(TAG, "IOException while registering new anonynmous user...");
                Log.e(TAG, "- e.toString(): " + e1.toString());
            }


            // [2] Check for valid IFS user; then set as the 'preferred user'...

            if ((androidIfsUser != null) && (!androidIfsUser.isEmpty())) {

                SetPreferredIfsUser(androidIfsUser);
            }

        }
        else {

            IFSSharedStoreUtilities.addIfsLog(IFSSharedStoreUtilities.LOG_LEVEL.V,
                    TAG,
                    "Caught new IFS user request; returning preferred user: " + androidIfsUser);
        }


        return androidIfsUser;
    }


    /**
     * Makes a call to the IFS method 'api/Purchase/GetUserIdForSellerReceipt' in order to retrieve an IFS user according to a given purchase token.
     * @param context           the context this method is called from; required for fetching the RVS endpoint from resources
     * @param purchaseToken     a valid purchase token from the active app store
     * @return                  the IFS user to bind to the given purchase token; or, null if an error occurred
     */
    public static String GetUserForReceiptFromIfs(Context context,
                                                  String purchaseToken) {

        // includes HTTP response handling


        // [1] Call "GetUserIdForSellerReceipt" IFS API method

        Log.i(TAG, "Calling " + IFSUserHelper.API_REQUEST_USER_VIA_SELLERDATA);

        String androidIfsUser = null;
        // The purchase token is sent as the sellerReceipt query parameter of a GET request.
        String rvsUrl = context.getString(R.string.rvs_url) + "/" + API_REQUEST_USER_VIA_SELLERDATA + "?sellerReceipt=" + purchaseToken;
        HttpClient httpclient;
        HttpGet request;
        HttpResponse reply;
        StatusLine replyStatus;
        HttpEntity replyEntity;

        // Client construction is inside the try, so an IOException anywhere here returns null.
        try {
            httpclient = new DefaultHttpClient();
            request = new HttpGet(rvsUrl);
            reply = httpclient.execute(request);
            replyStatus = reply.getStatusLine();
            replyEntity = reply.getEntity();

            if (replyStatus.getStatusCode() == 200) {
                androidIfsUser = EntityUtils.toString(replyEntity, "UTF-8");  //retrieve response body from IFS API call
                androidIfsUser = androidIfsUser.replace("\"", "");  //remove quotation marks from the IFS User reply
            }
            else {

                String LOG_TAG = "GetUserForReceiptFromIfs";
                IFSSharedStoreUtilities.addIfsLog(IFSSharedStoreUtilities.LOG_LEVEL.E,
                        LOG_TAG,
                        "Non 200 status returned while requesting user details for receipt from IFS");
            }
        }
        catch (IOException e1) {
            Log.e(TAG, "IOException while registering new anonynmous user...");
            Log.e(TAG, "- e.toString(): " + e1.toString());
        }

        // Unlike CreateNewIfsUser, the returned user is not stored as preferred.
        return androidIfsUser;
    }


    /**
     * IFS-related API methods...
     */

    public static final String API_REGISTER_USER                 = "api/Authentication/RegisterAnonymousUser";  //retrieves a new, anonymous IFS user
    /**
     * Endpoint paths are relative to rvs_url and joined with "/".
     */
    public static final String API_REQUEST_USER_VIA_SELLERDATA  = "api/Purchase/GetUserIdForSellerReceipt";    //if available, returns the IFS user for the given purchase receipt

}
