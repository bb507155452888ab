// Stand-in for Urban Airship (com.urbanairship.push.notifications): how push notifications look
// (small icon, accent colour); kept for the push manager, no notification is posted.
package com.urbanairship.push.notifications;

import android.content.Context;

public class DefaultNotificationFactory {
    private final Context context;
    private int smallIconId;
    private int color;

    public DefaultNotificationFactory(Context context) {
        this.context = context;
    }

    public void setSmallIconId(int smallIconId) {
        this.smallIconId = smallIconId;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
