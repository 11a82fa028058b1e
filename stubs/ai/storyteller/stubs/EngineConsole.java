/*
 * Stand-in for the native engine, which is not rebuilt: a console that launches FigcraftActivity
 * under Robolectric and plays the engine's part, calling the activity's public bridge methods and
 * the hidden anchor's InputConnection as an IME would. One command per line from standard input;
 * after each it prints what the app produced. Run it with mvn -q test-compile exec:exec.
 */
package ai.storyteller.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ai.storyteller.craft.FigcraftActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EngineConsole {

    private static final int[] BUTTONS = {
        DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };

    private FigcraftActivity activity;
    private int toasts, dialogs, actions, jobs;

    /** A fresh phone: today's clock, external storage, all-files access not granted, touch mode. */
    public static void freshPhone() {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        Application app = RuntimeEnvironment.getApplication();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ShadowEnvironment.addExternalDir("emulated/0");
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
            app.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    /** The hidden keyboard anchor that CraftText attached to the decor view, or null. */
    public static EditText anchor(FigcraftActivity a) {
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof EditText) return (EditText) decor.getChildAt(i);
        }
        return null;
    }

    /** Lets the app's update and download threads finish and runs what they posted. */
    public static void settle() throws InterruptedException {
        boolean busy;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("craft-update") || t.getName().equals("craft-download")) {
                    t.join();
                    busy = true;
                }
            }
            // A thread that ended before the scan may still have posted work.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        } while (busy);
    }

    @Test
    public void run() throws Exception {
        freshPhone();
        activity = Robolectric.buildActivity(FigcraftActivity.class).setup().get();
        settle();
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] w = line.trim().split(" ", 2);
            String arg = w.length > 1 ? w[1] : "";
            try {
                command(w[0], arg);
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
            report();
        }
        activity.finish();
    }

    private void command(String name, String arg) throws Exception {
        InputConnection ic = name.matches("type|compose|finish|delete|enter|backspace")
            ? anchor(activity).onCreateInputConnection(new EditorInfo()) : null;
        switch (name) {
            case "": break;
            case "copy": activity.craftClipSet(arg); break;
            case "paste": System.out.println("paste: " + activity.craftClipGet()); break;
            case "image": image(new File(arg)); break;
            case "pasteimage": {
                byte[] b = activity.craftClipImage();
                System.out.println("pasteimage: " + (b == null ? "null" : b.length + " bytes"));
                break;
            }
            case "print": {
                String[] p = arg.split(" ", 2);
                activity.craftPrint(Files.readAllBytes(new File(p[0]).toPath()), p.length > 1 ? p[1] : p[0]);
                break;
            }
            case "keyboard": {
                activity.craftTextWant(arg.equals("on"));
                settle();
                InputMethodManager imm =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                System.out.println("keyboard: anchor focus " + anchor(activity).hasFocus()
                    + ", shown " + shadowOf(imm).isSoftInputVisible());
                break;
            }
            case "type": ic.commitText(arg, 1); break;
            case "compose": ic.setComposingText(arg, 1); break;
            case "finish": ic.finishComposingText(); break;
            case "delete": ic.deleteSurroundingText(Integer.parseInt(arg), 0); break;
            case "enter": case "backspace": {
                int key = name.equals("enter") ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_DEL;
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
                break;
            }
            case "update": activity.craftUpdateCheck(); break;
            case "tap": if (!tap(arg)) System.out.println("no button: " + arg); break;
            case "allow":
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
                break;
            default: System.out.println("unknown command: " + name);
        }
        settle();
    }

    /** Puts a content URI of the file on the clipboard, as another app's copy would. */
    private void image(File f) {
        Uri uri = Uri.parse("content://ai.storyteller.stubs.console" + f.getAbsolutePath());
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(f);
            } catch (java.io.FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
            new ClipData("image", new String[] { "image/*" }, new ClipData.Item(uri)));
    }

    /** Presses the button with that label on the dialog that is showing; false when there is none. */
    public static boolean tap(String label) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog && d.isShowing()) {
            for (Button b : shownButtons((AlertDialog) d)) {
                if (b.getText().toString().equals(label)) return b.performClick();
            }
        }
        return false;
    }

    /** The dialog's visible buttons: positive, negative, neutral. */
    private static List<Button> shownButtons(AlertDialog d) {
        List<Button> shown = new ArrayList<>();
        for (int which : BUTTONS) {
            Button b = d.getButton(which);
            if (b != null && b.getVisibility() == View.VISIBLE) shown.add(b);
        }
        return shown;
    }

    private void report() {
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        }
        List<Dialog> open = ShadowDialog.getShownDialogs();
        for (; dialogs < open.size(); dialogs++) {
            AlertDialog d = (AlertDialog) open.get(dialogs);
            ShadowAlertDialog s = shadowOf(d);
            StringBuilder b = new StringBuilder("dialog: " + s.getTitle() + " | " + s.getMessage() + " |");
            for (Button button : shownButtons(d)) b.append(" [").append(button.getText()).append("]");
            System.out.println(b);
        }
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + i.getAction() + " data " + i.getData() + " type " + i.getType()
                + " flags 0x" + Integer.toHexString(i.getFlags()));
        }
        for (; actions < ShadowCraftText.actions.size(); actions++) {
            System.out.println("engine input: " + ShadowCraftText.actions.get(actions));
        }
        for (; jobs < ShadowPrintManager.jobs.size(); jobs++) {
            ShadowPrintManager.Job j = ShadowPrintManager.jobs.get(jobs);
            System.out.println("print job: " + j.name + ", " + j.info + ", "
                + (j.bytes == null ? j.failure : j.bytes.length + " bytes"));
        }
    }
}
