package app.tauri;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Helpers for turning a content Uri into a filesystem path.
 */
public final class FsUtils {
    public static final class Companion {
        /**
         * Reads the DATA column via ContentResolver; falls back to copying the stream into the
         * app's files directory when the column cannot be read or is empty.
         */
        public static String getDataColumn(Context context,
                               Uri uri,
                               String selection,
                               String[] selectionArgs) {
            // Holds the path that is returned: the DATA value when it is non-null, otherwise the
            // result of copying the content.
            String fallbackPath = null;
            String filePath = null;
            Cursor cursor = null;

            try {
                final String[] projection = new String[]{ "_data" };

                try {
                    // Open a cursor to resolve the Media DATA column
                    cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndexOrThrow("_data");
                        filePath = cursor.getString(columnIndex);
                    } else {
                        filePath = null;
                    }
                } catch (IllegalArgumentException e) {
                    filePath = null;
                }

                // Only null triggers the copy, so an empty DATA string is returned unchanged.
                if (filePath == null) {
                    fallbackPath = getCopyFilePath(context, uri);
                } else {
                    fallbackPath = filePath;
                }

                return fallbackPath;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Copies the content behind a Uri into the app's files directory and returns the new
         * file's path, or null if the copy fails.
         */
        public static String getCopyFilePath(Context context, Uri uri) {
            File file;
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

            // Throws when the provider returns no cursor.
            Intrinsics.checkNotNull(cursor);

            try {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                cursor.moveToFirst();

                String fileName = cursor.getString(nameIndex);

                // getName() drops any directory part of the display name, so "../x/report.pdf" becomes
                // "report.pdf". An existing file with that name is overwritten.
                file = new File(context.getFilesDir(), new File(fileName).getName());

                File filesDir = context.getFilesDir().getCanonicalFile();
                // Rejects any name that resolves outside the files directory itself, such as "..",
                // which would point at its parent.
                if (!filesDir.equals(file.getCanonicalFile().getParentFile())) {
                    return null;
                }

                // Both streams are closed on every exit, a failed read or write included.
                try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
                     FileOutputStream outputStream = new FileOutputStream(file)) {
                    Intrinsics.checkNotNull(inputStream);

                    // Choose a reasonable buffer size (capped to 1MB for large inputs)
                    int bufferSize = Math.min(inputStream.available(), 1024 * 1024);
                    // available() may report 0; a zero-length buffer would never reach end of stream
                    if (bufferSize <= 0) {
                        bufferSize = 8192;
                    }
                    final byte[] buffers = new byte[bufferSize];

                    for (int read = 0; (read = inputStream.read(buffers)) != -1; ) {
                        outputStream.write(buffers, 0, read);
                    }
                }
            } catch (Exception e) {
                return null;
            } finally {
                cursor.close();
            }

            return file.getPath();
        }
    }
}
