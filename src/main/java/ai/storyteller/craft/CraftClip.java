/*
 * Keeps the clipboard service and the application context in static fields that install sets once,
 * then serves three reads and writes from them: text from the primary clip, plain text into it,
 * and the raw bytes behind a clip's content URI. Until install has run, get and image return null
 * and set does nothing, because each one checks the cached manager first. Both reads look only at
 * the first item of the primary clip. Exceptions inside these calls become a null result or a
 * silent return.
 */
package ai.storyteller.craft;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Clipboard access for the Craft apps. Every call swallows failures so the
 * clipboard can never bring the app down.
 */
final class CraftClip {

    private CraftClip() {}

    /**
     * Set by install and read by every accessor; it stays null if install was never called.
     */
    private static ClipboardManager manager;
    /**
     * The application context rather than the activity, so get can read a URI clip as text and
     * image can reach a content resolver through resolver().
     */
    private static Context context;

    /** Called from onCreate(). No-op after the first call. */
    static void install(Activity activity) {
        if (manager != null) return;
        context = activity.getApplicationContext();
        manager = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
    }

    /** The current primary clip as text; null when there is none or it cannot be read. */
    static String get() {
        try {
            ClipboardManager cm = manager;
            if (cm == null || !cm.hasPrimaryClip()) return null;
            ClipData clip = cm.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) return null;
            CharSequence text = clip.getItemAt(0).coerceToText(context);
            return text != null ? text.toString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static void set(String text) {
        try {
            ClipboardManager cm = manager;
            if (cm == null || text == null) return;
            // The label given to newPlainText only describes the clip; the data copied is the text
            // itself.
            cm.setPrimaryClip(ClipData.newPlainText("WordCraft", text));
        } catch (RuntimeException e) {
            // keep the app alive if the copy fails
        }
    }

    /**
     * The primary clip's first item read from its content URI as raw bytes,
     * for the native side to decode. Returns null when there is no URI, it
     * cannot be read, or it exceeds 32 MB.
     */
    static byte[] image() {
        try {
            ClipboardManager cm = manager;
            if (cm == null || !cm.hasPrimaryClip()) return null;
            ClipData clip = cm.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) return null;
            Uri uri = clip.getItemAt(0).getUri();
            if (uri == null) return null;
            ContentResolver resolver = resolver();
            if (resolver == null) return null;
            try (InputStream in = resolver.openInputStream(uri)) {
                if (in == null) return null;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads in 64 KB chunks against a cap of 32 × 1024 × 1024 = 33,554,432 bytes. The
                // total is checked before each write, so a stream one byte over the cap returns
                // null and keeps nothing.
                byte[] chunk = new byte[64 * 1024];
                long limit = 32L * 1024 * 1024;
                long total = 0;
                int n;
                // A read of zero bytes ends the loop, as end of stream (-1) does.
                while ((n = in.read(chunk)) > 0) {
                    total += n;
                    if (total > limit) return null; // refuse, never truncate
                    out.write(chunk, 0, n);
                }
                return out.toByteArray();
            }
        } catch (Exception e) {
            return null; // never let a clipboard failure propagate
        }
    }

    /** Resolver of the application context captured in install(); null before that. */
    private static ContentResolver resolver() {
        Context c = context;
        return c != null ? c.getContentResolver() : null;
    }
}
