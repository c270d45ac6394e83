/*
 * Static helpers that build the default notification channel and delete the messages channel.
 */
package app.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public abstract class NotificationChannels {
    public static NotificationChannel createDefaultChannel() {
        // The channel is only built here, and registering it with a manager is left to the caller.
        return new NotificationChannel("default", "Default", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void deleteMessagesChannel(NotificationManager manager) {
        manager.deleteNotificationChannel("messages");
    }
}
