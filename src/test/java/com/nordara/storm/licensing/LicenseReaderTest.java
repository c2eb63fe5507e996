/*
 * Checks that LicenseReader rejects a licence whose signature does not match the public key it is
 * given, and that a licence file that does not exist is also reported with
 * InvalidLicenseException.
 */
package com.nordara.storm.licensing;

import static org.junit.jupiter.api.Assertions.*;

import com.nordara.storm.licensing.exception.InvalidLicenseException;

import java.nio.file.Path;
import java.util.Date;

import javax0.license3j.Feature;
import javax0.license3j.License;
import javax0.license3j.crypto.LicenseKeyPair;
import javax0.license3j.io.IOFormat;
import javax0.license3j.io.KeyPairWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseReaderTest {

    @Test
    void refusesLicencesNotSignedByTheGivenKey(@TempDir Path dir) throws Exception {
        // two throw-away key pairs made for this test: one signs, the other is the one given
        LicenseKeyPair signer = LicenseKeyPair.Create.from("RSA", 2048);
        LicenseKeyPair other = LicenseKeyPair.Create.from("RSA", 2048);
        String publicKeyPath = dir.resolve("public.key").toString();
        try (KeyPairWriter writer = new KeyPairWriter(dir.resolve("private.key").toString(), publicKeyPath)) {
            // Only the other pair is written to disk, so the reader never sees the signer's public
            // key.
            writer.write(other, IOFormat.BINARY);
        }

        License license = new License();
        // The expiry date is 86400000 ms (24 hours) ahead, so the rejection cannot come from
        // expiry and can only come from the signature.
        license.add(Feature.Create.dateFeature("expire_date", new Date(System.currentTimeMillis() + 86400000L)));
        license.add(Feature.Create.intFeature("max_streams", 100));
        license.sign(signer.getPair().getPrivate(), "SHA-512");

        assertThrows(InvalidLicenseException.class,
                () -> LicenseReader.readLicenseFromString(license.toString(), publicKeyPath));
        // The same public key file is given here, so the absent licence file is the only cause of
        // the throw.
        assertThrows(InvalidLicenseException.class,
                () -> LicenseReader.readLicenseFromFile(dir.resolve("missing.key").toString(), publicKeyPath));
    }
}
