/*
 * Checks the presence socket against the loopback backend. Each test starts with socket auth set,
 * presence on and the activity paused, and first waits until the backend records an open carrying
 * the bearer token. The tests then push frames from the backend and inspect the device's
 * notifications, its service state and the backend's queue of socket events. After each test,
 * socket auth is cleared.
 */
package app.velvovia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.velvovia.console.Backend;
import app.velvovia.console.Device;

@RunWith(RobolectricTestRunner.class)
public class SocketTest {
    private Device device;
    private Backend backend;

    @Before
    public void presenceInTheBackground() throws Exception {
        backend = Backend.get();
        backend.reset();
        device = new Device(null);
        device.call("voxa-push", "setSocketAuth", "{\"url\":\"" + backend.url("/") + "\",\"token\":\"tok9\"}");
        device.call("voxa-shell", "setPresence", "{\"on\":true}");
        device.pause();
        // The backend records the Authorization header on open, so this confirms that the token
        // from setSocketAuth was sent as "Bearer tok9".
        assertEquals("open Bearer tok9", next("open"));
    }

    @After
    public void logOut() {
        device.call("voxa-push", "clearSocketAuth", "{}");
    }

    /** The backend's next socket event with that start, letting the clock run meanwhile. */
    private String next(String start) throws InterruptedException {
        // Polls up to 40 times, each time waiting 250 ms of real time and then advancing the
        // device clock by 250 ms, so a missing event gives null after about 10 s. Events with
        // another start are removed from the queue and lost.
        for (int i = 0; i < 40; i++) {
            String event = backend.socketEvents.poll(250, TimeUnit.MILLISECONDS);
            if (event != null && event.startsWith(start)) return event;
            device.advance(250);
        }
        return null;
    }

    private void frame(String json) {
        assertTrue(backend.frame(json));
        // The lambda always returns false, so the wait only ends at its 500 ms limit, which gives
        // the device time to handle the frame before the checks.
        device.waitFor(() -> false, 500);
    }

    @Test
    public void presenceRunsOnlyWhileHidden() {
        assertNotNull(device.service(VoxaSocketService.class));
        assertNotNull(device.notification(VoxaSocketService.NOTIFICATION_ID));
        device.resume();
        assertNull(device.service(VoxaSocketService.class));
    }

    @Test
    public void framesShowOnlyWhileThePageIsGone() {
        String message = "{\"type\":\"message\",\"channel_id\":\"c1\",\"message_id\":\"m1\",\"author_name\":\"Ира\",\"body\":\"ты тут?\"}";
        // While the page is only paused, a message frame raises no notification. A message's
        // notification id is the hashCode of its channel id.
        frame(message);
        assertNull(device.notification("c1".hashCode()));

        device.close();
        frame(message);
        assertEquals("[dm] Ира: ты тут? | Ира: ты тут? actions: Ответить Прочитано", Device.describe(device.notification("c1".hashCode())));
        // take empties the recorded events, so the repeat of message m1 below can be checked for
        // raising no further notification.
        device.take();
        frame(message);
        assertTrue(device.take().stream().noneMatch(e -> e.startsWith("notification")));
        // A read frame for c1 removes that channel's notification.
        frame("{\"type\":\"read\",\"channel_id\":\"c1\"}");
        assertNull(device.notification("c1".hashCode()));
        // Call frames take their notification id from callIdOf, not from the channel's hashCode.
        frame("{\"type\":\"call\",\"channel_id\":\"c2\",\"from_name\":\"Ира\"}");
        assertNotNull(device.notification(MessageNotifier.Companion.callIdOf("c2")));
    }

    @Test
    public void reconnectsAfterCloseOrRefusalAndStopsOnClearedAuth() throws Exception {
        // Closing from the backend side must lead to a fresh open with the same token within
        // next's 10 s.
        backend.closeSocket();
        assertEquals("open Bearer tok9", next("open"));

        // With refuseSocket set, the backend answers the upgrade with 403 and records "refused".
        // Once the flag is cleared, a later retry must open again.
        backend.refuseSocket = true;
        backend.closeSocket();
        assertEquals("refused Bearer tok9", next("refused"));
        backend.refuseSocket = false;
        assertEquals("open Bearer tok9", next("open"));

        // Clearing auth stops the service, and the backend then sees the socket closed with code
        // 1000.
        device.call("voxa-push", "clearSocketAuth", "{}");
        assertNull(device.service(VoxaSocketService.class));
        assertEquals("closed 1000", next("closed"));
    }
}
