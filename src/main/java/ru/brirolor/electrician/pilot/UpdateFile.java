/*
 * Read-only content provider that serves one file, `update.apk` in the app's cache directory, at
 * the path `/update.apk`. `openFile` hands out a read-only descriptor, `getType` reports the APK
 * MIME type, and `query` answers the openable columns with a fixed display name and the file's
 * current size. Any other path throws from `file`, and insert, update and delete are unsupported.
 */
package ru.brirolor.electrician.pilot;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFile extends ContentProvider {
    /**
     * Only the exact path is accepted; the file itself may not exist yet.
     */
    private File file(Uri uri) {
        if (!"/update.apk".equals(uri.getPath())) throw new IllegalArgumentException();
        return new File(getContext().getCacheDir(), "update.apk");
    }

    @Override
    public boolean onCreate() {
        // No setup is needed; `getContext` is read on each access.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Any mode other than "r" is refused; a missing file makes `ParcelFileDescriptor.open`
        // throw `FileNotFoundException`.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] arguments, String order) {
        File source = file(uri);
        // With no projection, both openable columns are returned.
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        MatrixCursor.RowBuilder row = cursor.newRow();
        // Unknown columns get null; `length` yields 0 when the file is missing.
        for (String column : projection) {
            row.add(OpenableColumns.DISPLAY_NAME.equals(column) ? "amper-update.apk"
                    : OpenableColumns.SIZE.equals(column) ? source.length() : null);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
