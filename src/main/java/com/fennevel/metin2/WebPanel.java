package com.fennevel.metin2;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

// In-game web panel as a WebView in a child window, drawn on top of the game via WindowManager.
// Sandboxed: JavaScript and DOM storage allowed; file and content access, geolocation and
// multi-window are denied, mixed content is blocked, media needs a user gesture, Safe Browsing is
// on. Main-frame navigations off the start page's host are not shown in the panel; user-initiated
// ones are handed to the engine (onExternal).
public final class WebPanel {
    /**
     * At most one panel exists at a time. These fields are read and written only on the UI thread.
     */
    private static WebView web;
    private static FrameLayout frame;
    private static WindowManager.LayoutParams params;
    private static String home;

    // Crossed to the engine. onBack fires when Back is pressed and the panel has no page to go
    // back to; onExternal hands off a URL the panel won't show itself.
    public static native void onBack();
    public static native void onExternal(String url);

    private WebPanel() {
    }

    public static void show(final Activity activity, final String url, final int x, final int y, final int w, final int h) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Any panel already open is torn down, so show always replaces it.
                close(activity);
                // The start page's host (and its subdomains) is navigated in-panel; see route().
                Uri start = Uri.parse(url);
                // With no host, home is "". route() then keeps no main-frame navigation in the
                // panel.
                home = start.getHost() != null ? start.getHost().toLowerCase() : "";
                web = new WebView(activity);
                web.setBackgroundColor(Color.BLACK);
                WebSettings s = web.getSettings();
                s.setJavaScriptEnabled(true);
                s.setDomStorageEnabled(true);
                s.setAllowFileAccess(false);
                s.setAllowContentAccess(false);
                s.setGeolocationEnabled(false);
                s.setSupportMultipleWindows(false);
                s.setJavaScriptCanOpenWindowsAutomatically(false);
                s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                s.setMediaPlaybackRequiresUserGesture(true);
                s.setSafeBrowsingEnabled(true);
                web.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        return route(request.getUrl(), request.isForMainFrame(), request.hasGesture());
                    }
                });
                // Back: in a sub-page go back one page; otherwise onBack crosses to the engine.
                // Everything else flows to the WebView normally.
                frame = new FrameLayout(activity) {
                    @Override
                    public boolean dispatchKeyEvent(KeyEvent event) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            // Only the release acts. The press is consumed too, so Back never
                            // reaches the game window.
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                if (web != null && web.canGoBack()) {
                                    web.goBack();
                                } else {
                                    onBack();
                                }
                            }
                            return true;
                        }
                        return super.dispatchKeyEvent(event);
                    }
                };
                frame.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                // Hide the status and navigation bars while the panel is open.
                frame.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                // A panel sub-window of the activity: touches outside it go on to the window
                // below, and it may be placed past the screen edges.
                params = new WindowManager.LayoutParams(w, h, x, y,
                        WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        PixelFormat.OPAQUE);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                // The decor view must already be attached for this token to be valid. Otherwise
                // addView throws, and the failure is handled below.
                params.token = activity.getWindow().getDecorView().getWindowToken();
                // The panel window neither resizes nor pans for the IME.
                params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
                try {
                    activity.getWindowManager().addView(frame, params);
                } catch (RuntimeException e) {
                    // After a failed add the panel stays closed and the URL is never loaded.
                    frame = null;
                    web.destroy();
                    web = null;
                    return;
                }
                // The page is loaded only after the window was added.
                web.loadUrl(url);
            }
        });
    }

    // Resize/reposition the panel.
    public static void move(final Activity activity, final int x, final int y, final int w, final int h) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Nothing happens when no panel is shown or the last show failed.
                if (frame == null || params == null) {
                    return;
                }
                params.x = x;
                params.y = y;
                params.width = w;
                params.height = h;
                activity.getWindowManager().updateViewLayout(frame, params);
            }
        });
    }

    public static void hide(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                close(activity);
            }
        });
    }

    private static void close(Activity activity) {
        if (frame != null) {
            try {
                // The view is removed synchronously, so a show that follows can add a new one at
                // once. Errors from a view that is already detached are ignored.
                activity.getWindowManager().removeViewImmediate(frame);
            } catch (RuntimeException e) {
            }
            frame = null;
        }
        if (web != null) {
            web.stopLoading();
            web.destroy();
            web = null;
        }
        // With params cleared, move() does nothing until the next show.
        params = null;
    }

    // Decide the fate of a navigation (true = don't load it in the panel). Subframes load only with
    // web schemes. Main-frame web navigations on the home host or its subdomains proceed; others
    // are blocked, and handed to the engine via onExternal when the user initiated them. Non-web
    // main-frame navigations are blocked.
    private static boolean route(Uri uri, boolean mainFrame, boolean userGesture) {
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
        boolean webScheme = scheme.equals("http") || scheme.equals("https");
        if (!mainFrame) {
            // Subframes load only over http/https. Blocked ones are never handed to the engine.
            return !webScheme;
        }
        if (!webScheme) {
            return true;
        }
        // Main-frame navigations on the app's own host (subdomains included) stay in the panel.
        String host = uri.getHost() != null ? uri.getHost().toLowerCase() : "";
        // The dot keeps "notexample.com" from matching home "example.com", while
        // "shop.example.com" still matches. The empty check stops a hostless URI from matching an
        // empty home.
        if (!home.isEmpty() && (host.equals(home) || host.endsWith("." + home))) {
            return false;
        }
        if (userGesture) {
            // Navigations without a user gesture, such as redirects or script-driven loads, are
            // dropped silently.
            onExternal(uri.toString());
        }
        return true;
    }
}
