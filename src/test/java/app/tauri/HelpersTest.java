/*
 * Runs under Robolectric and checks small helpers against the simulated Android framework. The
 * helpers cover file paths and copies for content URIs, notification channel creation and
 * deletion, a proxy selector, a thread factory, log tag building and permission checks. The media
 * helper inserts a Downloads row and writes bytes through the content resolver. This gives the
 * first test real content URIs to pass to the file helpers.
 */
package app.tauri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.notifications.NotificationChannels;
import app.velvovia.console.MediaStoreProvider;
import app.velvovia.launcher.Logger;
import app.velvovia.launcher.PermissionHelper;
import net.rallaro.NoProxySelector;
import util.threads.NamedThreadFactory;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Inserts one Downloads row with the given display name, writes body into it and returns the
     * row's URI. A MediaStore provider must be registered before this is called.
     */
    private Uri media(String name, byte[] body) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        Uri uri = app.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            out.write(body);
        }
        return uri;
    }

    @Test
    public void fsUtilsGivesTheDataPathOrACopyInsideTheFilesDirectory() throws Exception {
        // Registers MediaStoreProvider under the MediaStore authority, so this test's insert, open
        // and delete calls reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Uri uri = media("report.pdf", new byte[] {1, 2, 3});
        String data = FsUtils.Companion.getDataColumn(app, uri, null, null);
        // The first inserted row's data path is expected to end in /media-1. The assertion message
        // shows the actual path if the check fails.
        assertTrue(data, data.endsWith("/media-1"));

        // The copy is placed in the files directory under the row's display name and contains all
        // three bytes.
        String copy = FsUtils.Companion.getCopyFilePath(app, uri);
        assertEquals(new File(app.getFilesDir(), "report.pdf").getPath(), copy);
        assertEquals(3, Files.size(new File(copy).toPath()));
        // A row named .. yields null instead of a copy path, because .. would name the parent of
        // the files directory.
        assertNull(FsUtils.Companion.getCopyFilePath(app, media("..", new byte[] {1})));
        app.getContentResolver().delete(uri, null, null);
        // After the row is deleted, copying the same URI yields null rather than throwing.
        assertNull(FsUtils.Companion.getCopyFilePath(app, uri));
    }

    @Test
    public void notificationChannelsAndProxyAndThreadsAndTagsAndPermissions() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The channel's id and importance are joined into one string, so a failed assertion shows
        // both values.
        NotificationChannel channel = NotificationChannels.createDefaultChannel();
        assertEquals("default " + NotificationManager.IMPORTANCE_DEFAULT, channel.getId() + " " + channel.getImportance());
        manager.createNotificationChannel(new NotificationChannel("messages", "m", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(channel);
        // Only the messages channel is removed; the default channel created beside it must remain.
        NotificationChannels.deleteMessagesChannel(manager);
        assertNull(manager.getNotificationChannel("messages"));
        assertEquals(channel.getId(), manager.getNotificationChannel("default").getId());

        // Any URI selects a one-element list holding Proxy.NO_PROXY.
        assertEquals("[" + Proxy.NO_PROXY + "]", NoProxySelector.INSTANCE.select(URI.create("https://a/")).toString());
        // A null URI is rejected with IllegalArgumentException rather than answered.
        assertThrows(IllegalArgumentException.class, () -> NoProxySelector.INSTANCE.select(null));

        // -100 lies outside the -20 to 19 range of Android thread priorities, so an unset value
        // cannot be mistaken for a real result.
        AtomicInteger priority = new AtomicInteger(-100);
        // The task reads the priority of its own thread by thread id from inside that thread.
        Thread thread = new NamedThreadFactory("voxa-io").newThread(() -> priority.set(Process.getThreadPriority(Process.myTid())));
        thread.start();
        thread.join();
        // join() makes the value written by the thread visible here. The expected thread name is
        // voxa-io and the expected priority is 2.
        assertEquals("voxa-io 2", thread.getName() + " " + priority.get());

        // With no parts the tag is just Tauri; given parts are appended after it, each separated
        // by a slash.
        assertEquals("Tauri", Logger.Companion.buildTag());
        assertEquals("Tauri/ipc/x", Logger.Companion.buildTag("ipc", "x"));

        // An empty permission list counts as granted even when the context is null.
        assertTrue(PermissionHelper.hasPermissions(null, new String[0]));
        assertFalse(PermissionHelper.hasPermissions(app, new String[] {Manifest.permission.RECORD_AUDIO}));
        // Granting the permission through the shadow application turns the same check to true.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(PermissionHelper.hasPermissions(app, new String[] {Manifest.permission.RECORD_AUDIO}));
    }
}
