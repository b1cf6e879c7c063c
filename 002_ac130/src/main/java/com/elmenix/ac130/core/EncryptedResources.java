/*
 * Reads a bundled encrypted archive once, on first use, and serves its files as decrypted,
 * inflated streams. isAvailable runs loadArchive a single time. loadArchive checks the header,
 * hands the flag bit and 256-byte seed to KeyDerivation, then decrypts and inflates a JSON index
 * that maps entry paths to number triples, and keeps the bytes after it as the blob.
 * containsEntry, entryNames and openEntry all pass through isAvailable, so whichever runs first
 * triggers loading. openEntry then slices the blob by the index, XORs the slice with a key stream
 * derived from its path, and inflates the result.
 */
package com.elmenix.ac130.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elmenix.ac130.AC130Mod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.Inflater;

/**
 * 加密资产库（ac130.dat）读取器。
 *
 * <p>格式：magic[4]·flags[1]·seed[256]·indexLen[4]·indexCipher·blob。
 * blob 中每文件为 deflate 压缩后再与派生密钥流 XOR 的密文。
 */
public final class EncryptedResources {

    private static final String ARCHIVE_PATH = "/ac130.dat";
    private static final byte[] MAGIC = {'A', 'C', '1', '3'};
    private static final int FLAG_MASK = 0x01;
    private static final int KEY_LENGTH = 256;

    /** entryPath → 索引中的三个数值（[0] 偏移、[1] 密文长度） */
    private static Map<String, long[]> entries;
    private static byte[] blob;

    /**
     * initAttempted is set before loading starts, so a load that fails is never retried, and
     * available keeps that result for every later call.
     */
    private static boolean initAttempted;
    private static boolean available;

    private EncryptedResources() {
    }

    /**
     * Synchronized so two first callers cannot both run loadArchive or read the flags half-set.
     */
    public static synchronized boolean isAvailable() {
        if (!initAttempted) {
            initAttempted = true;
            available = loadArchive();
        }
        return available;
    }

    private static boolean loadArchive() {
        try (InputStream in = EncryptedResources.class.getResourceAsStream(ARCHIVE_PATH)) {
            if (in == null) {
                return false;
            }
            byte[] data = in.readAllBytes();
            // The minimum is the fixed header only: 4 magic + 1 flag + 256 seed + 4 index length =
            // 265 bytes.
            if (data.length < 4 + 1 + KEY_LENGTH + 4) {
                return false;
            }
            for (int i = 0; i < MAGIC.length; i++) {
                if (data[i] != MAGIC[i]) {
                    AC130Mod.LOGGER.warn("[AC130] ac130.dat 头部不对，忽略。");
                    return false;
                }
            }
            // Only the low flag bit counts, so 0x03 gives true and 0x02 gives false. The mode and
            // the seed are set here, before the index is decrypted, because decrypt takes its key
            // stream from KeyDerivation.
            KeyDerivation.setClassBytesMode(((data[4] & 0xFF) & FLAG_MASK) != 0);
            byte[] seed = new byte[KEY_LENGTH];
            System.arraycopy(data, 5, seed, 0, KEY_LENGTH);
            KeyDerivation.setSeed(seed);

            int offset = 5 + KEY_LENGTH;
            // ByteBuffer reads big-endian by default; the length sits at byte 261, right after the
            // seed.
            int indexLen = ByteBuffer.wrap(data, offset, 4).getInt();
            offset += 4;
            byte[] indexCipher = new byte[indexLen];
            System.arraycopy(data, offset, indexCipher, 0, indexLen);
            offset += indexLen;
            // The index is encrypted under the fixed label "@index" in place of a path. It is
            // inflated, then read as UTF-8 JSON.
            String indexJson = new String(inflate(decrypt(indexCipher, "@index")), StandardCharsets.UTF_8);
            // Entry offsets index straight into blob in openEntry, so they count from the first
            // byte after the index.
            blob = new byte[data.length - offset];
            System.arraycopy(data, offset, blob, 0, blob.length);
            Map<String, long[]> parsed = new HashMap<>();
            JsonObject index = JsonParser.parseString(indexJson).getAsJsonObject();
            for (String key : index.keySet()) {
                JsonArray a = index.getAsJsonArray(key);
                // Each value must be a JSON array of at least three numbers; a shorter array
                // throws, and the catch below marks the archive unavailable.
                parsed.put(key, new long[]{a.get(0).getAsLong(), a.get(1).getAsLong(), a.get(2).getAsLong()});
            }
            entries = parsed;
            AC130Mod.LOGGER.info("[AC130] 已载入加密资源库，共 {} 个文件。", entries.size());
            return true;
        } catch (Throwable t) {
            AC130Mod.LOGGER.warn("[AC130] 加密资源库载入失败，回退到明文资源。", t);
            return false;
        }
    }

    public static boolean containsEntry(String path) {
        return isAvailable() && entries.containsKey(path);
    }

    public static Set<String> entryNames() {
        return isAvailable() ? entries.keySet() : Set.of();
    }

    /** 取一个已解密的资源流（含解压）；不存在时返回 null。 */
    public static InputStream openEntry(String path) {
        if (!containsEntry(path)) {
            return null;
        }
        long[] e = entries.get(path);
        byte[] cipher = new byte[(int) e[1]];
        System.arraycopy(blob, (int) e[0], cipher, 0, cipher.length);
        // Each entry is decrypted with its own path as the derivation input, so entries of equal
        // length still get different key streams.
        byte[] plain = decrypt(cipher, path);
        return new ByteArrayInputStream(inflate(plain));
    }

    private static byte[] inflate(byte[] in) {
        Inflater inflater = new Inflater();
        inflater.setInput(in);
        // The starting capacity guesses three times the compressed size, with 64 as the floor; the
        // stream grows past it as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, in.length * 3));
        byte[] buf = new byte[16384];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // Stops when nothing was produced and the inflater wants more input or a
                // dictionary, so a truncated stream returns its partial output instead of looping.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            // Inside loadArchive this is caught; from openEntry it reaches the caller.
            throw new IllegalStateException("解压失败", e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    /**
     * Plain XOR with a key stream as long as the input, so the same call both encrypts and
     * decrypts.
     */
    private static byte[] decrypt(byte[] cipher, String path) {
        byte[] k = KeyDerivation.deriveBytes(path, cipher.length);
        byte[] out = new byte[cipher.length];
        for (int i = 0; i < cipher.length; i++) {
            out[i] = (byte) (cipher[i] ^ k[i]);
        }
        return out;
    }
}
