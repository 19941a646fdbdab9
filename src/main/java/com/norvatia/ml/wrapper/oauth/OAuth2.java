/*
 * Posts a refresh-token grant to the accounts server and keeps the returned access token, prefixed
 * with "Bearer ", for other code to read. The setting names given to the constructor are looked up
 * in Configuration on every generateToken call, so changed settings apply to the next request. The
 * token field is the only mutable state: it stays as it was when a request fails, and
 * setAccessToken replaces it without any request.
 */
package com.norvatia.ml.wrapper.oauth;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.stratus.StratusClient;
import com.zoho.conf.Configuration;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets access tokens from the accounts server with the refresh-token grant. The constructor takes
 * the names of the settings that hold the client id, client secret, refresh token and accounts
 * domain, not their values.
 */
public class OAuth2 {

    private static final String TOKEN_URI = "/oauth/v2/token";  // No I18N
    private static final CloseableHttpClient HTTP_CLIENT = HttpClients.createDefault();

    private final String clientIdKey;
    private final String clientSecretKey;
    private final String refreshTokenKey;
    private final String accountsDomainKey;
    /**
     * Volatile, so a token written by one thread is seen by others calling getAccessToken without
     * locking; it is null until the first success or set.
     */
    private volatile String accessToken;

    public OAuth2(String clientIdKey, String clientSecretKey, String refreshTokenKey, String accountsDomainKey) {
        this.clientIdKey = clientIdKey;
        this.clientSecretKey = clientSecretKey;
        this.refreshTokenKey = refreshTokenKey;
        this.accountsDomainKey = accountsDomainKey;
    }

    /**
     * Asks for a new access token and keeps it as "Bearer <token>", the value of an Authorization
     * header.
     */
    public void generateToken() throws MLException {
        HttpPost request = new HttpPost(StratusClient.HTTPS_SCHEME + Configuration.getString(accountsDomainKey) + TOKEN_URI);
        request.setEntity(new UrlEncodedFormEntity(Arrays.asList(
                new BasicNameValuePair("grant_type", "refresh_token"),
                new BasicNameValuePair("client_id", Configuration.getString(clientIdKey)),
                new BasicNameValuePair("client_secret", Configuration.getString(clientSecretKey)),
                new BasicNameValuePair("refresh_token", Configuration.getString(refreshTokenKey))), StandardCharsets.UTF_8));
        // The try block closes the response, which releases its connection back to the client
        // shared by all instances. The MLException for a non-200 status is not caught by the catch
        // below, which wraps only I/O and JSON errors, both as INTERNAL_SERVER_ERROR.
        try (CloseableHttpResponse response = HTTP_CLIENT.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            String body = EntityUtils.toString(response.getEntity());
            if (status != HttpURLConnection.HTTP_OK) {
                throw new MLException("Cannot generate access token; status : " + status, null);
            }
            // A body that is not JSON or lacks access_token raises JSONException before this
            // assignment, so the field changes only after a full success.
            accessToken = "Bearer " + new JSONObject(body).getString("access_token");
        } catch (IOException | JSONException e) {
            throw new MLException("Cannot generate access token", e);
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
