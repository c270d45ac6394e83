package app.velvovia.apkinstall;

import notificationcompat.NotificationBuilderCompat;
import notificationcompat.NotificationPoster;
import notificationcompat.PermissionChecker;

import channelcompat.NotificationChannelHelper;

import contentcompat.ColorResolver;

import runtime.Checks;
import runtime.ConstructorMarker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import text.Strings;

import apicompat.PermissionHelper;

/**
 * Показывает уведомление «Voxa обновлена» после ACTION_MY_PACKAGE_REPLACED.
 */
public final class UpdatedReceiver extends BroadcastReceiver {
    public static final Companion Companion = new Companion(null);

    private static final String TAG = "VoxaUpdated";

    /**
     * Notifications are built against this channel id.
     */
    public static final String CHANNEL = "updates";

    private static final int NOTIFICATION_ID = 4303;

    // Создаёт канал уведомлений (Android 8+), если его ещё нет.
    private final void ensureChannel(final Context ctx) {
        int sdk = Build.VERSION.SDK_INT;
        boolean supportsChannels = sdk >= 26;
        // Channels only exist from API 26. Below that, nothing is created and the builder's
        // channel id is not used.
        if (supportsChannels) {
            Object systemService = ctx.getSystemService("notification");
            // A missing or unexpected service yields null, and channel creation is skipped.
            NotificationManager notificationManager = (NotificationManager) (systemService instanceof NotificationManager ? systemService : null);
            if (notificationManager != null && NotificationChannelHelper.getChannel(notificationManager) == null) {
                PermissionHelper.prepare();
                NotificationChannel channel = NotificationChannelHelper.newChannel();
                NotificationChannelHelper.configure(channel);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private final void show(final Context ctx) {
        NotificationPoster poster = new NotificationPoster(ctx);
        // Returns before creating the channel when the user has turned notifications off.
        if (!PermissionChecker.areNotificationsEnabled(poster.manager)) return;
        ensureChannel(ctx);
        String versionName = null;
        // Any failure here leaves versionName null, so the title omits the version.
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Throwable ignored) {
        }
        String title = (versionName == null || Strings.isBlank(versionName))
            ? "Voxa обновлена"
            : "Voxa обновлена до ".concat(versionName);
        // Stays null when the package has no launcher activity. The notification is then posted
        // with no tap action.
        PendingIntent pi = null;
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (intent != null) {
            intent.addFlags(268435456); // FLAG_ACTIVITY_NEW_TASK
            pi = PendingIntent.getActivity(ctx, 4303, intent, 201326592);
        }
        // Ресурсы ищутся по имени; 0, если их нет.
        int smallIconId = ctx.getResources().getIdentifier("ic_stat_voxa", "drawable", ctx.getPackageName());
        int accentId = ctx.getResources().getIdentifier("voxa_accent", "color", ctx.getPackageName());
        NotificationBuilderCompat builder = new NotificationBuilderCompat(ctx, CHANNEL);
        int small = smallIconId;
        // Without the app's own icon, the platform download-done icon is used, because a
        // notification needs a small icon.
        if (smallIconId == 0) small = android.R.drawable.stat_sys_download_done;
        builder.notification.icon = small;
        builder.contentTitle = NotificationBuilderCompat.limitText(title);
        builder.contentText = NotificationBuilderCompat.limitText("Нажмите, чтобы открыть");
        builder.priority = 0;
        builder.category = "status";
        builder.setFlag(16, true);
        // The accent colour is applied only when the resource exists.
        if (accentId != 0) builder.color = ColorResolver.getColor(ctx, accentId);
        if (pi != null) builder.contentIntent = pi;
        poster.post(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Checks.checkParameter("ctx", ctx);
        // Ignores every broadcast except the package-replaced action, including a null intent.
        if (!Checks.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.MY_PACKAGE_REPLACED")) return;
        try {
            // The application context is used so the notification does not depend on the
            // receiver's short-lived context.
            Context appCtx = ctx.getApplicationContext();
            Checks.checkExpression("getApplicationContext(...)", appCtx);
            show(appCtx);
        } catch (Throwable e) {
            Log.w(TAG, "уведомление об обновлении не показано", e);
        }
    }

    public static final class Companion {
        public Companion(ConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
