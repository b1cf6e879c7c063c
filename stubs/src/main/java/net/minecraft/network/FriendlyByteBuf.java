// Stand-in for net.minecraft.network.FriendlyByteBuf (Minecraft 1.21.1): a growable big-endian byte buffer with Minecraft's VarInt and UTF encodings.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A plain byte array with its own read and write indices, not a Netty ByteBuf as in the game, so
 * it has none of ByteBuf's other methods and no constructor that wraps a source buffer.
 */
public class FriendlyByteBuf {
    private byte[] bytes = new byte[64];
    private int readerIndex;
    private int writerIndex;

    public FriendlyByteBuf() {
    }

    /** Bytes written and not yet read. */
    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    private void ensure(int more) {
        if (writerIndex + more > bytes.length) bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + more));
    }

    private int take(int count) {
        if (readableBytes() < count)
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + count + ") exceeds writerIndex(" + writerIndex + ")");
        int at = readerIndex;
        readerIndex += count;
        return at;
    }

    public FriendlyByteBuf writeByte(int value) {
        ensure(1);
        bytes[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        return bytes[take(1)];
    }

    public FriendlyByteBuf writeInt(int value) {
        ensure(4);
        for (int shift = 24; shift >= 0; shift -= 8) bytes[writerIndex++] = (byte) (value >>> shift);
        return this;
    }

    public int readInt() {
        int at = take(4);
        return (bytes[at] & 0xFF) << 24 | (bytes[at + 1] & 0xFF) << 16 | (bytes[at + 2] & 0xFF) << 8 | bytes[at + 3] & 0xFF;
    }

    /**
     * Private here, while the game's FriendlyByteBuf makes writeLong and readLong public.
     */
    private void writeLong(long value) {
        writeInt((int) (value >>> 32));
        writeInt((int) value);
    }

    private long readLong() {
        return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL;
    }

    public FriendlyByteBuf writeFloat(float value) {
        return writeInt(Float.floatToRawIntBits(value));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public FriendlyByteBuf writeDouble(double value) {
        writeLong(Double.doubleToRawLongBits(value));
        return this;
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    /** 7 bits per byte, low group first, high bit set while more bytes follow (1 to 5 bytes). */
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int i = 0; ; i++) {
            byte b = readByte();
            value |= (b & 0x7F) << i * 7;
            if ((b & 0x80) == 0) return value;
            if (i == 4) throw new IllegalStateException("VarInt too big");
        }
    }

    /** VarInt byte length, then UTF-8; at most {@code maxLength} characters and 3 bytes per allowed character. */
    public FriendlyByteBuf writeUtf(String string, int maxLength) {
        // Throws IllegalArgumentException where the game throws Netty's EncoderException.
        if (string.length() > maxLength)
            throw new IllegalArgumentException("String too big (was " + string.length() + " characters, max " + maxLength + ")");
        byte[] utf = string.getBytes(StandardCharsets.UTF_8);
        int maxBytes = maxLength * 3;
        if (utf.length > maxBytes) throw new IllegalArgumentException("String too big (was " + utf.length + " bytes encoded, max " + maxBytes + ")");
        writeVarInt(utf.length);
        ensure(utf.length);
        System.arraycopy(utf, 0, bytes, writerIndex, utf.length);
        writerIndex += utf.length;
        return this;
    }

    public String readUtf(int maxLength) {
        int maxBytes = maxLength * 3;
        int length = readVarInt();
        // Throws IllegalStateException where the game throws Netty's DecoderException.
        if (length > maxBytes)
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxBytes + ")");
        if (length < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String string = new String(bytes, take(length), length, StandardCharsets.UTF_8);
        if (string.length() > maxLength)
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + string.length() + " > " + maxLength + ")");
        return string;
    }
}
