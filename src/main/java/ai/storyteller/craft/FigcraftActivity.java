/*
 * A native activity whose onCreate sets up storage access, the keyboard helper and the clipboard
 * helper, in that order. Its public methods let native code reach the clipboard, printing and the
 * soft keyboard. Clipboard writes, printing and keyboard changes are posted to the UI thread,
 * while clipboard reads run on whatever thread calls them. onCreate then starts the automatic
 * update check, and craftUpdateCheck runs a deliberate one.
 */
package ai.storyteller.craft;

import android.app.NativeActivity;
import android.os.Bundle;

/**
 * The FigCraft activity. On creation it asks once for storage access and
 * installs the soft-keyboard and clipboard helpers.
 */
public class FigcraftActivity extends NativeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedStorage.askOnce(this, "FigCraft");
        CraftText.install(this);
        CraftClip.install(this);
        CraftUpdate.check(this, false);
    }

    /** Called from the native side: a deliberate "Check for updates". */
    public void craftUpdateCheck() { CraftUpdate.check(this, true); }

    /** Called from the native side to read the clipboard as text. */
    public String craftClipGet() { return CraftClip.get(); }

    public void craftClipSet(final String text) {
        runOnUiThread(new Runnable() {
            @Override public void run() { CraftClip.set(text); }
        });
    }

    /**
     * Runs on the caller's thread; the reading and the 32 MB cap are handled in CraftClip.image.
     */
    public byte[] craftClipImage() { return CraftClip.image(); }

    /**
     * Called from the native side: hands a native-rendered PDF to the
     * print dialog.
     */
    public void craftPrint(final byte[] bytes, final String name) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                CraftPrint.print(FigcraftActivity.this, bytes, name);
            }
        });
    }

    /** Soft-keyboard state; see CraftText. */
    public void craftTextWant(final boolean want) {
        runOnUiThread(new Runnable() {
            @Override public void run() { CraftText.want(want); }
        });
    }
}
