/*
 * Checks the WebView panel that WebPanel opens as a separate window over the activity, read back
 * from Robolectric's window manager list. The main looper is idled after show and move so the work
 * they post has run before anything is read. route feeds requests to the panel's WebViewClient,
 * where true means the panel will not load the URL, and Engine.calls records onBack and onExternal
 * from the shadowed natives.
 */
package com.fennevel.metin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPanelTest.SafeBrowsingWebView.class)
public class WebPanelTest {
    private Activity activity;

    @Before
    public void setUp() {
        Engine.calls.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The panel lives in WebPanel's statics, which outlive the test.
        WebPanel.hide(activity);
    }

    @Test
    public void showOpensSandboxedPanelAndLoadsUrl() {
        show("https://example.com/news");
        FrameLayout frame = panel();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) frame.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, lp.type);
        assertEquals(Gravity.TOP | Gravity.LEFT, lp.gravity);
        assertEquals(10, lp.x);
        assertEquals(20, lp.y);
        assertEquals(300, lp.width);
        assertEquals(200, lp.height);
        WebView web = (WebView) frame.getChildAt(0);
        assertEquals("https://example.com/news", shadowOf(web).getLastLoadedUrl());
        WebSettings s = web.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertFalse(s.getAllowFileAccess());
        assertFalse(s.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
        assertTrue(s.getSafeBrowsingEnabled());

        show("https://example.com/other");
        assertNotSame(frame, panel());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void routesNavigationsByHostGestureAndFrame() {
        show("https://example.com/news");
        assertFalse(route("https://example.com/a", true, false));
        assertFalse(route("https://Shop.Example.com/item", true, true));
        assertTrue(route("https://notexample.com/", true, true));
        assertTrue(route("https://other.org/redirect", true, false));
        assertTrue(route("intent://example.com/#Intent;end", true, true));
        assertFalse(route("https://other.org/ad", false, true));
        assertTrue(route("data:text/html,x", false, true));
        assertEquals(List.of("onExternal https://notexample.com/"), Engine.calls);

        show("about:blank");
        assertTrue(route("https:///hostless", true, false));
    }

    @Test
    public void backGoesBackOrReachesEngineOnRelease() {
        show("https://example.com/news");
        FrameLayout frame = panel();
        ShadowWebView web = shadowOf((WebView) frame.getChildAt(0));
        web.setCanGoBack(true);
        assertTrue(frame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, web.getGoBackInvocations());
        assertTrue(frame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(Engine.calls.isEmpty());

        web.setCanGoBack(false);
        frame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(List.of("onBack"), Engine.calls);
    }

    @Test
    public void moveResizesAndHideCloses() {
        show("https://example.com/news");
        FrameLayout frame = panel();
        WebPanel.move(activity, 40, 50, 320, 240);
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) frame.getLayoutParams();
        assertEquals(40, lp.x);
        assertEquals(50, lp.y);
        // The window itself took the new size, not just the shared LayoutParams.
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());

        WebPanel.hide(activity);
        assertEquals(1, windows().size());
        assertTrue(shadowOf((WebView) frame.getChildAt(0)).wasDestroyCalled());
        WebPanel.move(activity, 1, 2, 3, 4);
        assertEquals(1, windows().size());
        assertEquals(40, lp.x);
        assertEquals(320, lp.width);
    }

    private void show(String url) {
        WebPanel.show(activity, url, 10, 20, 300, 200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
    }

    // The activity's own window, then the panel.
    private FrameLayout panel() {
        // Any other count, such as a panel left over from an earlier show, fails here.
        assertEquals(2, windows().size());
        return (FrameLayout) windows().get(1);
    }

    /**
     * The request is built by hand with GET and no headers; only the URL, frame and gesture vary.
     */
    private boolean route(String url, boolean mainFrame, boolean gesture) {
        WebView web = (WebView) panel().getChildAt(0);
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    // Robolectric's WebSettings drop the Safe Browsing flag; these keep it so W1 can read it.
    @Implements(WebView.class)
    public static class SafeBrowsingWebView extends ShadowWebView {
        private final WebSettings settings = new RoboWebSettings() {
            private boolean safeBrowsing;
            @Override public void setSafeBrowsingEnabled(boolean on) { safeBrowsing = on; }
            @Override public boolean getSafeBrowsingEnabled() { return safeBrowsing; }
        };

        @Implementation
        @Override
        protected WebSettings getSettings() {
            return settings;
        }
    }
}
