package com.nordara.storm.encoder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads an H.264 bitstream field by field: fixed-width unsigned fields and Exp-Golomb coded
 * ones, most significant bit first. pos is the position in bits from the start of data.
 */
public abstract class ExpGolombReader {

    private static final Logger logger = LogManager.getLogger(ExpGolombReader.class);

    protected byte[] data;
    protected int pos;

    private int readBit() {
        int bit = (data[pos >> 3] >> (7 - (pos & 7))) & 1;
        pos++;
        return bit;
    }

    /**
     * An unsigned field of n bits, n at most 16.
     */
    protected int getU(int n) {
        int value = 0;
        for (int i = 0; i < n; i++) {
            value = (value << 1) | readBit();
        }
        return value;
    }

    /**
     * An unsigned field of up to 32 bits; a 32-bit value above Integer.MAX_VALUE comes back
     * negative, holding the same bits.
     */
    protected int getU2(int n) {
        int high = (n > 16) ? getU(n - 16) : 0;
        return (high << Math.min(n, 16)) | getU(Math.min(n, 16));
    }

    /**
     * An unsigned Exp-Golomb field, ue(v): leading zero bits, a one, then as many info bits.
     */
    protected int getUEV() {
        int leadingZeros = 0;
        while (readBit() == 0) {
            leadingZeros++;
        }
        return (1 << leadingZeros) - 1 + getU2(leadingZeros);
    }

    protected void trace(String message) {
        logger.trace(message);
    }
}
