/*
 * Drives the voxa-shell plugin through a Robolectric Device. The device takes a plugin name, a
 * command and a JSON payload, and answers with a string that starts with "ok" or "error". Events
 * pushed to the page are read from device.take(): listen binds an event name to a numbered
 * channel, and events() extracts the JSON passed to window['_N'] for that channel. The tests cover
 * insets, back handling, the call service and its notification actions, call launch intents, audio
 * routing, voice notes, mic permission, saving files, window settings, status queries and
 * presence.
 */
package app.velvovia.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import app.velvovia.console.Backend;
import app.velvovia.console.Device;
import app.velvovia.console.MicShadow;
import app.velvovia.launcher.MainActivity;
import app.velvovia.push.VoxaSocketService;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private Device device;

    @Before
    public void launch() {
        device = new Device(null);
    }

    /** Services outlive a Robolectric test: end the call so the next test starts without one. */
    @After
    public void hangUp() {
        device.call("voxa-shell", "stopCall", "{}");
    }

    private void listen(String event, int channel) {
        // The "__CHANNEL__:N" handler makes events of that name arrive as calls to window['_N'].
        // The take right after drops whatever the registration itself produced, so later takes
        // hold only what the test triggers.
        device.call("voxa-shell", "registerListener", "{\"event\":\"" + event + "\",\"handler\":\"__CHANNEL__:" + channel + "\"}");
        device.take();
    }

    /** The messages that reached the page's channel since the last take. */
    private String events(List<String> shown, int channel) {
        StringBuilder out = new StringBuilder();
        // For an entry such as js window['_50']({"top":24}), the text between the first '(' and
        // the final ')' is kept, giving {"top":24}. Several matches are joined with spaces, and no
        // match gives an empty string.
        for (String e : shown) if (e.startsWith("js window['_" + channel + "'](")) out.append(e.substring(e.indexOf('(') + 1, e.length() - 1)).append(' ');
        return out.toString().trim();
    }

    private void grantMic() {
        // Grants RECORD_AUDIO directly on the Robolectric shadow, so no permission prompt is
        // involved.
        shadowOf(device.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void insetsReachTheCssAndTheInsetsEvent() {
        listen("insets", 50);
        // Dispatches system bar insets of 24 at the top and 48 at the bottom, plus an IME inset of
        // 300, straight to the WebView.
        ViewCompat.dispatchApplyWindowInsets(device.webView(), new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        device.settle();
        List<String> shown = device.take();
        // The CSS variables carry floats with a px unit ("24.0px"). The insets event and the
        // insets query give whole numbers, and the query's JSON lists ime first.
        assertTrue(shown.stream().anyMatch(e -> e.contains("'--voxa-inset-top','24.0px'") && e.contains("'--voxa-ime','300.0px'")));
        assertEquals("{\"top\":24,\"bottom\":48,\"left\":0,\"right\":0,\"ime\":300}", events(shown, 50));
        assertEquals("ok {\"ime\":300,\"top\":24,\"bottom\":48,\"left\":0,\"right\":0}", device.call("voxa-shell", "insets", "{}"));
    }

    @Test
    public void backGoesToThePageOrTheTaskToTheBackground() {
        listen("back", 51);
        // With canGoBack true, back is handed to the page as an empty "{}" event and the task
        // stays in front.
        device.call("voxa-shell", "setCanGoBack", "{\"value\":true}");
        device.activity().getOnBackPressedDispatcher().onBackPressed();
        device.settle();
        assertEquals("{}", events(device.take(), 51));
        assertFalse(shadowOf(device.activity()).isTaskMovedToBack());

        // An empty payload counts as canGoBack false: no back event reaches the page and the task
        // moves to the back.
        device.call("voxa-shell", "setCanGoBack", "{}");
        device.activity().getOnBackPressedDispatcher().onBackPressed();
        device.settle();
        assertEquals("", events(device.take(), 51));
        assertTrue(shadowOf(device.activity()).isTaskMovedToBack());
    }

    @Test
    public void callRunsItsServiceAndItsActionsReachThePage() throws Exception {
        // Without RECORD_AUDIO the call does not run and the reason is "no-mic", while the
        // notification field is true in both answers. After the grant, the same request runs.
        assertEquals("ok {\"running\":false,\"notification\":true,\"reason\":\"no-mic\"}",
                device.call("voxa-shell", "startCall", "{\"text\":\"Аня\"}"));
        grantMic();
        assertEquals("ok {\"running\":true,\"notification\":true,\"reason\":\"\"}",
                device.call("voxa-shell", "startCall", "{\"text\":\"Аня\"}"));
        assertNotNull(device.service(VoxaCallService.class));
        // A running call puts the audio manager in MODE_IN_COMMUNICATION. Stopping it restores
        // MODE_NORMAL, as checked at the end.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, device.app.getSystemService(AudioManager.class).getMode());
        assertTrue(Device.describe(device.notification(VoxaCallService.NOTIFICATION_ID)).endsWith("actions: Hang Up Выключить микрофон"));

        // Tapping action 1 (mute) before any call-action listener exists leaves the action
        // waiting. takeCallAction hands it out once and then gives an empty action.
        device.tap(VoxaCallService.NOTIFICATION_ID, 1, null);
        assertEquals("ok {\"action\":\"mute\"}", device.call("voxa-shell", "takeCallAction", "{}"));
        assertEquals("ok {\"action\":\"\"}", device.call("voxa-shell", "takeCallAction", "{}"));
        listen("call-action", 52);
        // With a listener registered, tapping action 0 (hang up) reaches the page as an event.
        device.tap(VoxaCallService.NOTIFICATION_ID, 0, null);
        assertEquals("{\"action\":\"hangup\"}", events(device.take(), 52));

        device.call("voxa-shell", "stopCall", "{}");
        assertNull(device.service(VoxaCallService.class));
        assertEquals(AudioManager.MODE_NORMAL, device.app.getSystemService(AudioManager.class).getMode());
    }

    @Test
    public void callLaunchWaitsForThePageAndShowsOverTheLock() throws Exception {
        // An accept intent with call extras must turn on show-when-locked and hold the launch for
        // takeCallLaunch. Extras that are absent come back as empty strings, and locked comes back
        // as false.
        device.controller.newIntent(new Intent(device.app, MainActivity.class)
                .putExtra("voxa_call_channel_id", "c1").putExtra("voxa_call_from_name", "Аня").putExtra("voxa_call_action", "accept"));
        device.settle();
        assertTrue(shadowOf(device.activity()).getShowWhenLocked());
        assertEquals("ok {\"channelId\":\"c1\",\"fromId\":\"\",\"fromName\":\"Аня\",\"fromAvatar\":\"\",\"action\":\"accept\",\"locked\":false}",
                device.call("voxa-shell", "takeCallLaunch", "{}"));
        // The launch is handed out once: a second take gives an empty channel id.
        assertTrue(device.call("voxa-shell", "takeCallLaunch", "{}").startsWith("ok {\"channelId\":\"\","));
        // callLaunchDone turns show-when-locked off again.
        device.call("voxa-shell", "callLaunchDone", "{}");
        assertFalse(shadowOf(device.activity()).getShowWhenLocked());

        listen("call-launch", 53);
        // With a call-launch listener present, an intent carrying only a channel id reaches the
        // page as an event, and its action defaults to "open".
        device.controller.newIntent(new Intent(device.app, MainActivity.class).putExtra("voxa_call_channel_id", "c2"));
        device.settle();
        assertTrue(events(device.take(), 53).contains("\"channelId\":\"c2\",\"fromId\":\"\",\"fromName\":\"\",\"fromAvatar\":\"\",\"action\":\"open\""));

        grantMic();
        device.call("voxa-shell", "startCall", "{}");
        // A tap with index -1 is reported by takeCallAction as "open".
        device.tap(VoxaCallService.NOTIFICATION_ID, -1, null);
        assertEquals("ok {\"action\":\"open\"}", device.call("voxa-shell", "takeCallAction", "{}"));
    }

    @Test
    public void audioRouteFollowsTheRequestAndUnknownNamesMeanAuto() {
        AudioManager audio = device.app.getSystemService(AudioManager.class);
        // Only the earpiece and the speaker are offered as communication devices, so "available"
        // lists just those two.
        for (int type : new int[] {AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER}) {
            shadowOf(audio).addAvailableCommunicationDevice(AudioDeviceInfoBuilder.newBuilder().setType(type).build(), false);
        }
        grantMic();
        listen("audio-route", 54);
        device.call("voxa-shell", "startCall", "{}");
        // A call started with no route request reports "auto" and picks the earpiece.
        assertEquals("{\"route\":\"earpiece\",\"requested\":\"auto\",\"available\":[\"earpiece\",\"speaker\"]}", events(device.take(), 54));
        assertEquals("ok {\"route\":\"speaker\",\"requested\":\"speaker\",\"available\":[\"earpiece\",\"speaker\"]}",
                device.call("voxa-shell", "setAudioRoute", "{\"route\":\"speaker\"}"));
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        // An unknown name such as "moon" falls back to auto, which returns to the earpiece, and
        // the audioRoute query then reports the same state.
        assertEquals("ok {\"route\":\"earpiece\",\"requested\":\"auto\",\"available\":[\"earpiece\",\"speaker\"]}",
                device.call("voxa-shell", "setAudioRoute", "{\"route\":\"moon\"}"));
        assertEquals("ok {\"route\":\"earpiece\",\"requested\":\"auto\",\"available\":[\"earpiece\",\"speaker\"]}",
                device.call("voxa-shell", "audioRoute", "{}"));
    }

    /** A 16-bit mono WAV at 48 kHz: a tone for toneSamples samples, then silence to the end. */
    private static File sound(int samples, int toneSamples) throws Exception {
        File wav = File.createTempFile("voice", ".wav");
        // The file is 44 header bytes followed by two bytes per sample, so 48000 samples make
        // 96044 bytes. Only the channel count at offset 22 and the sample rate at offset 24 are
        // written; the rest of the header stays zero.
        byte[] pcm = new byte[44 + samples * 2];
        java.nio.ByteBuffer.wrap(pcm).order(java.nio.ByteOrder.LITTLE_ENDIAN).putShort(22, (short) 1).putInt(24, 48000);
        for (int i = 44; i < 44 + toneSamples * 2; i += 2) {
            // The amplitude of 16000 out of 32767 is about 0.49 of full scale, which is why peaks
            // are expected to start with 0.48 or 0.4. The sample is stored little-endian, low byte
            // first.
            short sample = (short) (16000 * Math.sin(i / 20.0));
            pcm[i] = (byte) sample;
            pcm[i + 1] = (byte) (sample >> 8);
        }
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(pcm);
        }
        return wav;
    }

    @Test
    public void voiceNoteRecordsWithPeaksAndRefusesASecondStart() throws Exception {
        // The mic is given a one-second tone. The permission has not been granted here, so the
        // start has to wait for the answer below.
        MicShadow.sound = sound(48000, 48000);
        assertEquals("ok {\"supported\":true}", device.call("voxa-shell", "voiceNoteSupported", "{}"));
        device.call("voxa-shell", "voiceNoteStart", "{}");
        device.take();
        device.answerPermissions(true);
        listen("voice-note-peak", 55);
        // After 250 ms of device time, a peak event near 0.48 reaches the page.
        device.advance(250);
        assertTrue(events(device.take(), 55).startsWith("{\"peak\":0.48"));
        // A second start during a recording is refused with code "busy".
        assertEquals("error {\"message\":\"Запись уже идёт\",\"code\":\"busy\"}", device.call("voxa-shell", "voiceNoteStart", "{}"));
        String stopped = device.call("voxa-shell", "voiceNoteStop", "{}");
        // The stop result gives an .ogg path under voice-notes, a duration, peaks starting with
        // 0.4, and 96044 bytes, which is the size of the one-second WAV.
        assertTrue(stopped, stopped.matches("ok \\{\"path\":\".*voice-notes.*\\.ogg\",\"durationMs\":\\d+,\"peaks\":\\[0\\.4.*],\"bytes\":96044}"));

        device.call("voxa-shell", "voiceNoteStart", "{}");
        // After a cancel, stop answers with code "idle".
        device.call("voxa-shell", "voiceNoteCancel", "{}");
        assertEquals("error {\"message\":\"Запись не шла\",\"code\":\"idle\"}", device.call("voxa-shell", "voiceNoteStop", "{}"));

        listen("voice-note-stopped", 56);
        device.call("voxa-shell", "voiceNoteStart", "{}");
        // Pausing the activity during a recording ends it with reason "background".
        device.pause();
        assertTrue(events(device.take(), 56).startsWith("{\"reason\":\"background\""));
    }

    @Test
    public void voiceNoteStopsAtItsLimitAndHandsOverTheFile() throws Exception {
        // Three seconds of sound: one second of tone followed by two seconds of silence, recorded
        // below with a 2 s limit.
        MicShadow.sound = sound(48000 * 3, 48000);
        grantMic();
        listen("voice-note-stopped", 58);
        device.call("voxa-shell", "voiceNoteStart", "{\"maxSeconds\":2}");
        // Advancing 3 s passes the 2 s limit, so the stopped event has reason "limit" and a
        // durationMs of exactly 2000.
        device.advance(3000);
        assertEquals("{\"reason\":\"limit\",\"durationMs\":2000}", events(device.take(), 58));
        String stopped = device.call("voxa-shell", "voiceNoteStop", "{}");
        // Twenty peaks are expected for 2000 ms, one per 100 ms: ten near 0.4 for the tone and ten
        // zeros for the silent second.
        assertTrue(stopped, stopped.matches("ok \\{.*\"durationMs\":2000,\"peaks\":\\[(0\\.4\\d*,){10}(0,){9}0],.*"));
    }

    @Test
    public void ensureMicAsksAndAnswersGrantedOrBlocked() {
        // Without the permission, ensureMic asks first, and a denial arrives later through
        // window['_1000'] with blocked true. Once the permission is granted, the call answers at
        // once.
        device.call("voxa-shell", "ensureMic", "{}");
        device.take();
        device.answerPermissions(false);
        assertTrue(device.take().contains("js window['_1000']({\"granted\":false,\"blocked\":true})"));
        grantMic();
        assertEquals("ok {\"granted\":true,\"blocked\":false}", device.call("voxa-shell", "ensureMic", "{}"));
    }

    @Test
    public void httpsFilesAreSavedThroughMediaStoreAndOthersAreNot() throws Exception {
        Backend backend = Backend.get();
        backend.files.put("a.png", new byte[3000]);
        // The name "dir/a.png" is stored as just "a.png" under Pictures/Voxa, with all 3000 bytes.
        assertEquals("ok {\"saved\":true}", device.call("voxa-shell", "saveToGallery",
                "{\"url\":\"" + backend.url("/files/a.png") + "\",\"name\":\"dir/a.png\"}"));
        try (Cursor row = device.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("a.png Pictures/Voxa 0 3000", row.getString(2) + " " + row.getString(3) + " " + row.getInt(4) + " " + row.getLong(5));
        }
        // A plain http URL and an https URL that gives 404 both yield saved false, and the image
        // store still holds one row.
        assertEquals("ok {\"saved\":false}", device.call("voxa-shell", "saveToDownloads", "{\"url\":\"http://localhost/a\",\"name\":\"a\"}"));
        assertEquals("ok {\"saved\":false}", device.call("voxa-shell", "saveToDownloads",
                "{\"url\":\"" + backend.url("/files/missing") + "\",\"name\":\"b\"}"));
        try (Cursor rows = device.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
    }

    @Test
    public void windowAndPageSettingsTakeEffect() {
        device.call("voxa-shell", "share", "{\"text\":\"hi\",\"title\":\"T\"}");
        // Sharing text opens a chooser around a text/plain SEND intent.
        assertTrue(device.take().contains("activity android.intent.action.CHOOSER [android.intent.action.SEND text/plain]"));
        device.call("voxa-shell", "haptic", "{\"kind\":\"reject\"}");
        assertEquals(android.view.HapticFeedbackConstants.REJECT, shadowOf(device.webView()).lastHapticFeedbackPerformed());
        device.call("voxa-shell", "setScreenAwake", "{\"value\":true}");
        assertTrue((device.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        device.call("voxa-shell", "setGestureExclusion", "{\"rects\":[{\"x\":1,\"y\":2,\"width\":3,\"height\":4}]}");
        // A rect at x 1, y 2 with width 3 and height 4 becomes left 1, top 2, right 4, bottom 6.
        assertEquals("[Rect(1, 2 - 4, 6)]", device.webView().getSystemGestureExclusionRects().toString());
        device.call("voxa-shell", "webReady", "{}");
        assertTrue(VoxaSplash.getWebReady());

        device.call("voxa-shell", "setBarsLight", "{\"light\":false}");
        // Dark bars are stored as theme_light false in the voxa-shell preferences.
        assertFalse(device.app.getSharedPreferences("voxa-shell", 0).getBoolean("theme_light", true));
        // A new Device starts in night mode because of the stored theme, and webReady is back to
        // false.
        new Device(null);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertFalse(VoxaSplash.getWebReady());
    }

    @Test
    public void queriesAnswerAndSettingsOpen() {
        listen("a11y", 57);
        // Turning on touch exploration must raise an a11y event as well as change the a11yState
        // answer.
        shadowOf(device.app.getSystemService(AccessibilityManager.class)).setTouchExplorationEnabled(true);
        device.settle();
        assertEquals("{\"touchExploration\":true}", events(device.take(), 57));
        assertEquals("ok {\"touchExploration\":true}", device.call("voxa-shell", "a11yState", "{}"));
        assertEquals("ok {\"enabled\":true}", device.call("voxa-shell", "notificationsEnabled", "{}"));
        // The network fields are checked only for their shape, since any boolean is accepted.
        assertTrue(device.call("voxa-shell", "netState", "{}").matches("ok \\{\"online\":(true|false),\"metered\":(true|false),\"roaming\":(true|false)}"));
        String calls = device.call("voxa-shell", "fullScreenCalls", "{}");
        // Either pair is accepted: not allowed but askable, or allowed and not askable.
        assertTrue(calls.equals("ok {\"allowed\":false,\"askable\":true}") || calls.equals("ok {\"allowed\":true,\"askable\":false}"));
        device.take();
        device.call("voxa-shell", "askFullScreenCalls", "{}");
        device.call("voxa-shell", "openAppSettings", "{}");
        device.call("voxa-shell", "openNotificationSettings", "{}");
        List<String> shown = device.take();
        // The full-screen and app details screens are opened for the launcher package.
        // Notification settings are matched without any data.
        assertTrue(shown.contains("activity android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT package:app.velvovia.launcher"));
        assertTrue(shown.contains("activity android.settings.APPLICATION_DETAILS_SETTINGS package:app.velvovia.launcher"));
        assertTrue(shown.contains("activity android.settings.APP_NOTIFICATION_SETTINGS"));
    }

    @Test
    public void presenceStartsOnlyWhileHiddenAndNotInACall() {
        grantMic();
        // A call is running when presence is turned on and the activity paused, so no socket
        // service starts until the call stops. Turning presence off then stops the service.
        device.call("voxa-shell", "startCall", "{}");
        device.call("voxa-shell", "setPresence", "{\"on\":true}");
        device.pause();
        assertNull(device.service(VoxaSocketService.class));
        device.call("voxa-shell", "stopCall", "{}");
        assertNotNull(device.service(VoxaSocketService.class));
        device.call("voxa-shell", "setPresence", "{\"on\":false}");
        assertNull(device.service(VoxaSocketService.class));
    }
}
