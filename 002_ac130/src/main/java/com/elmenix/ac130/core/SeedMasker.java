package com.elmenix.ac130.core;

/**
 * Masks the seed used by the key derivation with a mask derived from the
 * material blocks, and supplies two of those blocks through
 * {@link #fillParts}.
 */
final class SeedMasker {
    private SeedMasker() {
    }

    /** Fill in the remaining derivation blocks that live here. */
    static void fillParts(byte[][] parts) {
        // Fills indexes 1 and 3. buildMaterial depends on both before it measures lengths.
        parts[1] = KeyDerivation.unpackInts(VersionInfo.CODEC, 0x8387);
        parts[3] = KeyDerivation.unpackInts(LookupTable.table, 0x256C);
    }

    /** Return a copy of the buffer XORed with the derived mask. */
    static byte[] xorWithMask(byte[] data) {
        // The mask length equals the input length. The result is a new array and the input is not
        // modified.
        byte[] mask = KeyDerivation.deriveMask(data.length);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ mask[i]);
        }
        return out;
    }
}
