/*
 * Robolectric tests of FigcraftActivity's bridge methods: clipboard text and images, printing, the
 * soft keyboard through a hidden anchor view, and the update check, download and install. Before
 * each test, fresh clears the static state of the helper classes and starts a local HTTP server
 * that answers from the served map. Each test then launches the activity, calls a bridge method or
 * taps a dialog button, and calls settle before asserting, so that the update and download threads
 * and anything they posted to the main looper have finished. The assertions read what the app
 * produced through Robolectric shadows and through the lists that the shadow classes record.
 */
package ai.storyteller.craft;

import static ai.storyteller.stubs.EngineConsole.anchor;
import static ai.storyteller.stubs.EngineConsole.freshPhone;
import static ai.storyteller.stubs.EngineConsole.settle;
import static ai.storyteller.stubs.EngineConsole.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.storyteller.stubs.ShadowCraftText;
import ai.storyteller.stubs.ShadowPrintManager;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FigcraftActivityTest {

    /** The update server: serves these paths on the port that craft.update.manifest names. */
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * A new server is made per test and stopped in stop, so the next test can bind the same port
     * again.
     */
    private HttpServer server;
    /**
     * Set by launch; each later launch replaces it, so bridge calls after a relaunch go to the
     * newest activity.
     */
    private FigcraftActivity activity;

    @Before
    public void fresh() throws Exception {
        // Each test is a new process: the helpers' static state starts empty.
        ReflectionHelpers.setStaticField(CraftText.class, "state", null);
        ReflectionHelpers.setStaticField(CraftClip.class, "manager", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        freshPhone();
        ShadowCraftText.actions.clear();
        ShadowPrintManager.jobs.clear();
        URI manifest = URI.create(CraftUpdate.MANIFEST);
        // The server binds the port taken from the manifest URI on loopback, so the app's update
        // requests for CraftUpdate.MANIFEST reach it; a backlog of 0 leaves the queue size to the
        // system.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", manifest.getPort()), 0);
        server.createContext("/", x -> {
            byte[] b = served.get(x.getRequestURI().getPath());
            // A length of -1 tells HttpServer that no body follows, which fits the 404 case.
            x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) x.getResponseBody().write(b);
            x.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private FigcraftActivity launch() throws Exception {
        // setup takes the activity through create, start and resume, and settle then waits for the
        // automatic update check that launch may start; the dialog and toast assertions depend on
        // that wait.
        activity = Robolectric.buildActivity(FigcraftActivity.class).setup().get();
        settle();
        return activity;
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private void serve(int versionCode, byte[] apk, String sha) {
        // The manifest always claims 5242880 bytes, which the update dialog shows as 5.0 MB
        // (5242880 / 1048576 = 5.0), and versionName is the code plus ".0", so 2 gives "2.0"; a
        // null apk makes /craft.apk answer 404.
        served.put("/updates.json", ("{\"apps\":{\"craft\":{\"versionCode\":" + versionCode
            + ",\"versionName\":\"" + versionCode + ".0\",\"apk\":\"craft.apk\",\"sha256\":\""
            + sha + "\",\"bytes\":5242880}}}").getBytes());
        served.put("/craft.apk", apk);
    }

    private static String sha256(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        // The digest is written as uppercase hex with two digits per byte, 64 characters in all.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02X", x));
        return s.toString();
    }

    private String dialogButtons() {
        // Gives null when no dialog was shown or the latest one has been dismissed, so a closed
        // dialog never matches an expected string.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        // Joins title and button labels as "title:positive,negative,neutral"; a button with no
        // label adds nothing after its comma, as in "Update available:Update,Later,".
        return shadowOf(d).getTitle() + ":" + d.getButton(AlertDialog.BUTTON_POSITIVE).getText()
            + "," + d.getButton(AlertDialog.BUTTON_NEGATIVE).getText()
            + "," + d.getButton(AlertDialog.BUTTON_NEUTRAL).getText();
    }

    @Test
    public void launchAsksForFileAccessOnceAndInstallsHelpers() throws Exception {
        launch();
        // The first started activity must be the system page for all-files access for this
        // package, because freshPhone left that access errored.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.getAction());
        assertEquals(Uri.parse("package:ai.storyteller.craft"), asked.getData());
        assertEquals("FigCraft: allow file access to open documents in Downloads and Documents",
            ShadowToast.getTextOfLatestToast());
        EditText anchor = anchor(activity);
        // The anchor is attached but fully transparent, so it can take focus without being
        // visible.
        assertTrue(anchor != null && anchor.getAlpha() == 0f);
        clipboard().setPrimaryClip(ClipData.newPlainText("t", "ready"));
        assertEquals("ready", activity.craftClipGet());

        // A second activity in the same run must neither ask again nor add a toast, so the count
        // stays at the 1 from the first launch.
        FigcraftActivity second = Robolectric.buildActivity(FigcraftActivity.class).setup().get();
        assertNull(shadowOf(second).getNextStartedActivity());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void launchWithAccessAlreadyGrantedAsksNothing() throws Exception {
        // Granting the op before launch replaces freshPhone's MODE_ERRORED, so the activity has no
        // reason to ask.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.AppOpsManager.class))
            .setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                RuntimeEnvironment.getApplication().getApplicationInfo().uid,
                "ai.storyteller.craft", android.app.AppOpsManager.MODE_ALLOWED);
        launch();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void copyPutsTextOnTheClipboardAndNullChangesNothing() throws Exception {
        launch();
        activity.craftClipSet("hello");
        settle();
        assertEquals("hello", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        // Copying null must keep the clip from the previous copy rather than clear it.
        activity.craftClipSet(null);
        settle();
        assertEquals("hello", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pasteReadsTheFirstItemOrNull() throws Exception {
        launch();
        // An empty clipboard must give null, not an empty string.
        assertNull(activity.craftClipGet());
        ClipData clip = ClipData.newPlainText("t", "first");
        // Of two text items, only the first is returned.
        clip.addItem(new ClipData.Item("second"));
        clipboard().setPrimaryClip(clip);
        assertEquals("first", activity.craftClipGet());
        File note = new File(activity.getCacheDir(), "note.txt");
        Files.write(note.toPath(), "from a uri".getBytes());
        Uri uri = CraftFiles.uriFor(activity, note);
        // A clip holding only a URI must be read through the content resolver, so the file's text
        // "from a uri" comes back in place of the URI.
        clipboard().setPrimaryClip(new ClipData("t", new String[] { "text/plain" }, new ClipData.Item(uri)));
        assertEquals("from a uri", activity.craftClipGet());
    }

    /**
     * Registers one stream under a content URI, as if another app had copied an image, and makes
     * that URI the only item of the clip.
     */
    private Uri clipStream(String name, InputStream in) {
        Uri uri = Uri.parse("content://other.app/" + name);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, in);
        clipboard().setPrimaryClip(new ClipData("img", new String[] { "image/png" }, new ClipData.Item(uri)));
        return uri;
    }

    @Test
    public void pasteImageReadsTheBytesBehindTheUri() throws Exception {
        launch();
        // 200,000 bytes, all 7, must come back exactly as they went in.
        byte[] png = new byte[200_000];
        Arrays.fill(png, (byte) 7);
        clipStream("a.png", new ByteArrayInputStream(png));
        assertArrayEquals(png, activity.craftClipImage());
    }

    @Test
    public void pasteImageIsNullWithoutUriUnreadableOrOverThirtyTwoMegabytes() throws Exception {
        launch();
        // A text clip has no URI, so there is nothing to read as an image.
        clipboard().setPrimaryClip(ClipData.newPlainText("t", "text"));
        assertNull(activity.craftClipImage());
        // A stream that throws on its first read stands for a source that cannot be read.
        clipStream("broken.png", new InputStream() {
            @Override public int read() throws java.io.IOException { throw new java.io.IOException("gone"); }
        });
        assertNull(activity.craftClipImage());
        clipStream("big.png", new InputStream() {
            // 32 * 1024 * 1024 + 1 = 33,554,433 bytes, one more than thirty-two megabytes; both
            // read methods count down the same field, so the stream ends after exactly that many
            // zeros however it is read.
            long left = 32L * 1024 * 1024 + 1;
            @Override public int read() { return left-- > 0 ? 0 : -1; }
            @Override public int read(byte[] b, int off, int len) {
                int n = (int) Math.min(len, left);
                left -= n;
                return n > 0 ? n : -1;
            }
        });
        assertNull(activity.craftClipImage());
    }

    @Test
    public void printSpoolsThePdfUnchangedAndNullPrintsNothing() throws Exception {
        launch();
        // The bytes only need to start like a PDF, because the test checks that they reach the job
        // unchanged, not that they form a valid document.
        byte[] pdf = "%PDF-1.4 body".getBytes();
        activity.craftPrint(pdf, "Drawing");
        settle();
        assertEquals(1, ShadowPrintManager.jobs.size());
        ShadowPrintManager.Job job = ShadowPrintManager.jobs.get(0);
        assertEquals("Drawing", job.name);
        assertEquals("Drawing", job.info.getName());
        assertArrayEquals(pdf, job.bytes);
        // A null document must add no job, so the count stays at 1.
        activity.craftPrint(null, "Nothing");
        settle();
        assertEquals(1, ShadowPrintManager.jobs.size());
    }

    @Test
    public void keyboardFocusesTheAnchorAndShowsThenHides() throws Exception {
        launch();
        InputMethodManager imm =
            (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        activity.craftTextWant(true);
        // settle runs whatever the call posted to the main looper, so focus and keyboard state are
        // read after it has taken effect.
        settle();
        assertTrue(anchor(activity).hasFocus());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        activity.craftTextWant(false);
        settle();
        assertFalse(anchor(activity).hasFocus());
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void typingReachesTheEngineAsActionCodes() throws Exception {
        launch();
        // The connection the IME would use goes to the engine through CraftText.nativeInput, which
        // ShadowCraftText records as "code text".
        InputConnection ic = anchor(activity).onCreateInputConnection(new EditorInfo());
        ic.commitText("abc", 1);
        ic.setComposingText("x", 1);
        ic.finishComposingText();
        ic.deleteSurroundingText(2, 5);
        for (int key : new int[] { KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_A }) {
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // Only commit (0) and compose (3) carry text. The deletion and the three key presses, each
        // sent as down and up, produce just the four empty-text actions 1, 1, 2, 1.
        assertEquals(Arrays.asList("0 abc", "3 x", "4 ", "1 ", "1 ", "2 ", "1 "), ShadowCraftText.actions);
    }

    @Test
    public void automaticCheckOffersANewerVersionWithSkip() throws Exception {
        // A version code of 2 is taken as newer than the installed app; the empty hash does not
        // matter here, because no download starts.
        serve(2, new byte[1], "");
        launch();
        assertEquals("Update available:Update,Later,Skip this version", dialogButtons());
        assertEquals("2.0 is ready to install (5.0 MB).\n\nYour files and settings are kept.",
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

        // With head and padding, the name starts 8191 bytes into the body, and the dialog text
        // must begin with the whole name, both é characters included.
        String head = "{\"apps\":{\"craft\":{\"versionCode\":3,\"apk\":\"c\",\"versionName\":\"";
        String name = "x".repeat(8191 - head.length()) + "\u00e9\u00e9"; // the first é straddles byte 8192
        served.put("/updates.json", (head + name + "\"}}}").getBytes(StandardCharsets.UTF_8));
        // A forced check fetches the new manifest even though a check has just run.
        activity.craftUpdateCheck();
        settle();
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
            .startsWith(name + " is ready"));
    }

    @Test
    public void checkRulesIntervalSkipAndForce() throws Exception {
        serve(2, new byte[1], "");
        launch();
        // Skip stores version 2 as skipped and closes the dialog.
        assertTrue(tap("Skip this version"));
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 5 * 3600 * 1000L);
        // Version 9 is served during this window, so any check here would show a dialog; none
        // appears, which shows that no check ran within the 6 hours.
        served.put("/updates.json", "{\"apps\":{\"craft\":{\"versionCode\":9,\"apk\":\"c\"}}}".getBytes());
        int dialogs = ShadowDialog.getShownDialogs().size();
        launch(); // within 6 hours: no check
        serve(2, new byte[1], "");
        // More than 6 hours after the first check, the check runs again, but the served version is
        // the skipped 2, so no dialog is added.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 6 * 3600 * 1000L);
        launch(); // after 6 hours, the skipped version stays silent
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // A forced check ignores both the interval and the skip, and its dialog has no neutral
        // Skip button.
        activity.craftUpdateCheck(); // forced: offered without skip
        settle();
        assertEquals("Update available:Update,Later,", dialogButtons());
        // Version 1 is not offered, so the forced check ends in the up-to-date toast instead of a
        // dialog.
        serve(1, new byte[1], "");
        activity.craftUpdateCheck();
        settle();
        assertEquals("Craft is up to date (1.0)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateWithoutInstallPermissionSendsToSettings() throws Exception {
        serve(2, new byte[] { 1, 2 }, sha256(new byte[] { 1, 2 }));
        launch();
        // Takes the launch's file-access intent off the queue, so the next one read is the intent
        // this test cares about.
        shadowOf(activity).getNextStartedActivity();
        assertTrue(tap("Update"));
        settle();
        assertEquals("Allow installs:Open settings,Cancel,", dialogButtons());
        assertTrue(tap("Open settings"));
        settle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:ai.storyteller.craft"), settings.getData());
        // Without install permission, nothing is downloaded, so craft.apk never appears in the
        // cache dir.
        assertFalse(new File(activity.getCacheDir(), "craft.apk").exists());
    }

    @Test
    public void updateDownloadsVerifiesAndStartsTheInstaller() throws Exception {
        byte[] apk = "apk bytes".getBytes();
        serve(2, apk, sha256(apk));
        launch();
        shadowOf(activity).getNextStartedActivity();
        // With installs allowed, Update goes straight to the download.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(tap("Update"));
        settle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is given to the installer as a FileProvider content URI under the authority
        // ai.storyteller.craft.files and the cache path, never as a file path.
        assertEquals(Uri.parse("content://ai.storyteller.craft.files/cache/craft.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Reading through the URI shows that the file behind it holds exactly the served bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void updateFailsOnHttpErrorOrWrongHashAndLeavesNoFile() throws Exception {
        // A null apk makes the download get a 404, which the toast reports with the status code.
        serve(2, null, "");
        launch();
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(tap("Update"));
        settle();
        assertEquals("Update failed: HTTP 404", ShadowToast.getTextOfLatestToast());

        serve(2, "tampered".getBytes(), sha256("original".getBytes()));
        // A forced check brings the dialog back, so Update can be tapped a second time in the same
        // test.
        activity.craftUpdateCheck();
        settle();
        assertTrue(tap("Update"));
        settle();
        assertEquals("Update failed: checksum mismatch", ShadowToast.getTextOfLatestToast());
        // After a hash mismatch, no craft.apk stays in the cache and no installer is started.
        assertFalse(new File(activity.getCacheDir(), "craft.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
