// Stand-in for Urban Airship (com.urbanairship.push): keeps the push settings the app gives it
// (notifications on/off, tags, notification factory). No channel is registered with a server, so
// the channel id stays null.
package com.urbanairship.push;

import android.util.Log;

import com.urbanairship.push.notifications.DefaultNotificationFactory;

import java.util.HashSet;
import java.util.Set;

public class PushManager {
    private static final String TAG = "UAirship";

    private boolean userNotificationsEnabled;
    private Set<String> tags = new HashSet<String>();
    private DefaultNotificationFactory notificationFactory;

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public String getChannelId() {
        return null;
    }

    public void setNotificationFactory(DefaultNotificationFactory factory) {
        notificationFactory = factory;
    }

    public Set<String> getTags() {
        return new HashSet<String>(tags);
    }

    public void setTags(Set<String> tags) {
        this.tags = new HashSet<String>(tags);
        Log.i(TAG, "tags " + this.tags);
    }
}
