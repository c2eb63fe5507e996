package com.nordara.media.muxer.containers.mp4.iso;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * ftyp: major brand isom, minor version 0x200, and the compatible brands of a fragmented MP4
 * (iso5 covers default-base-is-moof, iso6 the later fragment boxes).
 */
public class FileTypeBox extends Box {

    private static final String MAJOR_BRAND = "isom";
    private static final int MINOR_VERSION = 0x200;
    private static final String[] COMPATIBLE_BRANDS = {"isom", "iso5", "iso6", "avc1", "mp41"};

    public FileTypeBox() {
        super("ftyp");
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {
        out.write(MAJOR_BRAND.getBytes(StandardCharsets.US_ASCII));
        out.writeInt(MINOR_VERSION);
        for (String brand : COMPATIBLE_BRANDS) {
            out.write(brand.getBytes(StandardCharsets.US_ASCII));
        }
    }
}
