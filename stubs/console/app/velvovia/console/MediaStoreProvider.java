// Stand-in for the phone's MediaStore (the device console's): keeps each inserted row and its file,
// opens the file for writing, updates and deletes rows, and lists them.
package app.velvovia.console;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.TreeMap;

public class MediaStoreProvider extends ContentProvider {
    private final Map<Long, ContentValues> rows = new TreeMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private File fileOf(long id) {
        return new File(getContext().getCacheDir(), "media-" + id);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns._ID, id);
        row.put("collection", uri.toString());
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (!rows.containsKey(id)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(fileOf(id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        fileOf(id).delete();
        return rows.remove(id) != null ? 1 : 0;
    }

    /** The row of an item's uri, or every row: id, collection, display name, relative path, pending flag, file size and path. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor out = new MatrixCursor(new String[] {"_id", "collection", "_display_name", "relative_path", "is_pending", "_size", "_data"});
        String last = uri.getLastPathSegment();
        long only = last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
        for (ContentValues row : rows.values()) {
            long id = row.getAsLong(MediaStore.MediaColumns._ID);
            if (only >= 0 && id != only) continue;
            out.addRow(new Object[] {id, row.get("collection"), row.get(MediaStore.MediaColumns.DISPLAY_NAME),
                    row.get(MediaStore.MediaColumns.RELATIVE_PATH), row.get(MediaStore.MediaColumns.IS_PENDING), fileOf(id).length(), fileOf(id).getPath()});
        }
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
