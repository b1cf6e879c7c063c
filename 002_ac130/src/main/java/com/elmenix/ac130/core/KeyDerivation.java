package com.elmenix.ac130.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Derives a 4096-byte key from four constant tables, the stored seed and a dev seed. The result is
 * cached until the mode or the seed changes.
 */
final class KeyDerivation {

    private static final int KEY_LENGTH = 4096;
    /**
     * 4096 / 32 = 128 SHA-256 blocks. KEY_LENGTH must stay a multiple of 32, or expandKey leaves a
     * zero tail.
     */
    private static final int EXPANSION_BLOCKS = KEY_LENGTH / 32;

    private static byte[] cachedKey;
    private static byte[] devSeed;
    private static boolean hashClassBytes;
    private static byte[] seed;

    private KeyDerivation() {
    }

    /**
     * Set the dev-seed derivation mode. When {@code enabled} is true the
     * compiled KeyDerivation.class bytes are hashed; when false a stable
     * marker is used. Invalidates the cached derived key so the next read
     * reflects the new mode.
     */
    static synchronized void setClassBytesMode(boolean enabled) {
        if (hashClassBytes != enabled) {
            hashClassBytes = enabled;
            cachedKey = null;
        }
    }

    static synchronized void setSeed(byte[] newSeed) {
        // A null seed throws here. The seed is kept masked, and the mask depends only on the
        // tables and the seed length.
        seed = SeedMasker.xorWithMask(newSeed);
        cachedKey = null;
    }

    static byte[] deriveMask(int length) {
        // Counter mode: block i is SHA-256(base || i as 4 big-endian bytes). Length 40 takes two
        // blocks, 32 + 8 bytes; length 0 yields an empty array.
        byte[] base = sha256(concat(buildMaterial(), "ac130/mask".getBytes(StandardCharsets.UTF_8)));
        byte[] result = new byte[length];
        int written = 0;
        int counter = 0;
        while (written < length) {
            byte[] block = sha256(concat(base, intToBytes(counter)));
            int toCopy = Math.min(block.length, length - written);
            System.arraycopy(block, 0, result, written, toCopy);
            written += toCopy;
            counter++;
        }
        return result;
    }

    private static byte[] buildMaterial() {
        // The material is assembled from four constant blocks, interleaved
        // byte by byte.
        byte[][] blocks = new byte[4][];
        // Blocks 1 and 3 must be filled before the length loops, or part.length throws.
        blocks[0] = KeyDerivation.unpackInts(FlareConfig.STRENGTH_TABLE, 0xBC75);
        blocks[2] = KeyDerivation.unpackInts(BrightnessCurve.CURVE_TABLE, 0xF0E8);
        // blocks[1] and blocks[3] are provided by SeedMasker.
        SeedMasker.fillParts(blocks);

        int maxLength = 0;
        for (byte[] part : blocks) {
            maxLength = Math.max(maxLength, part.length);
        }
        int totalLength = 0;
        for (byte[] part : blocks) {
            totalLength += part.length;
        }
        byte[] material = new byte[totalLength];
        int out = 0;
        // Bytes are interleaved across blocks. Lengths 2,1,2,1 give a0 b0 c0 d0 a1 c1, and shorter
        // blocks simply drop out.
        for (int index = 0; index < maxLength; index++) {
            for (byte[] part : blocks) {
                if (index < part.length) {
                    material[out++] = part[index];
                }
            }
        }
        return material;
    }

    /** Return the cached derived key, deriving it on first use. */
    static synchronized byte[] getKey() {
        if (cachedKey == null) {
            // The cached array is returned without a copy. Callers must not write into it.
            cachedKey = KeyDerivation.expandKey(KeyDerivation.computeKey());
        }
        return cachedKey;
    }

    /** Derive the 32-byte root key. Requires a seed. */
    private static byte[] computeKey() {
        // Throws IllegalStateException until setSeed has been called, so getKey and deriveBytes
        // fail before that.
        byte[] input = KeyDerivation.applySeed();
        byte[] result = sha256(concat(input, KeyDerivation.loadDevSeed()));
        // Each of the 4096 rounds rehashes with the full seeded material.
        for (int round = 0; round < 4096; round++) {
            result = sha256(concat(result, input));
        }
        return result;
    }

    /**
     * XOR the material with the stored seed.
     */
    private static byte[] applySeed() {
        byte[] buf = KeyDerivation.buildMaterial();
        byte[] s = KeyDerivation.seed;
        if (s == null || s.length == 0) {
            throw new IllegalStateException("seed not supplied");
        }
        for (int i = 0; i < buf.length; i++) {
            // The seed repeats cyclically. A 3-byte seed over 7 bytes of material uses s0 s1 s2 s0
            // s1 s2 s0.
            buf[i] ^= s[i % s.length];
        }
        return buf;
    }

    /**
     * Unpack 32-bit ints into bytes. Each source value contributes one byte
     * chosen by position within the value.
     */
    static byte[] unpackInts(int[] values, int salt) {
        byte[] out = new byte[values.length];
        for (int index = 0; index < values.length; index++) {
            // The shift cycles 8, 16, 24 with the index, so the low byte of each value is never
            // used. The byte cast keeps only the low 8 bits of salt + index * 31.
            int part = 8 + (index % 3) * 8;
            out[index] = (byte) ((values[index] >>> part) ^ (salt + index * 31));
        }
        return out;
    }

    /**
     * Dev seed. By default this is the hash of a short marker string. When
     * {@link #setClassBytesMode(boolean)} is called with true the
     * KeyDerivation.class bytes are hashed instead, so any edit to this class
     * changes the key.
     */
    private static synchronized byte[] loadDevSeed() {
        if (devSeed != null) {
            return devSeed;
        }
        byte[] marker = "ac130/dev".getBytes(StandardCharsets.UTF_8);
        if (!hashClassBytes) {
            devSeed = sha256(marker);
            return devSeed;
        }
        try {
            // Resolves to "/com/elmenix/ac130/core/KeyDerivation.class".
            String resPath = "/" + KeyDerivation.class.getName().replace('.', '/') + ".class";
            try (InputStream in = KeyDerivation.class.getResourceAsStream(resPath)) {
                // If the class bytes can't be read, the marker hash is used, so mode true still
                // yields a key.
                if (in == null) {
                    devSeed = sha256(marker);
                    return devSeed;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                devSeed = sha256(out.toByteArray());
            }
        } catch (Exception ignored) {
            // Any failure while reading falls back to the marker hash.
            devSeed = sha256(marker);
        }
        return devSeed;
    }

    private static byte[] expandKey(byte[] key) {
        byte[] expanded = new byte[KEY_LENGTH];
        for (int block = 0; block < EXPANSION_BLOCKS; block++) {
            byte[] digest = sha256(concat(key, intToBytes(block)));
            System.arraycopy(digest, 0, expanded, block * 32, 32);
        }
        return expanded;
    }

    /**
     * Same counter scheme as deriveMask, keyed by the derived key and the label, so distinct
     * labels give unrelated streams.
     */
    static byte[] deriveBytes(String label, int length) {
        byte[] base = sha256(concat(getKey(), label.getBytes(StandardCharsets.UTF_8)));
        byte[] result = new byte[length];
        int written = 0;
        int counter = 0;
        while (written < length) {
            byte[] block = sha256(concat(base, intToBytes(counter)));
            int toCopy = Math.min(block.length, length - written);
            System.arraycopy(block, 0, result, written, toCopy);
            written += toCopy;
            counter++;
        }
        return result;
    }

    static byte[] sha256(byte[] data) {
        try {
            // SHA-256 is required on every Java platform. A new digest per call keeps calls
            // independent.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    static byte[] concat(byte[] left, byte[] right) {
        byte[] result = new byte[left.length + right.length];
        System.arraycopy(left, 0, result, 0, left.length);
        System.arraycopy(right, 0, result, left.length, right.length);
        return result;
    }

    private static byte[] intToBytes(int value) {
        // Big-endian: 258 becomes {0, 0, 1, 2}.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
