// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android): the app-wide tracker,
// told when each activity starts and stops.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * The library's EasyTracker sends hits for each activity start and stop; this stub only counts and
 * logs them.
 */
public class EasyTracker extends Tracker {
    private static final String TAG = "GAv3";

    private static EasyTracker instance;

    private int activitiesStarted = 0;

    public static synchronized EasyTracker getInstance(Context ctx) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        activitiesStarted++;
        Log.i(TAG, "activityStart " + activity.getClass().getName() + " (" + activitiesStarted + " started)");
    }

    public void activityStop(Activity activity) {
        activitiesStarted--;
        Log.i(TAG, "activityStop " + activity.getClass().getName() + " (" + activitiesStarted + " started)");
    }
}
