/*
 * Posts an incoming-call notification for one channel id and removes it again. show() and
 * showAsync() lead to render(), which picks a notification channel from the saved ring and vibrate
 * settings, builds open, accept and decline launch intents, and posts a call-style notification
 * with the caller's avatar. After posting, render() arms an alarm that sends a timeout broadcast
 * after RING_MS; cancel() removes both the notification and that alarm, matching them through the
 * same per-channel id and request code. show() logs errors instead of throwing them.
 */
package app.velvovia.push;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.graphics.drawable.IconCompat;

import java.util.Objects;

/**
 * Уведомление о входящем звонке: полноэкранное, с кнопками «принять» и «отклонить», со звуком и вибрацией по
 * настройкам и тайм-аутом через [RING_MS].
 *
 * <p>Ошибки показа [show] не бросает, а только пишет в лог.
 */
public final class CallNotifier {
    /**
     * Stored under EXTRA_ACTION on the launch intent and folded into its PendingIntent request
     * code.
     */
    public static final String ACTION_ACCEPT = "accept";
    public static final String ACTION_DECLINE = "decline";
    public static final String ACTION_OPEN = "open";
    /**
     * Used when ringing and vibration are both on; the other three ids cover the remaining
     * combinations, because Android fixes a channel's sound and vibration once it exists, so a
     * settings change has to switch ids.
     */
    public static final String CHANNEL = "incoming_call";
    private static final String CH_NO_VIBRATE = "incoming_call_ring";
    private static final String CH_SILENT = "incoming_call_silent";
    private static final String CH_VIBRATE_ONLY = "incoming_call_vibrate";
    public static final String EXTRA_ACTION = "voxa_call_action";
    public static final String EXTRA_CHANNEL = "voxa_call_channel_id";
    public static final String EXTRA_FROM_AVATAR = "voxa_call_from_avatar";
    public static final String EXTRA_FROM_ID = "voxa_call_from_id";
    public static final String EXTRA_FROM_NAME = "voxa_call_from_name";
    public static final String EXTRA_NOTIFICATION = "voxa_call_notification";
    public static final long RING_MS = 45000L;
    private static final String TAG = "VoxaPush";
    public static final Companion Companion = new Companion();
    /**
     * Vibration pattern of no delay, 1000 ms on, 1000 ms off; set on the channel from Android O
     * and on the notification below it.
     */
    private static final long[] VIBRATION = {0L, 1000L, 1000L};

    /**
     * Application context, taken in the constructor so the notifier does not keep an activity
     * alive.
     */
    private final Context ctx;

    public CallNotifier(Context context) {
        Context applicationContext = context.getApplicationContext();
        this.ctx = applicationContext;
    }

    /** Выбирает канал по настройкам звука и вибрации и при необходимости создаёт его. */
    private final String ensureChannel() {
        SharedPreferences sharedPreferences = this.ctx.getSharedPreferences("voxa-notify", Context.MODE_PRIVATE);
        boolean ring = sharedPreferences.getBoolean("call_ring", true);
        boolean vibrate = sharedPreferences.getBoolean("call_vibrate", true);
        String channel;
        // With the defaults both flags are true and CHANNEL is chosen; with call_ring true and
        // call_vibrate false the id is CH_NO_VIBRATE.
        if (ring && vibrate) {
            channel = CHANNEL;
        } else if (ring) {
            channel = CH_NO_VIBRATE;
        } else if (vibrate) {
            channel = CH_VIBRATE_ONLY;
        } else {
            channel = CH_SILENT;
        }
        // Below API 26 no channel is created, and the id only tells render() which sound and
        // vibration to set on the notification itself.
        if (Build.VERSION.SDK_INT >= 26) {
            Object systemService = this.ctx.getSystemService("notification");
            NotificationManager manager = systemService instanceof NotificationManager ? (NotificationManager) systemService : null;
            if (manager != null) {
                String name;
                switch (channel) {
                    case CH_NO_VIBRATE:
                        name = "Звонки без вибрации";
                        break;
                    case CH_VIBRATE_ONLY:
                        name = "Звонки без мелодии";
                        break;
                    case CHANNEL:
                        name = "Звонки";
                        break;
                    default:
                        name = "Звонки без звука";
                        break;
                }
                // Sound and vibration are configured only here, when the channel is first created,
                // since later calls cannot change them.
                if (manager.getNotificationChannel(channel) == null) {
                    NotificationSupport.prepare();
                    NotificationChannel notificationChannel = NotificationSupport.create(channel, name);
                    NotificationSupport.applyBaseSettings(notificationChannel);
                    if (ring) {
                        notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                    } else {
                        NotificationSupport.clearSound(notificationChannel);
                    }
                    notificationChannel.enableVibration(vibrate);
                    if (vibrate) {
                        notificationChannel.setVibrationPattern(VIBRATION);
                    }
                    NotificationSupport.applyCallSettings(notificationChannel);
                    NotificationSupport.applyDisplaySettings(notificationChannel);
                    manager.createNotificationChannel(notificationChannel);
                    return channel;
                }
                // Существующий канал только переименовываем, если название устарело.
                CharSequence existingName = manager.getNotificationChannel(channel).getName();
                // Re-creating an existing channel id updates only its name and description, so
                // this keeps the title current without touching sound or vibration.
                if (!Objects.equals(existingName != null ? existingName.toString() : null, name)) {
                    NotificationSupport.prepare();
                    manager.createNotificationChannel(NotificationSupport.create(channel, name));
                }
            }
        }
        return channel;
    }

    /**
     * Builds the PendingIntent that opens the app's launch activity with the call data and the
     * chosen action as extras; returns null when the package has no launch intent.
     */
    private final PendingIntent launch(String channelId, String fromId, String fromName, String fromAvatar,
            String action, int notificationId) {
        Intent launchIntent = this.ctx.getPackageManager().getLaunchIntentForPackage(this.ctx.getPackageName());
        if (launchIntent != null) {
            // A running activity receives the intent instead of a new copy.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launchIntent.putExtra(EXTRA_CHANNEL, channelId);
            launchIntent.putExtra(EXTRA_FROM_ID, fromId);
            launchIntent.putExtra(EXTRA_FROM_NAME, fromName);
            launchIntent.putExtra(EXTRA_FROM_AVATAR, fromAvatar);
            launchIntent.putExtra(EXTRA_ACTION, action);
            launchIntent.putExtra(EXTRA_NOTIFICATION, notificationId);
            // The request code differs per action and channel, so the open, accept and decline
            // intents do not overwrite each other.
            return PendingIntent.getActivity(this.ctx, ("call:" + action + ":" + channelId).hashCode(), launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return null;
    }

    /**
     * Does the posting and lets any exception reach show(). It returns without posting when
     * notifications are disabled for the app or when any of the three launch intents cannot be
     * built.
     */
    private final void render(String channelId, String fromId, String fromName, String fromAvatar) {
        // The channel is prepared before the enabled check, so it exists even when posting is
        // skipped.
        String resolvedChannel = ensureChannel();
        NotificationManagerCompat poster = NotificationManagerCompat.from(this.ctx);
        if (!poster.areNotificationsEnabled()) {
            return;
        }
        // An empty name falls back to a fixed label, which then serves as both the title and the
        // Person name.
        String label = fromName.length() > 0 ? fromName : "Кто-то";
        // cancel() computes the same id, which is how it finds this notification.
        int id = Companion.idOf(channelId);
        PendingIntent openIntent = launch(channelId, fromId, fromName, fromAvatar, ACTION_OPEN, id);
        if (openIntent == null) {
            return;
        }
        PendingIntent acceptIntent = launch(channelId, fromId, fromName, fromAvatar, ACTION_ACCEPT, id);
        if (acceptIntent == null) {
            return;
        }
        PendingIntent declineIntent = launch(channelId, fromId, fromName, fromAvatar, ACTION_DECLINE, id);
        if (declineIntent == null) {
            return;
        }
        MessageNotifier avatarNotifier = new MessageNotifier(this.ctx);
        Bitmap bitmap = avatarNotifier.avatar(fromAvatar, fromId, label, true);
        IconCompat icon = IconCompat.createWithBitmap(bitmap);
        Person caller = new Person.Builder()
                .setName(label)
                .setIcon(icon)
                .setUri(null)
                .setKey(fromId)
                .setBot(false)
                .setImportant(true)
                .build();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.ctx, resolvedChannel);
        int smallIconRes = avatarNotifier.smallIcon();
        builder.setSmallIcon(smallIconRes);
        builder.setContentTitle(label);
        builder.setContentText("Входящий звонок");
        // CallStyle takes decline before accept and adds the matching buttons; both buttons, the
        // tap and the full-screen intent open the same activity and differ only in EXTRA_ACTION.
        builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declineIntent, acceptIntent));
        builder.setLargeIcon(bitmap);
        builder.setCategory("call");
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Ongoing, and without auto-cancel the notification stays after a tap; FLAG_HIGH_PRIORITY
        // is set on the built notification below.
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        // From Android O the system removes the notification after RING_MS; the alarm set in
        // scheduleTimeout() covers the same span.
        builder.setTimeoutAfter(RING_MS);
        builder.setContentIntent(openIntent);
        // The open intent doubles as the full-screen intent, shown over the lock screen when the
        // system allows it; false leaves the high-priority hint off.
        builder.setFullScreenIntent(openIntent, false);
        Number accentColor = avatarNotifier.accentColor();
        if (accentColor != null) {
            builder.setColor(accentColor.intValue());
        }

        // До Android O звук и вибрация задаются на самом уведомлении, а не на канале.
        if (Build.VERSION.SDK_INT < 26) {
            // CHANNEL means ring and vibrate, so it passes both checks, while CH_SILENT passes
            // neither.
            if (Objects.equals(resolvedChannel, CHANNEL) || Objects.equals(resolvedChannel, CH_NO_VIBRATE)) {
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                // Legacy devices play it at ring volume.
                builder.setSound(soundUri, AudioManager.STREAM_RING);
            }
            if (Objects.equals(resolvedChannel, CHANNEL) || Objects.equals(resolvedChannel, CH_VIBRATE_ONLY)) {
                long[] vibration = VIBRATION;
                builder.setVibrate(vibration);
            }
        }

        Notification notification = builder.build();
        // The sound repeats until the user responds or the notification is cancelled.
        notification.flags |= Notification.FLAG_INSISTENT;
        notification.flags |= Notification.FLAG_HIGH_PRIORITY;
        // Posting under an id already in use replaces the earlier notification for that channel.
        poster.notify(id, notification);

        // The timeout alarm is armed only after notify returns, so a skipped or failed post leaves
        // no alarm behind.
        scheduleTimeout(channelId);
        // From API 34 the full-screen permission can be withheld; the notification still posts,
        // and the missing permission is only logged.
        if (Build.VERSION.SDK_INT >= 34) {
            Object systemService = this.ctx.getSystemService("notification");
            NotificationManager nm = systemService instanceof NotificationManager ? (NotificationManager) systemService : null;
            if (nm != null && !nm.canUseFullScreenIntent()) {
                Log.i("VoxaPush", "полноэкранные уведомления запрещены: звонок покажется всплывающим, а не поверх замка");
            }
        }
    }

    /**
     * Schedules the CALL_TIMEOUT broadcast RING_MS from now; an alarm already set for this channel
     * is replaced because its PendingIntent matches. Failures are logged, not thrown.
     */
    private final void scheduleTimeout(String channelId) {
        Object systemService = this.ctx.getSystemService("alarm");
        AlarmManager alarmManager = systemService instanceof AlarmManager ? (AlarmManager) systemService : null;
        if (alarmManager == null) {
            return;
        }
        try {
            // For example, at 1000000 ms since boot the alarm is due at 1045000 ms.
            long fireAtMs = SystemClock.elapsedRealtime() + RING_MS;
            // Elapsed realtime, so device sleep or a clock change does not shift the timeout; it may
            // fire while the device idles.
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, fireAtMs, timeout(channelId));
        } catch (Throwable e) {
            Log.w("VoxaPush", "будильник таймаута звонка не заведён", e);
        }
    }

    /**
     * Builds the broadcast to NotificationDismissReceiver; its request code and intent depend only
     * on channelId, so scheduleTimeout() and cancel() get matching PendingIntents.
     */
    private final PendingIntent timeout(String channelId) {
        Intent intent = new Intent(this.ctx, NotificationDismissReceiver.class).setAction("app.velvovia.push.CALL_TIMEOUT")
                .putExtra(EXTRA_CHANNEL, channelId);
        PendingIntent broadcast = PendingIntent.getBroadcast(this.ctx, ("call-timeout:" + channelId).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return broadcast;
    }

    /**
     * Removes the notification and its pending timeout alarm for the channel; when neither exists,
     * both calls have nothing to remove.
     */
    public final void cancel(String channelId) {
        NotificationManagerCompat.from(this.ctx).cancel(Companion.idOf(channelId));
        Object systemService = this.ctx.getSystemService("alarm");
        AlarmManager alarmManager = systemService instanceof AlarmManager ? (AlarmManager) systemService : null;
        if (alarmManager != null) {
            alarmManager.cancel(timeout(channelId));
        }
    }

    /**
     * Synchronous entry point: render() runs on the calling thread, and any Throwable, including
     * the one a null caller name causes, is logged and swallowed.
     */
    public final void show(String channelId, String fromId, String fromName, String fromAvatar) {
        try {
            render(channelId, fromId, fromName, fromAvatar);
        } catch (Throwable e) {
            Log.w("VoxaPush", "уведомление о звонке не показано", e);
        }
    }

    /**
     * Returns as soon as a new daemon thread named voxa-push-call starts with a DeferredAction
     * holding these arguments; being a daemon, the thread does not hold up JVM shutdown.
     */
    public final void showAsync(String channelId, String fromId, String fromName, String fromAvatar) {
        Thread thread = new Thread(new DeferredAction(this, channelId, fromId, fromName, fromAvatar), "voxa-push-call");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Static bridge that calls show() on the given notifier, so its errors are logged as in a
     * direct call.
     */
    static void showFromThread(CallNotifier notifier, String channelId, String fromId, String fromName, String fromAvatar) {
        notifier.show(channelId, fromId, fromName, fromAvatar);
    }

    public static final class Companion {
        /**
         * Delegates to MessageNotifier.Companion.callIdOf, so call notification ids follow that
         * class's scheme.
         */
        public final int idOf(String channelId) {
            return MessageNotifier.Companion.callIdOf(channelId);
        }

        private Companion() {}
    }
}
