/*
 * Builds and looks up the app's notification channels by fixed string ids, and wraps several
 * platform calls that need a newer API level. The create methods only construct
 * NotificationChannel objects and none of them registers one. The setter methods each change one
 * property on a channel passed in. The get methods ask NotificationManager for whatever is already
 * registered under the matching id. Sound, vibration and lights must be set before a channel is
 * registered, because after that the platform ignores app changes to them.
 */
package app.velvovia.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.StrictMode;
import android.view.View;
import android.webkit.WebView;

/*
 * Helpers for the app's notification channels and a few newer platform calls.
 */
public abstract class NotificationSupport {
    public static NotificationChannel getPresenceChannel(NotificationManager notificationManager) {
        // Returns null until a channel with this id has been registered.
        return notificationManager.getNotificationChannel("presence");
    }

    public static NotificationChannel getAvailabilityChannel(NotificationManager notificationManager) {
        // Looks up a channel under a Google Play services id; nothing in this class creates it.
        return notificationManager.getNotificationChannel("com.google.android.gms.availability");
    }

    public static NotificationChannel getCallChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("call");
    }

    public static NotificationChannel getFallbackChannel(NotificationManager notificationManager) {
        // Uses the same id as createFcmFallbackChannel, so once that channel is registered this
        // finds it.
        return notificationManager.getNotificationChannel("fcm_fallback_notification_channel");
    }

    /**
     * Every call in this class needs API level 26 or later, so callers must check the SDK level
     * before using it.
     */
    public static NotificationChannel createPresenceChannel() {
        // At minimum importance the entry makes no sound and shows no status bar icon.
        return new NotificationChannel("presence", "\u041d\u0430 \u0441\u0432\u044f\u0437\u0438", NotificationManager.IMPORTANCE_MIN);
    }

    /**
     * Once a channel exists, the platform keeps its first importance, so changing it has no effect
     * on installs that already created it.
     */
    public static NotificationChannel createDmChannel() {
        return new NotificationChannel("dm", "\u041b\u0438\u0447\u043d\u044b\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel createCallChannel() {
        // At low importance the entry shows without sound, unlike the high-importance channel that
        // create builds.
        return new NotificationChannel("call", "\u0420\u0430\u0437\u0433\u043e\u0432\u043e\u0440", NotificationManager.IMPORTANCE_LOW);
    }

    public static void disableVibration(NotificationChannel notificationChannel) {
        notificationChannel.enableVibration(false);
    }

    public static void setOngoingCallDescription(NotificationChannel notificationChannel) {
        // Unlike most settings, a description can be changed after registration by registering the
        // channel again.
        notificationChannel.setDescription("\u0421\u0442\u0440\u043e\u043a\u0430 \u0432 \u0448\u0442\u043e\u0440\u043a\u0435, \u043f\u043e\u043a\u0430 \u0438\u0434\u0451\u0442 \u0440\u0430\u0437\u0433\u043e\u0432\u043e\u0440");
    }

    public static void setServiceChannelDescription(NotificationChannel notificationChannel) {
        notificationChannel.setDescription("\u041f\u043e\u043a\u0430 Voxa \u0437\u0430\u043a\u0440\u044b\u0442\u0430, \u044d\u0442\u0430 \u0441\u0442\u0440\u043e\u043a\u0430 \u0434\u0435\u0440\u0436\u0438\u0442 \u0441\u0432\u044f\u0437\u044c \u0440\u0430\u0434\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0439");
    }

    /**
     * The name comes from the caller. Default importance makes sound but does not peek onto the
     * screen.
     */
    public static NotificationChannel createFcmFallbackChannel(String name) {
        // The id must match the one getFallbackChannel looks up.
        return new NotificationChannel("fcm_fallback_notification_channel", name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void setColorMode(Configuration configuration, int colorMode) {
        configuration.colorMode = colorMode;
    }

    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder() {
        // The builder starts with a full, indefinite focus gain; the caller adds attributes and
        // builds it.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
    }

    public static void clipOutRect(Canvas canvas, RectF rect) {
        // Removes the rect from the current clip, so later drawing skips that area until the
        // canvas state is restored.
        canvas.clipOutRect(rect);
    }

    public static void requestAudioFocus(AudioManager audioManager, AudioFocusRequest audioFocusRequest) {
        audioManager.requestAudioFocus(audioFocusRequest);
    }

    public static void abandonAudioFocus(AudioManager audioManager, AudioFocusRequest audioFocusRequest) {
        // Pass the same AudioFocusRequest instance that was given to requestAudioFocus.
        audioManager.abandonAudioFocusRequest(audioFocusRequest);
    }

    public static void enableUnbufferedIoDetection(StrictMode.ThreadPolicy.Builder builder) {
        // Adds detection of unbuffered reads and writes to the policy being built; it has no
        // effect until that policy is set.
        builder.detectUnbufferedIo();
    }

    public static void setAutofillNotExcluded(WebView webView) {
        // Keeps autofill off for the WebView and all of its descendants.
        webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    public static void registerReceiverNotExported(VoxaSocketService voxaSocketService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        // With RECEIVER_NOT_EXPORTED, broadcasts from other apps are not delivered to this
        // receiver.
        voxaSocketService.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static NotificationChannel getChannel(NotificationManager notificationManager) {
        // Returns null until the updates channel built by newChannel is registered.
        return notificationManager.getNotificationChannel("updates");
    }

    public static NotificationChannel newChannel() {
        return new NotificationChannel("updates", "Обновления", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void configure(NotificationChannel notificationChannel) {
        notificationChannel.setDescription("Сообщает, что Voxa обновилась");
    }

    public static void configureLights(NotificationChannel notificationChannel) {
        notificationChannel.enableLights(false);
    }

    public static void configureBadge(NotificationChannel notificationChannel) {
        notificationChannel.setShowBadge(false);
    }

    /**
     * An incoming call pops up.
     */
    public static NotificationChannel create(String id, String name) {
        // The id and name come from the caller, so the same high-importance setup can serve more
        // than one channel id.
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void applyBaseSettings(NotificationChannel notificationChannel) {
        notificationChannel.enableLights(true);
    }

    public static void clearSound(NotificationChannel notificationChannel) {
        // A null sound with null attributes makes the channel silent.
        notificationChannel.setSound(null, null);
    }

    public static void applyCallSettings(NotificationChannel notificationChannel) {
        // Lets notifications on this channel interrupt the user while Do Not Disturb is on.
        notificationChannel.setBypassDnd(true);
    }

    /**
     * The caller shows on the lock screen.
     */
    public static void applyDisplaySettings(NotificationChannel notificationChannel) {
        // Public visibility shows the full content on a secure lock screen, not a redacted
        // version.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void prepare() {
    }
}
