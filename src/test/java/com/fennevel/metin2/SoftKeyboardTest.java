/*
 * Checks how SoftKeyboard drives a hidden EditText placed after the game's view in the activity
 * content, and what it reports to the engine, read from Engine.calls, where the shadowed natives
 * record each call as text. Reflection resets SoftKeyboard's static edit, session, suppress and
 * sessionNatives before each test so no earlier session leaks in.
 */
package com.fennevel.metin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardTest {
    /**
     * Both flags are expected on every session, whatever its action.
     */
    private static final int FLAGS = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;

    private Activity activity;
    private View content;

    // An engine built without the session-tagged natives.
    @Implements(SoftKeyboard.class)
    public static class NoSessionNatives extends Engine.Keyboard {
        @Implementation
        protected static void onTextSession(int editbox, String text, int cursor) {
            Engine.calls.add("missing onTextSession");
            throw new UnsatisfiedLinkError("onTextSession");
        }

        @Implementation
        protected static void onActionSession(int editbox, int action) {
            Engine.calls.add("missing onActionSession");
            throw new UnsatisfiedLinkError("onActionSession");
        }
    }

    @Before
    public void setUp() throws Exception {
        set("edit", null);
        set("session", 0);
        set("suppress", false);
        set("sessionNatives", true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = new View(activity);
        activity.setContentView(content);
        Engine.calls.clear();
    }

    private static void set(String name, Object value) throws Exception {
        Field field = SoftKeyboard.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private EditText editor() {
        // Child 0 of the content frame is the view set in setUp, so the editor is child 1.
        return (EditText) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
    }

    private InputConnection ime() {
        return editor().onCreateInputConnection(new EditorInfo());
    }

    /**
     * The limit 5 cuts ab plus cdefg to abcde with the cursor at 5, and beginSession itself
     * reports nothing.
     */
    @Test
    public void beginSessionReportsEditsAndActionWithSessionId() {
        SoftKeyboard.beginSession(activity, 7, "ab", SoftKeyboard.TYPE_TEXT, 5, true);
        assertEquals(List.of(), Engine.calls);
        InputConnection ime = ime();
        ime.commitText("cdefg", 1);
        ime.performEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(List.of("onTextSession 7 abcde 5", "onActionSession 7 " + EditorInfo.IME_ACTION_SEND),
                Engine.calls);
    }

    /**
     * After begin, edits reach the old natives without an id. In the session the first edit tries
     * onTextSession, records the miss and falls back to onText; later edits and the action go
     * straight to the old natives, so the miss is logged once. 6 and 4 are IME_ACTION_DONE and
     * IME_ACTION_SEND, and the connection made under begin still feeds the new session's emptied
     * buffer.
     */
    @Test
    @Config(shadows = NoSessionNatives.class)
    public void beginUsesOldNativesAndSessionsFallBackToThem() {
        SoftKeyboard.begin(activity, "", SoftKeyboard.TYPE_TEXT, 0, false);
        InputConnection ime = ime();
        ime.commitText("a", 1);
        ime.performEditorAction(EditorInfo.IME_ACTION_DONE);
        SoftKeyboard.beginSession(activity, 9, "", SoftKeyboard.TYPE_TEXT, 0, true);
        ime.commitText("b", 1);
        ime.commitText("c", 1);
        ime.performEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(List.of("onText a 1", "onAction 6", "missing onTextSession", "onText b 1",
                "onText bc 2", "onAction 4"), Engine.calls);
    }

    /**
     * The last argument picks SEND when true and DONE when false. Limit 0 keeps all six
     * characters, so the limit 3 of earlier sessions does not carry over.
     */
    @Test
    public void inputTypeImeOptionsAndLengthLimitFollowTheSession() {
        SoftKeyboard.beginSession(activity, 1, "", SoftKeyboard.TYPE_NUMBER, 3, true);
        assertEquals(InputType.TYPE_CLASS_NUMBER, editor().getInputType());
        assertEquals(EditorInfo.IME_ACTION_SEND | FLAGS, editor().getImeOptions());
        SoftKeyboard.beginSession(activity, 2, "", SoftKeyboard.TYPE_PASSWORD, 3, false);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, editor().getInputType());
        assertEquals(EditorInfo.IME_ACTION_DONE | FLAGS, editor().getImeOptions());
        SoftKeyboard.beginSession(activity, 3, "abcdef", SoftKeyboard.TYPE_TEXT, 0, true);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT, editor().getInputType());
        assertEquals("abcdef", editor().getText().toString());
    }

    /**
     * Enter's key-up is consumed too, but only key-down reports, with IME_NULL as the action;
     * other keys are left to the view.
     */
    @Test
    public void hardwareEnterFiresOnceOnKeyDown() {
        SoftKeyboard.beginSession(activity, 7, "", SoftKeyboard.TYPE_TEXT, 0, true);
        TextView.OnEditorActionListener listener = shadowOf(editor()).getOnEditorActionListener();
        int none = EditorInfo.IME_NULL;
        assertTrue(listener.onEditorAction(editor(), none, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertTrue(listener.onEditorAction(editor(), none, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
        assertFalse(listener.onEditorAction(editor(), none, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(List.of("onActionSession 7 " + none), Engine.calls);
    }

    /**
     * The buffer is replaced without any onText call back to the engine.
     */
    @Test
    public void setTextMirrorsTheBufferWithoutEcho() {
        SoftKeyboard.beginSession(activity, 7, "ab", SoftKeyboard.TYPE_TEXT, 0, true);
        SoftKeyboard.setText(activity, "mirror");
        assertEquals("mirror", editor().getText().toString());
        assertEquals(List.of(), Engine.calls);
    }

    /**
     * Positions below 0 clamp to 0 and those past the end to the length, 3 here.
     */
    @Test
    public void setCursorClampsToTheText() {
        SoftKeyboard.beginSession(activity, 7, "abc", SoftKeyboard.TYPE_TEXT, 0, true);
        SoftKeyboard.setCursor(activity, 1);
        assertEquals(1, editor().getSelectionStart());
        SoftKeyboard.setCursor(activity, -2);
        assertEquals(0, editor().getSelectionStart());
        SoftKeyboard.setCursor(activity, 9);
        assertEquals(3, editor().getSelectionStart());
    }

    /**
     * end reports nothing, makes the editor unfocusable and gives focus to the game's view; a
     * connection kept from the session then reports through plain onText, without the old session
     * id.
     */
    @Test
    public void endClearsSilentlyAndHandsFocusBack() {
        SoftKeyboard.beginSession(activity, 7, "abc", SoftKeyboard.TYPE_TEXT, 0, true);
        InputConnection ime = ime();
        SoftKeyboard.end(activity);
        assertEquals(List.of(), Engine.calls);
        assertFalse(editor().isFocusable());
        assertTrue(content.hasFocus());
        ime.commitText("z", 1);
        assertEquals(List.of("onText z 1"), Engine.calls);
    }

    /**
     * Clearing after watch leaves only the two dispatches: a visible IME with bottom inset 420
     * reports 420, a hidden one 0, each with the decor view's height.
     */
    @Test
    public void watchReportsTheImeHeight() {
        SoftKeyboard.watch(activity);
        View decor = activity.getWindow().getDecorView();
        Engine.calls.clear();
        decor.dispatchApplyWindowInsets(imeInsets(true));
        decor.dispatchApplyWindowInsets(imeInsets(false));
        int height = decor.getHeight();
        assertEquals(List.of("report 420 " + height, "report 0 " + height), Engine.calls);
    }

    private static WindowInsets imeInsets(boolean visible) {
        return new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 420))
                .setVisible(WindowInsets.Type.ime(), visible).build();
    }
}
