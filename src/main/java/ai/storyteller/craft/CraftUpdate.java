/*
 * Looks up this app's entry in a remote JSON manifest, using the last segment of the package name
 * as the key, and compares its versionCode with the installed one. Network work runs on background
 * threads, and every dialog and toast is posted to the UI thread. An accepted offer downloads the
 * APK into the cache directory, and the installer receives it through a FileProvider URI only
 * after the hash matches. The time of the last check and any skipped version are kept in private
 * shared preferences.
 */
package ai.storyteller.craft;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/*
 * In-app updating for the Craft Suite.
 *
 * A JSON manifest lists each app's latest version and APK. The check runs
 * at most every 6 hours unless forced; a newer version is offered in a
 * dialog, downloaded, checked against its SHA-256 and handed to the
 * system package installer.
 */
final class CraftUpdate {

    private CraftUpdate() {}

    private static final String TAG = "CraftUpdate";
    private static final String PREFS = "craft_update";
    private static final String KEY_LAST_CHECK = "last_check";
    private static final String KEY_SKIP = "skip_version";
    /**
     * 6 × 3600 × 1000 = 21,600,000 ms.
     */
    private static final long CHECK_INTERVAL_MS = 6L * 3600 * 1000;

    static final String MANIFEST =
        System.getProperty("craft.update.manifest", "https://downloads.example/updates.json");

    /**
     * download checks this before fetching anything and sends the user to settings when it is
     * false.
     */
    static boolean canInstall(Activity a) {
        return a.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * force=true ignores the 6-hour stamp and the skipped-version memory
     * (a deliberate "Check for updates").
     */
    static void check(Activity a, boolean force) {
        SharedPreferences prefs = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long last = prefs.getLong(KEY_LAST_CHECK, 0);
        long now = System.currentTimeMillis();
        // A stamp 5 hours old returns here; one exactly 6 hours old goes on, since the test is
        // strictly less than. On a first run last is 0, so the check always proceeds.
        if (!force && now - last < CHECK_INTERVAL_MS) return;
        // Stamp first so a failed check is not retried before the interval.
        prefs.edit().putLong(KEY_LAST_CHECK, now).apply();

        // The text after the last dot of the package name becomes the manifest key, so a package
        // named a.b.c looks up "c".
        final String appId = a.getPackageName().substring(
            a.getPackageName().lastIndexOf('.') + 1);
        new Thread(() -> {
            try {
                JSONObject app = fetch(appId);
                if (app == null) return;
                int remote = app.getInt("versionCode");
                String name = app.optString("versionName", "?");
                int local = localVersionCode(a);
                // Equal version codes count as up to date. A forced check says so in a toast,
                // while an automatic one stays silent.
                if (remote <= local) {
                    if (force) toast(a, "Craft is up to date (" + name + ")");
                    return;
                }
                // A skipped version is silenced only on automatic checks and only while it is
                // still the newest; any higher remote code brings the dialog back.
                if (!force && prefs.getInt(KEY_SKIP, 0) == remote) return;
                offer(a, app, local, name, force);
            } catch (Exception e) {
                Log.w(TAG, "update check failed: " + e);
            }
        }, "craft-update").start();
    }

    /** Opens the unknown-sources screen so the install can succeed. */
    static void requestInstallPermission(Activity a) {
        try {
            a.startActivity(new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + a.getPackageName())));
        } catch (Exception e) {
            Log.w(TAG, "no unknown-sources screen: " + e);
        }
    }

    /**
     * Returns the object under apps.<appId>, or null on a non-200 status or when either level is
     * missing; malformed JSON throws, and check logs it.
     */
    private static JSONObject fetch(String appId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(MANIFEST).openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            c.setRequestProperty("User-Agent", "CraftSuite-Android");
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            StringBuilder sb = new StringBuilder();
            try (Reader in = new InputStreamReader(new BufferedInputStream(c.getInputStream()), "UTF-8")) {
                char[] buf = new char[8192];
                int n;
                while ((n = in.read(buf)) > 0) sb.append(buf, 0, n);
            }
            JSONObject apps = new JSONObject(sb.toString()).optJSONObject("apps");
            return apps != null ? apps.optJSONObject(appId) : null;
        } finally {
            c.disconnect();
        }
    }

    private static int localVersionCode(Activity a) {
        try {
            PackageInfo p = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
            // The long version code is narrowed to int. A failed lookup returns 0, which makes any
            // remote version look newer.
            return (int) p.getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }

    private static void offer(Activity a, JSONObject app, int local, String name, boolean force) {
        final String apk = app.optString("apk", "");
        final String sha = app.optString("sha256", "");
        final long bytes = app.optLong("bytes", 0);
        final int remote = app.optInt("versionCode", 0);
        if (apk.isEmpty()) return;
        // For example, bytes=5,242,880 gives 5,242,880 / 1,048,576 = 5.0 MB; a missing or zero
        // size shows "?".
        String size = bytes > 0 ? String.format("%.1f MB", bytes / 1048576.0) : "?";
        a.runOnUiThread(() -> {
            // Runs on the UI thread, and skips the dialog if the activity is already finishing.
            if (a.isFinishing()) return;
            AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle("Update available")
                .setMessage(name + " is ready to install (" + size + ").\n\n"
                    + "Your files and settings are kept.")
                .setPositiveButton("Update", (d, w) -> download(a, apk, sha))
                .setNegativeButton("Later", null);
            // A forced check offers no skip button, so only automatic checks can store a skipped
            // version.
            if (!force) b.setNeutralButton("Skip this version", (d, w) ->
                a.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putInt(KEY_SKIP, remote).apply());
            b.show();
        });
    }

    private static void download(Activity a, String apk, String expectedSha) {
        // Without install permission nothing is downloaded. The user is sent to settings, and
        // nothing resumes afterwards, so the update has to be offered again.
        if (!canInstall(a)) {
            a.runOnUiThread(() -> new AlertDialog.Builder(a)
                .setTitle("Allow installs")
                .setMessage("Android needs permission to install updates for this app.")
                .setPositiveButton("Open settings", (d, w) -> requestInstallPermission(a))
                .setNegativeButton("Cancel", null)
                .show());
            return;
        }
        new Thread(() -> {
            // The apk name from the manifest is used as the file name under the cache directory.
            File out = new File(a.getCacheDir(), apk);
            try {
                // Keeps the manifest URL up to and including its last slash, so the apk name
                // resolves against the manifest's directory.
                String base = MANIFEST.substring(0, MANIFEST.lastIndexOf('/') + 1);
                HttpURLConnection c = (HttpURLConnection) new URL(base + apk).openConnection();
                try {
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(30000);
                    c.setRequestProperty("User-Agent", "CraftSuite-Android");
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + c.getResponseCode());
                    java.security.MessageDigest md =
                        java.security.MessageDigest.getInstance("SHA-256");
                    try (InputStream in = new BufferedInputStream(c.getInputStream());
                         FileOutputStream fo = new FileOutputStream(out)) {
                        byte[] buf = new byte[65536];
                        int n;
                        // Each chunk goes to the digest and to the file together, so the hash
                        // covers exactly the bytes written.
                        while ((n = in.read(buf)) > 0) {
                            md.update(buf, 0, n);
                            fo.write(buf, 0, n);
                        }
                    }
                    String got = hex(md.digest());
                    // A wrong hash means a corrupted or incomplete download,
                    // and without a hash the download cannot be confirmed;
                    // never hand either to the installer.
                    if (expectedSha.isEmpty() || !got.equalsIgnoreCase(expectedSha)) {
                        out.delete();
                        throw new Exception("checksum mismatch");
                    }
                } finally {
                    c.disconnect();
                }
                // Reached only after the checksum has passed and the connection has been closed.
                install(a, out);
            } catch (Exception e) {
                Log.w(TAG, "download failed: " + e);
                // Removes any partial file on every failure path; after a checksum mismatch the
                // file is already gone, so this delete has nothing to remove.
                out.delete();
                toast(a, "Update failed: " + e.getMessage());
            }
        }, "craft-download").start();
    }

    private static void install(Activity a, File apk) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(CraftFiles.uriFor(a, apk), CraftFiles.APK_MIME);
            // The read grant lets the installer open the FileProvider URI, which it could not read
            // otherwise.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(i);
        } catch (Exception e) {
            Log.w(TAG, "cannot launch installer: " + e);
            toast(a, "No package installer found");
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // Each byte becomes two lowercase hex digits, high nibble first, so 0xA3 gives "a3".
        // Masking with 0xF drops the sign bits that negative bytes carry after the shift.
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 0xF, 16))
            .append(Character.forDigit(x & 0xF, 16));
        return sb.toString();
    }

    private static void toast(Activity a, String s) {
        // Posted to the UI thread because callers include the update and download threads.
        a.runOnUiThread(() -> Toast.makeText(a, s, Toast.LENGTH_SHORT).show());
    }
}
