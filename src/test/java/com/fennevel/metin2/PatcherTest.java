/*
 * Exercises Patcher's transfer slots against a MockWebServer: a job started with fetchTextStart,
 * start or startRange runs on a worker thread and is watched through poll(slot), whose array holds
 * the state, the bytes done and the bytes expected, while error(slot) gives the failure text. Text
 * fetches report on slot 0, the same slot a download can hold. Most tests let PatchServer serve
 * files from the temporary folder; the rest queue hand-made responses in the order the transfers
 * will take them. Patcher's slots and pin outlive a test, so tearDown releases and joins workers
 * and clears the pin.
 */
package com.fennevel.metin2;

import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_ETHERNET;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class PatcherTest {
    /**
     * 2 << 20 is 2,097,152 bytes, so slow() needs 128 throttled chunks of 16384 bytes to send it.
     */
    private static final int BIG = 2 << 20;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    /**
     * Captured when the test instance is built, before any test installs its own selector, so
     * tearDown can put it back.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();
    /**
     * Completing it lets a worker blocked in the custom selector of cancelDiscardsRunningTransfers
     * go on with no proxy.
     */
    private final CompletableFuture<Proxy> open = new CompletableFuture<>();

    /**
     * Completing open first frees any worker still waiting in the selector, and closing the server
     * ends its connections, so every m2patch thread can finish within joinWorkers' wait.
     */
    @After
    public void tearDown() throws Exception {
        open.complete(Proxy.NO_PROXY);
        ProxySelector.setDefault(proxies);
        server.close();
        joinWorkers();
        // The pin is static: drop it so that it cannot reach the next test.
        Field pinned = Patcher.class.getDeclaredField("pinned");
        pinned.setAccessible(true);
        pinned.set(null, null);
    }

    /**
     * The manifest has 15 characters but 16 UTF-8 bytes, because é takes two, and both counts must
     * be the byte count. A 404 must fail with its status and leave text empty rather than holding
     * the last manifest; a file one byte over 8 MiB must be refused.
     */
    @Test
    public void fetchTextStartReadsTheManifest() throws Exception {
        String manifest = "pack 3\ncarte é\n";
        Files.writeString(tmp.newFile("m").toPath(), manifest);
        Files.write(tmp.newFile("big").toPath(), new byte[8 * 1024 * 1024 + 1]);
        server.setDispatcher(new PatchServer(tmp.getRoot()));
        long n = manifest.getBytes(StandardCharsets.UTF_8).length;
        assertArrayEquals(new long[]{Patcher.DONE, n, n}, fetch(url("m")));
        assertEquals(manifest, Patcher.text);
        assertEquals(Patcher.FAILED, fetch(url("missing"))[0]);
        assertEquals("HTTP 404", Patcher.error(0));
        assertEquals("", Patcher.text);
        assertEquals(Patcher.FAILED, fetch(url("big"))[0]);
        assertEquals("manifest too large", Patcher.error(0));
    }

    @Test
    public void startDownloadsWholeFilesAndResumes() throws Exception {
        byte[] data = serve(300001);
        long n = data.length;
        File whole = new File(tmp.getRoot(), "a/b/f");
        assertArrayEquals(new long[]{Patcher.DONE, n, n}, download(1, whole, 0, n));
        assertArrayEquals(data, Files.readAllBytes(whole.toPath()));
        RecordedRequest request = server.takeRequest();
        assertEquals("identity", request.getHeaders().get("Accept-Encoding"));
        assertNull(request.getHeaders().get("Range"));

        File part = tmp.newFile("part");
        Files.write(part.toPath(), Arrays.copyOf(data, 1000));
        assertArrayEquals(new long[]{Patcher.DONE, n, n}, download(1, part, 1000, n));
        assertArrayEquals(data, Files.readAllBytes(part.toPath()));
        assertEquals("bytes=1000-", server.takeRequest().getHeaders().get("Range"));
    }

    /**
     * Each download takes the next queued response: a plain 200 to a resume from 5 rewrites the
     * file from its start; a 416, and a 206 starting at 3 instead of 5, both give RANGE_GONE; a
     * 200 of 9 bytes fails against size 10; a chunked body has no length and fails; a 206 claiming
     * 5-9 that brings only the 3 bytes 567 fails as cut short.
     */
    @Test
    public void startChecksTheServersAnswer() throws Exception {
        server.enqueue(ok("0123456789"));
        server.enqueue(new MockResponse.Builder().code(416).build());
        server.enqueue(partial("bytes 3-9/10", "3456789"));
        server.enqueue(ok("012345678"));
        server.enqueue(new MockResponse.Builder().chunkedBody("0123456789", 4).build());
        server.enqueue(partial("bytes 5-9/10", "567"));
        File part = tmp.newFile("part");
        Files.writeString(part.toPath(), "xxxxx");
        assertArrayEquals(new long[]{Patcher.DONE, 10, 10}, download(1, part, 5, 10));
        assertEquals("0123456789", Files.readString(part.toPath()));
        assertEquals(Patcher.RANGE_GONE, download(1, part, 5, 10)[0]);
        assertEquals(Patcher.RANGE_GONE, download(1, part, 5, 10)[0]);
        assertEquals(Patcher.FAILED, download(1, part, 0, 10)[0]);
        assertEquals("server size 9 differs from the manifest", Patcher.error(1));
        assertEquals(Patcher.FAILED, download(1, part, 0, 10)[0]);
        assertEquals("unknown length", Patcher.error(1));
        assertEquals(Patcher.FAILED, download(1, part, 5, 10)[0]);
        assertEquals("connection ended early", Patcher.error(1));
    }

    @Test
    public void startRangeFillsHalvesSideBySide() throws Exception {
        byte[] data = serve(200001);
        String dest = new File(tmp.getRoot(), "out").getPath();
        long n = data.length;
        long half = n / 2;
        assertTrue(Patcher.startRange(2, url("f"), dest, 0, half, n));
        assertTrue(Patcher.startRange(3, url("f"), dest, half, n, n));
        assertArrayEquals(new long[]{Patcher.DONE, half, half}, await(2));
        assertArrayEquals(new long[]{Patcher.DONE, n - half, n - half}, await(3));
        assertArrayEquals(data, Files.readAllBytes(new File(dest).toPath()));
    }

    @Test
    public void startRangeRefusesWhatItDidNotAskFor() throws Exception {
        server.enqueue(ok("01234567890123456789"));
        server.enqueue(partial("bytes 5-14/20", "5678901234"));
        String url = url("f");
        String dest = new File(tmp.getRoot(), "out").getPath();
        assertTrue(Patcher.startRange(1, url, dest, 0, 10, 20));
        assertEquals(Patcher.FAILED, await(1)[0]);
        assertEquals("the server ignores ranges", Patcher.error(1));
        assertTrue(Patcher.startRange(1, url, dest, 0, 10, 20));
        assertEquals(Patcher.FAILED, await(1)[0]);
        assertEquals("range 5-14 instead of 0-9", Patcher.error(1));
        assertFalse(new File(dest).exists());
        assertFalse(Patcher.startRange(1, url, dest, 10, 10, 20));
        assertFalse(Patcher.startRange(1, url, dest, 10, 21, 20));
        assertFalse(Patcher.startRange(-1, url, dest, 0, 10, 20));
        assertFalse(Patcher.startRange(Patcher.SLOTS, url, dest, 0, 10, 20));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void heldSlotRefusesNewTransfersUntilItsWorkerEnds() throws Exception {
        server.enqueue(slow());
        server.enqueue(ok("manifest"));
        File dest = new File(tmp.getRoot(), "f");
        // A slow download holds slot 0: a text fetch is refused, and the download goes on.
        assertTrue(Patcher.start(0, url("f"), dest.getPath(), 0, BIG));
        assertEquals(Patcher.RUNNING, until(0, 1, 0)[0]);
        assertFalse(Patcher.fetchTextStart(url("f")));
        assertEquals("busy", Patcher.error(0));
        assertArrayEquals(new long[]{Patcher.DONE, BIG, BIG}, await(0));
        assertEquals(BIG, dest.length());
        assertEquals(Patcher.DONE, fetch(url("f"))[0]);
        assertEquals("manifest", Patcher.text);
    }

    /**
     * Both slots must read IDLE right after cancel(), yet slot 1 refuses new starts until its
     * worker has ended; once released and joined, neither may turn to DONE or FAILED from the
     * discarded work, and slot 1 then downloads the 4-byte body normally.
     */
    @Test
    public void cancelDiscardsRunningTransfers() throws Exception {
        server.enqueue(slow());
        server.enqueue(ok("file"));
        server.enqueue(ok("file"));
        File dest = new File(tmp.getRoot(), "f");
        // The path plus 2 gives slot 2 its own file, apart from the one slot 1 writes.
        assertTrue(Patcher.start(2, url("f"), dest.getPath() + 2, 0, BIG));
        assertEquals(Patcher.RUNNING, until(2, 1, 0)[0]);
        // Slot 1 is held before it connects, where cancel() has nothing to close, until opened.
        CompletableFuture<Void> reached = new CompletableFuture<>();
        // Every later connection blocks here until open completes; reached tells the test the
        // slot-1 worker got that far.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                reached.complete(null);
                return List.of(open.join());
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        assertTrue(Patcher.start(1, url("f"), dest.getPath(), 0, 4));
        reached.get(60, TimeUnit.SECONDS);
        Patcher.cancel();
        assertEquals(Patcher.IDLE, Patcher.poll(1)[0]);
        assertEquals(Patcher.IDLE, Patcher.poll(2)[0]);
        assertFalse(Patcher.start(1, url("f"), dest.getPath(), 0, 4));
        assertEquals("busy", Patcher.error(1));
        open.complete(Proxy.NO_PROXY);
        joinWorkers();
        assertEquals(Patcher.IDLE, Patcher.poll(1)[0]);
        assertEquals(Patcher.IDLE, Patcher.poll(2)[0]);
        assertArrayEquals(new long[]{Patcher.DONE, 4, 4}, download(1, dest, 0, 4));
    }

    @Test
    public void pinTrustsOnlyThePinnedCertificate() throws Exception {
        File pem = tmp.newFile("patch.pem");
        Files.writeString(pem.toPath(), https(server).certificatePem());
        Files.writeString(tmp.newFile("m").toPath(), "not a certificate");
        try (MockWebServer other = new MockWebServer()) {
            https(other);
            assertTrue(Patcher.pin(pem.getPath()));
            assertEquals(Patcher.DONE, fetch(url("m"))[0]);
            other.start();
            assertEquals(Patcher.FAILED, fetch(other.url("/m").toString())[0]);
            assertFalse(Patcher.pin(tmp.getRoot() + "/missing.pem"));
            assertFalse(Patcher.pin(tmp.getRoot() + "/m"));
            assertEquals(Patcher.DONE, fetch(url("m"))[0]);
        }
    }

    @Test
    public void onWifiIsTrueOnWifiAndEthernetOnly() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        for (int transport : new int[]{TRANSPORT_CELLULAR, TRANSPORT_ETHERNET, TRANSPORT_WIFI}) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(transport);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            assertEquals(transport != TRANSPORT_CELLULAR, Patcher.onWifi(context));
        }
        // The Wi-Fi network stays known, but no network is active.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Patcher.onWifi(context));
    }

    @Test
    public void freeBytesReportsAvailableBytes() {
        ShadowStatFs.registerStats(tmp.getRoot(), 1000, 800, 600);
        assertEquals(600L * ShadowStatFs.BLOCK_SIZE, Patcher.freeBytes(tmp.getRoot().getPath()));
        assertEquals(0, Patcher.freeBytes(null));
    }

    /** Has the patch server serve random bytes as "f", which it returns. */
    private byte[] serve(int size) throws IOException {
        byte[] data = new byte[size];
        // Seeding with the size gives the same bytes on every run for that size.
        new Random(size).nextBytes(data);
        Files.write(tmp.newFile("f").toPath(), data);
        server.setDispatcher(new PatchServer(tmp.getRoot()));
        return data;
    }

    /**
     * Starts the server only once, on first use, so a test can set a dispatcher or HTTPS
     * beforehand.
     */
    private String url(String name) throws IOException {
        if (!server.getStarted())
            server.start();
        return server.url("/" + name).toString();
    }

    private static MockResponse ok(String body) {
        return new MockResponse.Builder().body(body).build();
    }

    private static MockResponse partial(String contentRange, String body) {
        return new MockResponse.Builder().code(206).addHeader("Content-Range", contentRange)
                .body(body).build();
    }

    /** A body of BIG bytes that takes several seconds to arrive. */
    private static MockResponse slow() {
        // 128 chunks at one per 50 ms take about 6.4 s.
        return new MockResponse.Builder().body(new Buffer().write(new byte[BIG]))
                .throttleBody(16384, 50, TimeUnit.MILLISECONDS).build();
    }

    /** Serves the folder over HTTPS with a new certificate, which it returns. */
    private HeldCertificate https(MockWebServer s) {
        HeldCertificate c = new HeldCertificate.Builder().addSubjectAlternativeName("localhost")
                .build();
        s.useHttps(new HandshakeCertificates.Builder().heldCertificate(c).build()
                .sslSocketFactory());
        s.setDispatcher(new PatchServer(tmp.getRoot()));
        return c;
    }

    private static long[] fetch(String url) throws InterruptedException {
        assertTrue(Patcher.fetchTextStart(url));
        return await(0);
    }

    /**
     * Always fetches f; resume is the byte count already in dest, size the full expected length.
     */
    private long[] download(int slot, File dest, long resume, long size) throws Exception {
        assertTrue(Patcher.start(slot, url("f"), dest.getPath(), resume, size));
        return await(slot);
    }

    /** Polls a slot until it leaves RUNNING. */
    private static long[] await(int slot) throws InterruptedException {
        return until(slot, 0, Patcher.RUNNING);
    }

    /** Polls a slot until poll(slot)[field] differs from value. */
    private static long[] until(int slot, int field, long value) throws InterruptedException {
        // The 60 s deadline turns a hung worker into a failed assertion rather than a hung run.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        long[] p;
        while ((p = Patcher.poll(slot))[field] == value) {
            assertTrue("slot " + slot + " stuck at " + value, System.nanoTime() < end);
            Thread.sleep(5);
        }
        return p;
    }

    /** Waits until every worker thread has ended. */
    private static void joinWorkers() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Workers are recognised only by the m2patch name prefix; other threads, the server's
            // included, are not waited on.
            if (t.getName().startsWith("m2patch")) {
                t.join(60000);
                assertFalse(t.getName() + " still alive", t.isAlive());
            }
        }
    }
}
