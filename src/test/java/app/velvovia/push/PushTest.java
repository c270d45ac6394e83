/*
 * Exercises the voxa-push plugin and the messaging service on a simulated device. It covers push
 * tokens, grouping chat messages into one notification per channel, notification preferences and
 * silent messages, incoming calls with their alarm and timeout, stored socket credentials, launch
 * targets after a tap, and replies and read marks sent to a test backend. Plugin commands go
 * through device.call, while push data is fed straight into a newly created VoxaMessagingService.
 * Chat notifications are looked up by the channel id's hashCode and call notifications by
 * callIdOf.
 */
package app.velvovia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.velvovia.console.Backend;
import app.velvovia.console.Device;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Device device;

    @Before
    public void launch() {
        device = new Device(null);
    }

    /**
     * Makes the token available again after every test, because a test may have marked it
     * unavailable.
     */
    @After
    public void playServicesBack() {
        FirebaseMessaging.setUnavailable(null);
    }

    /**
     * Builds a showMessage payload for a dm from one fixed author on server s1. Values are
     * inserted without JSON escaping, so they must contain no quotes.
     */
    private String message(String channel, String id, String body) {
        return "{\"channelId\":\"" + channel + "\",\"serverId\":\"s1\",\"messageId\":\"" + id
                + "\",\"kind\":\"dm\",\"authorName\":\"Аня\",\"body\":\"" + body + "\"}";
    }

    private String text(Notification n) {
        return Device.describe(n);
    }

    /**
     * Pairs alternating keys and values into a map. An odd count throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    private static Map<String, String> data(String... keysAndValues) {
        Map<String, String> out = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) out.put(keysAndValues[i], keysAndValues[i + 1]);
        return out;
    }

    /**
     * Each push creates a fresh service instance, then settles the device before the caller checks
     * notifications.
     */
    private void push(Map<String, String> data, RemoteMessage.Notification shown) {
        Robolectric.buildService(VoxaMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data, shown));
        device.settle();
    }

    @Test
    public void tokenComesBackOrTheTaskFailureIsRejected() {
        // The token must be exactly 32 lowercase hex characters.
        assertTrue(device.call("voxa-push", "getToken", "{}").matches("ok \\{\"token\":\"[0-9a-f]{32}\"}"));
        // Marking the service unavailable turns getToken into an error that carries the failure
        // text.
        FirebaseMessaging.setUnavailable("SERVICE_NOT_AVAILABLE");
        assertEquals("error {\"message\":\"нет токена уведомлений: SERVICE_NOT_AVAILABLE\"}",
                device.call("voxa-push", "getToken", "{}"));
    }

    @Test
    public void messagesOfAChannelJoinOneNotificationThatClearChatRemoves() {
        assertEquals("ok null", device.call("voxa-push", "showMessage", message("c1", "m1", "привет")));
        device.call("voxa-push", "showMessage", message("c1", "m2", "как дела?"));
        // Both c1 messages share one notification. Its description starts with the newest line,
        // lists both messages oldest first, then shows the two actions.
        Notification n = device.notification("c1".hashCode());
        assertEquals("[dm] Аня: как дела? | Аня: привет | Аня: как дела? actions: Ответить Прочитано", text(n));
        // A message with an empty channel id, or with an empty body, still returns ok but posts no
        // notification.
        assertEquals("ok null", device.call("voxa-push", "showMessage", message("", "m3", "x")));
        assertEquals("ok null", device.call("voxa-push", "showMessage", message("c2", "m3", "")));
        assertNull(device.notification("".hashCode()));
        assertNull(device.notification("c2".hashCode()));

        device.call("voxa-push", "clearChat", "{\"channelId\":\"c1\"}");
        assertNull(device.notification("c1".hashCode()));
    }

    @Test
    public void notifyPrefsAndSilentAreObeyed() {
        // With dm notifications off, a dm is hidden while a group message is still shown.
        device.call("voxa-shell", "setNotifyPrefs", "{\"dm\":false}");
        device.call("voxa-push", "showMessage", message("c1", "m1", "тихо"));
        assertNull(device.notification("c1".hashCode()));
        device.call("voxa-push", "showMessage", message("c2", "m1", "x").replace("\"dm\"", "\"group\""));
        assertNotNull(device.notification("c2".hashCode()));

        // After empty prefs, dms show again; the c3 lookup below depends on this.
        device.call("voxa-shell", "setNotifyPrefs", "{}");
        // Either mark of silence passes: the silent extra, or the only-alert-once flag.
        device.call("voxa-push", "showMessage", message("c3", "m1", "x").replace("}", ",\"silent\":true}"));
        assertTrue(device.notification("c3".hashCode()).extras.getBoolean("android.silent")
                || (device.notification("c3".hashCode()).flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
    }

    @Test
    public void callRingsOnTheChosenChannelAndClearCallRemovesItAndItsAlarm() {
        // A call notification's id comes from callIdOf, not from the chat hashCode.
        int id = MessageNotifier.Companion.callIdOf("c9");
        // With call ringing off, the call goes to the incoming_call_vibrate channel.
        device.call("voxa-shell", "setNotifyPrefs", "{\"callRing\":false}");
        device.call("voxa-push", "showCall", "{\"channelId\":\"c9\",\"fromId\":\"u2\",\"fromName\":\"Боря\"}");
        // The call notification appears asynchronously, so the test polls for up to 5000 ms.
        assertTrue(device.waitFor(() -> device.notification(id) != null, 5000));
        Notification n = device.notification(id);
        assertEquals("incoming_call_vibrate", n.getChannelId());
        // The call carries a full-screen intent, and exactly one alarm is scheduled with it.
        assertNotNull(n.fullScreenIntent);
        assertEquals(1, shadowOf(device.app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size());

        // clearCall removes the notification and cancels its alarm, leaving no alarms scheduled.
        device.call("voxa-push", "clearCall", "{\"channelId\":\"c9\"}");
        assertNull(device.notification(id));
        assertEquals(0, shadowOf(device.app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size());
    }

    @Test
    public void callTimeoutAndSwipeAwayClearTheirNotifications() throws Exception {
        push(data("type", "call", "channel_id", "c4", "from_name", "Гена"), null);
        int call = MessageNotifier.Companion.callIdOf("c4");
        assertNotNull(device.notification(call));
        // Advancing one second past CallNotifier.RING_MS lets the ring timeout remove the call.
        device.advance(CallNotifier.RING_MS + 1000);
        assertNull(device.notification(call));

        push(data("type", "message", "channel_id", "c5", "body", "a"), null);
        push(data("type", "message", "channel_id", "c6", "body", "b"), null);
        // Swiping one chat notification removes only that chat's notification.
        device.swipe("c5".hashCode());
        assertNull(device.notification("c5".hashCode()));
        assertNotNull(device.notification("c6".hashCode()));
        // The dismiss receiver's action, sent with no extras, also clears the remaining c6
        // notification.
        device.app.sendBroadcast(new Intent(device.app, NotificationDismissReceiver.class).setAction(NotificationDismissReceiver.ACTION));
        device.settle();
        assertNull(device.notification("c6".hashCode()));
    }

    @Test
    public void socketAuthIsStoredAnnouncedAndCleared() {
        // Opens the plugin's own preferences file to check what setSocketAuth stored.
        SharedPreferences prefs = device.app.getSharedPreferences("voxa-push", Context.MODE_PRIVATE);
        device.call("voxa-push", "setSocketAuth", "{\"url\":\"https://localhost:1\",\"token\":\"t\",\"policy\":\"p\"}");
        // The url, token and policy are stored under socket_url, socket_token and socket_policy.
        assertEquals("https://localhost:1 t p", prefs.getString("socket_url", "") + " " + prefs.getString("socket_token", "")
                + " " + prefs.getString("socket_policy", ""));
        // Storing the credentials also broadcasts AUTH_CHANGED.
        assertTrue(shadowOf(device.app).getBroadcastIntents().stream()
                .anyMatch(i -> "app.velvovia.push.AUTH_CHANGED".equals(i.getAction())));

        device.call("voxa-push", "showMessage", message("c1", "m1", "x"));
        // Clears the event log so the service stop seen below can only come from clearSocketAuth.
        device.take();
        // clearSocketAuth removes the stored url and token, clears the chat notification and stops
        // VoxaSocketService.
        device.call("voxa-push", "clearSocketAuth", "{}");
        assertFalse(prefs.contains("socket_url") || prefs.contains("socket_token"));
        assertNull(device.notification("c1".hashCode()));
        assertTrue(device.take().contains("service stop VoxaSocketService"));
    }

    @Test
    public void tappedChatIsTheLaunchTargetOnce() throws Exception {
        device.call("voxa-push", "showMessage", message("c1", "m1", "x"));
        // Tapping the c1 notification makes c1 on server s1 the launch target.
        device.tap("c1".hashCode(), -1, null);
        assertEquals("ok {\"channelId\":\"c1\",\"serverId\":\"s1\"}", device.call("voxa-push", "takeLaunchTarget", "{}"));
        // takeLaunchTarget consumes the target, so a second call returns empty ids.
        assertEquals("ok {\"channelId\":\"\",\"serverId\":\"\"}", device.call("voxa-push", "takeLaunchTarget", "{}"));
    }

    @Test
    public void aClosedAppStartsAnewWithTheTappedChatOrTheAnsweredCall() throws Exception {
        // The app is closed before the push, so the tap must start it again and still deliver the
        // target.
        device.close();
        push(data("type", "message", "channel_id", "c5", "server_id", "s5", "body", "a"), null);
        device.tap("c5".hashCode(), -1, null);
        assertEquals("ok {\"channelId\":\"c5\",\"serverId\":\"s5\"}", device.call("voxa-push", "takeLaunchTarget", "{}"));

        device.close();
        // With the keyguard locked, the call launch reports locked true with the accept action.
        // Caller fields the push did not supply come back empty.
        shadowOf(device.app.getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(true);
        push(data("type", "call", "channel_id", "c4", "from_name", "Гена"), null);
        device.tap(MessageNotifier.Companion.callIdOf("c4"), 1, null);
        assertEquals("ok {\"channelId\":\"c4\",\"fromId\":\"\",\"fromName\":\"Гена\",\"fromAvatar\":\"\",\"action\":\"accept\",\"locked\":true}",
                device.call("voxa-shell", "takeCallLaunch", "{}"));
        shadowOf(device.app.getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(false);
    }

    @Test
    public void pushMessagesOfEachTypeAndNewToken() {
        // A single message still appears twice in the description: once as the newest line and
        // once in the list.
        push(data("type", "message", "channel_id", "c2", "author_name", "Вера", "body", "йо"), null);
        assertEquals("[dm] Вера: йо | Вера: йо actions: Ответить Прочитано", text(device.notification("c2".hashCode())));
        // A read push for the channel removes its notification.
        push(data("type", "read", "channel_id", "c2"), null);
        assertNull(device.notification("c2".hashCode()));
        push(data("type", "call", "channel_id", "c3", "from_name", "Гена"), null);
        assertNotNull(device.notification(MessageNotifier.Companion.callIdOf("c3")));
        // A push with no type but with a notification part is shown under the channel id with its
        // title and body.
        push(data("channel_id", "c7"), new RemoteMessage.Notification("Новости", "тело"));
        assertEquals("[dm] Новости: тело", text(device.notification("c7".hashCode())));

        // A new token sets token_changed in the voxa-push preferences.
        Robolectric.buildService(VoxaMessagingService.class).create().get().onNewToken("abc");
        assertTrue(device.app.getSharedPreferences("voxa-push", 0).getBoolean("token_changed", false));
    }

    @Test
    public void replyAndReadFromTheNotificationPostToTheBackend() throws Exception {
        Backend backend = Backend.get();
        backend.reset();
        // No policy is given, and the socket url points at the test backend.
        device.call("voxa-push", "setSocketAuth", "{\"url\":\"" + backend.url("/") + "\",\"token\":\"tok\"}");
        device.call("voxa-push", "showMessage", message("c1", "m1", "привет"));
        int id = "c1".hashCode();

        // A reply of only spaces is not posted; the 300 ms poll returning null confirms this.
        device.tap(id, 0, "  ");
        assertNull(backend.posts.poll(300, TimeUnit.MILLISECONDS));
        // The reply is posted to the channel's messages endpoint with the bearer token and the
        // text as content.
        device.tap(id, 0, "ответ");
        assertEquals("/api/channels/c1/messages Bearer tok {\"content\":\"ответ\"}", backend.posts.poll(5, TimeUnit.SECONDS));
        // The sent reply is appended to the notification with null as its author name.
        assertTrue(device.waitFor(() -> text(device.notification(id)).endsWith("| null: ответ actions: Ответить Прочитано"), 5000));

        // With posts failing, the reply still reaches the backend, and the notification marks it
        // as not sent.
        backend.failPosts = true;
        device.tap(id, 0, "второй");
        assertNotNull(backend.posts.poll(5, TimeUnit.SECONDS));
        assertTrue(device.waitFor(() -> text(device.notification(id)).contains("второй — не отправлено"), 5000));
        backend.failPosts = false;

        // The read action posts an empty body to the ack endpoint, after which the notification
        // disappears.
        device.tap(id, 1, null);
        assertEquals("/api/channels/c1/ack Bearer tok {}", backend.posts.poll(5, TimeUnit.SECONDS));
        assertTrue(device.waitFor(() -> device.notification(id) == null, 5000));
    }
}
