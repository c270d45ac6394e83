/*
 * Drives the apk-install plugin through a simulated device and a local test backend. It covers
 * fetching update text, downloading an update into the cache, installing through a package
 * installer session, reporting installer state, and the notification shown after the package is
 * replaced. Each test starts with a reset backend and a new device whose package manager refuses
 * install requests. Commands go through call, which returns ok or error followed by JSON, or
 * through post with callback and error ids that answer reads back.
 */
package app.velvovia.apkinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.velvovia.console.Backend;
import app.velvovia.console.Device;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private Device device;
    private Backend backend;

    @Before
    public void launch() throws Exception {
        backend = Backend.get();
        backend.reset();
        device = new Device(null);
        // Installs start out refused, so any test that must reach the installer has to allow them
        // first.
        shadowOf(device.app.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    /**
     * Stores size random bytes as app.apk on the backend and returns their SHA-256 as 64 lowercase
     * hex digits. Seeding Random with size makes the body identical on every run.
     */
    private String apk(int size) throws Exception {
        byte[] body = new byte[size];
        new java.util.Random(size).nextBytes(body);
        backend.files.put("app.apk", body);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Runs downloadToFile from a backend path into file, with progress sent to channel 60. The
     * device shows those progress messages as calls to window['_60'].
     */
    private String download(String path, String file) {
        return device.call("apk-install", "downloadToFile", "{\"url\":\"" + backend.url(path) + "\",\"path\":\"" + file
                + "\",\"onStep\":\"__CHANNEL__:60\"}");
    }

    @Test
    public void textOfAnHttpsUrlWithinItsLimits() {
        backend.files.put("m.json", "{\"version\":\"2.0\"}".getBytes());
        // The body is 256 * 1024 + 1 bytes, one byte past 256 KiB, and httpGetText must refuse it
        // as too large.
        backend.files.put("big", new byte[256 * 1024 + 1]);
        // The fetched body comes back as a JSON string value, so its quotes appear escaped inside
        // text.
        assertEquals("ok {\"text\":\"{\\\"version\\\":\\\"2.0\\\"}\"}",
                device.call("apk-install", "httpGetText", "{\"url\":\"" + backend.url("/files/m.json") + "\"}"));
        assertEquals("error {\"message\":\"сведения об обновлении с сервера неправдоподобно велики — обновление отменено\"}",
                device.call("apk-install", "httpGetText", "{\"url\":\"" + backend.url("/files/big") + "\"}"));
        // A 500 status becomes an error whose message carries the code.
        assertEquals("error {\"message\":\"сервер обновлений ответил 500\"}",
                device.call("apk-install", "httpGetText", "{\"url\":\"" + backend.url("/status/500") + "\"}"));
        // A plain http address is refused with a message saying the address must be https.
        assertEquals("error {\"message\":\"адрес обновления должен быть https — загрузка отменена\"}",
                device.call("apk-install", "httpGetText", "{\"url\":\"http://localhost/m.json\"}"));
    }

    @Test
    public void downloadGoesIntoTheCacheWithProgressOrLeavesNoFile() throws Exception {
        apk(200_000);
        File file = new File(device.app.getCacheDir(), "up.apk");
        // Clears what was shown so far, so the next take() holds only this download's events.
        device.take();
        assertEquals("ok {\"written\":200000}", download("/files/app.apk", file.getPath()));
        List<String> shown = device.take();
        // One of the progress steps reports downloaded equal to total, both 200000.
        assertTrue(shown.contains("js window['_60']({\"kind\":\"download\",\"downloaded\":200000,\"total\":200000})"));
        assertEquals(200_000, file.length());

        // A target in the files directory lies outside the cache, so it is refused and the 3-byte
        // file already there stays in place.
        File outside = new File(device.app.getFilesDir(), "up.apk");
        Files.write(outside.toPath(), new byte[3]);
        assertEquals("error {\"message\":\"файл обновления пытались положить вне кэша приложения\"}",
                download("/files/app.apk", outside.getPath()));
        assertTrue(outside.exists());
        // A failed download from /short also deletes the complete file that the first download
        // wrote at the same path.
        assertTrue(download("/short/app.apk", file.getPath()).startsWith("error {\"message\":"));
        assertFalse(file.exists());
        // A 404 fails with the status code in the message and leaves no file.
        assertEquals("error {\"message\":\"сервер обновлений ответил 404\"}", download("/status/404", file.getPath()));
        assertFalse(file.exists());
    }

    /**
     * Posts installApk for the cached up.apk with the given checksum, callback 70, error 71 and
     * progress on channel 62. It returns without waiting, so results are read later with answer.
     */
    private String install(String sha) {
        device.post("{\"cmd\":\"plugin:apk-install|installApk\",\"callback\":70,\"error\":71,\"payload\":{\"path\":\""
                + new File(device.app.getCacheDir(), "up.apk") + "\",\"sha256\":\"" + sha + "\",\"onStep\":\"__CHANNEL__:62\"}}");
        return sha;
    }

    @Test
    public void installStreamsIntoASessionAndEndsAsTheInstallerAnswers() throws Exception {
        // The file is downloaded first so installApk has real bytes to hash against sha.
        String sha = apk(100_000);
        download("/files/app.apk", new File(device.app.getCacheDir(), "up.apk").getPath());
        install(sha);
        // Installs are still refused, so the first attempt fails on error id 71 with the
        // permission message.
        assertEquals("{\"message\":\"Android не разрешает Voxa устанавливать приложения. Откройте настройки и разрешите установку из этого источника.\"}",
                device.answer(71));
        shadowOf(device.app.getPackageManager()).setCanRequestPackageInstalls(true);

        // Every occurrence of the first hex digit is replaced with a different letter, so the
        // checksum no longer matches. For example, a hash starting with 3 has each 3 turned into
        // a, and one starting with a has each a turned into b.
        install(sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a'));
        assertEquals("{\"message\":\"файл обновления изменился перед установкой — установка отменена\"}", device.answer(71));

        // An uppercase checksum with a trailing space still matches, so the install reaches the
        // installer and then fails on the storage status.
        install(sha.toUpperCase() + " ");
        device.installerAnswers(PackageInstaller.STATUS_FAILURE_STORAGE);
        assertEquals("{\"message\":\"На телефоне не хватило места для установки\"}", device.answer(71));

        install(sha);
        // A pending user action opens the system confirm-install screen.
        device.installerAnswers(PackageInstaller.STATUS_PENDING_USER_ACTION);
        assertTrue(device.take().contains("activity android.content.pm.action.CONFIRM_INSTALL"));
        // After the pause, the page receives an awaiting-user step with zero byte counts.
        device.pause();
        assertTrue(device.take().contains("js window['_62']({\"kind\":\"awaiting-user\",\"downloaded\":0,\"total\":0})"));
        device.resume();
        // Success resolves callback 70 with null.
        device.installerAnswers(PackageInstaller.STATUS_SUCCESS);
        assertEquals("null", device.answer(70));
    }

    @Test
    public void installerStateAndItsSettings() {
        // With installs refused and no installer package known, the state is reported as false and
        // JSON null.
        assertEquals("ok {\"canInstall\":false,\"installerPackage\":null}", device.call("apk-install", "installerState", "{}"));
        shadowOf(device.app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(device.call("apk-install", "installerState", "{}").startsWith("ok {\"canInstall\":true"));
        device.take();
        // openInstallSettings resolves with null and opens the unknown-sources settings screen for
        // the app's own package.
        assertEquals("ok null", device.call("apk-install", "openInstallSettings", "{}"));
        assertTrue(device.take().contains("activity android.settings.MANAGE_UNKNOWN_APP_SOURCES package:app.velvovia.launcher"));
    }

    @Test
    public void packageReplacedShowsTheUpdatedNotification() {
        // A plain PACKAGE_ADDED broadcast must post no notification at all.
        device.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED).setPackage(device.app.getPackageName()));
        device.settle();
        assertTrue(device.take().stream().noneMatch(e -> e.startsWith("notification")));
        device.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(device.app.getPackageName()));
        device.settle();
        // MY_PACKAGE_REPLACED posts the update notification, described with 4303, the updates tag
        // and version 1.0.0.
        assertTrue(device.take().contains("notification 4303 [updates] Voxa обновлена до 1.0.0: Нажмите, чтобы открыть"));
    }
}
