package com.lanvadex.fcs.shared;

public class ChunkCommon implements Globals {

    public static long GETTIME() {
        return System.currentTimeMillis();
    }

    public static int CoreMin(int a, int b) {
        return (a >= b) ? b : a;
    }

    public static long CoreMin(long a, long b) {
        return (a >= b) ? b : a;
    }

    public static int CoreMax(int a, int b) {
        return (a <= b) ? b : a;
    }

    public static long CoreMax(long a, long b) {
        return (a <= b) ? b : a;
    }

    /**
     * POSTCONDITION: It is the caller's responsibility to
     * quarantee that that there are 3 bytes available
     * at offset and offset+1 and offset+2
     */

    public static int Get3ByteInt(byte[] data, int offset) {
        return Get3ByteInt(data[offset + 0], data[offset + 1], data[offset + 2]);
    }

    public static int Get3ByteInt(byte byte0, byte byte1, byte byte2) {
        return (((byte0 << 16) & 0x00FF0000) |
                ((byte1 << 8) & 0x0000FF00) |
                (byte2 & 0x000000FF));
    }

    /**
     * POSTCONDITION: It is the caller's responsibility to
     * quarantee that that there are 3 bytes available
     * at offset and offset+1 and offset+2
     */

    public static void Set3ByteInt(byte[] data, int offset, int n) {
        data[offset + 0] = (byte) (n >> 16);
        data[offset + 1] = (byte) (n >> 8);
        data[offset + 2] = (byte) (n);
    }

    /**
     * POSTCONDITION: It is the caller's responsibility to
     * quarantee that that there are 4 bytes available
     * at offset and offset+1 and offset+2 and offset+3
     */

    public static void Set4ByteInt(byte[] data, int offset, int n) {
        data[offset + 0] = (byte) (n >> 24);
        data[offset + 1] = (byte) (n >> 16);
        data[offset + 2] = (byte) (n >> 8);
        data[offset + 3] = (byte) (n);
    }

    /**
     * POSTCONDITION: It is the caller's responsibility to
     * quarantee that that there are 4 bytes available
     * at offset and offset+1 and offset+2 and offset+3
     */

    public static int Get4ByteInt(byte[] data, int offset) {
        return Get4ByteInt(data[offset + 0], data[offset + 1], data[offset + 2], data[offset + 3]);
    }

    public static int Get4ByteInt(byte byte0, byte byte1, byte byte2, byte byte3) {
        return (((byte0 << 24) & 0xFF000000) |
                ((byte1 << 16) & 0x00FF0000) |
                ((byte2 << 8) & 0x0000FF00) |
                (byte3 & 0x000000FF));
    }

    public int S2U(byte n) {
        int result = n; // sign extend
        result = result & 0x000000FF; // mask sign bits
        return result;
    }

    public int S2U(short n) {
        int result = n; // sign extend
        result = result & 0x0000FFFF; // mask sign bits
        return result;
    }

    public long S2U(int n) {
        long result = n; // sign extend
        result = result & 0x00000000FFFFFFFFL; // mask sign bits
        return result;
    }
}
