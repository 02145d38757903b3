package com.fennevel.metin2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Background HTTP downloads in a fixed number of slots, read through poll().
 *
 * Each slot has one worker thread at a time, its progress and its last
 * error. Slot 0 also carries the text fetch.
 *
 * A per-slot generation counter lets a newer transfer or cancel() make an
 * older worker stale, so that it stops and no longer reports anything.
 */
public final class Patcher {

    /** Number of worker slots. */
    public static final int SLOTS = 4;

    /**
     * These are state codes reported in poll()[0], along with IDLE and RUNNING.
     */
    public static final int DONE = 2;
    public static final int FAILED = 3;
    /** The server could not serve the requested resume point. */
    public static final int RANGE_GONE = 4;

    /**
     * Set by the text fetch on slot 0. It is volatile so that the calling thread sees the worker's
     * write.
     */
    public static volatile String text = "";

    /**
     * Identifies the current transfer in each slot.
     *
     * A worker checks it after every read and stops once it has moved on;
     * only the current worker may report state.
     */
    private static final AtomicIntegerArray generation = new AtomicIntegerArray(SLOTS);
    /** Generation of the worker holding each slot, 0 when the slot is free. */
    private static final AtomicIntegerArray owner = new AtomicIntegerArray(SLOTS);
    /** The connection in use per slot, so that cancel() can close it. */
    private static final AtomicReferenceArray<HttpURLConnection> live =
            new AtomicReferenceArray<HttpURLConnection>(SLOTS);

    /** Socket factory trusting only the certificate given to pin(), or null. */
    private static volatile SSLSocketFactory pinned = null;

    /**
     * Trusts only the X.509 certificate in the file at the given path for
     * later HTTPS requests.
     *
     * @return true when the certificate was loaded; on any error the previous
     *         factory stays in effect and false is returned.
     */
    public static boolean pin(String pemPath) {
        File f = new File(pemPath);
        if (!f.isFile())
            return false;
        try (InputStream in = new FileInputStream(f)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Only the first certificate in the file is read.
            Certificate cert = cf.generateCertificate(in);
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null initialises an empty key store. setCertificateEntry fails on a
            // store that was never loaded.
            ks.load(null, null);
            ks.setCertificateEntry("patch", cert);
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            pinned = ctx.getSocketFactory();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens a connection, using the pinned factory for HTTPS when one is set.
     */
    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The factory is read once into a local, so a concurrent pin() cannot change it between
        // the null check and its use.
        SSLSocketFactory ssf = pinned;
        // Plain HTTP connections are returned without any pinning.
        if (ssf != null && conn instanceof HttpsURLConnection)
            ((HttpsURLConnection) conn).setSSLSocketFactory(ssf);
        return conn;
    }

    public static final int IDLE = 0;
    public static final int RUNNING = 1;

    private static final AtomicIntegerArray state = new AtomicIntegerArray(SLOTS);
    private static final AtomicLongArray bytes = new AtomicLongArray(SLOTS);
    private static final AtomicLongArray total = new AtomicLongArray(SLOTS);
    private static final AtomicReferenceArray<String> error =
            new AtomicReferenceArray<String>(SLOTS);

    /** Progress of a slot as {state, bytes, total}. */
    public static long[] poll(int slot) {
        // These are three separate reads, so for a running transfer the figures may come from
        // slightly different moments.
        return new long[]{state.get(slot), bytes.get(slot), total.get(slot)};
    }

    public static String error(int slot) {
        String e = error.get(slot);
        // A slot that never ran reports "" rather than null.
        return e == null ? "" : e;
    }

    private static void finish(int slot, int mine, int st, String err,
            String patchText, long size) {
        // Release the slot first, even when this worker is already stale.
        owner.compareAndSet(slot, mine, 0);
        // A stale worker returns here, so the IDLE state that cancel() set is not overwritten by a
        // late result.
        if (!current(slot, mine))
            return;
        if (patchText != null) {
            // Only fetchText passes a non-null text, so downloads leave it untouched.
            text = patchText;
            // A text fetch reports the size it actually read.
            bytes.set(slot, size);
            total.set(slot, size);
        }
        error.set(slot, err == null ? "" : err);
        state.set(slot, st);
    }

    /**
     * Claims a free slot for a new generation and stamps the new transfer's
     * figures into it.
     *
     * @return the generation to hand to the worker, or 0 if the slot is
     *         already taken.
     */
    private static int take(int slot, long have, long size) {
        // Generation numbers start at 1, so an owner of 0 always means the slot is free. A slot
        // emptied by cancel() stays owned, and take() keeps failing for it, until its old worker
        // reaches finish(). The slot is claimed (-1) before the generation moves on, so a refused
        // claim leaves the running worker current.
        if (!owner.compareAndSet(slot, 0, -1)) {
            error.set(slot, "busy");
            return 0;
        }
        int mine = generation.incrementAndGet(slot);
        owner.set(slot, mine);
        bytes.set(slot, have);
        total.set(slot, size);
        error.set(slot, "");
        state.set(slot, RUNNING);
        return mine;
    }

    public static boolean start(final int slot, final String url, final String dest,
            final long resume, final long size) {
        if (slot < 0 || slot >= SLOTS)
            return false;
        final int mine = take(slot, resume, size);
        if (mine == 0)
            return false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(slot, mine, url, dest, resume, size);
            }
        }, "m2patch" + slot).start();
        return true;
    }

    /**
     * Downloads bytes [start, end) of a file of total bytes into dest at the
     * same offset. Several slots can fill one file side by side.
     */
    public static boolean startRange(final int slot, final String url, final String dest,
            final long start, final long end, final long total) {
        if (slot < 0 || slot >= SLOTS)
            return false;
        if (start < 0 || end <= start || end > total)
            return false;
        // Progress of a range counts from 0 up to end - start, not from the file offset.
        final int mine = take(slot, 0, end - start);
        if (mine == 0)
            return false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadRange(slot, mine, url, dest, start, end, total);
            }
        }, "m2patch" + slot).start();
        return true;
    }

    public static boolean fetchTextStart(final String url) {
        // Text fetches always use slot 0, so they fail while a download holds that slot.
        final int mine = take(0, 0, 0);
        if (mine == 0)
            return false;
        // Text is cleared before the worker starts, so it never shows the previous fetch while
        // this one runs. Only a current worker sets it again, in finish().
        text = "";
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchText(mine, url);
            }
        }, "m2patch0").start();
        return true;
    }

    /** Discards whatever is running in every slot. */
    public static void cancel() {
        // Bump first so that the worker is already stale when its socket is
        // closed.
        for (int i = 0; i < SLOTS; i++) {
            generation.incrementAndGet(i);
            HttpURLConnection c = live.get(i);
            if (c != null) {
                try {
                    c.disconnect();
                } catch (Exception ignored) {}
            }
            // No stale worker reports again, so IDLE stays until the next take(). Bytes and total
            // keep their last values.
            state.set(i, IDLE);
        }
    }

    private static boolean current(int slot, int mine) {
        return generation.get(slot) == mine;
    }

    /**
     * Downloads one range into dest at its own offset. Anything that is not a
     * 206 for exactly the requested range is refused before a single byte is
     * written.
     */
    private static void downloadRange(int slot, int mine, String url, String dest,
            long start, long end, long total) {
        HttpURLConnection conn = null;
        InputStream in = null;
        RandomAccessFile out = null;
        int status = FAILED;
        String err = "";
        try {
            conn = open(url);
            live.set(slot, conn);
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            // Raw bytes, so that the lengths and offsets match the file.
            conn.setRequestProperty("Accept-Encoding", "identity");
            // HTTP ranges include both ends, so start 0 and end 1048576 ask for "bytes=0-1048575".
            conn.setRequestProperty("Range", "bytes=" + start + "-" + (end - 1));

            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                String cr = conn.getHeaderField("Content-Range");
                if (cr == null || !cr.startsWith("bytes ")) {
                    err = "no Content-Range";
                    return;
                }
                // substring(6) drops "bytes ". For example, "bytes 0-1048575/5000000" gives a span
                // of 0 to 1048575 and a file size of 5000000. A "*" in place of the size means
                // unknown and skips the size check.
                String[] parts = cr.substring(6).split("/");
                String[] span = parts[0].split("-");
                long fromGot = Long.parseLong(span[0].trim());
                long toGot = Long.parseLong(span[1].trim());
                long fileSize = parts.length > 1 && !parts[1].trim().equals("*")
                        ? Long.parseLong(parts[1].trim()) : -1;
                if (fromGot != start || toGot != end - 1) {
                    err = "range " + fromGot + "-" + toGot + " instead of "
                            + start + "-" + (end - 1);
                    return;
                }
                if (fileSize >= 0 && fileSize != total) {
                    err = "server size " + fileSize + " differs from the manifest";
                    return;
                }
                long len = conn.getContentLengthLong();
                // When Content-Length is present it must equal the range width. When it is absent,
                // the count in the loop still enforces the width.
                if (len >= 0 && len != end - start) {
                    err = "length " + len + " instead of " + (end - start);
                    return;
                }
            } else {
                err = code == HttpURLConnection.HTTP_OK
                        ? "the server ignores ranges" : "HTTP " + code;
                return;
            }

            in = conn.getInputStream();
            // "rw" opens the file without truncating it, so ranges that other slots write into the
            // same file stay in place.
            out = new RandomAccessFile(dest, "rw");
            out.seek(start);

            // A stale worker finds out after its next read and stops writing.
            long written = 0;
            byte[] buf = new byte[256 * 1024];
            int n;
            // read() returns -1 at end of stream, and with a non-empty buffer it never returns 0.
            while ((n = in.read(buf)) > 0) {
                if (!current(slot, mine)) {
                    err = "cancelled";
                    return;
                }
                written += n;
                if (written > end - start) {
                    err = "more bytes than the range";
                    return;
                }
                out.write(buf, 0, n);
                bytes.set(slot, written);
            }
            if (written != end - start) {
                // An early EOF looks like a normal end of stream.
                err = "connection ended early";
                return;
            }
            status = DONE;
        } catch (Exception e) {
            err = e.getClass().getSimpleName() + ": " + e.getMessage();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    // A failed close means the range may not be complete.
                    if (status == DONE) {
                        status = FAILED;
                        err = "close: " + e.getMessage();
                    }
                }
            }
            if (in != null) {
                try { in.close(); } catch (Exception ignored) {}
            }
            // On success the connection is not disconnected, so its socket stays available for
            // keep-alive reuse. Any other outcome closes it.
            if (conn != null && status != DONE) {
                try { conn.disconnect(); } catch (Exception ignored) {}
            }
            // This clears the entry only if it still holds this connection, since a newer worker
            // may already have stored its own.
            live.compareAndSet(slot, conn, null);
            finish(slot, mine, status, err, null, 0);
        }
    }

    /**
     * Downloads a whole file to dest. With resume > 0 it asks for the rest
     * from that offset and appends, provided the server answers with a 206
     * starting exactly there; a 200 rewrites the file from the beginning.
     */
    private static void download(int slot, int mine, String url, String dest,
            long resume, long size) {
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        int status = FAILED;
        String err = "";
        try {
            File d = new File(dest).getParentFile();
            // Checking isDirectory() again after a failed mkdirs() accepts a directory that
            // another thread created in the meantime.
            if (d != null && !d.isDirectory() && !d.mkdirs()
                    && !d.isDirectory()) {
                err = "cannot create " + d.getName();
                return;
            }

            conn = open(url);
            live.set(slot, conn);
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            // Raw bytes, so that the lengths and offsets match the file.
            conn.setRequestProperty("Accept-Encoding", "identity");
            if (resume > 0)
                conn.setRequestProperty("Range", "bytes=" + resume + "-");

            boolean append = false;
            int code = conn.getResponseCode();
            // 416 Range Not Satisfiable: the resume point is no longer valid.
            if (code == 416) {
                status = RANGE_GONE;
                err = "range gone";
                return;
            }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                err = "HTTP " + code;
                return;
            }

            long len = conn.getContentLengthLong();
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                String cr = conn.getHeaderField("Content-Range");
                if (cr == null || !cr.startsWith("bytes ")) {
                    err = "no Content-Range";
                    return;
                }
                String[] parts = cr.substring(6).split("/");
                long start = Long.parseLong(parts[0].split("-")[0].trim());
                long newSize = parts.length > 1 && !parts[1].trim().equals("*")
                        ? Long.parseLong(parts[1].trim()) : -1;
                if (start != resume) {
                    // The partial file cannot be continued from here.
                    status = RANGE_GONE;
                    err = "range start " + start;
                    return;
                }
                if (newSize >= 0 && newSize != size) {
                    err = "server size " + newSize + " differs from the manifest";
                    return;
                }
                append = true;
            } else if (len >= 0 && len != size) {
                err = "server size " + len + " differs from the manifest";
                return;
            }

            // getContentLengthLong() returns -1 when the header is missing, as with chunked
            // responses.
            if (len < 0) {
                // Without a length the response cannot be checked.
                err = "unknown length";
                return;
            }
            // A 200 carries the whole file, so writing starts over at offset 0 and the partial
            // file is truncated.
            if (!append)
                resume = 0;
            // Report the real start position straight away.
            if (current(slot, mine)) {
                bytes.set(slot, resume);
                total.set(slot, size);
            }

            in = conn.getInputStream();
            out = new FileOutputStream(dest, append);
            // Written counts from the start of the file. With size 1000 and resume 400, a 206 of
            // 600 bytes ends at exactly 1000.
            long written = resume;
            byte[] buf = new byte[256 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                if (!current(slot, mine)) {
                    err = "cancelled";
                    return;
                }
                written += n;
                if (written > size) {
                    err = "more bytes than the manifest says";
                    return;
                }
                out.write(buf, 0, n);
                bytes.set(slot, written);
            }
            out.flush();
            if (written != size) {
                // An early EOF looks like a normal end of stream.
                err = "connection ended early";
                return;
            }
            status = DONE;
        } catch (Exception e) {
            // The exception class tells the cause even when the message is
            // empty.
            err = e.getClass().getSimpleName() + ": " + e.getMessage();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    // A failed close means the file may not be complete.
                    if (status == DONE) {
                        status = FAILED;
                        err = "close: " + e.getMessage();
                    }
                }
            }
            if (in != null) {
                try { in.close(); } catch (Exception ignored) {}
            }
            if (conn != null && status != DONE) {
                try {
                    conn.disconnect();
                } catch (Exception e) {}
            }
            live.compareAndSet(slot, conn, null);
            finish(slot, mine, status, err, null, 0);
        }
    }

    /** Fetches a UTF-8 text of at most 8 MiB into text, on slot 0. */
    private static void fetchText(int mine, String url) {
        HttpURLConnection conn = null;
        InputStream in = null;
        int status = FAILED;
        String err = "";
        String result = null;
        long total = 0;
        try {
            conn = open(url);
            live.set(0, conn);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Raw bytes, so that the size limit applies to what is stored.
            conn.setRequestProperty("Accept-Encoding", "identity");

            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                err = "HTTP " + code;
                return;
            }
            in = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                if (!current(0, mine)) {
                    err = "cancelled";
                    return;
                }
                total += n;
                // Refuse oversized texts before buffering all of them.
                if (total > 8 * 1024 * 1024) {
                    err = "manifest too large";
                    return;
                }
                baos.write(buf, 0, n);
            }
            result = baos.toString("UTF-8");
            status = DONE;
        } catch (Exception e) {
            // The exception class tells the cause even when the message is
            // empty.
            err = e.getClass().getSimpleName() + ": " + e.getMessage();
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception ignored) {}
            }
            if (conn != null && status != DONE) {
                try { conn.disconnect(); } catch (Exception ignored) {}
            }
            live.compareAndSet(0, conn, null);
            finish(0, mine, status, err, result, total);
        }
    }

    /** True if the active network is Wi-Fi or Ethernet. */
    public static boolean onWifi(Context ctx) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network net = cm.getActiveNetwork();
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            // Caps is null when there is no usable network, which gives false. Any exception, such
            // as a missing permission, also gives false.
            if (caps != null) {
                return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            }
        } catch (Exception e) {
        }
        return false;
    }

    /** Bytes available on the filesystem holding path, or 0 on error. */
    public static long freeBytes(String path) {
        try {
            // A result of 0 on error cannot be told apart from a full filesystem.
            return new StatFs(path).getAvailableBytes();
        } catch (Exception e) {
            return 0;
        }
    }
}
