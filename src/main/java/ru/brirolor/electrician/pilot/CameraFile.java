/*
 * Content provider that hands out content URIs for photo files in the app cache, so that another
 * app can write an image there and this app can read it back. create() first deletes photo-*.jpg
 * files older than 24 hours (86,400,000 ms), then creates an empty file and returns its URI under
 * the package name plus the .camera authority. Each request resolves the last path segment through
 * file(), which accepts only names of the form photo-digits.jpg.
 */
package ru.brirolor.electrician.pilot;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// Передаёт камере Android доверенный путь в кэше вместо небезопасного file://.
public final class CameraFile extends ContentProvider {

    static Uri create(Context context) throws IOException {
        File directory = context.getCacheDir();
        File[] old = directory.listFiles((dir, name) -> name.startsWith("photo-") && name.endsWith(".jpg"));
        if (old != null) for (File file : old) {
            if (file.lastModified() < System.currentTimeMillis() - 86_400_000L) file.delete();
        }
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".camera")
            .appendPath(File.createTempFile("photo-", ".jpg", directory).getName()).build();
    }

    private File file(Uri uri) {
        String name = uri.getLastPathSegment();
        // Rejecting other names keeps requests from reaching any other file in the cache
        // directory.
        if (name == null || !name.matches("photo-[0-9]+[.]jpg")) throw new IllegalArgumentException();
        return new File(getContext().getCacheDir(), name);
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "image/jpeg"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than "r" opens the file for writing and truncates it, so a new image
        // replaces the old contents.
        int access = "r".equals(mode) ? ParcelFileDescriptor.MODE_READ_ONLY :
            ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE;
        return ParcelFileDescriptor.open(file(uri), access);
    }

    @Override public Cursor query(Uri uri, String[] columns, String select, String[] args, String order) {
        File source = file(uri);
        // With no column list, the display name and size are returned; unknown columns get null.
        if (columns == null) columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < row.length; i++) {
            row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? source.getName() :
                OpenableColumns.SIZE.equals(columns[i]) ? source.length() : null;
        }
        cursor.addRow(row);
        return cursor;
    }

    /**
     * The provider only serves existing files; insert, update and delete all throw.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String select, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String select, String[] args) { throw new UnsupportedOperationException(); }
}
