/*
 * Broadcast receiver that posts one status notification naming the installed version and opening
 * the app's launch activity on tap. onReceive filters the action, switches to the application
 * context and calls show. show checks the user's notification setting, ensures the channel through
 * NotificationSupport, then builds and posts. Any exception on that path is logged as a warning.
 */
package app.velvovia.apkinstall;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.velvovia.push.NotificationSupport;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import kotlin.text.StringsKt;

/**
 * Показывает уведомление «Voxa обновлена» после ACTION_MY_PACKAGE_REPLACED.
 */
public final class UpdatedReceiver extends BroadcastReceiver {
    public static final Companion Companion = new Companion(null);

    private static final String TAG = "VoxaUpdated";

    /**
     * Channel id the builder posts under; on Android 8 and later the notification appears only if
     * a channel with this id exists.
     */
    public static final String CHANNEL = "updates";

    /**
     * A fixed id means a later update notification replaces an earlier one instead of stacking; it
     * is also the PendingIntent request code.
     */
    private static final int NOTIFICATION_ID = 4303;

    // Создаёт канал уведомлений (Android 8+), если его ещё нет.
    private final void ensureChannel(final Context ctx) {
        int sdk = Build.VERSION.SDK_INT;
        boolean supportsChannels = sdk >= 26;
        if (supportsChannels) {
            Object systemService = ctx.getSystemService("notification");
            // The instanceof check turns an unexpected service object into null, which skips
            // channel creation.
            NotificationManager notificationManager = (NotificationManager) (systemService instanceof NotificationManager ? systemService : null);
            // The channel is created only when getChannel returns null, so later updates reuse the
            // existing one.
            if (notificationManager != null && NotificationSupport.getChannel(notificationManager) == null) {
                NotificationSupport.prepare();
                NotificationChannel channel = NotificationSupport.newChannel();
                NotificationSupport.configure(channel);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private final void show(final Context ctx) {
        NotificationManagerCompat poster = NotificationManagerCompat.from(ctx);
        // With notifications disabled for the app, nothing is built or posted and no channel is
        // created.
        if (!poster.areNotificationsEnabled()) return;
        ensureChannel(ctx);
        String versionName = null;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Throwable ignored) {
        }
        // Null or blank names such as "" or "   " give the plain title; any other name is appended
        // after "до ".
        String title = (versionName == null || StringsKt.isBlank(versionName))
            ? "Voxa обновлена"
            : "Voxa обновлена до ".concat(versionName);
        PendingIntent pi = null;
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // getLaunchIntentForPackage returns null when the package has no launcher activity; the
        // notification then has no tap action.
        if (intent != null) {
            // NEW_TASK is needed because the activity is started from outside an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pi = PendingIntent.getActivity(ctx, NOTIFICATION_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // Ресурсы ищутся по имени; 0, если их нет.
        int smallIconId = ctx.getResources().getIdentifier("ic_stat_voxa", "drawable", ctx.getPackageName());
        int accentId = ctx.getResources().getIdentifier("voxa_accent", "color", ctx.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL);
        int small = smallIconId;
        // A notification needs a valid small icon, so a missing app drawable falls back to a
        // system one.
        if (smallIconId == 0) small = android.R.drawable.stat_sys_download_done;
        builder.setSmallIcon(small);
        builder.setContentTitle(title);
        builder.setContentText("Нажмите, чтобы открыть");
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setCategory("status");
        builder.setAutoCancel(true);
        // The color is set only when the resource exists, because getColor with id 0 would throw.
        if (accentId != 0) builder.setColor(ContextCompat.getColor(ctx, accentId));
        if (pi != null) builder.setContentIntent(pi);
        poster.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // A null intent or any other action returns without posting.
        if (!Intrinsics.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.MY_PACKAGE_REPLACED")) return;
        try {
            // The application context is passed on, so show does not rely on the receiver's
            // short-lived context.
            Context appCtx = ctx.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(appCtx, "getApplicationContext(...)");
            show(appCtx);
        } catch (Throwable e) {
            Log.w(TAG, "уведомление об обновлении не показано", e);
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
