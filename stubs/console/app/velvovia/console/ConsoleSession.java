// The device console's session (stand-in for the phone and the page): one Robolectric run that reads
// standard input until it ends.
package app.velvovia.console;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import app.velvovia.launcher.MainActivity;
import app.velvovia.push.VoxaMessagingService;

@RunWith(RobolectricTestRunner.class)
public class ConsoleSession {
    private Device device;
    private Backend backend;

    @Test
    public void session() throws Exception {
        backend = Backend.get();
        System.out.println("backend " + backend.url("/"));
        device = new Device(null);
        System.out.println("cache " + device.app.getCacheDir());
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                run(line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            print();
        }
        backend.shutdown();
    }

    private void print() {
        for (String event : device.take()) System.out.println(event);
        String event;
        while ((event = backend.posts.poll()) != null) System.out.println("backend post " + event);
        while ((event = backend.socketEvents.poll()) != null) System.out.println("backend socket " + event);
    }

    private static Map<String, String> strings(JSONObject json) {
        Map<String, String> out = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            out.put(key, json.optString(key));
        }
        return out;
    }

    private void run(String line) throws Exception {
        if (line.startsWith("{")) {
            device.post(line);
            return;
        }
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "push": {
                JSONObject json = new JSONObject(rest);
                JSONObject shown = json.optJSONObject("notification");
                json.remove("notification");
                RemoteMessage message = new RemoteMessage(strings(json),
                        shown == null ? null : new RemoteMessage.Notification(shown.optString("title", null), shown.optString("body", null)));
                Robolectric.buildService(VoxaMessagingService.class).create().get().onMessageReceived(message);
                break;
            }
            case "token":
                FirebaseMessaging.setToken(rest);
                Robolectric.buildService(VoxaMessagingService.class).create().get().onNewToken(rest);
                break;
            case "no-play-services":
                FirebaseMessaging.setUnavailable(rest.isEmpty() ? "SERVICE_NOT_AVAILABLE" : rest);
                break;
            case "play-services":
                FirebaseMessaging.setUnavailable(null);
                break;
            case "tap": {
                String[] a = rest.split("\\s+", 3);
                device.tap(Integer.parseInt(a[0]), a.length > 1 ? Integer.parseInt(a[1]) : -1, a.length > 2 ? a[2] : null);
                break;
            }
            case "swipe":
                device.swipe(Integer.parseInt(rest));
                break;
            case "back":
                device.back();
                break;
            case "start":
                device.start();
                break;
            case "pause":
                device.pause();
                break;
            case "close":
                device.close();
                break;
            case "resume":
                device.resume();
                break;
            case "grant":
            case "deny":
                device.answerPermissions(words[0].equals("grant"));
                break;
            case "launch": {
                Intent intent = new Intent(device.app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (!rest.isEmpty()) strings(new JSONObject(rest)).forEach(intent::putExtra);
                device.deliver(intent);
                break;
            }
            case "page-asks":
                PageShadow.asks(device.webView(), rest.split("\\s+"));
                break;
            case "page-picks":
                PageShadow.picks(device.webView(), rest);
                break;
            case "pick":
                device.pick(rest.split("\\s+"));
                break;
            case "pick-cancel":
                device.pick();
                break;
            case "insets": {
                String[] a = rest.split("\\s+");
                androidx.core.view.ViewCompat.dispatchApplyWindowInsets(device.webView(), new androidx.core.view.WindowInsetsCompat.Builder()
                        .setInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars(), androidx.core.graphics.Insets.of(0, Integer.parseInt(a[0]), 0, Integer.parseInt(a[1])))
                        .setInsets(androidx.core.view.WindowInsetsCompat.Type.ime(), androidx.core.graphics.Insets.of(0, 0, 0, Integer.parseInt(a[2]))).build());
                break;
            }
            case "lock":
                org.robolectric.Shadows.shadowOf(device.app.getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(!"off".equals(rest));
                break;
            case "updated":
                device.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(device.app.getPackageName()));
                break;
            case "installer": {
                int status = rest.equals("success") ? android.content.pm.PackageInstaller.STATUS_SUCCESS
                        : rest.equals("pending") ? android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION
                        : rest.equals("aborted") ? android.content.pm.PackageInstaller.STATUS_FAILURE_ABORTED
                        : android.content.pm.PackageInstaller.STATUS_FAILURE;
                device.installerAnswers(status);
                break;
            }
            case "allow-installs":
                org.robolectric.Shadows.shadowOf(device.app.getPackageManager()).setCanRequestPackageInstalls(!"off".equals(rest));
                break;
            case "wait":
                device.advance(rest.isEmpty() ? 0 : Long.parseLong(rest));
                break;
            case "audio-device": {
                int type = rest.equals("earpiece") ? android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                        : rest.equals("wired") ? android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
                        : rest.equals("bluetooth") ? android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        : android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
                org.robolectric.Shadows.shadowOf(device.app.getSystemService(android.media.AudioManager.class))
                        .addAvailableCommunicationDevice(org.robolectric.shadows.AudioDeviceInfoBuilder.newBuilder().setType(type).build(), true);
                break;
            }
            case "talkback":
                org.robolectric.Shadows.shadowOf(device.app.getSystemService(android.view.accessibility.AccessibilityManager.class))
                        .setTouchExplorationEnabled(!"off".equals(rest));
                break;
            case "mic":
                MicShadow.sound = rest.isEmpty() ? null : new File(rest);
                break;
            case "file": {
                String[] a = rest.split("\\s+");
                byte[] body = new byte[Integer.parseInt(a[1])];
                new java.util.Random(a[0].hashCode()).nextBytes(body);
                backend.files.put(a[0], body);
                System.out.println("serving " + backend.url("/files/" + a[0]));
                break;
            }
            case "frame":
                System.out.println(backend.frame(rest) ? "frame sent" : "no socket open");
                break;
            case "close-socket":
                backend.closeSocket();
                break;
            case "refuse-socket":
                backend.refuseSocket = !"off".equals(rest);
                break;
            case "fail-posts":
                backend.failPosts = !"off".equals(rest);
                break;
            default:
                System.out.println("unknown verb " + words[0]);
                return;
        }
        device.settle();
    }
}
