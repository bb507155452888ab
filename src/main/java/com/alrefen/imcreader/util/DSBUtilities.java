package com.alrefen.imcreader.util;

import android.util.Log;

import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.purchasing.StoreUtilities;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Static client for the DSB subscription API. The username and token are kept in preferences
 * through OrmLitePreferenceDAO. Failures are DSBExceptions whose codes are either HTTP statuses
 * (401, 404, 500, 503) or local codes (902–906, 999).
 */
public class DSBUtilities {

	public static String TAG = "IMCReader.DSB";

	// Hard-coded endpoints
	private static String DSB_SIGN_IN_ENDPOINT = "https://dsb-api.example/apps-subscriptions-fabricmobile-v1/signinwithcredentials";	
	private static String DSB_ENTITLED_ISSUES_ENDPOINT = "https://dsb-api.example/apps-subscriptions-fabricmobile-v1/entitlements";
	private static String DSB_RENEW_TOKEN_ENDPOINT = "https://dsb-api.example/apps-subscriptions-fabricmobile-v1/renewauthtoken";
	private static String DSB_SUBSCRIPTION_STATUS_ENDPOINT = "https://dsb-api.example/apps-subscriptions-fabricmobile-v1/checkuserissubscribed";
	public static String DSB_FORGOT_PASSWORD_ENDPOINT = "https://subscriptions.example/forgot-password?showaccount=n&showfooter=n&shownavigation=n&showsearch=n&showbasket=n";
	
	// ORM keys for DSB credentials
	private static String ORM_USERNAME = "dsbUsername"; 
	private static String ORM_TOKEN = "dsbToken";
	
	public static String TESTING_USERNAME = ""; 
	public static String TESTING_SESAME = "";

	
	// Connection timeout, in milliseconds
	private static final int CONNECTION_TIMEOUT_MILLISECONDS = 30000;			// 30 seconds
	
	
	//	
	// Public methods
	//
	
	public static ArrayList<String> restoreDsbPurchases() throws DSBException {
		if (!hasDsbToken()) {
			throw new DSBException("No stored token", DSBException.NO_STORED_TOKEN); 
		}
		
		ArrayList<String> issuesRestored = new ArrayList<String>();		
		ArrayList<String> entitledSKUs;
		try {
			entitledSKUs = getEntitlements();
		} catch (DSBException dse) {
			// If the API returns a 401, the token may have expired; try to renew it and retry
			int errCode = dse.GetErrorCode();
			// A 401 triggers one token renewal. renewToken stores the new token, so the recursive
			// call picks it up. If renewal yields an empty token, an empty list is returned rather
			// than an exception.
			if (errCode == DSBException.EXPIRED_TOKEN) {
				String newToken = renewToken();
				if (newToken != null && !newToken.isEmpty()) {
					issuesRestored = restoreDsbPurchases();
				}
				return issuesRestored;
			}
			throw dse;
		}

		// With nothing entitled, StoreUtilities is never called.
		if (entitledSKUs.size() == 0) {
			Log.i(TAG, "No entitled SKUs from DSB");
			return issuesRestored;
		}

		// Handle a "false" response from the server
		if (entitledSKUs.size() == 1 && entitledSKUs.get(0).equals("false")) {
			// Reported as 503 so callers treat it like the other server-side failures.
			Log.w(TAG, "DSB Returned false, this is a high load-based error");
			throw new DSBException("Server error", DSBException.SERVER_ERROR); 
		}

		Log.i(TAG, "Entitled Issue SKUs: ");
		for (String thisSKU : entitledSKUs) {
			Log.i(TAG, "- " + thisSKU);
		}

		issuesRestored = StoreUtilities.entitleUserToIssues(entitledSKUs);

		Log.i(TAG, "Redeemed Issues: ");
		for (String thisIssue : issuesRestored) {
			Log.i(TAG, "- " + thisIssue);
		}
		
		return issuesRestored;

	}
	
	
	/**
	 * Authenticate a user with their email and password.
	 * @param email
	 * @param password
	 * @return authentication token if successful; will return gracefully (with blank string) if signIn fails
	 * @throws DSBException if the request fails
	 */
	public static String authenticateWithEmail(String email, String password) throws DSBException {
		// The returned token is empty, not an exception, when the response has no readable
		// authToken. The username is still stored alongside that empty token.
		String uuid = SystemUtilities.getAndroidId();
		String appId = SystemUtilities.getAppId();
		String appVersion = SystemUtilities.getAppVersion();
		
		String token = signInWithCredentials(appId, appVersion, uuid, email, password);
		return token;
	}

	/**
	 * A quick way to check if we have a stored DSB token.
	 * @return true if there is a stored token (but not whether it's valid), false if there is not
	 */
	public static boolean hasDsbToken() {
		String thisToken = getDsbToken();
		if (thisToken != null && !thisToken.isEmpty()) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Clear stored DSB credentials.
	 */
	public static void clearCredentials() {
		// Credentials are overwritten with empty strings, not deleted. hasDsbToken treats an empty
		// token as absent.
		storeDsbCredentials("", "");
	}

	
	/**
	 * Get the entitlements for a user, using the stored token.
	 * @return List of product SKUs the user has a subscription to
	 * @throws DSBException if the request fails
	 */
	public static ArrayList<String> getEntitlements() throws DSBException {

		// Check stored token
		String token;
		token = getDsbToken();
		if (token == null || token.isEmpty()) {
			throw new DSBException("No stored token", DSBException.NO_STORED_TOKEN); 
		}
				
		// The token and ids are concatenated into the query string without URL encoding.
		String endpoint = DSB_ENTITLED_ISSUES_ENDPOINT + "?uuid=" + SystemUtilities.getAndroidId() + "&appId=" + SystemUtilities.getAppId() + "&authToken=" + token;		
		// The body is fixed. Only the query string identifies the user.
		String credentialString = "<folios><folio></folio></folios>";
		String result = postData(endpoint, credentialString);

		// postData returns an empty string after a non-specific I/O error, so empty is reported as
		// 503.
		if (result.equals("")) {
			throw new DSBException("Empty string returned from server", DSBException.SERVER_ERROR);
		}
		  
		ArrayList<String> entitledSKUs = extractEntitlementsFromJson(result);
		// The subscription result is discarded, but its exceptions still propagate. A 401 there
		// may renew and store a new token.
		checkDsbSubscription();
	
		return entitledSKUs;
	}

	
	
	/**
	 * Check the subscription of the user currently authenticated.
	 * @return true if the user has an active susbcription; false if not
	 */
	public static boolean checkDsbSubscription() throws DSBException {
		Log.i(TAG, "Checking DSB Subscription status...");
		
		// Check stored token
		String token;
		token = getDsbToken();
		if (token == null || token.isEmpty()) {
			throw new DSBException("No stored token", DSBException.NO_STORED_TOKEN); 
		}

		// Build GET string
		String endpoint = DSB_SUBSCRIPTION_STATUS_ENDPOINT + "?uuid=" + SystemUtilities.getAndroidId() + "&appId=" + SystemUtilities.getAppId() + "&authToken=" + token;
		String result;
		
		try {
			boolean returnErrorsAs404s = true; // Read the body of a 404 response as the result instead of throwing
			// For this endpoint, a 404 body is parsed like a success body. Without a "subscribed"
			// boolean it reads as not subscribed.
			result = getData(endpoint, returnErrorsAs404s);
		} catch (DSBException dse) {
			// If the API returns a 401, the token may have expired; try to renew it and retry
			int errCode = dse.GetErrorCode();
			// This mirrors the 401 handling in restoreDsbPurchases. One renewal is followed by a
			// retry, and false is returned if renewal yields no token.
			if (errCode == DSBException.EXPIRED_TOKEN) {
				String newToken = renewToken();
				if (newToken != null && !newToken.isEmpty()) {
					return checkDsbSubscription();
				}
				return false;
			}
			throw dse;
		}
		
		if (result.equals("")) {
			throw new DSBException("Empty string returned from server", DSBException.SERVER_ERROR);
		}
		
		boolean userSubscriptionStatus = extractSubscribedStatusFromJson(result);
		Log.i(TAG, "- User subscription status: " + userSubscriptionStatus);
		return userSubscriptionStatus;
	}
	
	
	/**
	 * Renew token, if necessary. This shouldn't usually be called by app, but is called by other methods if necessary.
	 * @return the new token
	 * @throws DSBException
	 */
	public static String renewToken() throws DSBException {
		
		String uuid = SystemUtilities.getAndroidId();
		String appId = SystemUtilities.getAppId();
		String appVersion = SystemUtilities.getAppVersion();
		String dsbUsername = getDsbUsername();
		String currentToken = getDsbToken();
		
		// The current token, not a password, is sent for renewal. The username is only re-stored
		// with the new token. Both are checked before any network call.
		if (dsbUsername == null || dsbUsername.isEmpty()) {
			throw new DSBException("No stored username", DSBException.NO_STORED_USERNAME); 
		}
		if (currentToken == null || currentToken.isEmpty()) {
			throw new DSBException("No stored token", DSBException.NO_STORED_TOKEN); 
		}
				
		String token = renewTokenWithCredentials(appId, appVersion, uuid, dsbUsername, currentToken);
		
		return token;
	}
	
	
	//
	// Private methods
	//
	
	/**
	 * Renew the DSB auth token using stored credentials. This should not be used to sign in with the user's username and password.
	 * @param appId
	 * @param appVersion
	 * @param uuid
	 * @param username
	 * @param existingToken
	 * @return the new token, which is then stored in prefs
	 * @throws DSBException
	 */
	private static String renewTokenWithCredentials(String appId, String appVersion, String uuid, String username, String existingToken) throws DSBException {


		// Build GET string and execute the GET!
		String endpoint = DSB_RENEW_TOKEN_ENDPOINT + "?uuid=" + uuid + "&appId=" + appId + "&appVersion=" + appVersion + "&authToken=" + existingToken;
		
		// With the flag off, a 404 is always thrown, as 404 or as 500 when the body carries
		// "fault".
		String result = getData(endpoint, false);
		String token = "";

		token = extractTokenFromJson(result);
		
		// This is stored even when empty. An unparseable response therefore clears the token, and
		// hasDsbToken becomes false.
		storeDsbCredentials(username, token);
		return token;
	}

	
	
	/**
	 * Sign in to DSB with a username and password, returning the token; this should not be used to renew a token.
	 * @param appId
	 * @param appVersion
	 * @param uuid
	 * @param dsbUsername
	 * @param dsbPassword
	 * @return the token, which is then stored in prefs
	 * @throws DSBException
	 */
	private static String signInWithCredentials(String appId, String appVersion, String uuid, String dsbUsername, String dsbPassword) throws DSBException {

		// Build post string and execute the POST!
		String endpoint = DSB_SIGN_IN_ENDPOINT + "?uuid=" + uuid + "&appId=" + appId + "&appVersion=" + appVersion.replace(" ", "-");
		// Spaces in the version are turned into hyphens for the query string, e.g. "2.1 beta"
		// becomes "2.1-beta". The body is {"credentials":{"emailAddress":…,"password":…}}.
		String credentialString;
		try {
			JSONObject credentials = new JSONObject();
			credentials.put("emailAddress", dsbUsername);
			credentials.put("password", dsbPassword);
			JSONObject outerObject = new JSONObject();
			outerObject.put("credentials", credentials);
			credentialString = outerObject.toString();
		} catch (JSONException e) {
			throw new DSBException("Malformed JSON", DSBException.MALFORMED_JSON_ERROR);
		}

		
		String result = postData(endpoint, credentialString);
		String token = "";

		token = extractTokenFromJson(result);
		
		// The username is stored even if the token came back empty.
		storeDsbCredentials(dsbUsername, token);
		return token;
	}	
	
	/**
	 * Perform a GET request and return the response body.
	 * @param endPoint URL to request
	 * @param handleErrorWithSuccessString if true, the body of a 404 response is returned instead of throwing
	 * @return the response body, or an empty string on an I/O error
	 * @throws DSBException if the server returns an error
	 */
	private static String getData(String endPoint, boolean handleErrorWithSuccessString) throws DSBException {
		// Each call builds its own client with a 30 s connect timeout and a 30 s read timeout. Its
		// connection manager is shut down before returning.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT_MILLISECONDS);
		HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_TIMEOUT_MILLISECONDS);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpGet thisGet = new HttpGet(endPoint);


		String returnString = "";
		int statusCode = 500;
		
		try {
			Log.v(TAG, "Communicating (GET) with external API");
			HttpResponse thisResponse = httpclient.execute(thisGet);
			Log.v(TAG, "Received response from server");
			statusCode = thisResponse.getStatusLine().getStatusCode();

			// Only 200 counts as success. Any other status, including other 2xx codes, ends in an
			// exception.
			switch(statusCode) {
				case 200:
					HttpEntity resultEntity = thisResponse.getEntity();
					returnString = EntityUtils.toString(resultEntity, "UTF-8");
					break;

				case 401:
					throw new DSBException("Unauthorised. Code " + statusCode + " returned from the server.", DSBException.UNAUTHORISED);
		
				case 404:
					// Lets checkDsbSubscription read a 404 body as a normal answer.
					if (handleErrorWithSuccessString) {
						HttpEntity errorEntity = thisResponse.getEntity();
						returnString = EntityUtils.toString(errorEntity, "UTF-8");
					} else {
						String errorResponse = EntityUtils.toString(thisResponse.getEntity(), "UTF-8");
						try {
							JSONObject thisErrorResponse = new JSONObject(errorResponse);
							// A JSON 404 body with "fault" is a server fault (500), not a missing
							// user. A non-JSON or fault-free body falls through to the 404.
							if (thisErrorResponse.has("fault")) {
								throw new DSBException("404 returned from server, with fault of: " + errorResponse, 500);
							}
						} catch (JSONException je) {
							Log.v(TAG, "JSONException handling 404 response: " + errorResponse);
						}
						throw new DSBException("No such user (Code 404).", DSBException.UNAUTHORISED_NO_SUCH_USER);
					}
					break;
				
				default:
					throw new DSBException("Unknown error from server: " + statusCode + ".", DSBException.UNKNOWN_ERROR);
			}

		} catch (SocketTimeoutException ste) {
			throw new DSBException("Server timeout", DSBException.SERVER_ERROR);
		} catch (ClientProtocolException e) {
			throw new DSBException("ClientProtocolException", DSBException.CONNECTION_ERROR);
		} catch (UnknownHostException e) {
			throw new DSBException("UnknownHostException", DSBException.NO_CONNECTION);
		} catch (IOException e) {
			// Any other I/O error is logged and an empty string is returned. Callers either map
			// that to 503 or parse it into an empty token.
			e.printStackTrace();
		}
		
		httpclient.getConnectionManager().shutdown();
		return returnString;
	}

	
	/**
	 * Perform a POST request with the given body and return the response body. POST keeps password info out of the URL.
	 * @return the response body, or an empty string on an I/O error
	 * @throws DSBException if the server returns an error
	 */
	private static String postData(String endPoint, String jsonString) throws DSBException {
		StringEntity entity;
		try {
			entity = new StringEntity(jsonString);
		} catch (UnsupportedEncodingException e) {
			// Local code 902 marks a body that could not be encoded.
			throw new DSBException("UnsupportedEncodingException", DSBException.ENCODING_ERROR); 
		}
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT_MILLISECONDS);
		HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_TIMEOUT_MILLISECONDS);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost thisPost = new HttpPost(endPoint);
		
		thisPost.setEntity(entity);
		thisPost.setHeader("Content-Type", "application/json");
	   
		String returnString = "";
		int statusCode = 500;
		
		try {
			Log.v(TAG, "Communicating (POST) with external API");
			HttpResponse thisResponse = httpclient.execute(thisPost);
			Log.v(TAG, "Received response from server");
			statusCode = thisResponse.getStatusLine().getStatusCode();

			switch(statusCode) {
				case 200:
					HttpEntity resultEntity = thisResponse.getEntity();
					returnString = EntityUtils.toString(resultEntity, "UTF-8");
					break;

				case 401:
					throw new DSBException("Code " + statusCode + " returned from the server.", DSBException.UNAUTHORISED);
		
				// Unlike getData, there is no option to return the 404 body. A 404 always throws.
				case 404:
					String messageFromServer = EntityUtils.toString(thisResponse.getEntity(), "UTF-8");
					JSONObject thisObject;
		        	try {
		        		thisObject = new JSONObject(messageFromServer);
		        		if (thisObject.has("fault")) {
		        			throw new DSBException("404 returned from server, with fault of: " + messageFromServer, 500);
		        		}
		        	} catch (JSONException je) {
		        		// Not JSON; fall through to the normal end-user-facing error
		        		Log.v(TAG, "JSONException handling 404 response: " + messageFromServer);
		        	}

		        	throw new DSBException("No such user (Code 404).", DSBException.UNAUTHORISED_NO_SUCH_USER);
		        	
				default:
					throw new DSBException("Unknown error from server: " + statusCode + ".", DSBException.UNKNOWN_ERROR);
			}

		} catch (SocketTimeoutException ste) {
			throw new DSBException("Server timeout", DSBException.SERVER_ERROR);
		} catch (ClientProtocolException e) {
			throw new DSBException("ClientProtocolException", DSBException.CONNECTION_ERROR);
		} catch (UnknownHostException e) {
			throw new DSBException("UnknownHostException", DSBException.NO_CONNECTION);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		httpclient.getConnectionManager().shutdown();
		return returnString;
	}
	
	
	/**
	 * Never throws. It returns an empty string when the response is not JSON or lacks a string
	 * "authToken".
	 */
	private static String extractTokenFromJson(String response) {
		String token = "";
		JSONObject thisObject;
		try {
			thisObject = new JSONObject(response);
			token = thisObject.getString("authToken");
		} catch (JSONException e) {
    		Log.e(TAG, "Error extracting token from JSON");
    		Log.e(TAG, "- Response: " + response);
    	}
		return token;
	}
	
	
	private static String extractTokenFromXml(String result) {
		Log.i(TAG, "Extracting Token...");
		
		String token = "";
		
		try {   
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput( new StringReader ( result ) );
			int eventType = xpp.getEventType();
			String xmlValueName = "";
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					xmlValueName = xpp.getName();
				} else if(eventType == XmlPullParser.END_TAG) {
					xmlValueName = "";
				} else if(eventType == XmlPullParser.TEXT) {
					// We're on the authToken tag, name is as per result
					if (xmlValueName.equals("authToken")) {
						token = xpp.getText();
					}
				}
				eventType = xpp.next();
			}
	
		} catch (XmlPullParserException e) { 
			Log.e(TAG, "XmlPullParserException: " + e.toString());
			e.printStackTrace(); 
		} catch (IOException e) {
			Log.e(TAG, "IOException: " + e.toString());
			e.printStackTrace();
		}
		
		Log.i(TAG, "Extracted token");
		return token;
	}
	
	/**
	 * Any parse failure reads as not subscribed, so callers cannot tell it apart from a genuine
	 * false.
	 */
	private static boolean extractSubscribedStatusFromJson(String response) {
		boolean subscribed = false;
		JSONObject thisObject;
		try {
			thisObject = new JSONObject(response);
			subscribed = thisObject.getBoolean("subscribed");
		} catch (JSONException e) {
    		Log.e(TAG, "Error extracting subscribed status from JSON");
    		Log.e(TAG, "- Response: " + response);
		}
		return subscribed;
	}

	
	/**
	 * Merges plain entitlements with those of every promotion, keeping first-seen order without
	 * duplicates. For example, entitlements ["A","B"] plus a promotion with ["B","C"] give
	 * ["A","B","C"]. On a JSON error, whatever was collected so far is returned. A missing
	 * "promotions" object therefore still yields the plain entitlements.
	 */
	private static ArrayList<String> extractEntitlementsFromJson(String result) {
		ArrayList<String> entitledSKUs = new ArrayList<String>();
		try {
   		 JSONObject responseAsJson = new JSONObject(result);
   		 
   		 // Entitlements
   		 JSONArray entitlementsJson = responseAsJson.getJSONArray("entitlements");
   		 int numberOfEntitlements = entitlementsJson.length();
   		 Log.i(TAG, "= Normal entitlements (" + numberOfEntitlements + "):");
   		 for (int i = 0; i < numberOfEntitlements; i++) {
   			 String thisSKU = entitlementsJson.getString(i);
   			 if (!entitledSKUs.contains(thisSKU)) {
   				 entitledSKUs.add(thisSKU);
   			 }
   		 }
   		 
   		 // Promotions
   		 JSONObject promotionsJson = responseAsJson.getJSONObject("promotions");
   		 JSONArray promotionNames = promotionsJson.names();
   		 // names() is null when there are no promotions
   		 int numberOfPromoNames = promotionNames == null ? 0 : promotionNames.length();
   		 for (int i = 0; i < numberOfPromoNames; i++) {
   			 String thisPromoName = promotionNames.getString(i);
   			 JSONObject thisPromotion = promotionsJson.getJSONObject(thisPromoName);
   			 JSONObject thisPromotionActions = thisPromotion.getJSONObject("actions");
   			 JSONArray thisPromotionEntitlements = thisPromotionActions.getJSONArray("entitlements");
   			 int numberOfThisPromotionEntitlements = thisPromotionEntitlements.length();
   			 Log.i(TAG, "= Promotion '" + thisPromoName + "' (" + numberOfThisPromotionEntitlements + "):");
   	   		 for (int j = 0; j < numberOfThisPromotionEntitlements; j++) {
   	   			 String thisSKU = thisPromotionEntitlements.getString(j);
   	   			 if (!entitledSKUs.contains(thisSKU)) {
   	   				 entitledSKUs.add(thisSKU);
   	   			 }
   	   		 }
   		 }

		} catch (JSONException e) {
    		Log.e(TAG, "Error extracting entitlements from JSON");
    		Log.e(TAG, "- Response: " + result);
    	}
		return entitledSKUs;
	}
	
	/**
	 * Always writes both keys together, so the stored token belongs to the stored username.
	 */
	private static void storeDsbCredentials(String username, String token) {
		OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue(ORM_USERNAME, username);
		OrmLitePreferenceDAO.getInstance().insertPrefsFieldStringValue(ORM_TOKEN, token);
	}
	
	public static String getDsbUsername() {
		return OrmLitePreferenceDAO.getInstance().prefsFieldStringValue(ORM_USERNAME);
	}
	private static String getDsbToken() {
		return OrmLitePreferenceDAO.getInstance().prefsFieldStringValue(ORM_TOKEN);
	}
	
}
