/*
 * Validates and installs signed updates for a bundle of web assets. An update arrives as a JSON
 * envelope that carries a base64 payload and an RSA signature. verify checks the signature and
 * parses the payload into a Manifest, which lists every file path with its SHA-256. Store keeps a
 * high-water manifest so sequences only move forward; install extracts a matching ZIP into a
 * temporary directory, re-hashes the tree, renames it to a generation directory and persists the
 * envelope through StateFile. recover rebuilds that state on start, and prune keeps at most the
 * two newest valid generations.
 */
package com.zalbetix.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class WebAssetUpdate {
  public static final String PUBLIC_KEY_SHA256 = "c825b9e0a06b5689f44f298756d9f4260452143683d370b5f3ab1dcaf1720152";
  /**
   * Hard caps shared by the manifest, ZIP and tree checks, so a hostile envelope or archive cannot
   * force unbounded memory or disk use.
   */
  public static final int MAX_FILES = 160;
  public static final int MAX_MANIFEST = 2 * 1024 * 1024;
  public static final int MAX_FILE = 16 * 1024 * 1024;
  public static final int MAX_ARCHIVE = 24 * 1024 * 1024;
  public static final int MAX_EXPANDED = 64 * 1024 * 1024;
  /**
   * Lowercase-only hex, which matches what hex produces, so hashes can be compared with
   * String.equals.
   */
  private static final Pattern SHA = Pattern.compile("[0-9a-f]{64}");
  /**
   * Every manifest must list at least these paths, or construction fails with REQUIRED_FILES.
   */
  private static final Set<String> REQUIRED = new HashSet<>(Arrays.asList(
      "index.html", "app.js", "dist/native-runtime.js", "src/native.css", "native-start.html"));
  /**
   * Extensions accepted by safePath; "txt" is absent here because it is allowed only for the
   * notice and license paths checked there.
   */
  private static final Set<String> EXTENSIONS = new HashSet<>(Arrays.asList(
      "html", "css", "js", "png", "svg", "ico", "jpg", "jpeg", "webp", "gif", "woff2", "ttf"));

  /**
   * Every validation failure throws this through require; the message is a short code such as
   * "SIGNATURE" rather than prose.
   */
  public static final class Invalid extends IOException {
    public Invalid(String code) { super(code); }
  }

  /**
   * Immutable, fully validated view of a signed payload; no instance exists unless every field
   * passed its check.
   */
  public static final class Manifest {
    public final long sequence;
    public final int minimumNativeVersionCode;
    public final int webAbi;
    public final String archiveSha256;
    public final String archivePath;
    public final long archiveBytes;
    public final String createdAt;
    public final SortedMap<String, String> files;
    public final String identity;

    /**
     * Expects the map produced by Json.parse, whose integers are Long and whose nested objects are
     * maps.
     */
    Manifest(Map<String, Object> object) throws IOException {
      // The key set must match these names exactly, so both a missing field and an extra field
      // fail with FIELDS.
      exact(object, "schemaVersion", "sequence", "minimumNativeVersionCode", "webAbi",
          "archivePath", "archiveSha256", "archiveBytes", "files", "createdAt");
      require(number(object, "schemaVersion") == 1, "PAYLOAD_SCHEMA");
      sequence = number(object, "sequence");
      // The upper bound is 2^53 - 1, the largest integer a double holds exactly, so the sequence
      // survives a round trip through a JSON reader that uses doubles.
      require(sequence > 0 && sequence <= 9_007_199_254_740_991L, "SEQUENCE");
      long native_minimum = number(object, "minimumNativeVersionCode");
      require(native_minimum >= 6 && native_minimum <= Integer.MAX_VALUE, "NATIVE_VERSION");
      minimumNativeVersionCode = (int) native_minimum;
      require(number(object, "webAbi") == 1, "WEB_ABI");
      webAbi = 1;
      archiveSha256 = string(object, "archiveSha256");
      require(SHA.matcher(archiveSha256).matches(), "ARCHIVE_HASH");
      archivePath = string(object, "archivePath");
      // The path is derived from the hash, so one archive hash can only ever name one download
      // location.
      require(archivePath.equals("/native-updates/web-" + archiveSha256 + ".zip"), "ARCHIVE_PATH");
      archiveBytes = number(object, "archiveBytes");
      // 22 bytes is the size of a bare ZIP end-of-central-directory record, the smallest archive
      // extract can parse.
      require(archiveBytes > 22 && archiveBytes <= MAX_ARCHIVE, "ARCHIVE_SIZE");
      createdAt = string(object, "createdAt");
      require(createdAt.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(?:\\.[0-9]{1,9})?Z"),
          "CREATED_AT");
      Map<String, Object> file_map = object(object.get("files"));
      require(file_map.size() > 0 && file_map.size() <= MAX_FILES, "FILE_COUNT");
      TreeMap<String, String> validated = new TreeMap<>();
      HashSet<String> folded = new HashSet<>();
      for (Map.Entry<String, Object> entry : file_map.entrySet()) {
        String path = entry.getKey();
        safePath(path);
        // Paths that differ only in case, such as "App.js" and "app.js", are rejected because they
        // would land on one file on a case-insensitive filesystem.
        require(folded.add(path.toLowerCase(Locale.ROOT)), "CASE_COLLISION");
        require(entry.getValue() instanceof String && SHA.matcher((String) entry.getValue()).matches(),
            "FILE_HASH");
        validated.put(path, (String) entry.getValue());
      }
      require(validated.keySet().containsAll(REQUIRED), "REQUIRED_FILES");
      files = Collections.unmodifiableSortedMap(validated);
      // The identity hash covers the sequence, version, ABI, archive path, size and the sorted
      // file list, one value per line. createdAt is left out, so two payloads that differ only in
      // timestamp share an identity.
      StringBuilder canonical = new StringBuilder();
      canonical.append(sequence).append('\n').append(minimumNativeVersionCode).append('\n')
          .append(webAbi).append('\n').append(archivePath).append('\n').append(archiveBytes).append('\n');
      for (Map.Entry<String, String> entry : files.entrySet()) {
        canonical.append(entry.getKey()).append('\n').append(entry.getValue()).append('\n');
      }
      // checkAdvance compares identities to tell a repeat of one release from two different
      // releases that claim the same sequence.
      identity = sha(canonical.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A manifest is usable only when the running native build is at least its minimum; for
     * example, a minimum of 7 fails on build 6.
     */
    public boolean compatible(int native_version_code) {
      return minimumNativeVersionCode <= native_version_code;
    }
  }

  /**
   * A web value of null means the bundled baseline assets are to be used rather than an extracted
   * generation.
   */
  public static final class Selection {
    public final Manifest manifest;
    public final File web;

    Selection(Manifest manifest, File web) {
      this.manifest = manifest;
      this.web = web;
    }
  }

  /**
   * Persists the envelope of the highest accepted manifest; recover treats a null read as "nothing
   * stored".
   */
  public interface StateFile {
    byte[] read() throws IOException;
    void write(byte[] bytes) throws IOException;
  }

  /**
   * All public methods are synchronized on the store, so high-water updates and directory changes
   * never interleave.
   */
  public static final class Store {
    private final File root;
    private final PublicKey key;
    private final Manifest baseline;
    private final int nativeCode;
    private final StateFile state;
    /**
     * highWater starts at the baseline; highEnvelope stays null until a signed envelope above the
     * baseline is accepted, so the baseline is never written to state.
     */
    private Manifest highWater;
    private byte[] highEnvelope;

    public Store(File root, PublicKey key, Manifest baseline, int nativeCode, StateFile state)
        throws IOException {
      this.root = root.getCanonicalFile();
      this.key = key;
      this.baseline = baseline;
      this.nativeCode = nativeCode;
      this.state = state;
      this.highWater = baseline;
      // Creates the root when it is missing, then rejects it if its path resolves through a
      // symbolic link.
      require(root.isDirectory() || root.mkdirs(), "STORE_ROOT");
      require(root.getCanonicalFile().equals(root.getAbsoluteFile()), "STORE_LINK");
    }

    public synchronized Manifest highWater() { return highWater; }

    /**
     * A state file or generation that fails verification is skipped, not fatal. Only a root
     * listing that is unreadable or holds more than 64 entries throws.
     */
    public synchronized Selection recover() throws IOException {
      List<Selection> candidates = new ArrayList<>();
      try {
        byte[] bytes = state.read();
        if (bytes != null) {
          Manifest manifest = verify(bytes, key);
          // The stored envelope must not be older than, or equivocate with, the baseline;
          // otherwise it is ignored.
          checkAdvance(manifest, baseline);
          if (manifest.compatible(nativeCode)) {
            highWater = manifest;
            highEnvelope = bytes;
          }
        }
      } catch (IOException | RuntimeException ignored) {
        // Bundled baseline and committed generations remain available.
      }
      File[] children = root.listFiles();
      require(children != null && children.length <= 64, "STORE_COUNT");
      for (File child : children) {
        // Only real directories named generation-<sequence>-<hash> are considered; links and other
        // names are left alone.
        if (!child.getName().matches("generation-[0-9]+-[0-9a-f]{64}") || !child.isDirectory()
            || !child.getCanonicalFile().equals(child.getAbsoluteFile())) continue;
        try {
          byte[] envelope;
          try (InputStream stream = new FileInputStream(child(child, "envelope.json"))) {
            envelope = readBounded(stream, MAX_MANIFEST);
          }
          Manifest manifest = verify(envelope, key);
          checkAdvance(manifest, baseline);
          // The directory name must be rebuilt exactly from its own signed manifest, so renaming a
          // directory cannot relabel its contents.
          require(child.getName().equals(generationName(manifest)), "GENERATION_NAME");
          if (!manifest.compatible(nativeCode)) continue;
          // A newer valid generation raises the high water even when its tree is later found
          // damaged; a generation at the same sequence but with a different identity is skipped.
          if (manifest.sequence > highWater.sequence) {
            highWater = manifest;
            highEnvelope = envelope;
          } else if (manifest.sequence == highWater.sequence
              && !manifest.identity.equals(highWater.identity)) continue;
          File web = child(child, "web");
          if (verifyTree(web, manifest)) {
            candidates.add(new Selection(manifest, web));
          }
        } catch (IOException | RuntimeException ignored) {
          // Corrupt optional generations must not affect a verified baseline.
        }
      }
      // Writes back the highest envelope seen, so a high water learned from a generation directory
      // survives loss of the state file.
      if (highEnvelope != null) state.write(highEnvelope);
      // Newest first, so the loop returns the highest intact generation that does not conflict
      // with the high water.
      candidates.sort((left, right) -> Long.compare(right.manifest.sequence, left.manifest.sequence));
      for (Selection candidate : candidates) {
        // Older generations stay eligible: if state holds sequence 9 but that tree is damaged
        // while generation 7 verifies, generation 7 is returned.
        if (candidate.manifest.sequence > highWater.sequence) continue;
        if (candidate.manifest.sequence == highWater.sequence
            && !candidate.manifest.identity.equals(highWater.identity)) continue;
        return candidate;
      }
      // Reached when no generation verifies, including when the root holds none.
      return new Selection(baseline, null);
    }

    /**
     * Checks signature, native compatibility and advance over the current high water without
     * touching disk or state.
     */
    public synchronized Manifest inspect(byte[] envelope) throws IOException {
      Manifest manifest = verify(envelope, key);
      require(manifest.compatible(nativeCode), "NATIVE_UPGRADE_REQUIRED");
      checkAdvance(manifest, highWater);
      return manifest;
    }

    public synchronized Selection install(byte[] envelope, byte[] archive) throws IOException {
      Manifest manifest = inspect(envelope);
      // Installing the baseline's own sequence can only pass inspect while the high water is still
      // the baseline with the same identity, so the bundled assets are returned.
      if (manifest.sequence == baseline.sequence) {
        return new Selection(baseline, null);
      }
      File generation = child(root, generationName(manifest));
      // A generation left by an earlier install is reused only if its tree still matches the
      // manifest; otherwise install fails instead of overwriting it.
      if (generation.exists()) {
        File web = child(generation, "web");
        require(verifyTree(web, manifest), "EXISTING_GENERATION_INVALID");
        highWater = manifest;
        highEnvelope = envelope.clone();
        state.write(envelope);
        return new Selection(manifest, web);
      }
      // Extraction happens in a uniquely named sibling directory, so a half-written tree never
      // carries a generation name.
      File temporary = child(root, "pending-" + UUID.randomUUID());
      require(temporary.mkdir(), "TEMP_DIRECTORY");
      try {
        File web = child(temporary, "web");
        require(web.mkdir(), "WEB_DIRECTORY");
        extract(archive, manifest, web);
        require(verifyTree(web, manifest), "EXTRACT_VERIFICATION");
        syncedWrite(child(temporary, "envelope.json"), envelope);
        // The rename publishes the generation only after every file and the envelope are written
        // and synced.
        require(temporary.renameTo(generation), "COMMIT_RENAME");
        highWater = manifest;
        highEnvelope = envelope.clone();
        state.write(envelope);
        return new Selection(manifest, child(generation, "web"));
      } finally {
        // After a successful rename the temporary path no longer exists, so this deletes only
        // leftovers from a failure.
        if (temporary.exists()) deleteOwned(temporary);
      }
    }

    private static String generationName(Manifest manifest) {
      return "generation-" + manifest.sequence + "-" + manifest.archiveSha256;
    }

    /**
     * Deletes recursively, refusing any path outside the root. Symbolic links are removed as
     * entries rather than followed, and any file that cannot be deleted throws DELETE_FILE.
     */
    private void deleteOwned(File file) throws IOException {
      require(file.getAbsolutePath().startsWith(root.getPath() + File.separator), "DELETE_SCOPE");
      if (file.isDirectory() && file.getCanonicalFile().equals(file.getAbsoluteFile())) {
        File[] children = file.listFiles();
        require(children != null, "DELETE_DIRECTORY");
        for (File child : children) deleteOwned(child);
      }
      require(file.delete(), "DELETE_FILE");
    }

    /**
     * Runs the same checks as recover, deletes generations that fail them and leftover pending
     * directories, then keeps at most the two highest sequences.
     */
    public synchronized void prune() throws IOException {
      File[] children = root.listFiles();
      if (children == null) return;
      List<File> valid = new ArrayList<>();
      for (File child : children) {
        if (child.getName().matches("generation-[0-9]+-[0-9a-f]{64}")) {
          boolean ownedAndValid = false;
          try {
            byte[] bytes;
            try (InputStream stream = new FileInputStream(child(child, "envelope.json"))) {
              bytes = readBounded(stream, MAX_MANIFEST);
            }
            Manifest manifest = verify(bytes, key);
            checkAdvance(manifest, baseline);
            ownedAndValid = manifest.compatible(nativeCode)
                && child.getName().equals(generationName(manifest))
                && verifyTree(child(child, "web"), manifest);
          } catch (IOException | RuntimeException ignored) {
            ownedAndValid = false;
          }
          if (ownedAndValid) valid.add(child);
          else deleteOwned(child);
        } else if (child.getName().matches("pending-[0-9a-f-]{36}")) {
          deleteOwned(child);
        }
      }
      valid.sort((left, right) -> Long.compare(sequenceOf(right), sequenceOf(left)));
      // Indices 0 and 1 are the two newest valid generations; everything from index 2 on is
      // removed.
      for (int index = 2; index < valid.size(); index += 1) {
        deleteOwned(valid.get(index));
      }
    }

    /**
     * "generation-12-<hash>" splits to "12" at index 1; a name whose number overflows long yields
     * 0 and sorts last.
     */
    private static long sequenceOf(File child) {
      try {
        return Long.parseLong(child.getName().split("-")[1]);
      } catch (RuntimeException ignored) {
        return 0;
      }
    }
  }

  private WebAssetUpdate() {}

  private static void require(boolean condition, String code) throws Invalid {
    if (!condition) throw new Invalid(code);
  }

  /**
   * Returns the digest as 64 lowercase hex characters, the form the SHA pattern accepts.
   */
  public static String sha(byte[] bytes) throws IOException {
    try {
      return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (GeneralSecurityException error) {
      throw new Invalid("HASH_UNAVAILABLE");
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder output = new StringBuilder();
    for (byte value : bytes) output.append(String.format(Locale.ROOT, "%02x", value & 255));
    return output.toString();
  }

  /**
   * Malformed byte sequences throw UTF8 instead of being replaced, so one byte string cannot
   * decode to two texts.
   */
  public static String utf8(byte[] bytes) throws IOException {
    try {
      return StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes)).toString();
    } catch (CharacterCodingException error) {
      throw new Invalid("UTF8");
    }
  }

  /**
   * The check runs before each append: with limit 10, reads of 8 then 4 fail on the second read
   * because 8 > 10 - 4, and the subtraction form avoids overflowing size + read.
   */
  public static byte[] readBounded(InputStream stream, int limit) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int read;
    while ((read = stream.read(buffer)) != -1) {
      require(output.size() <= limit - read, "SIZE");
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }

  /**
   * Only X.509-encoded RSA keys with a 3072-bit modulus are accepted.
   */
  public static PublicKey publicKey(byte[] der) throws IOException {
    try {
      PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
      require(key instanceof RSAPublicKey && ((RSAPublicKey) key).getModulus().bitLength() == 3072,
          "KEY_SIZE");
      return key;
    } catch (GeneralSecurityException error) {
      throw new Invalid("KEY");
    }
  }

  /**
   * Bundled manifests are parsed without a signature check; the size cap matches the cap on signed
   * payloads.
   */
  public static Manifest bundled(byte[] bytes) throws IOException {
    require(bytes.length <= MAX_MANIFEST / 2, "PAYLOAD_SIZE");
    return new Manifest(Json.parse(bytes));
  }

  /**
   * The envelope must name RS256 and the fixed key id exactly; the payload is parsed only after
   * its signature verifies.
   */
  public static Manifest verify(byte[] envelope, PublicKey key) throws IOException {
    require(envelope.length > 0 && envelope.length <= MAX_MANIFEST, "ENVELOPE_SIZE");
    Map<String, Object> object = Json.parse(envelope);
    exact(object, "schemaVersion", "payload", "signature", "algorithm", "keyId");
    require(number(object, "schemaVersion") == 1 && string(object, "algorithm").equals("RS256")
        && string(object, "keyId").equals("zalbetix-web-v1"), "ENVELOPE_SCHEMA");
    byte[] payload = Base64.decode(string(object, "payload"));
    byte[] signature = Base64.decode(string(object, "signature"));
    // 384 bytes is the signature length of a 3072-bit RSA key, which publicKey enforces.
    require(payload.length > 0 && payload.length <= MAX_MANIFEST / 2 && signature.length == 384,
        "SIGNED_SIZE");
    try {
      Signature verifier = Signature.getInstance("SHA256withRSA");
      verifier.initVerify(key);
      verifier.update(payload);
      require(verifier.verify(signature), "SIGNATURE");
    } catch (GeneralSecurityException error) {
      throw new Invalid("SIGNATURE");
    }
    return new Manifest(Json.parse(payload));
  }

  /**
   * The sequence may rise or stay the same; staying the same passes only for an identical
   * identity, so one sequence cannot stand for two releases.
   */
  public static void checkAdvance(Manifest candidate, Manifest highWater) throws IOException {
    require(candidate.sequence >= highWater.sequence, "DOWNGRADE");
    if (candidate.sequence == highWater.sequence) {
      require(candidate.identity.equals(highWater.identity), "EQUIVOCATION");
    }
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> object(Object value) throws IOException {
    require(value instanceof Map, "OBJECT");
    return (Map<String, Object>) value;
  }

  /**
   * Compares whole key sets, so neither a missing field nor an extra field passes.
   */
  private static void exact(Map<String, Object> object, String... keys) throws IOException {
    require(object.keySet().equals(new HashSet<>(Arrays.asList(keys))), "FIELDS");
  }

  private static String string(Map<String, Object> object, String key) throws IOException {
    require(object.get(key) instanceof String, "STRING");
    return (String) object.get(key);
  }

  /**
   * Json stores every number as Long, so any other type means a string or object appeared where an
   * integer belongs.
   */
  private static long number(Map<String, Object> object, String key) throws IOException {
    require(object.get(key) instanceof Long, "INTEGER");
    return (Long) object.get(key);
  }

  /**
   * Accepts a relative forward-slash path with no empty, dot-led or ".." parts. It also rejects
   * reserved directory names, Windows device names such as "aux.js", names suggesting credentials,
   * and extensions outside the allowed set.
   */
  public static void safePath(String path) throws IOException {
    require(path.length() > 0 && path.getBytes(StandardCharsets.UTF_8).length <= 240
        && path.matches("[A-Za-z0-9_][A-Za-z0-9_./-]*") && !path.contains("..")
        && !path.endsWith("/"), "PATH");
    String lower = path.toLowerCase(Locale.ROOT);
    require(!lower.matches(".*(?:service-account|firebase-adminsdk|private[_-]?key|"
        + "password|worker[_-]?secret).*"), "SECRET_PATH");
    for (String part : path.split("/", -1)) {
      require(!part.isEmpty() && !part.startsWith(".")
          && !Arrays.asList("server", "supabase", "automation", "tests", "scripts",
              "baseline", "node_modules", "artifacts", "docs").contains(part.toLowerCase(Locale.ROOT))
          && !part.matches("(?i)(?:con|prn|aux|nul|com[1-9]|lpt[1-9])(?:\\..*)?"), "PATH_COMPONENT");
    }
    // The extension follows the last dot in the whole path, so "a.b/c" yields "b/c" and is
    // rejected.
    int dot = lower.lastIndexOf('.');
    require(dot >= 0, "EXTENSION");
    String extension = lower.substring(dot + 1);
    // A txt file passes only as third-party-notices.txt or as a license or notice file directly
    // under vendor/ or licenses/, such as "vendor/mit-license.txt"; "notes.txt" fails.
    require(EXTENSIONS.contains(extension) || extension.equals("txt")
        && (lower.equals("third-party-notices.txt")
        || lower.matches("(?:vendor|licenses)/[a-z0-9_.-]*(?:license|notice)[a-z0-9_.-]*\\.txt")),
        "EXTENSION");
  }

  /**
   * Little-endian reads as the ZIP format stores them, with a bounds check so a truncated archive
   * throws ZIP_BOUNDS rather than indexing out of range.
   */
  private static int u16(byte[] bytes, int offset) throws IOException {
    require(offset >= 0 && offset + 2 <= bytes.length, "ZIP_BOUNDS");
    return (bytes[offset] & 255) | ((bytes[offset + 1] & 255) << 8);
  }

  private static long u32(byte[] bytes, int offset) throws IOException {
    return u16(bytes, offset) | ((long) u16(bytes, offset + 2) << 16);
  }

  private static byte[] slice(byte[] bytes, int offset, int length) throws IOException {
    require(offset >= 0 && length >= 0 && offset <= bytes.length - length, "ZIP_BOUNDS");
    return Arrays.copyOfRange(bytes, offset, offset + length);
  }

  /**
   * Per-entry values from the central directory, kept between the validation pass and the write
   * pass.
   */
  private static final class Entry {
    String name;
    int method;
    int data;
    int compressed;
    int expanded;
    long crc;
    int offset;
  }

  /**
   * Validates the whole archive structure before writing anything, then writes each entry and
   * checks its size, CRC and manifest hash.
   */
  public static void extract(byte[] archive, Manifest manifest, File destination) throws IOException {
    require(archive.length == manifest.archiveBytes && archive.length <= MAX_ARCHIVE
        && sha(archive).equals(manifest.archiveSha256), "ARCHIVE_BYTES");
    // The end-of-central-directory record must sit in the last 22 bytes with a zero comment
    // length, so no archive comment or trailing data is allowed.
    int end = archive.length - 22;
    require(end >= 0 && u32(archive, end) == 0x06054b50L && u16(archive, end + 20) == 0, "ZIP_FOOTER");
    // Disk fields must be zero (single-disk archive) and the entry count must equal the manifest's
    // file count.
    int files = u16(archive, end + 10);
    require(u16(archive, end + 4) == 0 && u16(archive, end + 6) == 0
        && u16(archive, end + 8) == files && files == manifest.files.size()
        && files <= MAX_FILES, "ZIP_COUNT");
    long directory_size = u32(archive, end + 12);
    long directory_offset = u32(archive, end + 16);
    // The central directory must end exactly where the end record begins, leaving no gap.
    require(directory_offset + directory_size == end, "ZIP_DIRECTORY");
    int cursor = (int) directory_offset;
    int local_cursor = 0;
    long expanded_total = 0;
    HashSet<String> names = new HashSet<>();
    List<Entry> entries = new ArrayList<>();
    for (int index = 0; index < files; index += 1) {
      require(u32(archive, cursor) == 0x02014b50L, "ZIP_CENTRAL");
      int flags = u16(archive, cursor + 8);
      int method = u16(archive, cursor + 10);
      int name_length = u16(archive, cursor + 28);
      long external = u32(archive, cursor + 38);
      long expanded = u32(archive, cursor + 24);
      long compressed = u32(archive, cursor + 20);
      // Flags must be exactly the UTF-8 name bit; only stored (0) or deflate (8) are allowed;
      // extra field, comment and disk number must be empty or zero.
      require(flags == 0x0800 && (method == 0 || method == 8) && u16(archive, cursor + 30) == 0
          && u16(archive, cursor + 32) == 0 && u16(archive, cursor + 34) == 0, "ZIP_FEATURE");
      // The high 16 bits of the external attributes hold a Unix file type, which must be absent or
      // a regular file; the MS-DOS directory bit must be clear.
      int unix_mode = (int) ((external >>> 16) & 0xf000);
      require((unix_mode == 0 || unix_mode == 0x8000) && (external & 0x10) == 0, "ZIP_FILE_TYPE");
      String name = utf8(slice(archive, cursor + 46, name_length));
      safePath(name);
      require(names.add(name.toLowerCase(Locale.ROOT)) && manifest.files.containsKey(name), "ZIP_FILE_LIST");
      require(expanded <= MAX_FILE && compressed <= MAX_ARCHIVE
          && (expanded_total += expanded) <= MAX_EXPANDED, "ZIP_EXPANSION");
      Entry entry = new Entry();
      entry.name = name;
      entry.method = method;
      entry.compressed = (int) compressed;
      entry.expanded = (int) expanded;
      entry.offset = (int) u32(archive, cursor + 42);
      entry.crc = u32(archive, cursor + 16);
      // Local headers must follow one another from offset 0 in central-directory order, so no
      // bytes hide between entries.
      require(entry.offset == local_cursor && u32(archive, entry.offset) == 0x04034b50L, "ZIP_LOCAL_ORDER");
      require(u16(archive, entry.offset + 6) == flags && u16(archive, entry.offset + 8) == method
          && u32(archive, entry.offset + 14) == entry.crc && u32(archive, entry.offset + 18) == compressed
          && u32(archive, entry.offset + 22) == expanded && u16(archive, entry.offset + 26) == name_length
          && u16(archive, entry.offset + 28) == 0, "ZIP_LOCAL_MISMATCH");
      require(Arrays.equals(slice(archive, cursor + 46, name_length),
          slice(archive, entry.offset + 30, name_length)), "ZIP_LOCAL_NAME");
      entry.data = entry.offset + 30 + name_length;
      // Entry data must end before the central directory begins.
      require(entry.data <= directory_offset - entry.compressed, "ZIP_OVERLAP");
      local_cursor = entry.data + entry.compressed;
      entries.add(entry);
      cursor += 46 + name_length;
    }
    // All three must hold: the central directory was consumed exactly, the local data reaches the
    // directory with no gap, and every manifest file appeared once.
    require(cursor == end && local_cursor == directory_offset && names.size() == manifest.files.size(),
        "ZIP_TRAILING");
    require(destination.isDirectory() && destination.getCanonicalFile().equals(destination.getAbsoluteFile()),
        "EXTRACT_ROOT");
    // Files are written straight into the destination; on failure, install deletes the whole
    // temporary directory.
    for (Entry entry : entries) {
      File target = child(destination, entry.name);
      File parent = target.getParentFile();
      require(parent.isDirectory() || parent.mkdirs(), "EXTRACT_DIRECTORY");
      require(!target.exists(), "EXTRACT_EXISTS");
      int actual_size = 0;
      CRC32 crc = new CRC32();
      MessageDigest sha;
      try {
        sha = MessageDigest.getInstance("SHA-256");
      } catch (GeneralSecurityException error) {
        throw new Invalid("HASH_UNAVAILABLE");
      }
      // ZIP stores raw deflate data with no zlib header, so the inflater is created in nowrap
      // mode.
      Inflater inflater = entry.method == 8 ? new Inflater(true) : null;
      try (FileOutputStream output = new FileOutputStream(target)) {
        if (inflater == null) {
          require(entry.compressed == entry.expanded, "ZIP_STORED_SIZE");
          output.write(archive, entry.data, entry.expanded);
          crc.update(archive, entry.data, entry.expanded);
          sha.update(archive, entry.data, entry.expanded);
          actual_size = entry.expanded;
        } else {
          inflater.setInput(archive, entry.data, entry.compressed);
          byte[] buffer = new byte[8192];
          while (!inflater.finished()) {
            int produced;
            try {
              produced = inflater.inflate(buffer);
            } catch (DataFormatException error) {
              throw new Invalid("ZIP_DEFLATE");
            }
            // Each call must make progress or finish, which ends the loop on truncated input, and
            // output may never exceed the declared size.
            require((produced > 0 || inflater.finished()) && actual_size <= entry.expanded - produced,
                "ZIP_DEFLATE_SIZE");
            output.write(buffer, 0, produced);
            crc.update(buffer, 0, produced);
            sha.update(buffer, 0, produced);
            actual_size += produced;
          }
          // Rejects bytes left after the deflate stream ends inside the entry's compressed range.
          require(inflater.getRemaining() == 0, "ZIP_DEFLATE_TRAILING");
        }
        output.flush();
        // Syncs each file to disk so the later rename publishes durable contents.
        output.getFD().sync();
      } finally {
        if (inflater != null) inflater.end();
      }
      // Checks the ZIP's own CRC and the signed manifest hash, so the archive's metadata alone
      // cannot vouch for a file.
      require(actual_size == entry.expanded && crc.getValue() == entry.crc
          && hex(sha.digest()).equals(manifest.files.get(entry.name)), "ZIP_CONTENT");
    }
  }

  /**
   * Resolves a relative path under root and rejects it if any step is a symbolic link or the
   * result is not strictly inside root; for example, "../x" fails the prefix check.
   */
  public static File child(File root, String relative) throws IOException {
    File canonical_root = root.getCanonicalFile();
    File child = new File(root, relative).getAbsoluteFile();
    File canonical_child = child.getCanonicalFile();
    require(canonical_child.equals(child)
        && child.getPath().startsWith(canonical_root.getPath() + File.separator), "FILESYSTEM_PATH");
    return child;
  }

  /**
   * Returns false instead of throwing, so callers can treat a damaged tree as one more invalid
   * generation.
   */
  public static boolean verifyTree(File web, Manifest manifest) {
    try {
      HashSet<String> seen = new HashSet<>();
      collect(web, web, seen);
      // The tree must hold exactly the manifest's files, no more and no fewer.
      require(seen.equals(manifest.files.keySet()), "TREE_FILES");
      long total = 0;
      for (Map.Entry<String, String> entry : manifest.files.entrySet()) {
        File file = child(web, entry.getKey());
        require(file.isFile() && (total += file.length()) <= MAX_EXPANDED
            && file.length() <= MAX_FILE, "TREE_SIZE");
        try (InputStream stream = new FileInputStream(file)) {
          require(sha(readBounded(stream, MAX_FILE)).equals(entry.getValue()), "TREE_HASH");
        }
      }
      return true;
    } catch (IOException | RuntimeException error) {
      return false;
    }
  }

  /**
   * Records every regular file as a slash-separated path relative to root and fails on any
   * symbolic link.
   */
  private static void collect(File root, File directory, Set<String> output) throws IOException {
    require(directory.getCanonicalFile().equals(directory.getAbsoluteFile()), "TREE_LINK");
    File[] children = directory.listFiles();
    require(children != null, "TREE_DIRECTORY");
    for (File child : children) {
      require(child.getCanonicalFile().equals(child.getAbsoluteFile()), "TREE_LINK");
      String relative = child.getAbsolutePath().substring(root.getAbsolutePath().length() + 1)
          .replace(File.separatorChar, '/');
      if (child.isDirectory()) {
        // Directories may not start with a dot and must be fewer than 12 levels deep, which bounds
        // recursion.
        require(!relative.startsWith(".") && relative.split("/").length < 12, "TREE_DEPTH");
        collect(root, child, output);
      } else {
        safePath(relative);
        require(output.add(relative) && output.size() <= MAX_FILES, "TREE_COUNT");
      }
    }
  }

  /**
   * Refuses to overwrite an existing file, then forces the bytes to disk before returning.
   */
  public static void syncedWrite(File file, byte[] bytes) throws IOException {
    require(!file.exists(), "WRITE_EXISTS");
    try (FileOutputStream output = new FileOutputStream(file)) {
      output.write(bytes);
      output.flush();
      output.getFD().sync();
    }
  }

  /**
   * Strict JSON subset: the top level must be an object, and values may only be objects, strings
   * or integers. Arrays, booleans, null and fractions are rejected, as are duplicate keys, more
   * than 200 keys per object and nesting of 8 levels or more.
   */
  static final class Json {
    final String text;
    int offset;

    Json(String text) { this.text = text; }

    static Map<String, Object> parse(byte[] bytes) throws IOException {
      Json parser = new Json(utf8(bytes));
      Map<String, Object> value = parser.map(0);
      parser.space();
      // After optional whitespace, anything left after the top-level object fails.
      require(parser.offset == parser.text.length(), "JSON_TRAILING");
      return value;
    }

    void space() { while (offset < text.length() && " \r\n\t".indexOf(text.charAt(offset)) >= 0) offset += 1; }

    char take() throws IOException {
      require(offset < text.length(), "JSON_EOF");
      return text.charAt(offset++);
    }

    Map<String, Object> map(int depth) throws IOException {
      require(depth < 8, "JSON_DEPTH");
      space();
      require(take() == '{', "JSON_OBJECT");
      LinkedHashMap<String, Object> object = new LinkedHashMap<>();
      space();
      if (offset < text.length() && text.charAt(offset) == '}') {
        offset += 1;
        return object;
      }
      while (true) {
        space();
        String key = quoted();
        // Duplicate keys are rejected so two parsers cannot pick different values for one key.
        require(!object.containsKey(key) && object.size() < 200, "JSON_DUPLICATE");
        space();
        require(take() == ':', "JSON_COLON");
        space();
        require(offset < text.length(), "JSON_VALUE");
        char next = text.charAt(offset);
        Object value;
        if (next == '{') value = map(depth + 1);
        else if (next == '"') value = quoted();
        else {
          // Integers only: an optional minus, then either a single 0 or a digit run without a
          // leading zero. "01" stops after the 0 and then fails on the separator check; values
          // beyond long range throw JSON_INTEGER.
          int start = offset;
          if (next == '-') offset += 1;
          require(offset < text.length() && Character.isDigit(text.charAt(offset)), "JSON_NUMBER");
          if (text.charAt(offset) == '0') offset += 1;
          else {
            require(text.charAt(offset) >= '1' && text.charAt(offset) <= '9', "JSON_NUMBER");
            while (offset < text.length() && text.charAt(offset) >= '0'
                && text.charAt(offset) <= '9') offset += 1;
          }
          try {
            value = Long.valueOf(text.substring(start, offset));
          } catch (NumberFormatException error) {
            throw new Invalid("JSON_INTEGER");
          }
        }
        object.put(key, value);
        space();
        char separator = take();
        if (separator == '}') return object;
        require(separator == ',', "JSON_SEPARATOR");
      }
    }

    /**
     * Unescapes the string, rejects raw control characters, then checks that surrogates pair up
     * correctly.
     */
    String quoted() throws IOException {
      require(take() == '"', "JSON_STRING");
      StringBuilder output = new StringBuilder();
      while (true) {
        char value = take();
        if (value == '"') break;
        require(value >= 0x20, "JSON_CONTROL");
        if (value == '\\') {
          char escaped = take();
          if (escaped == 'u') {
            require(offset + 4 <= text.length(), "JSON_ESCAPE");
            try {
              value = (char) Integer.parseInt(text.substring(offset, offset + 4), 16);
            } catch (NumberFormatException error) {
              throw new Invalid("JSON_ESCAPE");
            }
            offset += 4;
          } else {
            int index = "\"\\/bfnrt".indexOf(escaped);
            require(index >= 0, "JSON_ESCAPE");
            value = "\"\\/\b\f\n\r\t".charAt(index);
          }
        }
        output.append(value);
      }
      // A high surrogate must be followed by a low one, and a lone low surrogate fails, so the
      // result is always well-formed UTF-16.
      for (int index = 0; index < output.length(); index += 1) {
        char value = output.charAt(index);
        boolean paired;
        if (Character.isHighSurrogate(value)) {
          index += 1;
          paired = index < output.length() && Character.isLowSurrogate(output.charAt(index));
        } else {
          paired = !Character.isLowSurrogate(value);
        }
        require(paired, "JSON_SURROGATE");
      }
      return output.toString();
    }
  }

  /**
   * Strict standard-alphabet Base64: the length must be a multiple of 4 and padding may appear
   * only in the last group.
   */
  static final class Base64 {
    static final String DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    static byte[] decode(String text) throws IOException {
      require(!text.isEmpty() && text.length() % 4 == 0 && text.length() <= MAX_MANIFEST, "BASE64");
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      for (int offset = 0; offset < text.length(); offset += 4) {
        int first = DIGITS.indexOf(text.charAt(offset));
        int second = DIGITS.indexOf(text.charAt(offset + 1));
        int third = DIGITS.indexOf(text.charAt(offset + 2));
        int fourth = DIGITS.indexOf(text.charAt(offset + 3));
        boolean two_padding = text.charAt(offset + 2) == '=';
        boolean one_padding = text.charAt(offset + 3) == '=';
        // "=" is allowed only at the end: a group may end in "=" or "==", and no group after it
        // may be padded.
        require(first >= 0 && second >= 0 && (third >= 0 || two_padding)
            && (fourth >= 0 || one_padding) && (!two_padding || one_padding)
            && (!two_padding && !one_padding || offset + 4 == text.length()), "BASE64");
        // Padding bits must be zero, so each byte string has exactly one encoding; for example,
        // "QR==" fails while "QQ==" passes.
        require(!two_padding || (second & 15) == 0, "BASE64_BITS");
        require(!one_padding || two_padding || (third & 3) == 0, "BASE64_BITS");
        // For "QQ==", first and second are both 16, giving (16 << 2) | (16 >> 4) = 65; the padding
        // then suppresses the other two bytes.
        output.write((first << 2) | (second >> 4));
        if (!two_padding) output.write(((second & 15) << 4) | (third >> 2));
        if (!one_padding) output.write(((third & 3) << 6) | fourth);
      }
      return output.toByteArray();
    }
  }
}
