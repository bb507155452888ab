/*
 * Fetches a JSON config feed over HTTP and records which external subscription service it names,
 * so other code can read that choice through the shared instance. refreshConfig calls readFeed,
 * reads subscriptions.service and maps it to an ExternalSubscriptionType, and
 * getExternalSubscriptionType returns the last value set. Until a refresh succeeds the value stays
 * UNDEFINED. Any service other than DSB clears stored DSB credentials.
 */
package com.alrefen.imcreader.util;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle behaviour relating to config stored on the IM cloud.
 *
 */
public class APSConfigurator {

    /**
     * UNDEFINED is only the starting value; refreshConfig sets one of the other three.
     */
    public enum ExternalSubscriptionType
    {
        DSB,
        NONE,
        OTHER,
        UNDEFINED
    }

    public static final String TAG = "IMCReader.APSConfig";
    private static final String CONFIG_URL = "https://config.example/live/apps/aps/common/config.json";
    private static final String STAGING_CONFIG_URL = "https://config.example/staging/apps/aps/common/config.json";

    /**
     * Eagerly created single instance whose field is the only state shared between refreshConfig
     * and getExternalSubscriptionType.
     */
    private static final APSConfigurator instance = new APSConfigurator();

    private ExternalSubscriptionType externalSubscriptionType = ExternalSubscriptionType.UNDEFINED;

    private APSConfigurator()
    {
    }

    public static APSConfigurator getInstance()
    {
        return instance;
    }

    public void refreshConfig() throws IOException, JSONException
    {
    	JSONObject configFeed = readFeed(CONFIG_URL);
        Log.i(TAG, "Refreshing external config...");

        // A missing subscriptions object or service key throws JSONException here, before the
        // switch, so the previous type is kept.
        String subscriptionsService = configFeed.getJSONObject("subscriptions").getString("service");

        switch (subscriptionsService) {
            case "dsb":
                externalSubscriptionType = ExternalSubscriptionType.DSB;
                Log.i(TAG, "Enabled subscription service: DSB");
                break;
            case "none":
            case "":
                // Every value other than "dsb" clears DSB credentials before the type changes, so
                // a service switched away from DSB leaves no stored credentials behind.
                DSBUtilities.clearCredentials();
                externalSubscriptionType = ExternalSubscriptionType.NONE;
                Log.i(TAG, "Enabled subscription service: None");
                break;
            default:
                DSBUtilities.clearCredentials();
                externalSubscriptionType = ExternalSubscriptionType.OTHER;
                Log.i(TAG, "Enabled subscription service: Other");
                break;

        }
    }

    public ExternalSubscriptionType getExternalSubscriptionType()
    {
        return externalSubscriptionType;
    }

    private static JSONObject readFeed(String url) throws IOException, JSONException {
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet req = new HttpGet(url);

        // Make the request
        HttpResponse resp = httpClient.execute(req);

        // Check the response status code
        int statusCode = resp.getStatusLine().getStatusCode();

        // Only 200 counts as success; any other code, including other 2xx codes, throws
        // IOException before the body is read.
        if(statusCode != 200) {
            throw new IOException("Status code not 200: " + statusCode);
        }


        // Fetch the response as a string.
        String resultBody = EntityUtils.toString(resp.getEntity(), "UTF-8");

        // Parse the string into a JSON object.
        return new JSONObject(resultBody);
    }
    
}
