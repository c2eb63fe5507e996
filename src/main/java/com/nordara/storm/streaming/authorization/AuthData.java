package com.nordara.storm.streaming.authorization;

import com.nordara.utilities.strings.MD5Utilities;

import java.security.NoSuchAlgorithmException;

/**
 * Credentials a publisher connected with, or that this server uses to connect elsewhere: none, a
 * token, a username and password, or the Adobe challenge exchange (salt, challenge, opaque and
 * the client's response).
 */
public class AuthData {
    private AuthMethod authMethod = AuthMethod.NONE;
    private String token;
    private String username;
    private String password;
    private String salt;
    private String challenge;
    private String opaque;
    private String response;

    public AuthData() {
    }

    public AuthData(String token) {
        this.authMethod = AuthMethod.TOKEN;
        this.token = token;
    }

    public AuthData(String username, String password, AuthMethod authMethod) {
        this.username = username;
        this.password = password;
        this.authMethod = authMethod;
    }

    public AuthData(String username, String salt, String challenge, String opaque, String response) {
        this.authMethod = AuthMethod.ADOBE;
        this.username = username;
        this.salt = salt;
        this.challenge = challenge;
        this.opaque = opaque;
        this.response = response;
    }

    /**
     * The Adobe response for this username, password, salt, opaque and challenge:
     * base64(md5(base64(md5(user + salt + password)) + opaque + challenge)), the value the
     * server compares with the client's response.
     */
    public String getCalculatedResponse() {
        try {
            return MD5Utilities.MD5ToString(MD5Utilities.MD5ToString(username + salt + password) + opaque + challenge);
        } catch (NoSuchAlgorithmException e) {
            // every Java runtime has MD5
            throw new IllegalStateException(e);
        }
    }

    /**
     * The response the client sent, as it sent it.
     */
    public String getPureResponse() {
        return response;
    }

    public AuthMethod getAuthMethod() {
        return authMethod;
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getSalt() {
        return salt;
    }

    public String getChallenge() {
        return challenge;
    }

    public String getOpaque() {
        return opaque;
    }

    public void setAuthMethod(AuthMethod authMethod) {
        this.authMethod = authMethod;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public void setOpaque(String opaque) {
        this.opaque = opaque;
    }
}
