// Stand-in for Urban Airship (com.urbanairship): the push service's client. takeOff records the
// application and makes shared() available; nothing is sent to a server.
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {
    private static UAirship sharedAirship;

    private final Application application;
    private final PushManager pushManager = new PushManager();

    private UAirship(Application application) {
        this.application = application;
    }

    public static synchronized void takeOff(Application application) {
        if (sharedAirship == null) {
            sharedAirship = new UAirship(application);
        }
    }

    public static synchronized UAirship shared() {
        if (sharedAirship == null) {
            throw new IllegalStateException("UAirship.takeOff must be called before UAirship.shared()");
        }
        return sharedAirship;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
