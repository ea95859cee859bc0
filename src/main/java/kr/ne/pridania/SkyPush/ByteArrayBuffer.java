package kr.ne.pridania.SkyPush;

import java.util.Arrays;

/**
 * A growing byte array that a push frame is assembled in.
 */
public class ByteArrayBuffer {
    private byte[] buffer;
    private int length;

    public ByteArrayBuffer(int capacity) {
        buffer = new byte[capacity];
    }

    public void append(byte[] bytes, int off, int len) {
        if (length + len > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + len));
        }
        System.arraycopy(bytes, off, buffer, length, len);
        length += len;
    }

    /**
     * The bytes appended so far.
     */
    public byte[] buffer() {
        return Arrays.copyOf(buffer, length);
    }
}
