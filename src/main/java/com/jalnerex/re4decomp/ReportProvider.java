/*
 * Serves report files from the cache's reports folder through content URIs whose authority is the
 * package name plus ".reports" and whose single path segment is the file name. uri builds such an
 * address only for a file directly in that folder, and report reverses it, rejecting other
 * authorities, nested paths and names that could leave the folder, then requiring an existing
 * file. query, getType and openFile all go through report, so they answer for the same files, and
 * every write is refused.
 */
package com.jalnerex.re4decomp;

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

/**
 * Hands the report zip to the app chosen in the share sheet: its name, size, type and a read-only
 * stream. Only files lying directly in {@link #folder} are served; everything else is refused.
 */
public final class ReportProvider extends ContentProvider {
    static final String TYPE = "application/zip";

    static String authority(Context context) {
        return context.getPackageName() + ".reports";
    }

    /** The folder whose newest report is shared. */
    static File folder(Context context) {
        File folder = new File(context.getCacheDir(), "reports");
        folder.mkdirs();
        return folder;
    }

    /** The content address of a report in the folder. */
    static Uri uri(Context context, File report) {
        // File.equals compares paths as written, so the report must be built on the same folder
        // path that folder returns.
        if (!folder(context).equals(report.getParentFile()))
            throw new IllegalArgumentException("not a report: " + report);
        return new Uri.Builder().scheme("content").authority(authority(context))
                .appendPath(report.getName()).build();
    }

    /** The report a content address names, or null for anything else. */
    private File report(Uri uri) {
        Context context = getContext();
        // getContext is null before the provider is attached, so every request is refused then.
        if (context == null || !authority(context).equals(uri.getAuthority())
                || uri.getPathSegments().size() != 1) return null;
        String name = uri.getLastPathSegment();
        // The path segment is already decoded, so an encoded slash or dot-dot is caught here as
        // well.
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) return null;
        File file = new File(folder(context), name);
        // A folder or missing name gives null, which callers turn into no cursor, no type or
        // FileNotFoundException.
        return file.isFile() ? file : null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File file = report(uri);
        if (file == null) return null;
        // Without a projection the two standard openable columns are returned.
        if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // Columns other than name and size stay null in the row.
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return report(uri) == null ? null : TYPE;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode but plain "r" is rejected before the file is even looked up.
        if (!"r".equals(mode)) throw new SecurityException("reports are read-only");
        File file = report(uri);
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("reports are read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("reports are read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("reports are read-only");
    }
}
