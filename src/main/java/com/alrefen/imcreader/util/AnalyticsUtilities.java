/*
 * Fans app analytics events out to several tracking libraries: Google Analytics through
 * EasyTracker, AppsFlyer, the Facebook app-events logger and Urban Airship push tags. The track*
 * methods are the entry points and call the per-library helpers. trackPurchase and
 * trackOpenIssueEvent reach all four libraries, while trackEvent and trackScreenView reach only
 * Google Analytics. Every method is static and keeps no state of its own, so callers need no setup
 * order beyond what the libraries themselves require.
 */
package com.alrefen.imcreader.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.urbanairship.UAirship;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The class co-ordinates the multiple analytics utilities; currently UA, AF, GA and FB
 * 
 *
 */
public class AnalyticsUtilities
{
	public static void trackAnalytic(Context context, String s)
	{
	}
	
	public static void trackEvent(Context context, String category, String action, String label, Long value, String screenName)
	{
		GASendEvent(context, category, action, label, value);
	}
	
	public static void trackScreenView(Context context, String screenName, String label)
	{
		GASendScreenView(context, screenName);		
	}
	
	public static void trackPurchase(Context context,final String price, final String purchaseType, final String inAppID, final String currencyCode)
	{
		Log.v("IMCReader","***CYC trackPurchase price " + price + " purchaseType " + purchaseType + " inAppID " + inAppID);
		
		// A purchase without a currency code reaches no tracker at all, because the method returns
		// before any library is called.
		if (currencyCode == null || currencyCode.isEmpty())
		{
			Log.v("IMCReader","***CYC trackPurchaseEvent - NOT TRACKED as currency code unavailable");
			return;
		}

		// Fixed at 1.0 and passed as the last Double argument of GASendPurchase below.
		final Double quantity = Double.valueOf("1");

		AFTrackPurchase(context, price, purchaseType, inAppID, currencyCode);
		FBTrackPurchase(context, price, purchaseType, inAppID, currencyCode);
		
		final Set<String> tags = new HashSet<String>();
		// purchaseType must be non-null here. For example, a "Subscription" with inAppID "annual"
		// sets the tags "4_Subscription" and "4_2_Subscription_term_annual", and any other type
		// gets the single-issue pair.
		if (purchaseType.equals("Subscription")) 	{
			tags.add("4_Subscription");
			tags.add("4_2_Subscription_term_" + inAppID);
		} else {
			tags.add("2_Purchase_single_issue");
			tags.add("2_1_Single_" + inAppID);
		}
		UAirship.shared().getPushManager().setTags(tags);
		
		// The price string is parsed with Double.valueOf for the order total, so a non-numeric
		// price throws NumberFormatException after the other trackers have already been called.
		// productName, transaction id and affiliation are passed as null, so GASendPurchase fills
		// in its defaults for them.
		GASendPurchase(context, null, inAppID, null, null, Double.valueOf(price), 0.0, 0.0, quantity, purchaseType, currencyCode);
	}
	
	public static void trackOpenIssueEvent(Context context, String issue, String issueId)
	{
		// AppsFlyer and Facebook receive issue as the content type and issueId as the content id,
		// while the Urban Airship tags use issue only.
		AFSendOpenEvent(context, issue, issueId);
		FBSendOpenEvent(context, issue, issueId);
		UASendOpenEvent(issue);

		// Send a screenView event to GA
		final String ANALYTIC_SCREEN_VIEW = "Reading Issue";
		GASendScreenView(context, ANALYTIC_SCREEN_VIEW);
	}
	
	public static void UASendOpenEvent(String issue)
	{
		// Set UA tags to notify UA that the issue has been read
		final Set<String> tags = new HashSet<String>();
		// The second tag carries the issue argument; for example, issue "42" gives
		// "3_1_Read_single_42".
		tags.add("3_Read_single");
		tags.add("3_1_Read_single_" + issue);
		UAirship.shared().getPushManager().setTags(tags);	
	}
	
	public static void AFTrackPurchase(Context context, String price, String purchaseType, String inAppID , String currencyCode)
	{
		final Map<String, Object> eventValue = new HashMap <String, Object> ();
        // Revenue is sent as the raw price string, unlike the Facebook path, which converts the
        // price to a number first.
        eventValue.put("af_revenue",  price);
        eventValue.put("af_content_type", purchaseType);
        eventValue.put("af_content_id",   inAppID);
        eventValue.put("af_currency",currencyCode);
        AppsFlyerLib.getInstance().trackEvent(context, "af_purchase", eventValue);
	}
	
	public static void FBTrackPurchase(Context context, String price, String purchaseType, String inAppID, String currencyCode)
	{
		final AppEventsLogger logger = AppEventsLogger.newLogger(context);
		final Bundle parameters = new Bundle();
		parameters.putString("fb_currency", currencyCode);
		parameters.putString("fb_content_type", purchaseType);
		parameters.putString("fb_content_id", inAppID);
		// The price string goes through SupportUtilities.getCurrencyAsBigDecimal before it is
		// logged as the event's numeric value.
		Double priceDouble = SupportUtilities.getCurrencyAsBigDecimal(context,price).doubleValue();
		logger.logEvent("fb_mobile_add_to_cart",priceDouble, parameters);
	}
	
	public static void FBSendOpenEvent(Context context, String contentType, String contentId)
	{
		final AppEventsLogger logger = AppEventsLogger.newLogger(context);
		final Bundle parameters = new Bundle();
		parameters.putString("fb_content_type", contentType);
		parameters.putString("fb_content_id", contentId);
		logger.logEvent("fb_mobile_content_view", parameters);
	}
	
	public static void AFSendOpenEvent(Context context, String contentType, String contentId)
	{
		final Map<String, Object> eventValue = new HashMap <String, Object> ();
        eventValue.put("af_content_type",contentType);
        eventValue.put("af_content_id",contentId);
        AppsFlyerLib.getInstance().trackEvent(context,"af_content_view", eventValue);          
	}
	
	public static void UASetTag(Context context, String tag)
	{
		final Set<String> tags = new HashSet<String>();
		// setTags receives a set holding only this tag, whereas UARemoveTag below starts from the
		// current tags.
		tags.add(tag);
		UAirship.shared().getPushManager().setTags(tags);
	}
		
	public static void UARemoveTag(Context context, String tag)
	{
		// The current tags are copied into a new HashSet, so removing one changes only the copy,
		// which is then written back whole.
		final Set<String> tags = new HashSet<String>(UAirship.shared().getPushManager().getTags());
		tags.remove(tag);
		UAirship.shared().getPushManager().setTags(tags);
	}
	
	public static void GASendEvent(Context context, String category, String action, String label, Long value)
	{
		final EasyTracker easyTracker = EasyTracker.getInstance(context);
		// When EasyTracker yields no instance, the event is only logged locally and dropped.
		if (easyTracker != null) 
		{
			easyTracker.send(MapBuilder.createEvent(category, action, label, value).build());
		}
		else
		{
			Log.v("IMCReader","***CYC - failed to send event to GA !!!");
		}
	}
	
	public static void GASendScreenView(Context context, String screenName)
	{
		final EasyTracker easyTracker = EasyTracker.getInstance(context);
		
		if (easyTracker != null) 
		{
			
			// The screen name is set on the tracker before the app view is sent, so the view is
			// reported under this name.
			easyTracker.set(Fields.SCREEN_NAME, screenName);
			easyTracker.send(MapBuilder.createAppView().build());
		}
		else
		{
			Log.v("IMCReader","***CYC failed to send screen view to GA !!!");
		}
	}
	
	/**
	 * Null and empty strings are handled alike for each text field. SKU falls back to "sku not
	 * set", productName falls back to the SKU or, without one, to "productName not set", transId
	 * falls back to a generated id, and affiliation falls back to "affiliation not set". For
	 * example, SKU "annual" with a null productName sends "annual" as the product name.
	 */
	public static void GASendPurchase(Context context,  
			                          String productName,           //productName 
			                          String SKU,                   //SKU 
			                          String transId, 			    //transactionId
			                          String affiliation,           //affiliation 
			                          Double orderRev,              // total
			                          Double tax,                    // tax
			                          Double shipping,               // shipping  
			                          Double price,                  // total net price per item
			                          String purchaseType,            // category       
			                          String currencyCode)            // currencyCode

	{		
	// Validate params
	    if (SKU != null && SKU.isEmpty())
	    {
	       SKU = "sku not set";
	    }
	    else if (SKU == null)
	    {
	       SKU = "sku not set";
	    
	    }
	    
	    if (productName != null && productName.isEmpty())
	    {
	    	// A caller SKU that equals the placeholder text also counts as missing here.
	    	if (SKU.equals("sku not set"))
	    		productName = "productName not set";
	    	else
	    		productName = SKU;
	    }
	    else if (productName == null)
	    {
	    	if (SKU.equals("sku not set"))
	    		productName = "productName not set";
	    	else
	    		productName = SKU;
	    }
	        
	    Random rand = new Random(); 
	    Date dt = new Date();
	    // randomSuffix is in 1..1000. With ts 123456789 and randomSuffix 7 the id is
	    // "123456789_7". Two calls in the same millisecond can still produce the same id.
	    int randomSuffix = rand.nextInt(1000) + 1;
	    long ts = dt.getTime();
	        
	    String generatedTrans = String.valueOf(ts) + "_" + String.valueOf(randomSuffix);
	        
	    if (transId != null && transId.isEmpty())
	    {
	    	transId = generatedTrans;
	    }
	    else if (transId == null)
	    {
	    	transId = generatedTrans;
	    }
	    if (affiliation != null && affiliation.isEmpty())
	    {
	    	affiliation = "affiliation not set";
	    }
	    else if (affiliation == null)
	    {
	    	affiliation = "affiliation not set";
	    }
	    
	    final EasyTracker easyTracker = EasyTracker.getInstance(context);
		if (easyTracker != null) 
		{
		
			// The transaction and its single item are sent as two hits sharing transId, which
			// links them; the item quantity is fixed at 1.
			easyTracker.send(MapBuilder
	            .createTransaction(transId,    // (String) Transaction ID .
	                    affiliation,   // (String) Affiliation, store name or code .
	                    orderRev,   // (Double) Total.
	                    tax,   // (Double) Tax.
	                    shipping,  // (Double) Shipping.
	                    currencyCode)         // (String) Currency code.
	            .build()
	        );
	        
	        // Send item.
			easyTracker.send(MapBuilder
	            .createItem(transId,     // (String) Transaction ID
	                    productName,    // (String) Product name.
	                    SKU,   // (String) Product SKU.
	                    purchaseType,  // (String) Category.
	                    price,        // (Double) Price per one product.
	                        1L,                     // (Long) Qty.
	                    currencyCode) // (String) Currency code.
	                    .build()
	        );
		}
		else
		{
			Log.v("IMCReader","***CYC failed to send purchase to GA !!!");	
		}
	}

}
