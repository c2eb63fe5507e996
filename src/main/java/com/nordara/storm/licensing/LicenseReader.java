/*
 * Turns a signed license, either stored in a file or received as text, into a ClientLicense using
 * the license3j library. Both paths load an RSA public key from a binary key file, check the
 * license signature against it, reject a license whose expire_date has passed, and copy the limits
 * into a new ClientLicense. The string path also copies max_transcoding, a textual expire date and
 * the disabled flag, which the file path leaves unset. Every failure is thrown to the caller,
 * which maps the exception type to a license state.
 */
package com.nordara.storm.licensing;

import com.nordara.storm.licensing.exception.InvalidLicenseException;
import com.nordara.storm.licensing.exception.LicenseExpiredException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import javax0.license3j.License;
import javax0.license3j.crypto.LicenseKeyPair;
import javax0.license3j.io.IOFormat;
import javax0.license3j.io.KeyPairReader;

public class LicenseReader {
    public static ClientLicense readLicenseFromFile(String licenseFilePath, String rsaPubKeyPath)
        throws InvalidLicenseException, LicenseExpiredException, IOException, Exception {

        LicenseKeyPair keyPair = null;
        KeyPairReader reader = new KeyPairReader(rsaPubKeyPath);

        // With a null first argument merge returns the freshly read key pair unchanged.
        keyPair = merge(keyPair, reader.readPublic(IOFormat.valueOf("BINARY")));
        new File(rsaPubKeyPath).getAbsolutePath();
        License license = null;

        try {
            javax0.license3j.io.LicenseReader licenseReader = new javax0.license3j.io.LicenseReader(licenseFilePath);
            license = licenseReader.read(IOFormat.STRING);
        } catch(FileNotFoundException e) {
            throw new InvalidLicenseException("License is invalid");
        } catch(IOException e) {
            e.printStackTrace();
            throw e;
        }

        // Fails when the signature does not verify against the public key, for example after the
        // license text was altered.
        if(! license.isOK(keyPair.getPublic())) {
            throw new InvalidLicenseException("License is invalid");
        }

        Date expireDate = license.get("expire_date").getDate();
        Date currentDate = new Date();

        // Strictly greater, so the license remains usable up to its exact expiry instant.
        if(currentDate.getTime() > expireDate.getTime()) {
            throw new LicenseExpiredException("License has expired");
        }

        ClientLicense clientLicense = new ClientLicense();

        clientLicense.setExpireDate(expireDate);
        clientLicense.setMaxConnections(license.get("max_connections").getInt());
        clientLicense.setMaxStreams(license.get("max_streams").getInt());

        return clientLicense;
    }

    public static ClientLicense readLicenseFromString(String licenseString, String rsaPubKeyPath)
        throws InvalidLicenseException, LicenseExpiredException, IOException, Exception {
        LicenseKeyPair keyPair = null;
        KeyPairReader reader = new KeyPairReader(rsaPubKeyPath);

        keyPair = merge(keyPair, reader.readPublic(IOFormat.valueOf("BINARY")));
        new File(rsaPubKeyPath).getAbsolutePath();
        new License.Create();
        // Parses the license text received from the server directly, with no file involved.
        License license = License.Create.from(licenseString);

        if(!license.isOK(keyPair.getPublic())) {
            throw new InvalidLicenseException("License is invalid");
        }

        Date expireDate = license.get("expire_date").getDate();
        Date currentDate = new Date();

        if(currentDate.getTime() > expireDate.getTime()) {
            throw new LicenseExpiredException("License has expired");
        }

        ClientLicense clientLicense = new ClientLicense();

        clientLicense.setExpireDate(expireDate);
        clientLicense.setMaxConnections(license.get("max_connections").getInt());
        clientLicense.setMaxStreams(license.get("max_streams").getInt());
        clientLicense.setMaxTranscoding(license.get("max_transcoding").getInt());
        // Replaces the Date set above with the text after the first '=' in the feature's string
        // form; split takes only the part between the first and a second '='.
        clientLicense.setExpireDate(license.get("expire_date").toString().split("=")[1]);
        // An is_disabled value of 0 sets the disabled flag; any other value clears it.
        clientLicense.setDisabled((license.get("is_disabled").getInt() == 0 ? true : false));

        return clientLicense;
    }

    /**
     * Combines two key pairs under the old pair's cipher: the new public key is used when present,
     * otherwise the new private key; with a null old pair, the only case used here, the new pair
     * is returned as is.
     */
    private static LicenseKeyPair merge(LicenseKeyPair oldKp, LicenseKeyPair newKp) {
        if (oldKp == null) {
            return newKp;
        } else {
            String cipher = oldKp.cipher();
            if (newKp.getPair().getPublic() != null) {
                return LicenseKeyPair.Create.from(newKp.getPair().getPublic(), oldKp.getPair().getPrivate(), cipher);
            } else if (newKp.getPair().getPrivate() != null) {
                return LicenseKeyPair.Create.from(oldKp.getPair().getPublic(), newKp.getPair().getPrivate(), cipher);
            } else {
                return oldKp;
            }
        }
    }
}
