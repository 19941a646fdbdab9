/*
 * Wraps a storage service's bucket and object HTTP API in static calls that create, check and
 * delete buckets and upload, download and delete objects. Every call builds an HTTPS URL from the
 * configured domain plus the bucket path. It adds the shared OAuth access token as the
 * Authorization header, sends the request on one shared Apache HTTP client and turns the status
 * code into a result or an MLException. Loading the class runs a token refresh task once before
 * any call can be made. URI and I/O failures are rethrown as MLException with the original
 * exception kept as the cause.
 */
package com.norvatia.ml.wrapper.stratus;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.oauth.OAuth2;
import com.norvatia.ml.wrapper.oauth.OAuthRefreshTask;
import com.zoho.conf.Configuration;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Holds no instance state; every operation is a static method working on the shared client and
 * token source below.
 */
public class StratusClient 
{ 
    private static final Logger LOGGER = Logger.getLogger(StratusClient.class.getName());
    /**
     * Passed with LOCK_NAME to the refresh task in the static block; this class never reads it
     * directly.
     */
    private static final String TOKEN_NAME = "stratus.access_token";
    private static final String LOCK_NAME = "stratus.lock";
    /**
     * These four names are passed unchanged to the OAuth2 constructor, which decides how they are
     * resolved.
     */
    public static final String CLIENT_ID = "stratus.client_id";
    public static final String CLIENT_SECRET = "stratus.client_secret";
    public static final String REFRESH_TOKEN = "stratus.refresh_token";
    public static final String ACCOUNTS_DOMAIN = "accounts.internal.domain";
    /**
     * Read through Configuration.getString inside each method, so the domain is looked up again on
     * every request.
     */
    private static final String STRATUS_DOMAIN = "stratus.internal.domain";
    /**
     * Bucket URLs append the bucket name directly to this prefix, and object URLs then add "/k/"
     * and the key, e.g. bucket "b1", key "m.bin" gives /api/storage/v1/b/b1/k/m.bin.
     */
    private static final String BUCKET_URI = "/api/storage/v1/b/";  // No I18N
    private static final String AUTHORIZATION = "Authorization";  //No I18N
    public static final String NONVERSIONED_BUCKET_NAME = "zlabsml-non-versioned-";  //No I18N
    public static final String HTTPS_SCHEME = "https://";  //No I18N
    /**
     * One client serves every request; each response is closed by try-with-resources so its
     * connection is released for reuse.
     */
    private static final CloseableHttpClient HTTP_CLIENT = HttpClients.createDefault();
    /**
     * Single token source shared by all methods; each request asks it for the current access
     * token.
     */
    private static OAuth2 oauth = new OAuth2(CLIENT_ID, CLIENT_SECRET, REFRESH_TOKEN, ACCOUNTS_DOMAIN);
    
    /**
     * Runs synchronously during class initialization, before any static method body can execute.
     */
    static
    {
        OAuthRefreshTask oauthRefreshTask = new OAuthRefreshTask(oauth, LOCK_NAME, TOKEN_NAME);
        oauthRefreshTask.run();
        
    }
    
    /**
     * Private so the class is used only through its static methods.
     */
    private StratusClient()
    {
        
    }
    
    /**
     * Returns true on 200 and false on 409, which the code treats as the bucket already existing;
     * any other status throws. The flags are sent as the strings "true"/"false", e.g.
     * createBucket("b1", false, true) sends versioning "false" and encryption "true".
     */
    public static boolean createBucket(String bucketName, boolean versioning, boolean encryption) throws MLException
    {
        boolean created = true;
        try 
        {
            // The bucket name is concatenated without encoding; URIBuilder parses the whole
            // string, so characters not allowed in a URI raise URISyntaxException, which becomes
            // an MLException.
            URI uri = new URIBuilder(HTTPS_SCHEME + Configuration.getString(STRATUS_DOMAIN) + BUCKET_URI + bucketName).build();
            HttpPut request = new HttpPut(uri);
            request.addHeader("x-bucket-default-encryption", String.valueOf(encryption));
            request.addHeader("versioning", String.valueOf(versioning));
            // The token is fetched per request rather than cached here, so each call uses whatever
            // token the OAuth2 object currently holds.
            request.addHeader(AUTHORIZATION, oauth.getAccessToken());
            try(CloseableHttpResponse response = HTTP_CLIENT.execute(request))
            {
                int status = response.getStatusLine().getStatusCode();
                if(status == HttpURLConnection.HTTP_OK)
                {
                    LOGGER.log(Level.FINE, "Bucket {0} created", bucketName);
                }
                else if(status == HttpURLConnection.HTTP_CONFLICT)
                {
                    created = false;
                    LOGGER.log(Level.FINE, "Bucket {0} already exists!", bucketName);
                }
                else
                {
                    // The response body is read only on unexpected statuses, and only to log it.
                    String message = EntityUtils.toString(response.getEntity());
                    LOGGER.log(Level.SEVERE, "Failed request: {0}", uri);
                    LOGGER.log(Level.SEVERE, "Failed response: {0}", message);
                    throw new MLException("Cannot create bucket; status : " + status, null);
                }
            }
        }
        catch(URISyntaxException | IOException e)
        {
            throw new MLException(e.getMessage(), e);
        }
        return created;
    }
    
    /**
     * Sends HEAD and returns true on 200 and false on 404; any other status throws rather than
     * guessing.
     */
    public static boolean isBucketExists(String bucketName) throws MLException
    {
        boolean exists = true;
        try 
        {
            URI uri = new URIBuilder(HTTPS_SCHEME + Configuration.getString(STRATUS_DOMAIN) + BUCKET_URI + bucketName).build();
            HttpHead request = new HttpHead(uri);
            request.addHeader(AUTHORIZATION, oauth.getAccessToken());
            try(CloseableHttpResponse response = HTTP_CLIENT.execute(request))
            {
                int status = response.getStatusLine().getStatusCode();
                if(status == HttpURLConnection.HTTP_OK)
                {
                    LOGGER.log(Level.FINE, "Bucket {0} exists", bucketName);
                }
                else if(status == HttpURLConnection.HTTP_NOT_FOUND)
                {
                    exists = false;
                    LOGGER.log(Level.FINE, "Bucket {0} does not exist", bucketName);
                }
                else
                {
                    // HEAD responses carry no body, so the status line is logged instead of the
                    // entity.
                    String message = response.getStatusLine().toString();
                    LOGGER.log(Level.SEVERE, "Failed request: {0}", uri);
                    LOGGER.log(Level.SEVERE, "Failed response: {0}", message);
                    throw new MLException("Cannot check bucket; status :" + status, null);
                }
            }
        }
        catch(URISyntaxException | IOException e)
        {
            throw new MLException(e.getMessage(), e);
        }
        
        return exists;
    }
    
    /**
     * Returns true on 200 and false on 404; other statuses throw. Unlike the other not-found
     * paths, the 404 case here is logged at SEVERE.
     */
    public static boolean deleteBucket(String bucketName) throws MLException
    {
        boolean deleted = true;
        try 
        {
            URI uri = new URIBuilder(HTTPS_SCHEME + Configuration.getString(STRATUS_DOMAIN) + BUCKET_URI + bucketName).build();
            HttpDelete request = new HttpDelete(uri);
            request.addHeader(AUTHORIZATION, oauth.getAccessToken());
            try(CloseableHttpResponse response = HTTP_CLIENT.execute(request))
            {
                int status = response.getStatusLine().getStatusCode();
                if(status == HttpURLConnection.HTTP_OK)
                {
                    LOGGER.log(Level.FINE, "Bucket {0} deleted", bucketName);
                }
                else if(status == HttpURLConnection.HTTP_NOT_FOUND)
                {
                    deleted = false;
                    LOGGER.log(Level.SEVERE, "Bucket {0} not found", bucketName);
                }
                else
                {
                    String message = EntityUtils.toString(response.getEntity());
                    LOGGER.log(Level.SEVERE, "Failed request: {0}", uri);
                    LOGGER.log(Level.SEVERE, "Failed response: {0}", message);
                    throw new MLException("Cannot delete bucket; status :" + status, null);
                }
            }
        }
        catch(URISyntaxException | IOException e)
        {
            throw new MLException(e.getMessage(), e);
        }
        
        return deleted;
    } 
    
    /**
     * Note the argument order (filePath, key, bucketName), which differs from getObject. Returns
     * normally only on a 200 response.
     */
    public static void putObject(String filePath, String key, String bucketName) throws MLException
    {
        // Ensures the bucket exists before uploading, with versioning off and encryption on. Its
        // boolean result is ignored, so an existing bucket (409) is fine, while any other failure
        // throws before the upload starts.
        createBucket(bucketName, false, true);
        
        try 
        {
            URI uri = new URIBuilder(HTTPS_SCHEME + Configuration.getString(STRATUS_DOMAIN) + BUCKET_URI + bucketName + "/k/" + key).build();
            HttpPut request = new HttpPut(uri);
            request.addHeader(AUTHORIZATION, oauth.getAccessToken());
            // Asks the service to replace an object already stored under the same key.
            request.addHeader("x-overwrite", "true");
            // The file is sent as the request body; a missing or unreadable file surfaces as an
            // IOException while the request executes and is rethrown as MLException.
            FileEntity fileEntity = new FileEntity(new File(filePath));
            request.setEntity(fileEntity);
            try(CloseableHttpResponse response = HTTP_CLIENT.execute(request))
            {
                int status = response.getStatusLine().getStatusCode();
                if(status == HttpURLConnection.HTTP_OK)
                {
                    LOGGER.log(Level.FINE, "Object {0} uploaded to bucket", filePath);
                }
                else
                {
                    String message = EntityUtils.toString(response.getEntity());
                    LOGGER.log(Level.SEVERE, "Failed request: {0}", uri);
                    LOGGER.log(Level.SEVERE, "Failed response: {0}", message);
                    throw new MLException("Cannot put object into bucket; status :" + status, null);
                }
            } 
        }
        catch(URISyntaxException | IOException e)
        {
            throw new MLException(e.getMessage(), e);
        }
        
    }
    
    /**
     * Argument order is (filePath, bucketName, key). On 200 the body is written to filePath; 404
     * and other statuses throw different MLExceptions.
     */
    public static void getObject(String filePath, String bucketName, String key) throws MLException
    {
        try 
        {
            URI uri = new URIBuilder(HTTPS_SCHEME + Configuration.getString(STRATUS_DOMAIN) + BUCKET_URI + bucketName + "/k/" + key).build();
            HttpGet request = new HttpGet(uri);
            request.addHeader(AUTHORIZATION, oauth.getAccessToken());
            try(CloseableHttpResponse response = HTTP_CLIENT.execute(request))
            {
                int status = response.getStatusLine().getStatusCode();
                if(status == HttpURLConnection.HTTP_OK)
                {
                    Path objectPath = Paths.get(filePath);
                    objectPath.toFile().mkdirs();
                    objectPath.toFile().createNewFile();
                    // Streams the response body to the target path, replacing any file already
                    // there.
                    Files.copy(response.getEntity().getContent(), objectPath, StandardCopyOption.REPLACE_EXISTING);
                    LOGGER.log(Level.FINE, "Object {0} downloaded from bucket", filePath);
                }
                else if (status == HttpURLConnection.HTTP_NOT_FOUND)
                {
                    String message = EntityUtils.toString(response.getEntity());
                    LOGGER.log(Level.SEVERE, "Failed request: {0}", uri);
                    LOGGER.log(Level.SEVERE, "Failed response: {0}", message);
                    // A missing object is reported with StatusCode.BAD_REQUEST and caller-facing
                    // messages, so callers can tell it apart from other failures, which use the
                    // plain message constructor.
                    throw new MLException(StatusCode.BAD_REQUEST, "Model not found", "File not found in Stratus", null);
                }
                else
                {
                    String message = EntityUtils.toString(response.getEntity());
                    LOGGER.log(Level.SEVERE, "Failed request: {0}", uri);
                    LOGGER.log(Level.SEVERE, "Failed response: {0}", message);
                    throw new MLException("Cannot put object into bucket; status :" + status, null);
                }
            }
        }
        catch(URISyntaxException | IOException e)
        {
            throw new MLException(e.getMessage(), e);
        }
        
    }
    
    /**
     * Only 200 counts as success; a 404 throws here, whereas deleteBucket returns false for a
     * missing bucket.
     */
    public static void deleteObject(String bucketName, String key) throws MLException
    {
        try 
        {
            URI uri = new URIBuilder(HTTPS_SCHEME + Configuration.getString(STRATUS_DOMAIN) + BUCKET_URI + bucketName + "/k/" + key).build();
            HttpDelete request = new HttpDelete(uri);
            request.addHeader(AUTHORIZATION, oauth.getAccessToken());
            try(CloseableHttpResponse response = HTTP_CLIENT.execute(request))
            {
                int status = response.getStatusLine().getStatusCode();
                if(status == HttpURLConnection.HTTP_OK)
                {
                    // The key is logged, not the full URL, since no local file path exists for
                    // this call.
                    LOGGER.log(Level.FINE, "Object {0} deleted from bucket", key);
                }
                else
                {
                    String message = EntityUtils.toString(response.getEntity());
                    LOGGER.log(Level.SEVERE, "Failed request: {0}", uri);
                    LOGGER.log(Level.SEVERE, "Failed response: {0}", message);
                    throw new MLException("Cannot delete object in bucket; status :" + status, null);
                }
            }
        }
        catch(URISyntaxException | IOException e)
        {
            throw new MLException(e.getMessage(), e);
        }
    }
    
}
