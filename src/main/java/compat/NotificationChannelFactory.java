package compat;

import android.app.NotificationChannel;

/** NotificationChannel exists only from API 26: callers reach this only there. */
public abstract class NotificationChannelFactory {

    public static NotificationChannel create(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
