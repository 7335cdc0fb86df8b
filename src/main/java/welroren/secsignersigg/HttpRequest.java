package welroren.secsignersigg;

import welroren.secsignerext.HttpConfig;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Encapsulates the details of an http(s) request. Abstract so it can be constructed as a request using a
 * proxy, or not.
 * 
 */
public abstract class HttpRequest
{
    /**
     * The headers
     */
    protected Map<String, String> headers;

    /**
     * The body, null if no content.
     */
    private byte[] body;

    private String contentType;

    /**
     * The HTTP request method
     */
    private String method;

    // timeout in milliseconds
    private int timeoutMs;

    /**
     * Whether the URL for this request uses https or not, set from the URL.
     */
    private boolean https;

    /**
     * Optional custom certificate validator, may be null.
     */
    private CertificateValidator validator;

    /**
     * Construct the HttpRequest. This is the common code for both actual and simple http requests. It stores the
     * request parameters, converts the timeout from seconds to milliseconds and sets the url via setUrl.
     */
    protected HttpRequest(String url, String method, int timeout, Map<String, String> headers, byte[] body,
            String contentType, CertificateValidator validator) throws MalformedURLException, IOException
    {
        // Example: 30 seconds become 30000 ms; values above about 2.1 million seconds overflow
        // int.
        this.body = body;
        this.method = method;
        this.timeoutMs = timeout * 1000;
        this.contentType = contentType;
        this.headers = headers;
        this.validator = validator;

        // setUrl runs inside this constructor, so a subclass's setParsedUrl executes before that
        // subclass's own constructor body and field initializers.
        setUrl(url);
    }

    /**
     * Connect to the server.
     */
    public abstract void connect() throws IOException;

    /**
     * Only http and https URLs are accepted, the scheme checked case-insensitively; the https flag
     * is already set when setParsedUrl runs.
     */
    protected void setUrl(String url) throws MalformedURLException
    {
        if (url == null)
        {
            throw new MalformedURLException("URL is null.");
        }

        final String temp = url.toLowerCase();
        if (temp.startsWith("https:"))
        {
            this.https = true;
        }
        else if (temp.startsWith("http:"))
        {
            this.https = false;
        }
        else
        {
            throw new MalformedURLException("URL not valid: " + url);
        }

        setParsedUrl(new RedirectUrl(url));
    }

    protected abstract void setParsedUrl(RedirectUrl url)
        throws MalformedURLException;

    protected String getContentType()
    {
        return this.contentType;
    }

    protected String getMethod()
    {
        return this.method;
    }

    /**
     * Send the request to the server.
     */
    public abstract void send() throws IOException;

    /**
     * Read the response of a request that has been sent.
     */
    public abstract DocumentContent readResponse(boolean expectConfigData) throws ConfigException, IOException;

    /**
     * Return the set of values for a given header name, since there may be multiple headers with the same name.
     */
    public abstract String[] getHeaderValues(String name);

    /**
     * Whether the URL for this request was https.
     */
    protected boolean isHttps()
    {
        return https;
    }

    protected int getTimeoutMs()
    {
        return this.timeoutMs;
    }

    protected byte[] getBody()
    {
        return this.body;
    }

    /**
     * Convenience function that sends a GET request and returns the response.
     *
     * @param url
     *            The url to get.
     * @param simpleConnection
     *            If true, makes a simple http connection.
     * @param proxyConfig
     *            the proxy configuration
     * @param timeoutSeconds
     *            timeout in seconds
     * @param networkRetries
     *            number of network access retries
     * @param isRedirectSupported
     *            true if redirects should be supported
     * 
     * @return The response content.
     * 
     * @exception ConfigException
     *                if the HTTP status code of the response is not in the range 200 to 299.
     */
    public static DocumentContent get(String url, boolean simpleConnection, HttpConfig proxyConfig, int timeoutSeconds,
            int networkRetries, boolean isRedirectSupported) throws IOException, ConfigException
    {
        // A GET with no headers, body or validator, reading the response without expecting config
        // data.
        return execute(url, "GET", null, null, null, false, simpleConnection, proxyConfig, timeoutSeconds, networkRetries, null, isRedirectSupported);
    }

    /**
     * Convenience function that sends a request and returns the response.
     *
     * @param url
     *            The url to request.
     * @param method
     *            the http method to use
     * @param reqHeaders
     *            any custom headers.
     * @param reqBody
     *            body bytes, may be null for no body in the request
     * @param reqContentType
     *            content type of the body bytes, may be null if the body is null or the content type doesn't
     *            need to be set.
     * @param expectConfig
     *            passed on when reading the response.
     * @param simpleConnection
     *            If true, makes a simple http connection.
     * @param proxyConfig
     *            the proxy configuration
     * @param timeoutSeconds
     *            timeout in seconds
     * @param networkRetries
     *            number of network access retries
     * @param validator
     *            optional certificate validator
     * @param isRedirectSupported
     *            true if redirects should be supported
     * 
     * @return The response content.
     * 
     * @exception ConfigException
     *                if the HTTP status code of the response is not in the range 200 to 299.
     */
    public static DocumentContent execute(String url, String method, Map<String, String> reqHeaders, byte[] reqBody,
            String reqContentType, boolean expectConfig, boolean simpleConnection, HttpConfig proxyConfig, int timeoutSeconds,
            int networkRetries, CertificateValidator validator, boolean isRedirectSupported)
            throws IOException, ConfigException, MalformedURLException
    {
        DocumentContent result;
        HttpRequest request = null;
        // The fixed 10000 goes to both request types; timeoutSeconds, networkRetries, proxyConfig
        // and isRedirectSupported reach only the proxy request.
        int connectTimeout = 10000;
        Log.debug("HTTP " + method + " " + url);
        request = simpleConnection
            ? new SimpleHttpRequest(url, method, connectTimeout, reqHeaders, reqBody, reqContentType, (SslSocketFactory) null, validator)
            : new ProxyHttpRequest(url, method, proxyConfig, timeoutSeconds, networkRetries, validator, true, connectTimeout,
                    reqHeaders, reqBody, reqContentType, isRedirectSupported);

        // The whole response is read before the status is checked, so a failing status still puts
        // the body, decoded as UTF-8, into the exception message.
        try
        {
            request.send();
            result = request.readResponse(expectConfig);

            int respCode = request.getStatusCode();
            // Example: 200 and 299 pass, 199 and 300 fail; any 3xx status that reaches this point
            // raises ConfigException as well.
            if ((respCode < 200) || (respCode > 299))
            {
                throw new ConfigException("The HTTP request at " + url + " failed with HTTP status code " + respCode + " with result: " + new String(result.getContent(), StandardCharsets.UTF_8));
            }
            return result;
        }
        finally
        {
            request.close();
        }
    }

    /**
     * Get whatever certs can be got during connection.
     */
    public abstract X509Cert[] getCertificateChain()
        throws IOException;

    /**
     * Get the custom cert validator.
     */
    protected CertificateValidator getValidator()
    {
        return this.validator;
    }

    /**
     * Get the status code
     */
    public abstract int getStatusCode()
        throws IOException;

    /**
     * Release the connection.
     */
    public abstract void close();

}
