/*
 * Holds the settings for one HttpRequest: URL, method, timeouts, headers, user agent, query
 * params, form parts, upload source and download target. HttpRequest creates it in its constructor
 * and changes it through the setters below. doRequest then reads the public fields directly to
 * configure the connection. doRequest also writes the two stream fields: it opens inputStream from
 * uploadFile and outputStream from downloadFile, and closes both afterwards.
 */
package net.vallara.common.http;

import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.vallara.common.http.connection.HttpConnection;

class RequestOptions {

    public String url = null;

    public int retryCount = 0;
    /**
     * In milliseconds. In asynchronous mode HttpRequest also uses this as the delay of a timeout
     * task, which fails the request if no status code has arrived by then.
     */
    public int connectTimeout = 60 * 1000;
    public int readTimeout = 60 * 1000;
    public Boolean followRedirects = true;
    public Boolean keepAlive = true;
    public HttpConnection.HttpMethod method = HttpConnection.HttpMethod.GET;

    /**
     * Each name maps to a list of values. doRequest joins a name's values with ";" and skips
     * User-Agent, which comes from userAgent instead.
     */
    public RequestHeaders headers = new RequestHeaders();
    public String userAgent = defaultUserAgent();

    public java.util.Map<String, String> params = new HashMap<String, String>();
    public java.util.List<FormPart> formParts = new ArrayList<FormPart>();

    /**
     * upload
     */
    public File uploadFile = null;
    /**
     * For POST or PUT this is sent as the raw body, and it takes precedence over formParts.
     */
    public InputStream inputStream = null; // read data from this inputStream
    public File downloadFile = null;
    /**
     * When this is set, response bytes go here instead of into the in-memory response body.
     */
    public OutputStream outputStream = null; // write data to this outputStream

    public HttpConnection.ClientType clientType = HttpConnection.ClientType.ANDROID;

    /**
     * Sizes in bytes, 8192 each. Each data callback chunk holds at most responseBufferSize bytes.
     */
    int responseBufferSize = 8 * 1024;
    int uploadBufferSize = 8 * 1024;

    /**
     * Creates a new instance of {@link RequestOptions} with a URL.
     *
     * @param url The URL of the target resource
     */
    public RequestOptions(String url) {
        super();
        this.url = url;
    }

    /**
     * @return a default user-agent
     */
    private String defaultUserAgent() {
        return "HSHttpURLConnection (" + Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE
                + "/" + Build.VERSION.SDK_INT + ")";
    }

    public class RequestHeaders {
        private Map<String, ArrayList<String>> headers = new HashMap<String, ArrayList<String>>(0);

        RequestHeaders() {

        }

        /**
         * get all http request headers
         *
         * @return the headers, name to values
         */
        Map<String, ArrayList<String>> getHeaders() {
            return this.headers;
        }

        void putHeader(String name, String value) {
            // An empty name, a null value or a Content-Length header is silently dropped.
            if (TextUtils.isEmpty(name) || value == null || name.equalsIgnoreCase("Content-Length")) {
                return;
            }

            // Replaces any earlier values for the same name. The map is case-sensitive, so
            // "Accept" and "accept" stay as two entries.
            ArrayList<String> vals = new ArrayList<String>(1);
            vals.add(value);
            headers.put(name, vals);
        }

        void putAllHeaders(Map<String, String> hs) {
            if (isNullOrEmpty(hs)) {
                return;
            }

            Set<Map.Entry<String, String>> set = hs.entrySet();
            for (Map.Entry<String, String> entry : set) {
                putHeader(entry.getKey(), entry.getValue());
            }
            return;
        }

        public boolean isNullOrEmpty(Map<?, ?> source) {
            return source == null ? true : source.isEmpty();
        }
    }

    /**
     * set http connection timeout
     *
     * @param connectTimeout
     */
    public RequestOptions setConnectTimeout(int connectTimeout) {
        // Zero or negative values are ignored, so the 60000 default stays in place.
        if (connectTimeout > 0) {
            this.connectTimeout = connectTimeout;
        }
        return this;
    }

    public RequestOptions setDownloadFile(File file) {
        this.downloadFile = file;
        return this;
    }

    /**
     * set http connection method
     *
     * @param method
     */
    public RequestOptions setMethod(HttpConnection.HttpMethod method) {
        this.method = method;
        return this;
    }

    public RequestOptions setReadTimeout(int readTimeout) {
        // Unlike the connect timeout, zero is accepted here; only negative values are ignored.
        if (readTimeout >= 0) {
            this.readTimeout = readTimeout;
        }
        return this;
    }
}
