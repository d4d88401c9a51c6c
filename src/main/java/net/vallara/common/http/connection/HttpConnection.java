/*
 * Builds one HTTP request over HttpURLConnection and opens it only when first needed. GET, HEAD
 * and DELETE params go into the URL, while POST and PUT params are held as a pending form body.
 * Setters collect options and headers that getConnection applies once, so they must be set before
 * a body is opened or a response is asked for. The body is either that form, sent url-encoded by
 * getResponseCode, or multipart parts, in which case pending form params move into the query.
 * Every response accessor goes through getResponseCode, which finishes and closes the body.
 */
package net.vallara.common.http.connection;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The http connection under the request classes, over {@link HttpURLConnection}.
 * <p/>
 * The connection is opened when the request body is opened or the response is asked for,
 * with the options and headers set until then.
 */
public class HttpConnection {

    public enum HttpMethod {
        GET,
        HEAD,
        DELETE,
        PUT,
        POST,
    }

    public enum ClientType {
        ANDROID,
    }

    public interface ConnectionProgressCallback {
        /**
         * @param count bytes of the file parts sent so far
         * @param max   total bytes, -1 if unknown
         */
        void onProgress(long count, long max);
    }

    public static class RequestBodyStream extends BufferedOutputStream {
        RequestBodyStream(OutputStream out) {
            super(out);
        }
    }

    /**
     * Written before each part, and with a trailing "--" after the last part.
     */
    private static final String BOUNDARY = "00content0boundary00";

    private String url;
    private final HttpMethod method;
    private String formBody; // params of a POST/PUT: the form body, or the query if another body is written
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private boolean useCaches = true;
    private boolean followRedirects = true;
    private int connectTimeout;
    private int readTimeout;
    private ConnectionProgressCallback progressCallback;

    /**
     * Created once in getConnection; options and headers changed after that are not applied.
     */
    private HttpURLConnection connection;
    private RequestBodyStream requestBody;
    /**
     * Set by the first part and cleared when getResponseCode writes the closing boundary.
     */
    private boolean multipart = false;

    public HttpConnection(String url, HttpMethod method) {
        this.url = url;
        this.method = method;
    }

    public static void validateUrl(String url) throws MalformedURLException {
        new URL(url);
    }

    /**
     * With an empty map the URL still gets a trailing '?' or '&'.
     */
    public static HttpConnection get(String url, Map<String, String> params, boolean encode) throws IOException {
        return new HttpConnection(appendQuery(url, toQuery(params, encode)), HttpMethod.GET);
    }

    public static HttpConnection head(String url, Map<String, String> params, boolean encode) throws IOException {
        return new HttpConnection(appendQuery(url, toQuery(params, encode)), HttpMethod.HEAD);
    }

    public static HttpConnection delete(String url, Map<String, String> params, boolean encode) throws IOException {
        return new HttpConnection(appendQuery(url, toQuery(params, encode)), HttpMethod.DELETE);
    }

    public static HttpConnection put(String url, Map<String, String> params, boolean encode) throws IOException {
        HttpConnection connection = new HttpConnection(url, HttpMethod.PUT);
        connection.formBody = toQuery(params, encode);
        return connection;
    }

    public static HttpConnection post(String url, Map<String, String> params, boolean encode) throws IOException {
        HttpConnection connection = new HttpConnection(url, HttpMethod.POST);
        connection.formBody = toQuery(params, encode);
        return connection;
    }

    /**
     * Joins the entries in the map's order as key=value with '&'; with encode true, keys and
     * values are UTF-8 URL-encoded, so {q: "a b"} gives q=a+b.
     */
    private static String toQuery(Map<String, String> params, boolean encode) throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode ? URLEncoder.encode(entry.getKey(), "UTF-8") : entry.getKey()).append('=')
                    .append(encode ? URLEncoder.encode(entry.getValue(), "UTF-8") : entry.getValue());
        }
        return query.toString();
    }

    private static String appendQuery(String url, String query) {
        // Uses '?' if the URL has none yet, else '&': "a?x=1" plus "y=2" gives "a?x=1&y=2".
        return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
    }

    public HttpConnection setUseCaches(boolean useCaches) {
        this.useCaches = useCaches;
        return this;
    }

    public HttpConnection setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public HttpConnection setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public HttpConnection setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
        return this;
    }

    public void setUserAgent(String userAgent) {
        setHeader("User-Agent", userAgent);
    }

    public void setHeader(String name, String value) {
        // A repeated name replaces the earlier value.
        headers.put(name, value);
    }

    public void setProgressCallback(ConnectionProgressCallback callback) {
        this.progressCallback = callback;
    }

    private HttpURLConnection getConnection() throws IOException {
        if (connection == null) {
            // The URL string is parsed only here, so a malformed url fails on first use rather
            // than in the constructor.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method.name());
            connection.setUseCaches(useCaches);
            connection.setInstanceFollowRedirects(followRedirects);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /**
     * Pending form params move into the query because the body now belongs to the caller or to
     * multipart parts; this happens before getConnection reads url.
     */
    public void openRequestBody() throws IOException {
        if (requestBody == null) {
            if (formBody != null) {
                url = appendQuery(url, formBody);
                formBody = null;
            }
            // getOutputStream connects, so headers set after this point are not sent.
            getConnection().setDoOutput(true);
            requestBody = new RequestBodyStream(connection.getOutputStream());
        }
    }

    public RequestBodyStream getRequestBodyStream() {
        return requestBody;
    }

    private void write(String text) throws IOException {
        requestBody.write(text.getBytes("UTF-8"));
    }

    private void startPart(String name, String fileName, String contentType) throws IOException {
        // The first part sets the multipart Content-Type before openRequestBody creates the
        // connection; each later part opens with a CRLF that ends the previous part's content.
        if (!multipart) {
            multipart = true;
            setHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            openRequestBody();
            write("--" + BOUNDARY + "\r\n");
        } else {
            write("\r\n--" + BOUNDARY + "\r\n");
        }
        StringBuilder partHeader = new StringBuilder("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (fileName != null) {
            partHeader.append("; filename=\"").append(fileName).append('"');
        }
        partHeader.append("\r\n");
        if (contentType != null && contentType.length() > 0) {
            partHeader.append("Content-Type: ").append(contentType).append("\r\n");
        }
        write(partHeader.append("\r\n").toString());
    }

    public void addFormField(String name, String value) throws IOException {
        startPart(name, null, null);
        write(value);
    }

    public void addFilePart(String name, String contentType, String fileName, InputStream in) throws IOException {
        startPart(name, fileName, contentType);
        // Copies in 8 KB chunks and reports the running total with max -1, since the stream length
        // is unknown; the stream is closed even if a read or write fails.
        byte[] buffer = new byte[8 * 1024];
        long sent = 0;
        int count;
        try {
            while ((count = in.read(buffer)) != -1) {
                requestBody.write(buffer, 0, count);
                sent += count;
                if (progressCallback != null) {
                    progressCallback.onProgress(sent, -1);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Sends what is left of the request (form body, multipart end) and returns the response status code.
     */
    public int getResponseCode() throws IOException {
        // A pending form body means no body was opened yet, so the url-encoded Content-Type is
        // still set before the connection exists.
        if (formBody != null) {
            String body = formBody;
            formBody = null;
            setHeader("Content-Type", "application/x-www-form-urlencoded");
            openRequestBody();
            write(body);
        }
        // Clearing multipart writes the closing boundary only once, even if this method is called
        // again.
        if (multipart) {
            multipart = false;
            write("\r\n--" + BOUNDARY + "--\r\n");
        }
        // Closing flushes the buffered body; clearing it lets later calls skip straight to the
        // cached status.
        if (requestBody != null) {
            requestBody.close();
            requestBody = null;
        }
        return getConnection().getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        // Makes sure the request is sent and its body finished before reading from the connection.
        getResponseCode();
        return connection.getResponseMessage();
    }

    public Map<String, List<String>> getResponseHeaders() throws IOException {
        getResponseCode();
        return connection.getHeaderFields();
    }

    /**
     * @return the response body; for an error status its error body (empty if there is none)
     */
    public InputStream getInputStream() throws IOException {
        // Statuses of 400 and up are read from getErrorStream, which can be null; an empty stream
        // is returned in that case.
        if (getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
            return connection.getInputStream();
        }
        InputStream errorStream = connection.getErrorStream();
        return errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0]);
    }

    public void disconnect() {
        // Does nothing if no connection was ever created.
        if (connection != null) {
            connection.disconnect();
        }
    }
}
