/*
 * showNow checks the user's setting for the message's kind, reads the lines of the channel's
 * current notification, appends the new line with the author's avatar and hands the whole list to
 * post. appendMine and redraw go through repost instead. repost rebuilds the list from the shown
 * notification and its stored routing extras, then posts silently. post assembles the style, reply
 * and read actions, open and delete intents, and replaces the notification under the channel's id.
 * Because the shown notification is the only record, a dismissed or tapped-away notification means
 * the next message starts a fresh conversation.
 */
package app.velvovia.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.io.InputStream;
import java.net.URL;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Уведомления чатов: одно на канал, в стиле переписки, с ответом и «Прочитано». Вся работа идёт
 * на одном рабочем потоке; история читается из уже показанного уведомления.
 */
public final class MessageNotifier {
    private static final String TAG = "VoxaPush";
    /**
     * Extras keys. They are written into every chat notification, where find, repost and clearAll
     * read them back, and into the open, action and delete intents.
     */
    private static final String EXTRA_CHANNEL = "voxa_channel_id";
    private static final String EXTRA_SERVER = "voxa_server_id";
    private static final String EXTRA_KIND = "voxa_kind";
    private static final String EXTRA_TITLE = "voxa_title";
    /**
     * Name of the style's own user. Lines with a null person, such as those from appendMine, are
     * shown under it.
     */
    private static final String ME = "Вы";

    /**
     * Single holder of the static helpers parseIso and callIdOf.
     */
    public static final Companion Companion = new Companion();
    /**
     * Static, so tasks from separate MessageNotifier instances share one thread and still run one
     * at a time. The socket service, for one, creates a new instance for each clear.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(new NotifierThreadFactory());

    /**
     * The application context, so a notifier kept on a worker task doesn't hold on to the activity
     * or service that made it.
     */
    private final Context ctx;

    public MessageNotifier(Context context) {
        this.ctx = context.getApplicationContext();
    }

    public static Thread newThread(Runnable runnable) {
        // Named daemon thread for the given runnable. Being a daemon, it doesn't keep the JVM
        // alive on its own.
        Thread thread = new Thread(runnable, "voxa-notifier");
        thread.setDaemon(true);
        return thread;
    }

    /** One chat message to show. */
    public static final class Incoming {
        public final String channelId;
        public final String serverId;
        public final String messageId;
        /**
         * dm, group, or any other value. allowed treats any other value as a server chat, and post
         * treats it as a group conversation.
         */
        public final String kind;
        public final String title;
        public final String authorId;
        public final String authorName;
        public final String authorAvatar;
        public final String body;
        /**
         * Milliseconds since the epoch. Zero or below makes showNow use the current time.
         */
        public final long sentAt;
        /**
         * When true, post neither sounds nor alerts for this line.
         */
        public final boolean silent;

        public Incoming(String channelId, String serverId, String messageId, String kind, String title,
                String authorId, String authorName, String authorAvatar, String body, long sentAt, boolean silent) {
            this.channelId = channelId;
            this.serverId = serverId;
            this.messageId = messageId;
            this.kind = kind;
            this.title = title;
            this.authorId = authorId;
            this.authorName = authorName;
            this.authorAvatar = authorAvatar;
            this.body = body;
            this.sentAt = sentAt;
            this.silent = silent;
        }

        /** Bit 1024 of the mask leaves silent at its default, false. */
        public Incoming(String channelId, String serverId, String messageId, String kind, String title,
                String authorId, String authorName, String authorAvatar, String body, long sentAt, boolean silent,
                int mask, DefaultConstructorMarker marker) {
            this(channelId, serverId, messageId, kind, title, authorId, authorName, authorAvatar, body, sentAt,
                    (mask & 1024) != 0 ? false : silent);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /** Milliseconds since the epoch of an ISO-8601 time; 0 when it can't be read. */
        public final long parseIso(String iso) {
            try {
                // OffsetDateTime needs an offset in the text, such as a trailing Z. A time without
                // one, or null, throws and yields 0, the value showNow treats as an unknown send
                // time.
                return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
            } catch (RuntimeException e) {
                return 0L;
            }
        }

        /** The incoming-call notification's id, apart from the chat one of the same channel. */
        public final int callIdOf(String channelId) {
            // The prefix hashes a different string from the bare channel id that chatIdOf uses, so
            // the call and the chat of one channel normally get separate ids.
            return ("call:" + channelId).hashCode();
        }
    }

    private static int chatIdOf(String channelId) {
        // The chat notification's id is the channel id's String hash; for example "abc" gives
        // 96354. find and clearFor use the same rule, and posting under it replaces the shown
        // notification.
        return channelId.hashCode();
    }

    public Future<?> show(Incoming message) {
        // Returns at once. The Future completes after the task has run on the worker.
        return worker.submit(new DispatchTask(1, this, message));
    }

    public Future<?> clear(String channelId) {
        return worker.submit(new MessageTask(this, channelId, 0));
    }

    public Future<?> redraw(String channelId) {
        return worker.submit(new MessageTask(this, channelId, 1));
    }

    public Future<?> clearAll() {
        return worker.submit(() -> {
            // Only notifications carrying the channel extra, which post adds to every chat
            // notification, are cancelled. The presence notification, which has no such extra,
            // stays.
            for (StatusBarNotification posted : active()) {
                if (posted.getNotification().extras.containsKey(EXTRA_CHANNEL)) {
                    NotificationManagerCompat.from(ctx).cancel(posted.getId());
                }
            }
        });
    }

    /** The user's own reply, added to the channel's notification; marked when it wasn't sent. */
    public Future<?> appendMine(String channelId, String text, boolean sent) {
        // Runs on the worker so it can't interleave with a message being shown. With no shown
        // notification for the channel, repost finds nothing and the reply is dropped. The null
        // person makes the line the user's own.
        return worker.submit(() -> repost(channelId, new NotificationCompat.MessagingStyle.Message(
                sent ? text : text + " — не отправлено", System.currentTimeMillis(), (Person) null)));
    }

    /** Creates the chat channel once (API 26+). */
    public void ensureChannel() {
        // Notification channels exist from API 26; below it, the builder's channel id plays no
        // part.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        // Called before every post. The lookup keeps creation to once, and an existing channel,
        // with whatever the user set on it, is left alone.
        if (manager != null && manager.getNotificationChannel(VoxaMessagingService.CHANNEL) == null) {
            manager.createNotificationChannel(NotificationSupport.createDmChannel());
        }
    }

    static void showFor(MessageNotifier notifier, Incoming message) {
        // These static entries do their work on the calling thread. Calling them anywhere but the
        // worker would give up the one-at-a-time order the public methods rely on.
        notifier.showNow(message);
    }

    static void clearFor(MessageNotifier notifier, String channelId) {
        // Cancels by id alone. A channel with nothing shown is no error.
        NotificationManagerCompat.from(notifier.ctx).cancel(chatIdOf(channelId));
    }

    static void redrawFor(MessageNotifier notifier, String channelId) {
        // A null line adds nothing: the notification is posted again with the history it already
        // has.
        notifier.repost(channelId, null);
    }

    /** Posts the channel's shown notification again, silently, with one more line when given. */
    private void repost(String channelId, NotificationCompat.MessagingStyle.Message added) {
        Notification posted = find(channelId);
        if (posted == null) {
            return;
        }
        List<NotificationCompat.MessagingStyle.Message> history = historyOf(posted);
        if (added != null) {
            history.add(added);
        }
        Bundle extras = posted.extras;
        // The defaults stand in for extras a notification lacks: kind dm, empty server and title.
        // The trailing true posts silently, so an appended reply or a redraw doesn't alert again.
        post(channelId, extras.getString(EXTRA_SERVER, ""), extras.getString(EXTRA_KIND, "dm"),
                extras.getString(EXTRA_TITLE, ""), history, true);
    }

    /** The lines of a shown chat notification; none for no notification. */
    private static List<NotificationCompat.MessagingStyle.Message> historyOf(Notification posted) {
        NotificationCompat.MessagingStyle style = posted == null ? null
                : NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(posted);
        // A mutable copy, so callers can append to it. No notification, or one without a messaging
        // style, gives an empty list and starts a new conversation.
        return style != null ? new ArrayList<>(style.getMessages()) : new ArrayList<>();
    }

    /** Whether the user's settings let this kind of chat notify: dm, groups or servers. */
    private boolean allowed(String kind) {
        SharedPreferences prefs = ctx.getSharedPreferences("voxa-notify", Context.MODE_PRIVATE);
        // Every setting defaults to on. Kind group reads the groups key; any kind other than dm or
        // group reads servers.
        switch (kind) {
            case "dm":
                return prefs.getBoolean("dm", true);
            case "group":
                return prefs.getBoolean("groups", true);
            default:
                return prefs.getBoolean("servers", true);
        }
    }

    private void showNow(Incoming m) {
        // A muted kind returns before anything is read or posted, so the shown conversation stays
        // as it was.
        if (!allowed(m.kind)) {
            return;
        }
        List<NotificationCompat.MessagingStyle.Message> history = historyOf(find(m.channelId));
        // An empty author name falls back to a fixed name, which also supplies the fallback
        // avatar's letter.
        String name = m.authorName.length() > 0 ? m.authorName : "Voxa";
        Person author = new Person.Builder()
                .setName(name)
                .setKey(m.authorId)
                .setIcon(IconCompat.createWithBitmap(avatar(m.authorAvatar, m.authorId, name, true)))
                .build();
        long when = m.sentAt > 0 ? m.sentAt : System.currentTimeMillis();
        history.add(new NotificationCompat.MessagingStyle.Message(m.body, when, author));
        post(m.channelId, m.serverId, m.kind, m.title, history, m.silent);
    }

    private void post(String channelId, String serverId, String kind, String title,
            List<NotificationCompat.MessagingStyle.Message> history, boolean silent) {
        ensureChannel();
        // The local user heads the style. Each history line keeps its own person, and null-person
        // lines appear as the user's.
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(
                new Person.Builder().setName(ME).build());
        // Any kind but dm is a group conversation. A title is set only for a group and only when
        // non-empty.
        boolean group = !"dm".equals(kind);
        style.setGroupConversation(group);
        if (group && title.length() > 0) {
            style.setConversationTitle(title);
        }
        for (NotificationCompat.MessagingStyle.Message message : history) {
            style.addMessage(message);
        }
        int id = chatIdOf(channelId);
        // These extras let find, repost and clearAll recognise and rebuild this notification
        // later.
        Bundle extras = new Bundle();
        extras.putString(EXTRA_CHANNEL, channelId);
        extras.putString(EXTRA_SERVER, serverId);
        extras.putString(EXTRA_KIND, kind);
        extras.putString(EXTRA_TITLE, title);

        // The typed text comes back to the receiver under KEY_REPLY in the broadcast's
        // remote-input results.
        RemoteInput input = new RemoteInput.Builder(NotificationActionReceiver.KEY_REPLY).setLabel("Ответить").build();
        NotificationCompat.Action reply = new NotificationCompat.Action.Builder(
                smallIcon(), "Ответить", action(NotificationActionReceiver.ACTION_REPLY, channelId, true))
                .addRemoteInput(input)
                .setAllowGeneratedReplies(false)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                .build();
        NotificationCompat.Action read = new NotificationCompat.Action.Builder(
                smallIcon(), "Прочитано", action(NotificationActionReceiver.ACTION_READ, channelId, false))
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                .build();

        // Priority matters below API 26; from 26 the channel's importance decides. With
        // auto-cancel, tapping removes the notification and so also its history. The silent flag
        // drives both sound and repeated alerts.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, VoxaMessagingService.CHANNEL)
                .setSmallIcon(smallIcon())
                .setStyle(style)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setOnlyAlertOnce(silent)
                .setSilent(silent)
                .setContentIntent(open(channelId, serverId))
                .setDeleteIntent(dismiss(channelId))
                .addAction(reply)
                .addAction(read)
                .addExtras(extras);
        Integer accent = accentColor();
        // The accent is applied only when the app defines the colour resource.
        if (accent != null) {
            builder.setColor(accent);
        }
        NotificationManagerCompat poster = NotificationManagerCompat.from(ctx);
        // With notifications turned off for the app, nothing is posted and no error is raised.
        if (!poster.areNotificationsEnabled()) {
            return;
        }
        try {
            // Reusing the channel's id replaces its previous notification, so the list just built
            // becomes the whole visible conversation.
            poster.notify(id, builder.build());
        } catch (SecurityException e) {
            // A refused post, for example one without the notification permission, is logged
            // rather than failing the task's Future.
            Log.w(TAG, "уведомление чата не показано", e);
        }
    }

    private PendingIntent open(String channelId, String serverId) {
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // Without a launch activity there is no content intent, and the notification gets no tap
        // action.
        if (launch == null) {
            return null;
        }
        // If the app's activity is already on top, it is reused and receives the channel through
        // onNewIntent rather than a new instance being created.
        launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launch.putExtra(EXTRA_CHANNEL, channelId);
        launch.putExtra(EXTRA_SERVER, serverId);
        // Intents that differ only in extras match the same PendingIntent. The per-channel request
        // code keeps each channel's intent separate, and FLAG_UPDATE_CURRENT refreshes the extras
        // of that one.
        return PendingIntent.getActivity(ctx, ("open:" + channelId).hashCode(), launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent action(String action, String channelId, boolean mutable) {
        Intent intent = new Intent(ctx, NotificationActionReceiver.class).setAction(action).putExtra(EXTRA_CHANNEL, channelId);
        // The reply's intent must be mutable so Android can add the typed text to it.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (mutable && Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE);
        // The request code joins action and channel, so reply and read of one channel, and the
        // same action across channels, never overwrite each other's intent.
        return PendingIntent.getBroadcast(ctx, (action + ":" + channelId).hashCode(), intent, flags);
    }

    private PendingIntent dismiss(String channelId) {
        // Broadcast when the user swipes the notification away, carrying the channel for the
        // dismiss receiver.
        Intent intent = new Intent(ctx, NotificationDismissReceiver.class)
                .setAction(NotificationDismissReceiver.ACTION)
                .putExtra(EXTRA_CHANNEL, channelId);
        return PendingIntent.getBroadcast(ctx, ("dismiss:" + channelId).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private List<StatusBarNotification> active() {
        List<StatusBarNotification> out = new ArrayList<>();
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        if (manager != null) {
            // Only this app's posted notifications are listed. No manager gives an empty list.
            for (StatusBarNotification posted : manager.getActiveNotifications()) {
                out.add(posted);
            }
        }
        return out;
    }

    private Notification find(String channelId) {
        int id = chatIdOf(channelId);
        for (StatusBarNotification posted : active()) {
            // Matches on id, a null tag (post uses none) and the stored channel. A notification
            // that only shares the hashed id is therefore not taken for this channel's.
            if (posted.getId() == id && posted.getTag() == null
                    && channelId.equals(posted.getNotification().extras.getString(EXTRA_CHANNEL))) {
                return posted.getNotification();
            }
        }
        return null;
    }

    /** The avatar at an https address, or the first letter of the label on a colour of the id. */
    Bitmap avatar(String url, String id, String label, boolean round) {
        Bitmap picture = null;
        // Only https addresses are fetched. Anything else goes straight to the drawn fallback.
        if (url != null && url.startsWith("https://")) {
            try {
                HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                try (InputStream in = conn.getInputStream()) {
                    // getInputStream throws for error statuses, which lands in the catch. Other
                    // non-200 statuses leave picture null.
                    if (conn.getResponseCode() == 200) {
                        // Data that can't be decoded returns null and also leads to the fallback.
                        picture = BitmapFactory.decodeStream(in);
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                Log.i(TAG, "аватар не скачан: " + e);
            }
        }
        int size = 128;
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (picture != null) {
            Bitmap scaled = Bitmap.createScaledBitmap(picture, size, size, true);
            if (!round) {
                // The square picture is returned as scaled; the canvas bitmap is used only for
                // round output.
                return scaled;
            }
            // The clamped shader paints the scaled picture through a circle filling the 128-pixel
            // square.
            paint.setShader(new android.graphics.BitmapShader(scaled,
                    android.graphics.Shader.TileMode.CLAMP, android.graphics.Shader.TileMode.CLAMP));
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            return out;
        }
        // floorMod keeps the hue in 0 to 359 even for a negative hash. For example, id "abc"
        // hashes to 96354, giving hue 234.
        float[] hsv = {Math.floorMod((id == null ? "" : id).hashCode(), 360), 0.5f, 0.6f};
        paint.setColor(Color.HSVToColor(hsv));
        if (round) {
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        } else {
            canvas.drawColor(paint.getColor());
        }
        // Takes the first code point, so a character outside the basic plane isn't cut in half. An
        // empty or null label shows a question mark.
        String initial = label == null || label.isEmpty() ? "?" : label.substring(0, label.offsetByCodePoints(0, 1)).toUpperCase();
        paint.setColor(Color.WHITE);
        paint.setTextSize(size * 0.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative, so subtracting half of ascent plus descent lowers the baseline and
        // centres the glyphs. With ascent -48 and descent 12, the baseline is 64 + 18 = 82.
        canvas.drawText(initial, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
        return out;
    }

    int smallIcon() {
        int id = ctx.getResources().getIdentifier("ic_stat_voxa", "drawable", ctx.getPackageName());
        // getIdentifier returns 0 when the app has no such drawable, and the platform chat icon
        // stands in.
        return id != 0 ? id : android.R.drawable.stat_notify_chat;
    }

    Integer accentColor() {
        int id = ctx.getResources().getIdentifier("voxa_accent", "color", ctx.getPackageName());
        // Null when the colour resource is absent; post then sets no colour.
        return id != 0 ? ContextCompat.getColor(ctx, id) : null;
    }
}
