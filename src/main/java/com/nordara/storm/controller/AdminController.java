/*
 * Serves files from the server's default location over HTTP on the "/file/:filename" route.
 * initialize registers the route, and fileAction checks the request in stages: the connection must
 * be HTTP, the filename must have a dot after its first character, no directory segment may be
 * ".." or "...", and the normalized path must stay inside the base directory. A file that passes
 * is read whole into memory and sent as one buffer holding headers and body. A failed check or
 * read ends in fileErrorAnswer, which sends a small HTML page with a status code, and non-HTTP
 * connections are logged and closed.
 */
package com.nordara.storm.controller;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.http.builders.HTTPResponseBuilder;
import com.nordara.sockets.protocols.http.builders.ResponseHeaderBuilder;
import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;
import com.nordara.storm.Main;
import com.nordara.storm.cpanel.builder.CPanelBuilder;
import com.nordara.urlrouter.SmartRouter;
import com.nordara.urlrouter.URLAddress;
import com.nordara.urlrouter.URLScheme;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;

public class AdminController extends AbstractController implements ITrafficController {

    /**
     * Exceptions from route registration are printed and swallowed, so startup continues without
     * the file route.
     */
    public static void initialize(SmartRouter router) {
        logger = LogManager.getLogger(AdminController.class);
        try {
            router.addRoute(new URLScheme("/file/:filename", AdminController.class, "fileAction", true));
        } catch (Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the file path from the address's app segments and the "filename" parameter, then
     * answers on the same connection; nothing is returned.
     */
    public static void fileAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        // Number of leading app segments left out of the directory list; it is both subtracted in
        // nestedDirCount and used as the copy loop's start index.
        final int defaultSegmentLength = 1;
        boolean wasFound = false;
        boolean isRestricted = false; //<- set when a parent-directory segment is used
        boolean isReadComplete = false;
        boolean isFile = false;

        if (socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            // Because the test is indexOf > 0, a name whose only dot is its first character, such
            // as ".env", counts as not a file and gets 404.
            isFile = (parameters.get("filename").indexOf(".") > 0); // <- checking if there is a "dot" in the name of a file - so we can detect -
                                                                   //    if the file has extension (just as simple as that)

            if (isFile) {
                // we need to know how deep can we search through directories
                int nestedDirCount = address.getAppSegments().length - defaultSegmentLength;

                // The count is negative only when there are no app segments, which ends in a 500
                // "Incorrect path".
                if (nestedDirCount >= 0) {
                    String[] nestedDirs = new String[nestedDirCount];
                    // fill the nestedDirs with the path segments and check if "restricted" path is used
                    for (int i = defaultSegmentLength; i < nestedDirCount; i++) {
                        // Example: with four app segments, nestedDirCount is 3, so the array has
                        // slots 0..2 and the loop copies segments 1 and 2 into slots 1 and 2; slot
                        // 0 stays null and the join below skips it.
                        nestedDirs[i] = address.getAppSegments()[i];
                        // Only whole segments equal to ".." or "..." (case ignored) are caught
                        // here; anything else goes on to the normalized containment check below.
                        if (nestedDirs[i].equalsIgnoreCase("..") || nestedDirs[i].equalsIgnoreCase("...")) {
                            isRestricted = true;
                        }
                    }

                    if (!isRestricted) {
                        // starting path
                        String startingPath = Main.getDefaultLocation();

                        //Creating a path to the file that we need to read
                        for (int j = 0; j < nestedDirs.length; j++) {
                            // Null slots left by the copy loop are skipped so that the text "null"
                            // does not enter the path.
                            if (nestedDirs[j] != null) {
                                startingPath = startingPath + File.separator + nestedDirs[j];
                            }
                        }

                        String filePath = startingPath;
                        filePath = filePath + File.separator + parameters.get("filename");

                        // Both paths are made absolute and normalized, so "." and ".." inside the
                        // directories or the filename collapse before the comparison.
                        // Path.startsWith compares whole name elements, so a sibling directory
                        // whose name merely begins with the base name does not count as inside it.
                        Path basePath = Paths.get(Main.getDefaultLocation() + File.separator).toAbsolutePath().normalize();
                        Path resolvedPath = Paths.get(filePath).toAbsolutePath().normalize();
                        if (!resolvedPath.startsWith(basePath)) {
                            fileErrorAnswer(socketConnection, 403, "Access denied");
                            return;
                        }

                        byte[] byteArray = null;
                        //read file
                        try {
                            // Reads the whole file into memory. Any IOException, including one for
                            // a missing file, is caught below and leads to a 404.
                            byteArray = Files.readAllBytes(resolvedPath);
                            isReadComplete = true; //if read operation was finished without errors
                            wasFound = true;
                        } catch (FileNotFoundException e) {
                            wasFound = false;
                        } catch (IOException e) {
                            wasFound = false;
                        }

                        // build and send response packet
                        if (wasFound) {
                            if (isReadComplete) {
                                ResponseHeaderBuilder builder = new ResponseHeaderBuilder();
                                //add response headers
                                String contentType = null;
                                try {
                                    // The content type is chosen in three steps: the platform
                                    // probe of the file, then a guess from the filename, then
                                    // "application/octet-stream" if both give null. A probe
                                    // failure is handled like a null result.
                                    contentType = Files.probeContentType(resolvedPath);
                                } catch (IOException e) {
                                    contentType = null;
                                }
                                if (contentType == null) {
                                    contentType = URLConnection.guessContentTypeFromName(parameters.get("filename"));
                                }
                                builder.addHeader("Content-Type", contentType != null ? contentType : "application/octet-stream");
                                builder.addHeader("accept-ranges", "bytes");
                                // This length counts only the file bytes, not the header block
                                // placed in front of them.
                                builder.addHeader("content-length", byteArray.length);
                                // Allows pages from any origin to read the file through
                                // cross-origin requests.
                                builder.addHeader("access-control-allow-origin", "*");

                                ByteBuffer header = ByteBuffer.wrap(builder.getHeader());
                                // The buffer holds exactly the header plus the body. After both
                                // puts its position is at the end, so it is reset to 0 so that
                                // send reads from the first header byte.
                                ByteBuffer finalPackage = ByteBuffer.allocate(byteArray.length + header.array().length)
                                        .put(header)
                                        .put(byteArray).position(0);

                                send(socketConnection, finalPackage);
                            } else {
                                fileErrorAnswer(socketConnection, 500, "Error while reading a file");
                            }
                        } else {
                            fileErrorAnswer(socketConnection, 404, "File not found");
                        }
                    } else {
                        // Reached when a ".." or "..." directory segment was found.
                        fileErrorAnswer(socketConnection, 403, "Access denied");
                    }
                } else {
                    fileErrorAnswer(socketConnection, 500, "Incorrect path");
                }
            } else {
                fileErrorAnswer(socketConnection, 404, "Not a file");
            }
        } else {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }

    /**
     * Wraps answerTxt in the control-panel header and default footer and sends it as text/html
     * with the given status; answerTxt is inserted as is, with no HTML escaping.
     */
    public static void fileErrorAnswer(ISocketConnection socketConnection, int httpCode, String answerTxt) {
        String header = CPanelBuilder.buildHeader("Storm Streaming Server");

        String content = "<h1>Storm Streaming Server</h1><hr>";
        content = content + "<p>" + answerTxt + "<p>";

        String footer = CPanelBuilder.buildDefaultFooter();

        ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer,
                                                             httpCode,
                                                             HTTPContentType.TEXT_HTML);
        send(socketConnection, answer);
    }

}
