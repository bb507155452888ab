/*
 * Sets up third-party services once when the app process starts. Facebook event logging comes
 * first, then AppsFlyer tracking, then Urban Airship push only when a boolean resource allows it.
 */
package com.alrefen.imcreader;

import android.app.Application;
import android.graphics.Color;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.urbanairship.UAirship;
import com.urbanairship.push.notifications.DefaultNotificationFactory;

public class ReaderApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Facebook configuration
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        // Debug output and app-event logging are switched on in every build, not just debuggable
        // ones.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

        // AppsFlyer: the events AnalyticsUtilities sends go out once the SDK is started with its dev key
        AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_dev_key), null, getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this);

        // Take off Urban Airship
        boolean enableUAcompile =  getResources().getBoolean(R.bool.urban_airship_enable);
        // The flag comes from resources, so it is fixed per build; when false, no Urban Airship
        // call is made.
        if (enableUAcompile) {
            try {
                UAirship.takeOff(this);
                // takeOff must run before shared() is used, so every push-manager call follows it.
                UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
                // The channel ID can still be null here, and it is only logged.
                String channelId = UAirship.shared().getPushManager().getChannelId();
                if (channelId != null) {
                    Log.v("IMCReader", "********** UA  channelId " + channelId);
                } else {
                    Log.v("IMCReader", "********** UA  channelId is null");
                }

                // Swaps in a notification factory that uses the app's small icon and a transparent
                // accent color.
                DefaultNotificationFactory notificationFactory = new DefaultNotificationFactory(getApplicationContext());
                notificationFactory.setSmallIconId(R.drawable.ic_notification);
                notificationFactory.setColor(Color.TRANSPARENT);
                UAirship.shared().getPushManager().setNotificationFactory(notificationFactory);
            } catch (Exception e) {
                Log.v("IMCReader", "********** UA - not working");
                e.printStackTrace();
            }
        } else {
            Log.v("IMCReader", "********** UA - Disabled by Compiler");
        }
    }
}
