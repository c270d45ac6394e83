// Stand-in for a Firebase Messaging internal (not served): makes Play services this app's
// notification delegate, or stops that.
package delegate;

import android.app.NotificationManager;

public final class NotificationDelegateCompat {
    private NotificationDelegateCompat() {
    }

    public static void setProxyDelegate(NotificationManager manager) {
        manager.setNotificationDelegate("com.google.android.gms");
    }

    public static void clearProxyDelegate(NotificationManager manager) {
        manager.setNotificationDelegate(null);
    }
}
