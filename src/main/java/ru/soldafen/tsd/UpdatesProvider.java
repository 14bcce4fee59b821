/*
 * Hands the verified update APK in cache/updates, the folder of UpdateRepository, to the system
 * installer as content://<package>.updates/<name>, read-only.
 */
package ru.soldafen.tsd;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public final class UpdatesProvider extends DocumentProvider {
    public static Uri uriFor(Context context, File file) {
        return uri(context, ".updates", file);
    }

    @Override
    File folder() {
        return new File(getContext().getCacheDir(), "updates");
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }
}
