// Stand-in for the game's native engine (C++, loaded through JNI on a device), which is not
// rebuilt here. Under Robolectric these shadows implement the natives of SoftKeyboard and
// WebPanel; each call received is kept, in order, in calls (for instance "onTextSession 7 abc 3").
package com.fennevel.metin2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class Engine {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private Engine() {
    }

    @Implements(SoftKeyboard.class)
    public static class Keyboard {
        @Implementation
        protected static void report(int imeBottom, int viewHeight) {
            calls.add("report " + imeBottom + " " + viewHeight);
        }

        @Implementation
        protected static void onText(String text, int cursor) {
            calls.add("onText " + text + " " + cursor);
        }

        @Implementation
        protected static void onAction(int action) {
            calls.add("onAction " + action);
        }

        @Implementation
        protected static void onTextSession(int editbox, String text, int cursor) {
            calls.add("onTextSession " + editbox + " " + text + " " + cursor);
        }

        @Implementation
        protected static void onActionSession(int editbox, int action) {
            calls.add("onActionSession " + editbox + " " + action);
        }
    }

    @Implements(WebPanel.class)
    public static class Panel {
        @Implementation
        protected static void onBack() {
            calls.add("onBack");
        }

        @Implementation
        protected static void onExternal(String url) {
            calls.add("onExternal " + url);
        }
    }
}
