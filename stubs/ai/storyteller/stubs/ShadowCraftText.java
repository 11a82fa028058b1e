/*
 * Stand-in for the native engine's text input: CraftText.nativeInput is implemented natively, and
 * here each action the engine receives (code and text) is recorded instead.
 */
package ai.storyteller.stubs;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "ai.storyteller.craft.CraftText", isInAndroidSdk = false)
public class ShadowCraftText {

    /** Every action received, as "code text", oldest first. */
    public static final List<String> actions = new ArrayList<>();

    @Implementation
    protected static void nativeInput(String s, int code) {
        actions.add(code + " " + s);
    }
}
