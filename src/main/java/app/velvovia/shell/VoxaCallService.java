/*
 * Foreground service for an ongoing call. An ACTION_START intent builds a CallStyle notification
 * and calls startForeground with the microphone type. The mute and hang-up buttons send service
 * PendingIntents back here, which post "mute" or "hangup" on CallBridge; hang-up also stops the
 * service. The static live field, set in onCreate and cleared in onDestroy, lets Companion.update
 * re-post the notification without an intent. The static startedAt keeps the chronometer base
 * across those re-posts.
 */
package app.velvovia.shell;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import app.velvovia.push.NotificationSupport;

import java.util.Objects;

/**
 * Foreground service owning the ongoing-call notification. Its mute and
 * hang-up action buttons land here and are forwarded through
 * {@link CallBridge}.
 */
public final class VoxaCallService extends Service {
    public static final String CHANNEL = "call";
    /**
     * One id is used for startForeground and for cancel, so every re-post replaces the same
     * notification.
     */
    public static final int NOTIFICATION_ID = 4201;

    public static final String ACTION_START = "app.velvovia.shell.CALL_START";
    public static final String ACTION_MUTE = "app.velvovia.shell.CALL_MUTE";
    public static final String ACTION_HANGUP = "app.velvovia.shell.CALL_HANGUP";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_MUTED = "muted";
    /**
     * Set to true on the launcher intent built by openIntent.
     */
    public static final String EXTRA_OPEN = "voxa_call_open";

    /** Start time — stable across update re-posts so the Chronometer
     * keeps ticking. 0 while no call notification is up. */
    private static long startedAt;

    /** The live instance for update posts; null when the service is down. */
    private static volatile VoxaCallService live;

    /** Set once startForeground succeeded. */
    private volatile boolean foreground;

    public static final Companion Companion = new Companion();

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is driven only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        live = this;
    }

    @Override
    public void onDestroy() {
        // Clearing startedAt here makes the next call's chronometer start from its own start time.
        live = null;
        startedAt = 0;
        foreground = false;
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        // Cancels explicitly as well, in case the notification outlived the foreground state.
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A null action is mapped to "" because a switch on a null String throws; it then falls to
        // default and stops.
        switch (intent.getAction() == null ? "" : intent.getAction()) {
            case ACTION_START:
                String text = intent.getStringExtra(EXTRA_TEXT);
                boolean shown = show(
                        text == null ? "" : text,
                        intent.getBooleanExtra(EXTRA_MUTED, false));
                // If this show fails after an earlier one succeeded, the service stays up with the
                // previous notification.
                if (!shown && !foreground) {
                    // Nothing was shown and the service never went foreground.
                    stopSelf();
                }
                break;
            case ACTION_MUTE:
                // The notification is not rebuilt here; the mute label changes only when update is
                // called with the new state.
                CallBridge.INSTANCE.post("mute");
                // Stay up.
                break;
            case ACTION_HANGUP:
                CallBridge.INSTANCE.post("hangup");
                stop();
                break;
            default:
                stopSelf();
        }
        return START_NOT_STICKY;
    }

    /** Tears the call notification down when the app's task is removed. */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stop();
        super.onTaskRemoved(rootIntent);
    }

    private void stop() {
        // STOP_FOREGROUND_REMOVE drops the notification; stopSelf then leads to onDestroy, which
        // repeats the cleanup.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /** Posts/updates, and goes foreground on first use. Returns false
     * when building or posting the notification failed. */
    private boolean show(String text, boolean muted) {
        // On API 26+ the channel has to exist before the notification is posted.
        ensureChannel();
        try {
            Notification n = build(text, muted);
            // From Android 10 on startForeground takes a service type: microphone.
            int type = Build.VERSION.SDK_INT >= 29
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    : 0;
            // Runs on every show, not only the first, and the repeat calls with the same id
            // replace the notification.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, n, type);
            foreground = true;
            return true;
        } catch (Throwable ignored) {
            // Refused; report failure to the caller.
            return false;
        }
    }

    private Notification build(String text, boolean muted) {
        // Resources are looked up by name at runtime; 0 means not found and is handled by the
        // fallbacks below.
        int smallRes = getResources().getIdentifier(
                "ic_stat_voxa", "drawable", getPackageName());
        int color = getResources().getIdentifier(
                "voxa_accent", "color", getPackageName());
        // Empty text is replaced by a fixed caption, which serves as both the title and the Person
        // name.
        if (text.length() <= 0) {
            text = "Разговор";
        }

        Person person = new Person.Builder()
                .setName(text)
                .setIcon(null)
                .setUri(null)
                .setKey(null)
                .setBot(false)
                .setImportant(true)
                .build();
        // Set on the first show only. For example, a call started at T and updated 30 s later
        // still passes T to setWhen, so the chronometer reads 0:30.
        if (startedAt == 0) {
            startedAt = System.currentTimeMillis();
        }

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL);
        b.setSmallIcon(smallRes != 0 ? smallRes : android.R.drawable.stat_notify_chat);
        b.setContentTitle(text);
        b.setContentText("Разговор идёт");
        // Request codes 2 and 1, together with different actions, keep the hang-up and mute
        // PendingIntents apart.
        PendingIntent hangUp = serviceIntent(ACTION_HANGUP, 2);
        // If this throws, the exception is caught in show, which then returns false.
        Objects.requireNonNull(hangUp, "hangUpIntent is required");
        b.setStyle(NotificationCompat.CallStyle.forOngoingCall(person, hangUp));
        b.setUsesChronometer(true);
        b.setWhen(startedAt);
        b.setShowWhen(true);
        b.setOngoing(true);
        // Keeps update re-posts from alerting again.
        b.setOnlyAlertOnce(true);
        b.setCategory("call");
        b.setVisibility(Notification.VISIBILITY_PUBLIC);
        b.setLocalOnly(true);
        // openIntent returns null when the package has no launch intent, and the notification then
        // has no tap action.
        b.setContentIntent(openIntent());

        // Both branches add the same mute action and differ only in icon. While muted, the label
        // offers to turn the microphone back on.
        if (smallRes == 0) {
            b.addAction(android.R.drawable.stat_notify_chat,
                    muted ? "Включить микрофон" : "Выключить микрофон",
                    serviceIntent(ACTION_MUTE, 1));
        } else {
            b.addAction(smallRes,
                    muted ? "Включить микрофон" : "Выключить микрофон",
                    serviceIntent(ACTION_MUTE, 1));
        }

        if (color != 0) {
            b.setColor(ContextCompat.getColor(this, color));
        }
        return b.build();
    }

    /** Creates the call channel on API 26+ when it does not exist yet. */
    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        Object manager = getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationManager nm = manager instanceof NotificationManager
                ? (NotificationManager) manager
                : null;
        if (nm == null) {
            return;
        }
        // The channel is created only when absent, so an existing channel keeps its settings.
        if (NotificationSupport.getCallChannel(nm) == null) {
            NotificationSupport.prepare();
            NotificationChannel channel =
                    NotificationSupport.createCallChannel();
            NotificationSupport.setOngoingCallDescription(channel);
            NotificationSupport.configureLights(channel);
            NotificationSupport.disableVibration(channel);
            NotificationSupport.configureBadge(channel);
            nm.createNotificationChannel(channel);
        }
    }

    private PendingIntent openIntent() {
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open == null) {
            return null;
        }
        // SINGLE_TOP lets an activity already on top receive the intent instead of a new instance
        // being started.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra(EXTRA_OPEN, true);
        return PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent serviceIntent(String action, int requestCode) {
        Intent i = new Intent(this, VoxaCallService.class).setAction(action);
        return PendingIntent.getService(this, requestCode, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** For Kotlin callers, which see the Companion class rather than the field. */
    public static boolean update(String text, boolean muted) {
        return Companion.update(text, muted);
    }

    public static final class Companion {
        private Companion() {}

        /**
         * True between onCreate and onDestroy.
         */
        public final boolean isLive() {
            return live != null;
        }

        /** Re-posts the notification with the new text/muted state.
         * Returns false when no instance is live. */
        public final boolean update(String text, boolean muted) {
            // Reads the volatile field once, so a concurrent onDestroy cannot null it between the
            // check and the call.
            VoxaCallService svc = live;
            if (svc == null) {
                return false;
            }
            return svc.show(text, muted);
        }
    }
}
