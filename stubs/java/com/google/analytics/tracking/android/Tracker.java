// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android): a tracker keeps the
// parameters set on it and adds them to every hit it sends. Nothing goes to the network: each hit
// is written to the log.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "GAv3";

    private final Map<String, String> params = new HashMap<String, String>();

    public void set(String key, String value) {
        params.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(params);
        sent.putAll(hit);
        Log.i(TAG, "hit " + sent);
    }
}
