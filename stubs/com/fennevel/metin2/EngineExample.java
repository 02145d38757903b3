// The example: plays the native engine's part once, through SoftKeyboard, WebPanel and Patcher,
// under Robolectric (the Android host's stand-in), and prints what happens. Not a test; run it
// with: mvn -B -q test -Dtest=EngineExample
package com.fennevel.metin2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import mockwebserver3.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class EngineExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new View(activity));
        keyboard(activity);
        panel(activity);
        patcher(activity);
    }

    private static void keyboard(Activity activity) {
        System.out.println("== SoftKeyboard");
        ShadowLog.stream = System.out;
        SoftKeyboard.watch(activity);
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 420))
                .setVisible(WindowInsets.Type.ime(), true).build());
        SoftKeyboard.beginSession(activity, 7, "hi", SoftKeyboard.TYPE_TEXT, 6, true);
        // The hidden editor is the view added after the game's surface.
        EditText editor = (EditText) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        InputConnection ime = editor.onCreateInputConnection(new EditorInfo());
        ime.commitText(" there", 1);
        ime.performEditorAction(EditorInfo.IME_ACTION_SEND);
        SoftKeyboard.setText(activity, "mirror");
        SoftKeyboard.setCursor(activity, 3);
        System.out.println("editor after setText/setCursor: '" + editor.getText() + "' caret "
                + editor.getSelectionStart());
        SoftKeyboard.end(activity);
        System.out.println("editor focusable after end: " + editor.isFocusable());
        printCalls();
    }

    private static void panel(Activity activity) {
        System.out.println("== WebPanel");
        WebPanel.show(activity, "http://localhost/news.html", 10, 20, 300, 200);
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout frame = (FrameLayout) windows(activity).get(windows(activity).size() - 1);
        WebView web = (WebView) frame.getChildAt(0);
        System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
        boolean kept = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                tap("http://shop.localhost/item"));
        boolean handed = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                tap("https://elsewhere.test/page"));
        System.out.println("subdomain kept in panel: " + !kept + ", other host kept out: " + handed);
        frame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        WebPanel.move(activity, 40, 50, 320, 240);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) frame.getLayoutParams();
        System.out.println("moved to " + lp.x + "," + lp.y + " " + lp.width + "x" + lp.height);
        WebPanel.hide(activity);
        System.out.println("windows after hide: " + windows(activity).size());
        printCalls();
    }

    private static List<View> windows(Activity activity) {
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
    }

    private static WebResourceRequest tap(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static void printCalls() {
        for (String call : Engine.calls) {
            System.out.println("engine got: " + call);
        }
        Engine.calls.clear();
    }

    private static void patcher(Activity activity) throws Exception {
        System.out.println("== Patcher");
        File served = Files.createTempDirectory("served").toFile();
        File local = Files.createTempDirectory("local").toFile();
        Random random = new Random();
        byte[] pack = new byte[300000 + random.nextInt(1000)];
        byte[] map = new byte[200000 + random.nextInt(1000)];
        random.nextBytes(pack);
        random.nextBytes(map);
        Files.write(new File(served, "game.pack").toPath(), pack);
        Files.write(new File(served, "map.pack").toPath(), map);
        Files.write(new File(served, "manifest.txt").toPath(), ("game.pack " + pack.length
                + "\nmap.pack " + map.length + "\n").getBytes(StandardCharsets.UTF_8));

        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        File pem = new File(local, "patch.pem");
        Files.write(pem.toPath(), cert.certificatePem().getBytes(StandardCharsets.US_ASCII));
        try (MockWebServer server = new MockWebServer()) {
            server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory());
            server.setDispatcher(new PatchServer(served));
            server.start();
            System.out.println("pin: " + Patcher.pin(pem.getPath()));
            System.out.println("onWifi: " + Patcher.onWifi(activity));
            ShadowStatFs.registerStats(local, 1000, 800, 600);
            System.out.println("freeBytes: " + Patcher.freeBytes(local.getPath()));

            Patcher.fetchTextStart(server.url("/manifest.txt").toString());
            report("fetchText", 0);
            String[] lines = Patcher.text.split("\n");
            String[] first = lines[0].split(" ");
            String[] second = lines[1].split(" ");

            File one = new File(local, "pack/" + first[0]);
            Patcher.start(1, server.url("/" + first[0]).toString(), one.getPath(), 0, Long.parseLong(first[1]));
            report("start", 1);
            System.out.println(first[0] + " matches the served file: " + Arrays.equals(pack, Files.readAllBytes(one.toPath())));

            File two = new File(local, second[0]);
            long size = Long.parseLong(second[1]);
            String url = server.url("/" + second[0]).toString();
            Patcher.startRange(2, url, two.getPath(), 0, size / 2, size);
            Patcher.startRange(3, url, two.getPath(), size / 2, size, size);
            report("startRange", 2);
            report("startRange", 3);
            System.out.println(second[0] + " matches the served file: " + Arrays.equals(map, Files.readAllBytes(two.toPath())));
        }
    }

    private static void report(String job, int slot) throws InterruptedException {
        long[] p;
        while ((p = Patcher.poll(slot))[0] == Patcher.RUNNING) {
            Thread.sleep(10);
        }
        System.out.println(job + " slot " + slot + ": state " + p[0] + " bytes " + p[1] + "/" + p[2]
                + " error '" + Patcher.error(slot) + "'");
    }
}
