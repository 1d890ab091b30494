/*
 * A content provider that answers each insert with the given URI plus a running count as its last
 * segment. Opening such a URI opens "media-" plus that segment in the cache directory, so whatever
 * a caller writes through the returned URI lands in its own file. Update always reports one row,
 * delete none, and query and getType return null.
 */
package com.evdavan.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** The host's part for tests: the system's MediaStore, keeping each inserted entry as a file. */
public final class MediaStoreStandIn extends ContentProvider {
    public int inserted;

    @Override public boolean onCreate() { return true; }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Pre-increment, so the first insert gets segment 1 and no two inserts share a file.
        return uri.buildUpon().appendPath(String.valueOf(++inserted)).build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 1; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public String getType(Uri uri) { return null; }
}
