/*
 * Runnable that carries one of two jobs, chosen by the constructor that built it, with Object
 * fields that run casts back. Mode 0 passes the plugin, WebView and flag to
 * VoxaShellPlugin.applyBarsLight. Mode 1 marks proxy notifications as initialized in the PushStore
 * preferences and then sets or drops Google Play services as notification delegate. On every path
 * it completes the TaskCompletionSource.
 */
package app.velvovia.shell;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.util.Log;
import android.webkit.WebView;

import store.PushStore;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class NotificationProxyTask implements Runnable {
    public final int mode;
    public final Object target;
    public final boolean flag;
    public final Object result;

    /**
     * The boolean parameter named mode is stored in flag, and the WebView is stored in result; the
     * mode field is fixed at 0.
     */
    public NotificationProxyTask(VoxaShellPlugin plugin, WebView webView, boolean mode) {
        this.mode = 0;
        this.target = plugin;
        this.result = webView;
        this.flag = mode;
    }

    public NotificationProxyTask(Context owner, boolean value, TaskCompletionSource<Void> task) {
        this.mode = 1;
        this.target = owner;
        this.flag = value;
        this.result = task;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
            	VoxaShellPlugin.applyBarsLight((VoxaShellPlugin) this.target, (WebView) this.result, this.flag);
            	break;
            }
            default: {
                Context context = (Context) this.target;
                @SuppressWarnings("unchecked")
                TaskCompletionSource<Void> task = (TaskCompletionSource<Void>) this.result;
                try {
                    configure: {
                        // Outside a binder call getCallingUid returns this process's own uid, so
                        // this check differs only while serving an IPC from another uid.
                        int callingUid = Binder.getCallingUid();
                        ApplicationInfo info = context.getApplicationInfo();
                        if (callingUid != info.uid) {
                            Log.e("FirebaseMessaging", "error configuring notification delegate for package " + context.getPackageName());
                            // Leaves the labeled block and skips the preference write and the
                            // delegate change; the task is still completed below.
                            break configure;
                        }
                        SharedPreferences sp = PushStore.preferences(context);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("proxy_notification_initialized", true);
                        editor.apply();
                        NotificationManager service = context.getSystemService(NotificationManager.class);
                        // True sets the delegate; false clears it only when Google Play services
                        // currently holds it, so any other delegate is left alone.
                        if (this.flag) {
                            service.setNotificationDelegate("com.google.android.gms");
                        } else if ("com.google.android.gms".equals(service.getNotificationDelegate())) {
                            service.setNotificationDelegate(null);
                        }
                    }
                }
                catch (Throwable throwable) {
                    // Completed before rethrowing so that a failure still releases anyone waiting
                    // on the task.
                    task.setResult(null);
                    throw throwable;
                }
                task.setResult(null);
            }
        }
    }
}
