// Stand-in for the game's patch server, which is not rebuilt here: a mockwebserver3 dispatcher
// that serves the files of one folder by name, whole or in the byte range a request asks for.
package com.fennevel.metin2;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.RecordedRequest;
import okio.Buffer;

public final class PatchServer extends Dispatcher {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File folder;

    public PatchServer(File folder) {
        this.folder = folder;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        File file = new File(folder, String.join("/", request.getUrl().pathSegments()));
        if (!file.isFile()) {
            return new MockResponse.Builder().code(404).build();
        }
        byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return new MockResponse.Builder().code(500).build();
        }
        String range = request.getHeaders().get("Range");
        Matcher m = range != null ? RANGE.matcher(range.trim()) : null;
        if (m == null || !m.matches()) {
            return new MockResponse.Builder().code(200).body(new Buffer().write(data)).build();
        }
        long from = Long.parseLong(m.group(1));
        if (from >= data.length) {
            return new MockResponse.Builder().code(416)
                    .addHeader("Content-Range", "bytes */" + data.length).build();
        }
        long to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
        return new MockResponse.Builder().code(206)
                .addHeader("Content-Range", "bytes " + from + "-" + to + "/" + data.length)
                .body(new Buffer().write(data, (int) from, (int) (to - from + 1))).build();
    }
}
