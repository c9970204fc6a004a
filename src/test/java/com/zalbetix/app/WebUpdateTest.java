/*
 * Runs the web update pipeline end to end with a freshly generated RSA key and a local HTTP
 * server. update() builds a stored zip of five files, then a JSON manifest giving the archive's
 * path, SHA-256, size and per-file hashes, then an envelope holding the manifest and its
 * SHA256withRSA signature in Base64. Each Store is built over the temporary folder with that key,
 * a bundled manifest of sequence 1 and an in-memory state file, so a second Store sees what the
 * first one installed. The tests cover download, install and recovery, pruning, signature,
 * downgrade and equivocation refusals, archive checks, and the transport's size, length, status
 * and deadline limits.
 */
package com.zalbetix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The update code behind the key pin, with a key of the test's own and a local HTTP server. */
public class WebUpdateTest {
    /**
     * Generated once in makeKey and shared by every test; Store gets its public half and update()
     * signs with its private half.
     */
    private static KeyPair key;
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Maps request paths to bodies; a path not in it gets a 404.
     */
    private final Map<String, byte[]> served = new LinkedHashMap<>();
    private HttpServer server;
    private String base;
    /**
     * Store's persisted state, kept across Stores within one test; write keeps a copy.
     */
    private byte[] state;
    private final WebAssetUpdate.StateFile stateFile = new WebAssetUpdate.StateFile() {
        @Override public byte[] read() { return state; }
        @Override public void write(byte[] bytes) { state = bytes.clone(); }
    };

    /** One signed update: its envelope, its archive and the files the archive holds. */
    private static final class Update {
        Map<String, byte[]> files = new LinkedHashMap<>();
        byte[] archive;
        byte[] payload;
        byte[] envelope;
    }

    @BeforeClass
    public static void makeKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(3072);
        key = generator.generateKeyPair();
    }

    @Before
    public void serve() throws IOException {
        // Port 0 takes a free port, read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = served.get(path);
            // /slow waits two seconds before sending headers, so a shorter deadline expires while
            // waiting for the status.
            if (path.equals("/slow")) pause(2000);
            // A length of -1 sends the 404 with no body; otherwise the exact body length is sent.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                // "/trickle" sends its body a byte at a time, each well within the read timeout.
                if (body != null && path.equals("/trickle")) {
                    // Ten bytes at 100 ms each take about a second, longer than the 300 ms trickle
                    // deadline.
                    for (byte value : body) {
                        output.write(value);
                        output.flush();
                        pause(100);
                    }
                } else if (body != null) output.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** A stored zip in the form WebAssetUpdate.extract accepts. */
    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                ZipEntry entry = new ZipEntry(file.getKey());
                CRC32 crc = new CRC32();
                crc.update(file.getValue());
                // A STORED entry needs its size and CRC set before putNextEntry, or
                // ZipOutputStream throws.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(file.getValue().length);
                entry.setCrc(crc.getValue());
                // A fixed entry time keeps the archive bytes, and so the hash in the manifest, the
                // same for the same files.
                entry.setTime(1_700_000_000_000L);
                zip.putNextEntry(entry);
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Signs a manifest for these files; listed hashes may differ from the archive's. */
    private static Update update(long sequence, String text, Map<String, byte[]> listed) throws Exception {
        Update update = new Update();
        // Each file's content includes the update's text, so updates with different text give
        // different archives and hashes.
        for (String path : new String[] {"index.html", "app.js", "dist/native-runtime.js", "src/native.css", "native-start.html"}) {
            update.files.put(path, (path + " " + text).getBytes(StandardCharsets.UTF_8));
        }
        update.archive = zip(update.files);
        StringBuilder files = new StringBuilder();
        // When listed is given, its hashes go into the manifest while the archive keeps the real
        // files; the ZIP_CONTENT test relies on this.
        for (Map.Entry<String, byte[]> file : (listed == null ? update.files : listed).entrySet()) {
            files.append(files.length() == 0 ? "" : ",").append('"').append(file.getKey()).append("\":\"")
                    .append(WebAssetUpdate.sha(file.getValue())).append('"');
        }
        String archiveSha = WebAssetUpdate.sha(update.archive);
        // The archive path carries the archive's own hash, so each archive is served at its own
        // path.
        update.payload = ("{\"schemaVersion\":1,\"sequence\":" + sequence + ",\"minimumNativeVersionCode\":6,\"webAbi\":1,"
                + "\"archivePath\":\"/native-updates/web-" + archiveSha + ".zip\",\"archiveSha256\":\"" + archiveSha + "\","
                + "\"archiveBytes\":" + update.archive.length + ",\"files\":{" + files + "},"
                + "\"createdAt\":\"2026-12-17T00:00:00Z\"}").getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key.getPrivate());
        signer.update(update.payload);
        update.envelope = envelope(update.payload, signer.sign());
        return update;
    }

    /**
     * Also used by the tamper test to pair an unchanged payload with an altered signature.
     */
    private static byte[] envelope(byte[] payload, byte[] signature) {
        Base64.Encoder encoder = Base64.getEncoder();
        return ("{\"schemaVersion\":1,\"payload\":\"" + encoder.encodeToString(payload) + "\",\"signature\":\""
                + encoder.encodeToString(signature) + "\",\"algorithm\":\"RS256\",\"keyId\":\"zalbetix-web-v1\"}")
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Each call builds a new Store over the same folder and state, so calling it again acts like a
     * restart.
     */
    private WebAssetUpdate.Store store() throws Exception {
        return new WebAssetUpdate.Store(folder.getRoot(), WebAssetUpdate.publicKey(key.getPublic().getEncoded()),
                WebAssetUpdate.bundled(update(1, "bundled", null).payload), 7, stateFile);
    }

    /**
     * Sorted names of the folder's entries.
     */
    private TreeSet<String> stored() {
        return new TreeSet<>(Arrays.asList(folder.getRoot().list()));
    }

    @Test
    public void downloadsInstallsAndRecoversASignedUpdate() throws Exception {
        Update update = update(2, "v2", null);
        WebAssetUpdate.Store store = store();
        served.put("/native-updates/manifest.json", update.envelope);
        // The archive is served at the path its own manifest names, read through bundled(), which
        // takes the payload alone.
        served.put(WebAssetUpdate.bundled(update.payload).archivePath, update.archive);

        WebUpdateTransport transport = new WebUpdateTransport();
        // One 30-second deadline covers both downloads.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        // The manifest's length isn't known beforehand, so -1 skips the length check; the archive
        // below must match the archiveBytes the inspected manifest states.
        byte[] manifest = transport.get(base + "/native-updates/manifest.json", 2_097_152, -1, deadline);
        WebAssetUpdate.Manifest fetched = store.inspect(manifest);
        byte[] archive = transport.get(base + fetched.archivePath, 25_165_824, fetched.archiveBytes, deadline);
        WebAssetUpdate.Selection installed = store.install(manifest, archive);

        // The installed directory is named for the sequence and the archive hash.
        File web = new File(folder.getRoot(), "generation-2-" + fetched.archiveSha256 + "/web");
        assertEquals(web, installed.web);
        for (Map.Entry<String, byte[]> file : update.files.entrySet()) {
            assertArrayEquals(file.getValue(), Files.readAllBytes(new File(web, file.getKey()).toPath()));
        }
        // A new Store on the same folder and state recovers sequence 2 from the same directory.
        WebAssetUpdate.Selection recovered = store().recover();
        assertEquals(2, recovered.manifest.sequence);
        assertEquals(web, recovered.web);
    }

    @Test
    public void pruneKeepsTheTwoNewestGenerations() throws Exception {
        WebAssetUpdate.Store store = store();
        // Installs sequences 2, 3 and 4 directly from their envelopes.
        for (int sequence = 2; sequence <= 4; sequence++) {
            Update update = update(sequence, "v" + sequence, null);
            store.install(update.envelope, update.archive);
        }
        // After prune only two entries remain, so this pending directory is removed along with
        // generation 2.
        new File(folder.getRoot(), "pending-00000000-0000-0000-0000-000000000000").mkdir();
        store.prune();
        TreeSet<String> left = stored();
        assertEquals(2, left.size());
        assertEquals("generation-3-", left.first().substring(0, 13));
        assertEquals("generation-4-", left.last().substring(0, 13));
    }

    @Test
    public void refusesATamperedSignatureADowngradeAndAnEquivocation() throws Exception {
        WebAssetUpdate.Store store = store();
        Update update = update(3, "v3", null);
        // Pulls the Base64 signature out of the envelope JSON with a regex, then flips the low bit
        // of one byte.
        byte[] signature = Base64.getDecoder().decode(
                new String(update.envelope, StandardCharsets.UTF_8).replaceAll(".*\"signature\":\"([^\"]+)\".*", "$1"));
        signature[10] ^= 1;
        assertEquals("SIGNATURE", assertThrows(IOException.class,
                () -> store.inspect(envelope(update.payload, signature))).getMessage());

        // Once sequence 3 is installed, sequence 2 is a downgrade, and a different sequence-3
        // manifest is an equivocation.
        store.install(update.envelope, update.archive);
        assertEquals("DOWNGRADE", assertThrows(IOException.class,
                () -> store.inspect(update(2, "v2", null).envelope)).getMessage());
        assertEquals("EQUIVOCATION", assertThrows(IOException.class,
                () -> store.inspect(update(3, "other", null).envelope)).getMessage());
    }

    @Test
    public void refusesAnArchiveOfTheWrongSizeOrContentAndLeavesNoGeneration() throws Exception {
        WebAssetUpdate.Store store = store();
        Update update = update(2, "v2", null);
        // One byte beyond the manifest's archiveBytes gives ARCHIVE_BYTES.
        assertEquals("ARCHIVE_BYTES", assertThrows(IOException.class,
                () -> store.install(update.envelope, Arrays.copyOf(update.archive, update.archive.length + 1))).getMessage());

        // The manifest lists a different hash for app.js than the archive holds.
        Map<String, byte[]> listed = new LinkedHashMap<>(update.files);
        listed.put("app.js", "something else".getBytes(StandardCharsets.UTF_8));
        Update changed = update(2, "v2", listed);
        assertEquals("ZIP_CONTENT", assertThrows(IOException.class,
                () -> store.install(changed.envelope, changed.archive)).getMessage());
        // Neither refused install leaves anything in the folder.
        assertEquals(new TreeSet<String>(), stored());
    }

    @Test
    public void transportRefusesAnOversizedBodyAWrongLengthAnErrorStatusAndASlowServerOrBody() throws Exception {
        served.put("/file", new byte[100]);
        served.put("/slow", new byte[100]);
        WebUpdateTransport transport = new WebUpdateTransport();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        // A body of exactly maxBytes is accepted when the expected length matches; one byte less
        // of room, a wrong expected length or a 404 each fail below.
        assertEquals(100, transport.get(base + "/file", 100, 100, deadline).length);
        assertThrows(IOException.class, () -> transport.get(base + "/file", 99, -1, deadline));
        assertThrows(IOException.class, () -> transport.get(base + "/file", 100, 101, deadline));
        assertThrows(IOException.class, () -> transport.get(base + "/missing", 100, -1, deadline));
        served.put("/trickle", new byte[10]);
        // A 300 ms deadline against a body that takes about a second fails during the reads.
        long trickleDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(300);
        assertThrows(IOException.class, () -> transport.get(base + "/trickle", 100, -1, trickleDeadline));
        // A 300 ms deadline against two seconds before the headers fails while waiting for the
        // status.
        long soon = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(300);
        assertThrows(IOException.class, () -> transport.get(base + "/slow", 100, -1, soon));
        // A deadline already past fails when the first timeout is set, before any request is sent.
        assertThrows(IOException.class, () -> transport.get(base + "/file", 100, -1, System.nanoTime() - 1));
    }
}
