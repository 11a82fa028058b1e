/*
 * Makes a storage-access request at most once per activity, using a flag in the activity's private
 * preferences. The flag is written before asking, so a declined, granted or failed request is
 * never shown again.
 */
package ai.storyteller.craft;

import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

/**
 * One-time request for broad storage access, so the Craft apps can open
 * documents by path. On Android 11+ the system's "all files access" screen
 * is opened once with a short explanation; on older versions the storage
 * permission is requested. Later launches are silent.
 */
final class SharedStorage {

    private SharedStorage() {}

    /** Asks for storage access the first time it is called, never again. */
    static void askOnce(NativeActivity a, String appName) {
        SharedPreferences p = a.getPreferences(Context.MODE_PRIVATE);
        if (p.getBoolean("storage_asked", false)) return;
        // Written before the request, so an exception during it still leaves the flag set and
        // prevents a second prompt.
        p.edit().putBoolean("storage_asked", true).apply();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Returning here still leaves the flag set, so the grant is not checked again on
                // later launches.
                if (Environment.isExternalStorageManager()) return; // already granted
                a.startActivity(new Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + a.getPackageName())));
                Toast.makeText(a, appName + ": allow file access to open documents"
                    + " in Downloads and Documents", Toast.LENGTH_LONG).show();
            } else {
                // Request code 1; no handler in this class reads the result.
                a.requestPermissions(
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 1);
            }
        } catch (Exception e) {
            // No settings screen available; nothing to undo.
        }
    }
}
