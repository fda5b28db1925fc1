/*
 * Base for test content providers that only need openFile: the query, type, insert, delete and
 * update calls all answer nothing, and onCreate always reports success.
 */
package com.jalnerex.re4decomp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/** A test content provider that only serves files: the rest of ContentProvider answers nothing. */
abstract class FileProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
