/*
 * Base for clients that send HTTP GET or POST requests and return the status code, body and status
 * message as an HttpResponse. executeWithRetry adds the customer header, logs the request, builds
 * the URL, opens the connection, writes a form-encoded body for POST, and reads either the normal
 * or the error stream. Connectivity failures are retried after a fixed pause up to a limit by
 * calling the method again with a higher count. URL, TLS or protocol problems and unreadable error
 * responses become the nested exception types.
 */
package com.prirovel.mobile.verification;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONObject;

abstract class WebServiceClient
{
    private static final String TAG = WebServiceClient.class.getSimpleName();
    /**
     * Counts retries, not attempts: with 3, a failing request is tried four times (counts 0 to 3)
     * before RetryLimitException is thrown.
     */
    private static final int RETRY_MAX = 3;
    /**
     * Pause in milliseconds before each retry, so three retries add about six seconds of waiting
     * on the calling thread.
     */
    private static final int RETRY_INTERVAL = 2000;
    protected VerificationLogger logger;
    protected Context context;
    /**
     * When non-empty, sent as the X-TS-Customer-Id header unless the caller already supplied that
     * header.
     */
    protected String customerId = null;

    WebServiceClient(Context ctx, VerificationLogger logger)
    {
        this.context = ctx;
        this.logger = logger;
    }

    WebServiceClient(Context ctx, VerificationLogger logger, String customerId)
    {
        this(ctx, logger);
        this.customerId = customerId;
    }

    /**
     * Logs the request as one indented JSON record, split into chunks of at most 4096 characters.
     * Any failure while building the record is logged as a warning and never stops the request.
     */
    private void logRequest(String method, String url, Map<String, String> params, Map<String, String> headers)
    {
        try
        {
            JSONObject logRecord = new JSONObject();
            logRecord.put("http_type", method);
            logRecord.put("http_url", url);
            
            if (params != null)
            {
                // Copied into a TreeMap so parameters appear sorted by key in the log. A null key
                // makes the TreeMap throw, and the catch below reports that.
                Map<String, String> treeMap = new TreeMap<String, String>(params);
                logRecord.put("http_params", new JSONObject(treeMap));
            }
            
            else
            {
                logRecord.put("http_params", new JSONObject());
            }
            
            if (headers != null)
            {
                logRecord.put("http_headers", new JSONObject(headers));
            }
            
            else
            {
                logRecord.put("http_headers", new JSONObject());
            }
            
            final String REQUEST_LOG_MESSAGE = logRecord.toString(1);
            final int LOG_SIZE = 4096;
            int i = 0;
    
            // Runs length/4096 + 1 times. For a 9000-character record, passes 0 and 1 log
            // characters 0-4095 and 4096-8191. At pass 2 the end of 12288 exceeds 9000, so the
            // rest from 8192 is logged. When the length is an exact multiple, such as 8192, the
            // last pass logs an empty string.
            for (i = 0; i <= (REQUEST_LOG_MESSAGE.length() / LOG_SIZE); i++)
            {
                if (((i + 1) * LOG_SIZE) > (REQUEST_LOG_MESSAGE.length()))
                {
                    logger.logInfo(TAG, REQUEST_LOG_MESSAGE.substring(i * LOG_SIZE));
                }
                
                else
                {
                    logger.logInfo(TAG, REQUEST_LOG_MESSAGE.substring(i * LOG_SIZE,
                            ((i + 1) * LOG_SIZE)));
                }
            }
        }
        
        catch (Exception requestEx)
        {
            logger.logWarning(TAG, "", requestEx);
        }
    }
    
    private static URL buildUrl(String url, String method, Map<String, String> params)
            throws URISyntaxException, MalformedURLException,
                    UnsupportedEncodingException
    {
        URI uri = new URI(url);
        
        if (method.equalsIgnoreCase("GET") && params != null && !params.isEmpty())
        {
            // Extending an existing query string (if any), kept as encoded
            StringBuilder query = new StringBuilder((uri.getRawQuery() == null)
                    ? "" : uri.getRawQuery());
            
            for (Map.Entry<String, String> param : params.entrySet())
            {
                // As in a POST body, entries with a null key or value are skipped.
                if (param.getKey() == null || param.getValue() == null)
                {
                    continue;
                }
                
                if (query.length() > 0)
                {
                    query.append("&");
                }
                    
                query.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                query.append("=");
                query.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            
            // The parts are joined as encoded text, since the multi-argument URI constructors
            // would quote each '%' once more.
            uri = new URI(uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath() + "?" + query
                    + ((uri.getRawFragment() == null) ? "" : "#" + uri.getRawFragment()));
        }
        
        return uri.toURL();
    }
    
    private static void setRequestHeaders(HttpURLConnection connection, Map<String, String> headers)
    {
        if (headers != null)
        {
            for (Map.Entry<String, String> header : headers.entrySet())
            {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
    }
    
    /**
     * Joins entries in the map's iteration order, skipping any with a null key or value. For
     * example, {a: "1", b: null, c: "&"} becomes a=1&c=%26, and an empty map gives an empty
     * string.
     */
    private static String encodeParams(Map<String, String> params)
            throws UnsupportedEncodingException
    {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
    
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            if (entry.getKey() != null && entry.getValue() != null)
            {
                if (first)
                {
                    first = false;
                }
            
                else
                {
                    sb.append("&");
                }
            
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
    
        return sb.toString();
    }

    /**
     * Lines are joined without their terminators. A read failure is thrown, and the reader is
     * always closed; an exception from close also propagates.
     */
    private static String readStream(InputStream inputStream) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String response = "";
        
        try
        {
            String inputLine = "";
            StringBuilder responseLine = new StringBuilder();
            
            while ((inputLine = reader.readLine()) != null)
            {
                responseLine.append(inputLine);
            }
            
            response = responseLine.toString();
        }
        
        finally
        {
            reader.close();
        }
        
        return response;
    }
    
    /**
     * Returns an empty string when the connection has no error stream or reading it fails, so the
     * result is never null.
     */
    private String readErrorStream(HttpURLConnection connection)
    {
        String errorMessage = "";
        
        InputStream error = connection.getErrorStream();
    
        if (error != null)
        {
            try
            {
                errorMessage = readStream(error);
            }
        
            catch (IOException e)
            {
                logger.logError(TAG, "Unable to get error stream.", e);
            }
        }
        
        return errorMessage;
    }

    /**
     * Returns null unchanged and cuts longer strings to their first max characters;
     * truncate("abcdef", 3) gives "abc".
     */
    protected static String truncate(String data, int max)
    {
        return (data != null && data.length() > max) ? data.substring(0, max) : data;
    }
    
    /**
     * Entry point for subclasses. It sends without extra headers and starts the retry count at 0.
     */
    protected final HttpResponse execute(String method, String url, HashMap<String, String> params)
        throws InvalidUrlException, RetryLimitException, ConfigurationException, ResponseReadException
    {
        return executeWithRetry(method, url, params, null, 0);
    }
    
    /**
     * Returns a response for any status the connection reports, including error statuses read from
     * the error stream. Only connectivity failures are retried, by calling itself with retryCount
     * raised by one.
     */
    final HttpResponse executeWithRetry(String method, String url, Map<String, String> params, Map<String, String> headers, int retryCount)
        throws InvalidUrlException, RetryLimitException, ConfigurationException, ResponseReadException
    {
        HttpResponse httpResponse = null;
        HttpURLConnection connection = null;
        boolean doRetry = false;
    
        if (headers == null)
        {
            headers = new HashMap<>();
        }
    
        // When the caller passes a map, the header goes into that same map and stays there after
        // the call. A value the caller already set for this name is left as it is.
        if (!TextUtils.isEmpty(customerId) && !headers.containsKey("X-TS-Customer-Id"))
        {
            headers.put("X-TS-Customer-Id", customerId);
        }
    
        logRequest(method, url, params, headers);

        try
        {
            final URL requestUrl = buildUrl(url, method, params);

            // Sets the process-wide default socket factory for every HttpsURLConnection created
            // afterwards, not only this one. It is set again on each attempt.
            HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
            
            connection = (HttpURLConnection)requestUrl.openConnection();
            // Times are in milliseconds: five seconds to connect and ten seconds between reads.
            // Hitting either limit raises SocketTimeoutException, which leads to a retry.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setDoInput(true);
            // Redirects are not followed, so a 3xx status comes back as the response instead of
            // the target's content.
            connection.setInstanceFollowRedirects(false);

            setRequestHeaders(connection, headers);

            // Any method other than POST keeps HttpURLConnection's default GET request method. A
            // POST with null params sends no body.
            if (method.equalsIgnoreCase("POST"))
            {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);

                if (params != null)
                {
                    String postData = encodeParams(params);
                    // Counted in UTF-8 bytes, because fixed-length streaming mode requires the
                    // body written to match this length exactly.
                    int contentLength = postData.getBytes("UTF-8").length;
                    connection.setRequestProperty("Content-Length", String.valueOf(contentLength));
                    connection.setFixedLengthStreamingMode(contentLength);

                    OutputStream os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(postData);
                    writer.flush();
                    writer.close();
                    os.close();
                }
            }

            // For statuses of 400 and above, HttpURLConnection throws an IOException here. The
            // IOException branch below turns that into a response built from the error stream.
            InputStream inputStream = connection.getInputStream();
            final int responseCode = connection.getResponseCode();
            final String responseMessage = connection.getResponseMessage();
            
            final String content = readStream(inputStream);
            httpResponse = new HttpResponse(responseCode, content, responseMessage);
            
            logger.logInfo(TAG, String.format("Successful HTTP %s issued to %s", method, requestUrl.toString()));
            logger.logInfo(TAG, httpResponse.body);
        }
        
        catch (MalformedURLException | URISyntaxException ex)
        {
            logger.logWarning(TAG, String.format("Error with url %s.", url), ex);
            throw new InvalidUrlException(url);
        }
        
        catch (SocketException | SocketTimeoutException | UnknownHostException connectionEx)
        {
            // These types are subclasses of IOException, so they are caught before the general
            // branch. They mark the call for a retry instead of returning.
            logger.logError(TAG, "A connectivity issue occurred.", connectionEx);
            logger.logInfo(TAG, connectionEx.getLocalizedMessage());
            doRetry = true;
        }
        
        catch (SSLException | ProtocolException | GeneralSecurityException configEx)
        {
            // TLS and protocol errors are not retried; they end the call at once as
            // ConfigurationException.
            logger.logWarning(TAG, "SDK configuration error", configEx);
            throw new ConfigurationException();
        }
        
        catch (IOException ioEx)
        {
            // A connection object exists once openConnection has returned. Any later IOException
            // is therefore treated as an HTTP error response and is not retried.
            if (connection != null)
            {
                logger.logError(TAG, "There was an issue with the connection or the server returned an error.",
                        ioEx);

                try
                {
                    // If the status or message cannot be read either, the call ends with
                    // ResponseReadException instead of a retry.
                    final int responseCode = connection.getResponseCode();
                    final String responseMessage = connection.getResponseMessage();
                    String errorResponse = readErrorStream(connection);
                    httpResponse = new HttpResponse(responseCode, errorResponse, responseMessage);
                }
                
                catch (IOException e)
                {
                    logger.logWarning(TAG, "Unexpected IOException while getting error message.", e);
                    throw new ResponseReadException();
                }
            }
            
            else
            {
                // Reached only when openConnection itself fails, which is retried like a
                // connectivity error.
                logger.logWarning(TAG, "Unexpected IOException with no connection established.", ioEx);
                doRetry = true;
            }
        }
        
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    
        if (doRetry)
        {
            if (retryCount < RETRY_MAX)
            {
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // Network state is only logged; it does not decide whether a retry happens.
                boolean isConnected = (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();
    
                logger.logInfo(TAG, String.format("WebService call unsuccessful.  isConnected = %s, retryCount = %s.",
                        isConnected, retryCount));
    
                try
                {
                    // Blocks the calling thread for the full interval. The count is raised only
                    // after the pause completes.
                    Thread.sleep(RETRY_INTERVAL);
                    retryCount++;
                }
    
                catch (InterruptedException e)
                {
                    logger.logDebug(TAG, "Wait thread for retry was interrupted!  Can't complete retry logic");
                    // An interrupted pause gives up at once with RetryLimitException, even if
                    // retries remain.
                    throw new RetryLimitException();
                }
            }
    
            else
            {
                throw new RetryLimitException();
            }
        }
        
        else
        {
            return httpResponse;
        }
    
        // Each retry is a new recursive call with the same method, URL and params and the headers
        // already carrying the customer header. Depth is bounded by RETRY_MAX.
        return executeWithRetry(method, url, params, headers, retryCount);
    }

    final class ConfigurationException extends ApiException
    {

    }

    final class InvalidUrlException extends ApiException
    {
        /**
         * The URL string as the caller gave it, before any query parameters were added.
         */
        final String url;

        InvalidUrlException(String url)
        {
            this.url = url;
        }
    }

    final class RetryLimitException extends ApiException
    {

    }

    final class ResponseReadException extends ApiException
    {

    }
}
