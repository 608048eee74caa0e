package com.calravik.retail.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Offers the exported debug log to the app the user sends it with:
 * content://&lt;package&gt;.plot.debuglogprovider/gzip/&lt;file name in the cache dir&gt;, read only.
 */
public final class DebugLogProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // The path must have exactly two segments, the first being "gzip". Deeper or shallower
        // paths are rejected as not found.
        if (segments.size() != 2 || !"gzip".equals(segments.get(0))) {
            throw new FileNotFoundException(uri.toString());
        }
        File cacheDir = getContext().getCacheDir();
        File file = new File(cacheDir, segments.get(1));
        try {
            // Only files directly in the cache dir are served, whatever the name holds.
            if (!cacheDir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                throw new FileNotFoundException(uri.toString());
            }
        } catch (IOException e) {
            // A failure to canonicalise is reported as not found, so callers only ever see one
            // exception type.
            throw new FileNotFoundException(uri.toString());
        }
        // The file is opened read only, whatever mode the caller asked for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports gzip, including ones that openFile would reject.
        return "application/x-gzip";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only file access is offered; queries and writes do nothing and return null or zero.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
