package app.velvovia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.velvovia.console.Device;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsLoadsThePluginsAndAnswersThePage() {
        Device device = new Device(null);
        assertTrue(device.activity().getWindow().getDecorView().isAttachedToWindow());
        assertEquals("[voxa-shell, voxa-push, apk-install, voxa-cache, clipboard-manager]",
                device.activity().pluginManager.getPlugins().keySet().toString());

        device.post("{\"cmd\":\"plugin:voxa-shell|caps\",\"callback\":1,\"error\":2,\"payload\":{}}");
        assertTrue(device.answer(1).contains("\"caps\":[\"share\",\"net_state\""));

        device.post("{\"cmd\":\"plugin:voxa-shell|noSuchThing\",\"callback\":3,\"error\":4,\"payload\":{}}");
        assertEquals("{\"message\":\"command noSuchThing not found\"}", device.answer(4));
    }
}
