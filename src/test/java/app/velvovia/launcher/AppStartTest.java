/*
 * Starts the app on a simulated device and checks that the window is attached and that five
 * plugins load. It also checks that the page's plugin calls, capture permission requests and file
 * picks each receive the expected answer.
 */
package app.velvovia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.velvovia.console.Device;
import app.velvovia.console.PageShadow;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsLoadsThePluginsAndAnswersThePage() {
        Device device = new Device(null);
        assertTrue(device.activity().getWindow().getDecorView().isAttachedToWindow());
        // The whole key set is compared as one string, so adding, dropping or reordering a plugin
        // breaks this check.
        assertEquals("[voxa-shell, voxa-push, apk-install, voxa-cache, clipboard-manager]",
                device.activity().pluginManager.getPlugins().keySet().toString());

        // The caps call resolves through callback id 1 with a caps list that starts with share and
        // net_state.
        device.post("{\"cmd\":\"plugin:voxa-shell|caps\",\"callback\":1,\"error\":2,\"payload\":{}}");
        assertTrue(device.answer(1).contains("\"caps\":[\"share\",\"net_state\""));

        // An unknown command is rejected through error id 4, not through the callback.
        device.post("{\"cmd\":\"plugin:voxa-shell|noSuchThing\",\"callback\":3,\"error\":4,\"payload\":{}}");
        assertEquals("{\"message\":\"command noSuchThing not found\"}", device.answer(4));
    }

    @Test
    public void thePageAsksForCaptureAndPicksFiles() {
        Device device = new Device(null);
        PageShadow.asks(device.webView(), "audio", "video");
        // Denying a request for both audio and video tells the page it was denied.
        device.answerPermissions(false);
        assertTrue(device.take().contains("page denied"));
        PageShadow.asks(device.webView(), "audio");
        device.answerPermissions(true);
        // Granting an audio-only request passes the audio capture resource back to the page.
        assertTrue(device.take().contains("page granted android.webkit.resource.AUDIO_CAPTURE"));

        PageShadow.picks(device.webView(), "image/*");
        device.settle();
        device.pick("/tmp/a.png", "/tmp/b.png");
        assertTrue(device.take().contains("page picked [file:///tmp/a.png, file:///tmp/b.png]"));
        // An empty accept type still opens a picker, and picking nothing hands the page null
        // rather than an empty list.
        PageShadow.picks(device.webView(), "");
        device.settle();
        device.pick();
        assertTrue(device.take().contains("page picked null"));
    }
}
