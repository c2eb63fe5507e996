package com.nordara.storm.licensing;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Stores a licence received from the licence server as text at the given path, so that it can be
 * read back when the server cannot be reached.
 */
public class LicenseWriter {

    public LicenseWriter(String license, String path) throws IOException {
        FileWriter writer = new FileWriter(path);
        writer.write(license);
        writer.close();
    }
}
