/*
 * Serves the documents that DocumentDownloads saved, read-only, to the viewer that opens them.
 * Only files directly in the private folder are served, under content://<package>.documents/<name>,
 * and their type comes from the file's extension. UpdatesProvider serves the update folder the
 * same way.
 */
package ru.soldafen.tsd;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class DocumentProvider extends ContentProvider {
    /** Returns the private documents folder, created when absent. */
    public static File directory(Context context) {
        File directory = new File(context.getFilesDir(), "documents");
        directory.mkdirs();
        return directory;
    }

    public static Uri uriFor(Context context, File file) {
        return uri(context, ".documents", file);
    }

    static Uri uri(Context context, String suffix, File file) {
        return new Uri.Builder().scheme("content")
                .authority(context.getPackageName() + suffix)
                .appendPath(file.getName())
                .build();
    }

    /** The folder whose files this provider serves. */
    File folder() {
        return directory(getContext());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new SecurityException("Read-only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Resolves a single path segment to a file that lies directly in the folder. */
    private File file(Uri uri) throws FileNotFoundException {
        if (uri.getPathSegments().size() == 1) {
            try {
                File folder = folder().getCanonicalFile();
                File file = new File(folder, uri.getLastPathSegment()).getCanonicalFile();
                if (folder.equals(file.getParentFile()) && file.isFile()) return file;
            } catch (IOException ignored) {
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }
}
