/*
 * Fetches the issues feed as JSON, decides whether the stored data is out of date, and if so
 * refreshes it with four worker threads running in parallel: publication, issues, special issues
 * and interface data. Each worker builds its own JsonHelper and reads the same parsed feed object,
 * and doInBackground waits for the started workers before returning. The interface worker fetches
 * a second feed whose URL comes from the first. onPostExecute turns the boolean result into the
 * success or failure callback on the main thread.
 */
package com.alrefen.imcreader.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.callbacks.BasicCallbackInterface;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLitePreferenceDAO;
import com.alrefen.imcreader.util.JsonHelper;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadJsonTask extends AsyncTask<Object, Void, Boolean> {

    private static final String TAG = "IMCReader.DlJSON";
    private MainActivity activity;

    private BasicCallbackInterface basicCallbackInterface;

    public DownloadJsonTask(BasicCallbackInterface basicCallbackInterface) {
        Log.v("IMCReader", "<><> DownloadJsonTask.DownloadJsonTask(BasicCallbackInterface basicCallbackInterface)");
        this.basicCallbackInterface = basicCallbackInterface;
    }

    /**
     * params[0] must be the feed URL String and params[1] must exist, though it may be null. Only
     * a MainActivity there is kept.
     */
    @Override
    protected Boolean doInBackground(Object... params) {
        long timeThen = System.currentTimeMillis();
        Log.i(TAG, "Checking JSON files...");
        boolean returnBool = false;

        try {
            JsonHelper jsonHelper = new JsonHelper();
            final JsonObject issuesJson = getJsonFromUrl((String) params[0]);

            Log.i(TAG, "Checking to see if a refresh is needed...");
            long jsonTimestamp = jsonHelper.getLastModifiedTimestamp(issuesJson);
            // A missing or empty stored timestamp counts as 0, so on a first run any feed with a
            // positive timestamp forces a refresh.
            String databaseTimestampString = OrmLitePreferenceDAO.getInstance().prefsFieldStringValue("feed_last_modified");

            if (databaseTimestampString == null || databaseTimestampString.isEmpty()) {
                databaseTimestampString = "0";
            }

            long databaseTimestamp = Long.parseLong(databaseTimestampString);
            int numberOfIssues = OrmLiteIssueDAO.getInstance().getIssueCount();
            // A refresh is skipped only when the feed is not newer than the stored timestamp and
            // at least one issue is stored. E.g. feed 100, stored 200, 5 issues gives no update,
            // while the same with 0 issues gives an update, so an empty database is always
            // refilled.
            boolean issuesNeedsUpdate = !(jsonTimestamp <= databaseTimestamp && numberOfIssues != 0);

            Log.d(TAG, "- Issues JSON Timestamp: " + jsonTimestamp);
            Log.d(TAG, "- Is Database Timestamp: " + databaseTimestamp);
            Log.d(TAG, "- Number of issues: " + numberOfIssues);
            Log.d(TAG, "- Update needed: " + issuesNeedsUpdate);

            Log.i(TAG, "Initialising JSON reader threads...: " + issuesNeedsUpdate);

            // Create threads for each of the JSON sections.
            Thread publicationJsonThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long myTime = System.currentTimeMillis();
                    Log.i(TAG, "- Running publication JSON thread...");
                    JsonHelper myHelper = new JsonHelper();
                    myHelper.processPublicationJSON(issuesJson);
                    // Elapsed milliseconds are integer-divided by 1000, so a worker that finishes
                    // in under a second logs 0 seconds.
                    Log.i(TAG, "- Publication JSON thread finished. (Took "+((System.currentTimeMillis()-myTime)/1000)+" seconds.)");
                }
            });

            Thread issuesJsonThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long myTime = System.currentTimeMillis();
                    Log.i(TAG, "- Running issues JSON thread...");
                    JsonHelper myHelper = new JsonHelper();
                    myHelper.processIssuesJSON(issuesJson);
                    Log.i(TAG, "- Issues JSON thread finished. (Took "+((System.currentTimeMillis()-myTime)/1000)+" seconds.)");
                }
            });

            Thread specialIssuesJsonThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long myTime = System.currentTimeMillis();
                    Log.i(TAG, "- Running special issues JSON thread...");
                    JsonHelper myHelper = new JsonHelper();
                    myHelper.processSpecialIssuesJSON(issuesJson);
                    Log.i(TAG, "- Special issues JSON thread finished. (Took "+((System.currentTimeMillis()-myTime)/1000)+" seconds.)");
                }
            });

            Thread interfaceJsonThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long myTime = System.currentTimeMillis();
                    Log.i(TAG, "- Running interface JSON thread...");
                    JsonHelper myHelper = new JsonHelper();
                    // getInterfaceFeedUrl reads a second URL out of the main feed. With a null or
                    // empty URL this worker fetches nothing and only logs its time.
                    String interfaceFeedURL = myHelper.getInterfaceFeedUrl(issuesJson);
                    if (interfaceFeedURL != null && !interfaceFeedURL.isEmpty()) {
                        JsonObject interfaceJson = getJsonFromUrl(interfaceFeedURL);
                        myHelper.processInterfaceJSON(interfaceJson);
                    }
                    Log.i(TAG, "- Interface JSON thread finished. (Took "+((System.currentTimeMillis()-myTime)/1000)+" seconds.)");
                }
            });

            // The threads are built on every run but started only when a refresh is needed. The
            // joins hold doInBackground until each worker has ended, so the callback does not fire
            // during a refresh.
            if (issuesNeedsUpdate) {
                // Thread start
                publicationJsonThread.start();
                issuesJsonThread.start();
                specialIssuesJsonThread.start();
                interfaceJsonThread.start();

                // Thread join
                try {
                    publicationJsonThread.join();
                    issuesJsonThread.join();
                    specialIssuesJsonThread.join();
                    interfaceJsonThread.join();
                    Log.i(TAG, "Threads stopped successfully");
                } catch (InterruptedException e) {
                    // An interrupt while waiting is only logged. The remaining joins are skipped
                    // and the task still goes on to report true.
                    Log.e(TAG, "Joining threads fained");
                }
            }

            if (params[1] != null && params[1] instanceof MainActivity) {
                activity = (MainActivity) params[1];
            }

            // Reached whether or not a refresh ran, so true means the feed was read and compared,
            // not that data changed.
            returnBool = true;
        } catch (JsonSyntaxException e) {
            // Only JsonSyntaxException is caught here. It leaves returnBool false, which leads to
            // the failure callback.
            Log.e("IMCReader", "***Z JsonSyntaxException: " + e.toString());
            e.printStackTrace();
        }
        long timeNow = System.currentTimeMillis();
        Log.w(TAG, "JSON took " + (timeNow - timeThen) / 1000 + " seconds to process.");

        return returnBool;
    }

    /**
     * Runs a blocking GET on the calling thread and parses the body. An IOException on the request
     * is logged and yields null. The stream is closed after JsonHelper has parsed it.
     */
    private JsonObject getJsonFromUrl(String url) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        InputStream content = null;
        try {
            content = httpClient.execute(get).getEntity().getContent();
        } catch (IOException e) {
            Log.e(TAG, "IOException while trying to read JSON URL");
        }
        JsonObject tempJSON = null;
        if (content != null) {
            JsonHelper jsonHelper = new JsonHelper();
            tempJSON = jsonHelper.createJSONObject(content);
            try {
                content.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException while trying to close input stream..?");
            }
        }
        return tempJSON;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread after doInBackground, so the callbacks may touch the UI.
        Log.v("IMCReader", "<><> DownloadJsonTask.onPostExecute(Boolean success)");
        if (success) {
            basicCallbackInterface.postExecuteSuccessCallback();
        } else {
            basicCallbackInterface.postExecuteFailureCallback();
        }
    }
}
