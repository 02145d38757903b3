package com.fennevel.metin2;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * All state is static and is changed on the UI thread through runOnUiThread. One hidden EditText
 * is shared by every session and is kept for the life of the process once ensureEditor creates it.
 */
public final class SoftKeyboard {
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_NUMBER = 1;
    public static final int TYPE_PASSWORD = 2;

    private static EditText edit;
    private static boolean suppress;
    private static int session;
    // Cleared once the session-tagged natives turn out to be missing, so later calls go straight
    // to the old entry points.
    private static boolean sessionNatives = true;

    private SoftKeyboard() {
    }

    // Route a field edit to the session-tagged native when this is a real editbox session, falling
    // back to the old entry point for the single-editbox (session 0) path or when the session
    // natives are missing.
    private static void sendText(String text, int cursor) {
        if (session != 0 && sessionNatives) {
            try {
                onTextSession(session, text, cursor);
                return;
            } catch (UnsatisfiedLinkError e) {
                // This is never retried. Every later edit goes to onText/onAction without a
                // session id, even for sessions that are not 0.
                sessionNatives = false;
            }
        }
        onText(text, cursor);
    }

    private static void sendAction(int action) {
        if (session != 0 && sessionNatives) {
            try {
                onActionSession(session, action);
                return;
            } catch (UnsatisfiedLinkError e) {
                sessionNatives = false;
            }
        }
        onAction(action);
    }

    public static native void report(int imeBottom, int viewHeight);

    public static native void onText(String text, int cursor);

    public static native void onAction(int action);

    // Session-tagged variants: carry the engine's per-edit session id so the engine can route a
    // field's edit to the right editbox.
    public static native void onTextSession(int editbox, String text, int cursor);

    public static native void onActionSession(int editbox, int action);

    public static void watch(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                View decor = activity.getWindow().getDecorView();
                decor.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                        int bottom = 0;
                        // On API 30+ the IME inset counts only while the IME is visible. Below 30
                        // the whole system-window bottom inset is reported, and that can include
                        // the navigation bar.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            if (insets.isVisible(WindowInsets.Type.ime())) {
                                bottom = insets.getInsets(WindowInsets.Type.ime()).bottom;
                            }
                        } else {
                            bottom = insets.getSystemWindowInsetBottom();
                        }
                        report(bottom, view.getHeight());
                        // Passing the insets on keeps the decor view's default inset handling,
                        // which setting this listener would otherwise replace.
                        return view.onApplyWindowInsets(insets);
                    }
                });
                // Asks for an inset pass now, so a first report arrives without waiting for the
                // IME to change.
                decor.requestApplyInsets();
            }
        });
    }

    private static void ensureEditor(Activity activity) {
        if (edit != null) {
            return;
        }
        // The editor is invisible: alpha 0, no background, no caret, 1x1 layout. It stays VISIBLE
        // and focusable so the IME can attach to it and feed it text.
        edit = new EditText(activity);
        edit.setSingleLine(true);
        edit.setBackground(null);
        edit.setAlpha(0.0f);
        edit.setCursorVisible(false);
        edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (suppress) {
                    return;
                }
                // The whole buffer is sent on every change, together with the caret position.
                sendText(s.toString(), edit.getSelectionStart());
            }
        });
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // A hardware Enter arrives as a key event: accept Enter and numpad Enter, and act
                // only on key-down so the action fires once per press.
                if (event != null) {
                    int code = event.getKeyCode();
                    if (code != KeyEvent.KEYCODE_ENTER && code != KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        // Keys other than Enter return false and get the default handling.
                        return false;
                    }
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        // Non-down Enter events are consumed, so the release neither fires a
                        // second action nor falls through.
                        return true;
                    }
                }
                sendAction(actionId);
                return true;
            }
        });
        activity.addContentView(edit, new ViewGroup.LayoutParams(1, 1));
    }

    public static void begin(Activity activity, String text, int type, int maxLength, boolean sendAction) {
        // Session 0 selects the old onText/onAction path.
        beginSession(activity, 0, text, type, maxLength, sendAction);
    }

    // Open (or retarget) the shared input bar for a specific editbox session. A single bar is reused
    // and re-pointed at this session so the engine can route every keystroke to the right editbox.
    public static void beginSession(final Activity activity, final int session, final String text, final int type, final int maxLength, final boolean sendAction) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ensureEditor(activity);
                SoftKeyboard.session = session;
                // Keep edit events from being reported while the buffer is refilled, so the new
                // text isn't echoed back to the engine.
                suppress = true;
                int inputType;
                if (type == TYPE_NUMBER) {
                    inputType = InputType.TYPE_CLASS_NUMBER;
                } else if (type == TYPE_PASSWORD) {
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                } else {
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
                }
                edit.setInputType(inputType);
                // This is reapplied after setInputType, which also sets the single-line mode.
                edit.setSingleLine(true);
                edit.setImeOptions((sendAction ? EditorInfo.IME_ACTION_SEND : EditorInfo.IME_ACTION_DONE)
                                | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                // A maxLength of 0 or less means no limit. The empty filter array also drops any
                // limit left by an earlier session.
                if (maxLength > 0) {
                    edit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLength) });
                } else {
                    edit.setFilters(new InputFilter[0]);
                }
                edit.setText(text != null ? text : "");
                edit.setSelection(edit.getText().length());
                // Cleared before the IME attaches, so every edit made from here on is reported.
                suppress = false;
                edit.setVisibility(View.VISIBLE);
                // end() made the editor non-focusable, so focusability is restored before
                // requesting focus.
                edit.setFocusable(true);
                edit.setFocusableInTouchMode(true);
                boolean gotFocus = edit.requestFocus();
                Log.i("metin2", "SoftKeyboard: begin type " + type + " max " + maxLength
                        + " send " + sendAction + " focus " + gotFocus + " hasFocus " + edit.hasFocus());
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(edit, 0);
                }
            }
        });
    }

    public static void setText(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (edit == null) {
                    return;
                }
                // Mirror the engine's buffer without echoing it back, with the caret parked at the end.
                suppress = true;
                edit.setText(text != null ? text : "");
                edit.setSelection(edit.getText().length());
                suppress = false;
            }
        });
    }

    // Reposition the caret inside the currently-open session's text, clamped to the buffer. Only
    // the caret moves, the buffer is untouched.
    public static void setCursor(final Activity activity, final int pos) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (edit == null) {
                    return;
                }
                int len = edit.getText().length();
                // For example, on "abc" a pos of 9 becomes 3 and a pos of -2 becomes 0.
                int clamped = pos < 0 ? 0 : (pos > len ? len : pos);
                edit.setSelection(clamped);
            }
        });
    }

    public static void end(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Reset first, so any later edit is sent without a session id.
                session = 0;
                if (edit != null) {
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                    }
                    suppress = true;
                    // This is done under suppress so the engine never sees an empty-text edit on
                    // close.
                    edit.setText("");
                    suppress = false;
                    edit.clearFocus();
                    // The editor is made non-focusable so it cannot take focus back from the
                    // content view below.
                    edit.setFocusable(false);
                    edit.setFocusableInTouchMode(false);
                    Log.i("metin2", "SoftKeyboard: end");
                } else if (imm != null) {
                    // No editor was ever created, so the IME is hidden through the decor view's
                    // window token.
                    imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
                }
                // Give focus back to the content view and restart its IME connection.
                View root = activity.findViewById(android.R.id.content);
                // addContentView appends views, so child 0 is the view set first, never the hidden
                // editor.
                if (root instanceof ViewGroup && ((ViewGroup) root).getChildCount() > 0) {
                    View content = ((ViewGroup) root).getChildAt(0);
                    content.setFocusable(true);
                    content.setFocusableInTouchMode(true);
                    content.requestFocus();
                    if (imm != null) {
                        // Rebinds the IME to the content view so it stops talking to the editor.
                        imm.restartInput(content);
                    }
                }
            }
        });
    }
}
