/*
 * Exercises the voxa-cache plugin against the loopback backend. It covers downloading into the app
 * cache with progress, size limits, a path check and cancellation, then opening and sharing cached
 * files through the file provider, and the clipboard-manager plugin's plain text. Each test resets
 * the backend and serves a 200000-byte a.bin before creating the Device. The download helper sends
 * progress steps to page channel 63.
 */
package app.velvovia.voxacache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.velvovia.console.Backend;
import app.velvovia.console.Device;
import app.velvovia.launcher.Ipc;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private Device device;
    private Backend backend;

    @Before
    public void launch() throws Exception {
        backend = Backend.get();
        backend.reset();
        backend.files.put("a.bin", new byte[200_000]);
        device = new Device(null);
    }

    private String download(String path, File dst, long maxBytes) {
        return device.call("voxa-cache", "downloadToCache", "{\"url\":\"" + backend.url(path) + "\",\"dst\":\"" + dst
                + "\",\"maxBytes\":" + maxBytes + ",\"onStep\":\"__CHANNEL__:63\"}");
    }

    @Test
    public void downloadsWithProgressWithinMaxBytesAndStopsOnCancel() throws Exception {
        File dst = new File(device.app.getCacheDir(), "att/a.bin");
        device.take();
        // With maxBytes 0 the whole 200000 bytes are written. The backend sends no content type
        // here, so contentType is empty, and the progress step reports 200000 for both downloaded
        // and total.
        assertEquals("ok {\"written\":200000,\"total\":200000,\"contentType\":\"\"}", download("/files/a.bin", dst, 0));
        assertTrue(device.take().contains("js window['_63']({\"kind\":\"progress\",\"downloaded\":200000,\"total\":200000})"));
        assertEquals(200_000, dst.length());
        File small = new File(device.app.getCacheDir(), "att/b.bin");
        // A 1000-byte limit against a 200000-byte file fails and leaves no partial file behind.
        assertEquals("error {\"message\":\"файл больше, чем мы храним\"}", download("/files/a.bin", small, 1000));
        assertFalse(small.exists());
        File outside = new File(device.app.getFilesDir(), "keep.bin");
        Files.write(outside.toPath(), new byte[3]);
        // A target in the files dir lies outside the cache, so it is refused, and the existing
        // 3-byte file there is left in place.
        assertEquals("error {\"message\":\"файл кеша пытались положить вне кэша приложения\"}", download("/files/a.bin", outside, 0));
        assertTrue(outside.exists());

        File slow = new File(device.app.getCacheDir(), "att/c.bin");
        // Posted without settling, which would wait out the whole slow download.
        ((Ipc) ((ShadowWebView) Shadow.extract(device.webView())).getJavascriptInterface("ipc")).postMessage("{\"cmd\":\"plugin:voxa-cache|downloadToCache\",\"callback\":80,\"error\":81,\"payload\":{\"url\":\""
                + backend.url("/slow/a.bin") + "\",\"dst\":\"" + slow + "\",\"onStep\":\"__CHANNEL__:64\"}}");
        // Waits up to 100 times 50 ms, or 5 s of real time, until the throttled /slow download (4
        // KiB every 100 ms) has written its first bytes. This way the cancel lands on a download
        // that is in progress.
        for (int i = 0; i < 100 && slow.length() == 0; i++) Thread.sleep(50);
        // The cancel answers at once with null. The download's own error callback 81 receives
        // "отменено", and the partial file is deleted.
        assertEquals("ok null", device.call("voxa-cache", "cancelToCache", "{\"dst\":\"" + slow + "\"}"));
        assertEquals("{\"message\":\"отменено\"}", device.answer(81));
        assertFalse(slow.exists());
    }

    @Test
    public void cachedFilesGoOutThroughTheFileProvider() throws Exception {
        File file = new File(device.app.getCacheDir(), "att/a.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[10]);
        device.take();
        assertEquals("ok {\"ok\":true,\"reason\":\"\"}", device.call("voxa-cache", "openFile",
                "{\"path\":\"" + file + "\",\"name\":\"a.pdf\",\"mime\":\"application/pdf\"}"));
        assertEquals("ok {\"ok\":true,\"reason\":\"\"}", device.call("voxa-cache", "shareFile", "{\"path\":\"" + file + "\"}"));
        List<String> shown = device.take();
        // The VIEW intent carries a content URI under the voxacache authority, with the display
        // name and the URL-encoded MIME type as query parameters.
        assertTrue(shown.contains("activity android.intent.action.VIEW content://app.velvovia.launcher.voxacache/voxa_cache/att/a.bin?displayName=a.pdf&mimeType=application%2Fpdf"));
        assertTrue(shown.contains("activity android.intent.action.CHOOSER [android.intent.action.SEND */*]"));

        assertEquals("ok {\"ok\":false,\"reason\":\"missing\"}", device.call("voxa-cache", "openFile", "{\"path\":\"" + file + ".gone\"}"));
        // The path's text begins with the cache dir but climbs out of it with "..", and it is
        // still refused as outside-cache.
        assertEquals("ok {\"ok\":false,\"reason\":\"outside-cache\"}", device.call("voxa-cache", "openFile",
                "{\"path\":\"" + device.app.getCacheDir() + "/../files/x\"}"));
    }

    @Test
    public void clipboardWritesAndReadsPlainText() {
        // An empty clipboard is an error. Written plain text comes back without its label, and an
        // html payload is rejected as bad arguments.
        assertEquals("error {\"message\":\"Clipboard is empty\"}", device.call("clipboard-manager", "readText", "{}"));
        assertEquals("ok null", device.call("clipboard-manager", "writeText", "{\"plainText\":{\"label\":\"L\",\"text\":\"копия\"}}"));
        assertEquals("ok {\"plainText\":{\"text\":\"копия\"}}", device.call("clipboard-manager", "readText", "{}"));
        assertTrue(device.call("clipboard-manager", "writeText", "{\"html\":{}}").startsWith("error {\"message\":\"bad arguments"));
    }
}
