/*
 * Receives Firebase Cloud Messaging messages and turns them into notifications. Data-only messages
 * whose type is message, read or call are routed to MessageNotifier or CallNotifier. Everything
 * else, including any message with a notification payload, falls through to a generic notification
 * built from a title and a body. Data is read by fixed keys such as channel_id, and missing keys
 * become empty strings or defaults. A new token is not stored here; only a flag is set in the
 * voxa-push preferences, which also hold the socket URL and token read by
 * NotificationActionReceiver.
 */
package app.velvovia.push;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Принимает FCM-сообщения и превращает их в уведомления.
 */
public final class VoxaMessagingService extends FirebaseMessagingService {

    /** ID канала уведомлений для сообщений. */
    public static final String CHANNEL = "dm";

    public static final Companion Companion = new Companion();

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        // Typed routing applies only to data-only messages; a message carrying a notification
        // payload always takes the generic path, even if it also has a type.
        if (msg.getNotification() == null) {
            String type = msg.getData().getOrDefault("type", null);
            if (type != null) {
                switch (type) {
                    case "message":
                        showMessage(this, msg.getData());
                        return;
                    case "read":
                        // A read event clears that channel's notifications; without channel_id it
                        // is dropped and nothing is shown.
                        String channel = msg.getData().getOrDefault("channel_id", null);
                        if (channel != null) {
                            new MessageNotifier(this).clear(channel);
                            return;
                        }
                        return;
                    case "call":
                        showCall(this, msg.getData());
                        return;
                }
            }
        }
        // Reached for notification messages and for data messages with no type or an unknown type.
        RemoteMessage.Notification notification = msg.getNotification();
        String title = notification != null ? notification.getTitle() : null;
        if (title == null) {
            String dataTitle = msg.getData().getOrDefault("title", null);
            // The title falls back from the notification to the data title, then to "Voxa". The
            // body falls back to the data body, then to empty, and an empty body shows nothing.
            title = dataTitle == null ? "Voxa" : dataTitle;
        }
        String body = notification != null ? notification.getBody() : null;
        if (body == null) {
            body = msg.getData().getOrDefault("body", null);
            if (body == null) {
                body = "";
            }
        }
        if (body.length() == 0) {
            return;
        }
        // ensureChannel runs before the notification using CHANNEL is built and posted.
        new MessageNotifier(this).ensureChannel();
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // SINGLE_TOP lets an activity already on top receive the channel and server extras
            // instead of a new instance being created.
            launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            String channelId = msg.getData().getOrDefault("channel_id", null);
            if (channelId != null) {
                launch.putExtra("voxa_channel_id", channelId);
            }
            String serverId = msg.getData().getOrDefault("server_id", null);
            if (serverId != null) {
                launch.putExtra("voxa_server_id", serverId);
            }
        } else {
            launch = null;
        }
        // FLAG_UPDATE_CURRENT makes each new message replace the extras in the pending intent.
        PendingIntent content = PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The small icon is looked up by name at runtime; getIdentifier returns 0 when no such
        // drawable exists.
        int smallIcon = getResources().getIdentifier("ic_stat_voxa", "drawable", getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL);
        builder.setSmallIcon(smallIcon);
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        String channelId2 = msg.getData().getOrDefault("channel_id", null);
        // Messages are grouped per channel as "chat:<id>", and all messages without channel_id
        // share the group "chat:voxa".
        builder.setGroup("chat:" + (channelId2 != null ? channelId2 : "voxa"));
        builder.setContentIntent(content);
        Notification built = builder.build();
        // Показываем, только если уведомления приложению разрешены.
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            NotificationManagerCompat poster = NotificationManagerCompat.from(this);
            String channelId3 = msg.getData().getOrDefault("channel_id", null);
            // The id is the hashCode of channel_id, or of the body when channel_id is absent, so a
            // newer message for the same channel replaces the earlier notification instead of
            // stacking.
            poster.notify((channelId3 != null ? channelId3 : body).hashCode(), built);
        }
    }

    /**
     * Requires a non-empty channel_id and body. Every other field defaults to empty except kind,
     * which defaults to "dm" as in ShowMessageArgs. sent_at is converted by parseIso before being
     * passed on, and the call then blocks for up to 8 seconds on show's Future.
     */
    static void showMessage(Context ctx, Map<String, String> data) {
        String channelId = data.get("channel_id");
        String body = data.get("body");
        if (body == null) {
            body = "";
        }
        if (channelId == null || channelId.length() == 0 || body.length() == 0) {
            return;
        }
        String serverId = data.get("server_id");
        if (serverId == null) {
            serverId = "";
        }
        String messageId = data.get("message_id");
        if (messageId == null) {
            messageId = "";
        }
        String kind = data.get("kind");
        if (kind == null) {
            kind = "dm";
        }
        String title = data.get("title");
        if (title == null) {
            title = "";
        }
        String authorId = data.get("author_id");
        if (authorId == null) {
            authorId = "";
        }
        String authorName = data.get("author_name");
        if (authorName == null) {
            authorName = "";
        }
        String authorAvatar = data.get("author_avatar");
        if (authorAvatar == null) {
            authorAvatar = "";
        }
        String sentAt = data.get("sent_at");
        if (sentAt == null) {
            sentAt = "";
        }
        boolean silent = false;
        // silent is always false on this path.
        MessageNotifier.Incoming incoming = new MessageNotifier.Incoming(channelId, serverId, messageId, kind, title, authorId, authorName, authorAvatar, body, MessageNotifier.Companion.parseIso(sentAt), silent, 1024, null);
        await(new MessageNotifier(ctx).show(incoming));
    }

    /**
     * Only channel_id is required; the caller's id, name and avatar default to empty strings.
     * Unlike showMessage, it does not wait on anything returned by CallNotifier.show.
     */
    static void showCall(Context ctx, Map<String, String> data) {
        String channelId = data.get("channel_id");
        if (channelId == null || channelId.length() == 0) {
            return;
        }
        CallNotifier callNotifier = new CallNotifier(ctx);
        String fromId = data.get("from_id");
        if (fromId == null) {
            fromId = "";
        }
        String fromName = data.get("from_name");
        if (fromName == null) {
            fromName = "";
        }
        String fromAvatar = data.get("from_avatar");
        if (fromAvatar == null) {
            fromAvatar = "";
        }
        callNotifier.show(channelId, fromId, fromName, fromAvatar);
    }

    /**
     * Waits at most 8 seconds and swallows every exception, including a timeout, so a slow or
     * failed show never reaches the caller.
     */
    private static void await(Future<?> future) {
        try {
            future.get(8L, TimeUnit.SECONDS);
        } catch (Exception e) {
        }
    }

    @Override
    public void onNewToken(String token) {
        // The token itself is not kept; token_changed is set to true in voxa-push, and apply
        // writes it asynchronously.
        getSharedPreferences("voxa-push", Context.MODE_PRIVATE).edit().putBoolean("token_changed", true).apply();
    }

    /**
     * Holds nothing; it exists only as the static Companion instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
