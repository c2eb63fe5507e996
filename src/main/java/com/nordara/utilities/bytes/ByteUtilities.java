package com.nordara.utilities.bytes;

/**
 * Small helpers for raw byte arrays.
 */
public class ByteUtilities {

    /**
     * Copies bytes from (inclusive) to (exclusive) into a new array.
     */
    public static byte[] copyBytes(byte[] source, int from, int to) {
        byte[] output = new byte[to - from];
        System.arraycopy(source, from, output, 0, to - from);
        return output;
    }

    /**
     * Turns a hex text such as "0A1B" into its bytes; two characters give one byte.
     */
    public static byte[] hexStringToByteArray(String hex) {
        byte[] output = new byte[hex.length() / 2];
        for (int i = 0; i < output.length; i++) {
            output[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return output;
    }

    /**
     * Writes the value as four big-endian bytes.
     */
    public static byte[] writeUnsingedInt32(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
