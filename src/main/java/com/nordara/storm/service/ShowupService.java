/*
 * Asks an external HTTP API, authenticated by an API key header, either for publishing credentials
 * for a stream key or for the real stream key behind an alias. Both methods send a GET to a fixed
 * base address plus a path and the key, read the whole body on HTTP 200, and pull fields out of it
 * as JSON. Failures are logged and never thrown. They show up only in the return value. initialize
 * must run before either request, because the logger is used before each try block.
 */
package com.nordara.storm.service;

import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.authorization.AuthMethod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class ShowupService {

    private static final String SITE_URL = "https://api.streampartner.example";

    private static final String AUTH_REQUEST_URL = "api/storm/auth";
    private static final String ALIAS_REQUEST_URL = "api/storm/alias";


    /**
     * Sent as the x-api-key header on every request.
     */
    private static String secret = "YOUR_API_KEY";


    /**
     * Stays null until initialize runs; calling a request method first fails with a
     * NullPointerException at its first log call.
     */
    private static Logger logger;

    public static void initialize() {
        logger = LogManager.getLogger(ShowupService.class);
    }

    public static AuthData authRequest(String streamKey) {

        // Returned even on failure, so callers always get an object, but its username and password
        // stay unset unless the body parsed.
        AuthData authData = new AuthData();

        HttpURLConnection connection = null;
        long startTime = System.currentTimeMillis();
        // The key is appended to the path as given, without URL encoding.
        String finalURL = SITE_URL + "/" + AUTH_REQUEST_URL + "/" + streamKey;
        logger.info("New StreamPartner Auth Request: " + finalURL);


        try {
            URL url = new URL(finalURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("x-api-key", secret);

            // getResponseCode sends the request and blocks until the status line arrives;
            // connection problems surface here as IOException.
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String inputLine;
                // readLine strips line breaks, so a multi-line body is joined into one string
                // before JSON parsing.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                long endTime = System.currentTimeMillis();
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    authData = new AuthData();
                    // Successful credentials are always tagged as the ADOBE method.
                    authData.setAuthMethod(AuthMethod.ADOBE);
                    // getString throws when the field is missing or not a string. The catch below
                    // logs this, and authData keeps whatever was set before the failure.
                    authData.setUsername(jsonObject.getString("username"));
                    authData.setPassword(jsonObject.getString("password"));

                } catch (Exception e) {
                    logger.error("Error whole parsing StreamPartner Auth Response : " + e.getMessage());
                }

                // the response body carries credentials and is not logged
                logger.info("StreamPartner Auth Response OK (time: " + (endTime - startTime) + "ms)");
            } else {
                logger.warn("StreamPartner Auth Response Status NOT OK - code: " + responseCode);
            }
        } catch (IOException e) {
            logger.error("StreamPartner Auth Response Failed :: IOException :: " + e.getMessage());
        } catch (Exception e) {
            logger.error("StreamPartner Auth Response Failed :: Exception :: " + e.getMessage());
        } finally {
            if (connection != null) {
                // Runs on every path, including errors, so the connection is released.
                connection.disconnect();
            }
        }


        return authData;
    }

    /**
     * Works like authRequest but returns the original stream key for an alias. The result is null
     * on a non-200 status, on an I/O error, or when the body lacks a string "streamKey" field.
     */
    public static String aliasRequest(String streamKeyAlias) {

        String aliasOriginalStreamKey = null;

        HttpURLConnection connection = null;
        long startTime = System.currentTimeMillis();
        String finalURL = SITE_URL + "/" + ALIAS_REQUEST_URL + "/" + streamKeyAlias;
        logger.info("New StreamPartner Alias Request: " + finalURL);


        try {
            URL url = new URL(finalURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("x-api-key", secret);

            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                long endTime = System.currentTimeMillis();
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    aliasOriginalStreamKey = jsonObject.getString("streamKey");

                } catch (Exception e) {
                    logger.error("Error whole parsing StreamPartner Auth Response : " + e.getMessage());
                }

                logger.info("StreamPartner Alias Response Status OK: " + response.toString() + " (time: " + (endTime - startTime) + "ms)");
            } else {
                logger.warn("StreamPartner Alias Response Status NOT OK - code: " + responseCode);
            }
        } catch (IOException e) {
            logger.error("StreamPartner Alias Response Failed :: IOException :: " + e.getMessage());
        } catch (Exception e) {
            logger.error("StreamPartner Alias Response Failed :: Exception :: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return aliasOriginalStreamKey;

    }

}
