/*
 * Holds process-wide licensing state in static fields and chooses where the license comes from at
 * startup: a "developer" key gets fixed limits, a disabled licensing module gets unlimited ones
 * (-1), and otherwise a TLS WebSocket connection to the license server is opened.
 * LicenseConnection calls back into onConnectionStart, onLicenseDataArrival, onConnectionClose and
 * onConnectionError; a close waits 15 seconds and reconnects, and until license data has arrived
 * once, the close after the fifth attempt falls back to the copy stored in the license folder.
 * Received licenses are verified against a public key written to that folder on first run and
 * saved there. initialize must run first because it sets the logger and configuration directory
 * the other methods use.
 */
package com.nordara.storm.licensing;

import com.nordara.storm.Config;
import com.nordara.storm.Main;
import com.nordara.storm.licensing.enums.LicenseState;
import com.nordara.storm.licensing.exception.InvalidLicenseException;
import com.nordara.storm.licensing.exception.LicenseExpiredException;
import com.nordara.utilities.bytes.ByteUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseManager {
    /**
     * Seconds that onConnectionClose blocks before reconnecting.
     */
    private static final int RESTART_DELAY_IN_SEC = 15;
    /**
     * Counted across the whole process and never reset, so once a license has arrived this cap no
     * longer applies.
     */
    private static final int MAX_RECONNECT_ATTEMPT = 5;

    private static final String MASTER_LICENSE_SERVER_URL = "wss://license-server.example";
    private static final String LICENSE_PATH = "/storm/licensing";
    private static final String LICENSE_FOLDER = "license";

    /**
     * Only VALID and CHECKING count as valid in isLicenseValid; cleanUp puts it back to
     * NOT_INITIALIZED.
     */
    private static LicenseState licenseState = LicenseState.NOT_INITIALIZED;
    private static LicenseConnection connection;
    private static ClientLicense clientLicense;
    private static Logger logger;
    private static String configRootDir;

    /**
     * Incremented before each attempt, so the first attempt logs as 1/5.
     */
    private static int connectionAttempt = 0;

    /**
     * Hex text that prepareLicenseFiles converts to bytes and writes out as the public key file
     * used for every license check.
     */
    private static String publicKeyByteArray = "5253410030820122300D06092A864886F70D01010105000382010F003082010A0282010100900632BC7CC154D91CE60B2A1198290A924F2747A332964EE125C1658945C9928F367EDA9FE8C1F7B448191C377205CBA0F6C284414D8198EAD119E93705A8B57E4FA97738589CAA89F5717ADD1913E0D60A257A25D3C5742091892D29B2CFE932A78D780DE2067745DF80532FD7C5CE52D81506CE983AC0E75BBDB92E455A85694D70C0C1CD98DC178500ECF1131F429BF16673C6D4EF066600ECC2C3EE7280DC08CD31EA89505A2D11A713A48EFB0E88F968B3A335C410191A65A82D0D5C24ECBFF382191BF61E50429925995088E3613FC9CDE1D8AC5CFFBB19C0DC86943B02FDF68EE28EBC52E2E8000F2FE434BE238769C242123BE0E1B92961CBA31B690203010001";


    /**
     * Set as soon as license data arrives, even if that data then fails verification; from then on
     * restartConnection reconnects without limit and never reads the local file.
     */
    private static boolean hasSucceededOnce = false;

    public static void initialize(String origConfigRootDir) {
        logger = LogManager.getLogger(LicenseManager.class);

        configRootDir = origConfigRootDir;

        // Both key files are written only when the folder does not exist yet; a folder that exists
        // without them is left as it is.
        File licenseFolder = new File(origConfigRootDir + File.separator + LICENSE_FOLDER);

        if(!licenseFolder.exists()) {
            licenseFolder.mkdirs();
            prepareLicenseFiles();
        }

        // Requires a non-null license key; the match ignores case and takes precedence over the
        // START_LICENSING_MODULE flag.
        if(Config.getLicenseSettings().getLicenseKey().toLowerCase().equals("developer")) {
            logger.warn("Developer license has been activated!");
            clientLicense = new ClientLicense(10,5,2);
            logger.info("License :: Options :: Max Broadcast Count: " + (clientLicense.getMaxStreams() == -1 ? "Unlimited" : clientLicense.getMaxStreams()));
            logger.info("License :: Options :: Max Viewer Count: " + (clientLicense.getMaxConnections() == -1 ? "Unlimited" : clientLicense.getMaxConnections()));
            logger.info("License :: Options :: Max Transcoding: " + (clientLicense.getMaxTranscoding() == -1 ? "Unlimited" : clientLicense.getMaxTranscoding()));
            logger.info("License :: Options :: Expire date: never");
            licenseState = LicenseState.VALID;
        }
        else if(Main.START_LICENSING_MODULE) {
            // The outcome arrives asynchronously through the LicenseConnection callbacks; the
            // state stays NOT_INITIALIZED until the connection opens.
            startConnection();
        } else {
            logger.info("Licensing module has been deactivated");
            // -1 is the unlimited value, printed as "Unlimited" by the log lines elsewhere; the
            // getMax methods also return -1 when no license is loaded.
            clientLicense = new ClientLicense(-1, -1, -1);
            licenseState = LicenseState.VALID;
        }
    }

    private static void prepareLicenseFiles() {
        //we start off extracting the public key from data stored on HEX format in publicKeyByteArray
        File publicKeyFile = new File(configRootDir + File.separator + LICENSE_FOLDER + File.separator + "storm-public.key");

        try {
            FileOutputStream publicKeyStream = new FileOutputStream(publicKeyFile);
            publicKeyStream.write(ByteUtilities.hexStringToByteArray(publicKeyByteArray));
            publicKeyStream.close();

            // Placeholder content for the license file that onLicenseDataArrival later hands to
            // LicenseWriter and readLicenseFromFile reads.
            FileWriter writer = new FileWriter(configRootDir + File.separator + LICENSE_FOLDER + File.separator + "storm-license.key");
            writer.write("defaultConfig");

            writer.close();
        } catch (FileNotFoundException e) {
            logger.error("Error :: FileNotFoundException :: " + e.getMessage());
        } catch (IOException e) {
            logger.error("Error :: IOException :: " + e.getMessage());
        } catch (Exception e) {
            logger.error("Error :: " + e.getMessage());
        }
    }

    private static void startConnection() {
        try {
            connectionAttempt++;
            logger.info("Connecting to license server. Attempt " + connectionAttempt + "/" + LicenseManager.MAX_RECONNECT_ATTEMPT);

            SSLContext sslContext = null;
            // Initialising with nulls selects the default key managers, trust managers and random
            // source, so the server certificate is checked against the JVM's default trust store.
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            SSLSocketFactory factory = sslContext.getSocketFactory();
            // Each attempt builds a fresh connection object; the previous one has already been
            // dropped by cleanUp.
            connection = new LicenseConnection(new URI(LicenseManager.MASTER_LICENSE_SERVER_URL + LicenseManager.LICENSE_PATH + "?encoding=text"));
            connection.setSocketFactory(factory);
            connection.connect();
        } catch (URISyntaxException e) {
            logger.info("Incorrect URL for license server, shutting down! " + e.getMessage());
        } catch (Exception e) {
            logger.info("License exception: " + e.getMessage());
        }
    }

    public static void setLicenseStatus(LicenseState newState) {
        licenseState = newState;
    }

    /**
     * Trace: closes after attempts 1 to 4 find connectionAttempt below 5 and reconnect; after the
     * fifth, 5 < 5 is false, so the stored license file is read instead.
     */
    private static void restartConnection() {
        logger.info("Restarting license connection!");
        cleanUp();

        if(!hasSucceededOnce) {
            if(connectionAttempt < LicenseManager.MAX_RECONNECT_ATTEMPT) {
                startConnection();
            } else {
                //we should kick off the alternative approach and read from the local file
                logger.warn("Failed to obtain a license from the server, reading local file!");
                readLicenseFromFile();
            }
        } else {
            startConnection();
        }
    }

    public static void onConnectionStart() {
        logger.info("New connection with license server has been established!");
        licenseState = LicenseState.CHECKING;
    }

    /**
     * Called by LicenseConnection when a LICENSE_FILE message carries data; the outcome lands in
     * clientLicense and licenseState.
     */
    public static void onLicenseDataArrival(String licenseString) {
        hasSucceededOnce = true;
        try {
            // Verifies the signature and expiry against the stored public key, throwing the two
            // license exceptions handled below.
            clientLicense = LicenseReader.readLicenseFromString(licenseString, configRootDir + File.separator + LICENSE_FOLDER + File.separator + "storm-public.key");

            if(!clientLicense.isExpired()) {
                logger.info("License :: Options :: Max Broadcast Count: " + (clientLicense.getMaxStreams() == -1 ? "Unlimited" : clientLicense.getMaxStreams()));
                logger.info("License :: Options :: Max Viewer Count: " + (clientLicense.getMaxConnections() == -1 ? "Unlimited" : clientLicense.getMaxConnections()));
                logger.info("License :: Options :: Max Transcoding: " + (clientLicense.getMaxTranscoding() == -1 ? "Unlimited" : clientLicense.getMaxTranscoding()));
                logger.info("License :: Options :: Expire date: " +  clientLicense.getExpireDate());

                logger.info("License read from socket is successful");
                licenseState = LicenseState.VALID;
            } else {
                logger.info("License has expired!");
                licenseState = LicenseState.EXPIRED;
            }

            // Reached only when reading succeeded, since any exception skips it; the string goes
            // to LicenseWriter with the same file path that readLicenseFromFile uses for the
            // offline fallback.
            new LicenseWriter(licenseString, configRootDir + File.separator + LICENSE_FOLDER + File.separator + "storm-license.key");

        } catch(InvalidLicenseException ex) {
            // A verification failure replaces any earlier license with a zero-limit one.
            clientLicense = new ClientLicense(0,0);
            licenseState = LicenseState.INVALID;
            logger.error("Provided license is invalid - please check your License Key and make sure your license is active");
        } catch(LicenseExpiredException ex) {
            clientLicense = new ClientLicense(0,0);
            licenseState = LicenseState.EXPIRED;
            logger.error("Provided license has expired - please check your License Key and make sure your license is active");
        } catch(Exception ex) {
            // Any other error leaves both clientLicense and licenseState as they were.
            logger.error("Error while parsing the license: " + ex.getMessage());
        }

    }

    private static void readLicenseFromFile() {
        try {
            // Reads the stored license file, verifying it with the same public key as the socket
            // path.
            clientLicense = LicenseReader.readLicenseFromFile(configRootDir + File.separator + LICENSE_FOLDER + File.separator + "storm-license.key", configRootDir + File.separator + LICENSE_FOLDER + File.separator + "storm-public.key");

            if(!clientLicense.isExpired()) {
                licenseState = LicenseState.VALID;
                logger.info("License :: Options :: Max Broadcast Count: " + clientLicense.getMaxStreams());
                logger.info("License :: Options :: Max Viewer Count: " + clientLicense.getMaxConnections());
                logger.info("License :: Options :: Max transcoding: " + clientLicense.getMaxTranscoding());
                logger.info("License :: Options :: Expire date: " +  clientLicense.getExpireDate());
                logger.info("License read from file is successful");
            } else {
                logger.info("License has expired!");
                licenseState = LicenseState.EXPIRED;
            }
            // Checked whether or not the license is expired; a disabled license ends the process.
            if(clientLicense.getIfDisabled()) {
                logger.error("This license has been disabled! Shutting down!");
                System.exit(0);
            }
        } catch(InvalidLicenseException ex) {
            clientLicense = new ClientLicense(0,0);
            licenseState = LicenseState.INVALID;
            logger.error("Provided license is invalid - please check your License Key and make sure your license is active");
        } catch(LicenseExpiredException ex) {
            clientLicense = new ClientLicense(0,0);
            licenseState = LicenseState.EXPIRED;
        } catch(Exception ex) {
            logger.error("Error while parsing the license: " + ex.getMessage());
        }
    }

    /**
     * Runs on the connection's callback thread, sleeping 15 * 1000 = 15000 ms; an interruption is
     * ignored and the reconnect still proceeds.
     */
    public static void onConnectionClose() {
        if(connection != null) {
            cleanUp();
        }
        try {
            Thread.sleep(RESTART_DELAY_IN_SEC * 1000);
        } catch (InterruptedException ex) {
        }
        restartConnection();
    }

    /**
     * Only tears down; no reconnect is started from here.
     */
    public static void onConnectionError() {
        if(connection != null) {
            cleanUp();
        }
    }

    public static ClientLicense getClientLicense() {
        return clientLicense;
    }

    /**
     * Returns -1 when no license has been loaded, the same value a license uses for unlimited.
     */
    public static int getMaxBroadcastCount() {
        if(clientLicense != null) {
            return clientLicense.getMaxStreams();
        }
        return -1;
    }

    public static int getMaxViewerCount() {
        if(clientLicense != null) {
            return clientLicense.getMaxConnections();
        }
        return -1;
    }

    public static int getMaxTranscodingTasks() {
        if(clientLicense != null) {
            return clientLicense.getMaxTranscoding();
        }
        return -1;
    }

    /**
     * Errors while closing are ignored; the state reset makes isLicenseValid false until the next
     * connection opens.
     */
    private static void cleanUp() {
        if(connection != null) {
            try {
                connection.close();
            } catch( Exception e ) {

            }
        }

        connection = null;
        licenseState = LicenseState.NOT_INITIALIZED;
    }

    public static boolean isLicenseValid() {
        // CHECKING counts as valid, so service continues while a fresh connection is verifying its
        // license.
        return (licenseState.equals(LicenseState.VALID) || licenseState.equals(LicenseState.CHECKING));
    }

    public static LicenseConnection getActiveLicenseConnection() {
        return connection;
    }

    public static void setClientLicense(ClientLicense clientLicense) {
        LicenseManager.clientLicense = clientLicense;
    }

    public static LicenseState getLicenseState() {
        return licenseState;
    }
}
