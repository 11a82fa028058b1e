/*
 * Attaches an invisible 1x1 text view to the activity's decor view and uses it only as the soft
 * keyboard's target. Its input connection turns commits, composing text, deletions and Enter into
 * action codes passed to nativeInput, so editing state lives on the native side and not in the
 * view. install must run first, because want does nothing while the shared state is null.
 */
package ai.storyteller.craft;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * Soft-keyboard input for the apps' editors.
 *
 * A small invisible input-capable view receives the IME's InputConnection
 * calls, each of which forwards one action into native code for the
 * engine to apply.
 */
final class CraftText {

    private CraftText() {}

    // Actions must stay in step with the host's text-input dispatch.
    private static final int COMMIT      = 0; // arg = text to insert
    private static final int DELETE      = 1; // delete one character left of the caret
    private static final int NEWLINE     = 2; // Enter
    private static final int COMPOSE     = 3; // arg = current preedit string
    private static final int FINISH      = 4; // preedit ended

    /**
     * Set by the first successful install and never replaced; while it is null there is no anchor
     * and want is a no-op.
     */
    private static State state;

    /**
     * Creates the hidden anchor view. Called once from onCreate().
     * A failure here leaves the soft keyboard unavailable.
     */
    static void install(Activity a) {
        if (state != null) return;
        try {
            state = new State(a);
        } catch (RuntimeException e) {
            // Leaving state null lets a later install call try again, since install returns early
            // only when state is set.
            state = null;
        }
    }

    /** Shows or hides the soft keyboard for the anchor view. */
    static void want(boolean on) {
        State s = state;
        if (s == null) return;
        if (on) {
            // Focus moves to the anchor before showSoftInput, because the keyboard attaches to the
            // focused view. SHOW_IMPLICIT is a request the system may decline.
            s.anchor.requestFocus();
            if (s.imm != null) s.imm.showSoftInput(s.anchor, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Hides through the anchor's window token first, then drops focus from the anchor.
            if (s.imm != null) s.imm.hideSoftInputFromWindow(s.anchor.getWindowToken(), 0);
            s.anchor.clearFocus();
        }
    }

    private static final class State {
        final EditText anchor;
        final InputMethodManager imm;

        State(Activity a) {
            imm = (InputMethodManager) a.getSystemService(Activity.INPUT_METHOD_SERVICE);
            Anchor v = new Anchor(a);
            // Present but invisible and untouchable: its only job is to be
            // the IME's target. Zero alpha rather than View.INVISIBLE so it
            // stays focusable.
            v.setAlpha(0f);
            v.setBackground(null);
            v.setClickable(false);
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            v.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            ((ViewGroup) a.getWindow().getDecorView()).addView(v, new FrameLayout.LayoutParams(1, 1));
            anchor = v;
        }
    }

    /** Exposes an InputConnection for the IME to talk to. */
    private static final class Anchor extends EditText {
        Anchor(Context c) { super(c); }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo attrs) {
            attrs.inputType = getInputType();
            // IME_FLAG_NO_FULLSCREEN keeps the keyboard docked at the
            // bottom instead of taking over the whole screen.
            attrs.imeOptions = EditorInfo.IME_ACTION_NONE
                | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
            // The selection always reports 0..0, because the real text is held natively and this
            // view's own content is never used.
            attrs.initialSelStart = 0;
            attrs.initialSelEnd = 0;
            // false marks this as not a full editor, so the base class keeps no real editable text
            // behind the connection.
            return new BaseInputConnection(this, false) {
                @Override public boolean commitText(CharSequence text, int newCursor) {
                    if (text != null) nativeInput(text.toString(), COMMIT);
                    return true;
                }
                @Override public boolean setComposingText(CharSequence text, int newCursor) {
                    // The whole current preedit string goes out on every call, not just what
                    // changed since the last one.
                    if (text != null) nativeInput(text.toString(), COMPOSE);
                    return true;
                }
                @Override public boolean finishComposingText() {
                    // FINISH carries an empty string; the preedit text is not sent again.
                    nativeInput("", FINISH);
                    return true;
                }
                @Override public boolean deleteSurroundingText(int before, int after) {
                    // Only deletions left of the caret are forwarded.
                    for (int i = 0; i < before; i++) nativeInput("", DELETE);
                    return true;
                }
                @Override public boolean deleteSurroundingTextInCodePoints(int before, int after) {
                    // Same rule as deleteSurroundingText: after is ignored and each of the before
                    // code points becomes one DELETE, so before=3 sends three DELETE calls.
                    for (int i = 0; i < before; i++) nativeInput("", DELETE);
                    return true;
                }
                @Override public boolean setComposingRegion(int start, int end) {
                    // Accepted and ignored, so the IME gets success when it tries to mark a
                    // composing range.
                    return true;
                }
                @Override public boolean sendKeyEvent(KeyEvent e) {
                    // Only key-down is acted on, so one press of Delete or Enter sends exactly one
                    // action rather than one for down and one for up.
                    if (e.getAction() == KeyEvent.ACTION_DOWN) {
                        int k = e.getKeyCode();
                        if (k == KeyEvent.KEYCODE_DEL) nativeInput("", DELETE);
                        else if (k == KeyEvent.KEYCODE_ENTER) nativeInput("", NEWLINE);
                    }
                    // Swallow every other key event.
                    return true;
                }
            };
        }
    }

    /** Entry point for the input the view forwards, implemented natively. */
    static native void nativeInput(String s, int code);
}
