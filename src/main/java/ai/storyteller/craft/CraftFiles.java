/*
 * Turns files in app storage into content URIs through FileProvider, using the package name plus
 * ".files" as the authority; the updater pairs such a URI with APK_MIME to hand a downloaded
 * package to the installer.
 */
package ai.storyteller.craft;

import android.app.Activity;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * FileProvider addresses for files under the Craft apps' own storage, so
 * they can be handed to other apps as content:// URIs.
 */
final class CraftFiles {

    private CraftFiles() {}

    /** MIME type of Android packages. */
    static final String APK_MIME = "application/vnd.android.package-archive";

    /** Grant-capable URI for a file under the app's own storage. */
    static Uri uriFor(Activity a, File f) {
        return FileProvider.getUriForFile(a, a.getPackageName() + ".files", f);
    }
}
