/*
 * Describes one HTTP request as a mutable set of public fields with defaults, filled directly or
 * through setters that return this so calls can be chained. The inner Headers class keeps several
 * values per header name. Upload and download are given either as files or as streams.
 */
package net.vallara.ads.common.http;

import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.common.http.connection.HttpConnection;

public class RequestParams {

    public String url;
    public HttpConnection.HttpMethod method = HttpConnection.HttpMethod.GET;
    /**
     * Both timeouts are in milliseconds and default to 60 000, one minute each.
     */
    public int connectTimeout = 60 * 1000;
    public int readTimeout = 60 * 1000;
    public Boolean followRedirects = true;
    public Boolean useCaches = true;
    /**
     * With the default of 0 there are no extra attempts.
     */
    public int retryCount = 0;

    public Headers headers = new Headers();
    /**
     * Built once per instance from the Build fields, for example "HSHttpURLConnection (Maker
     * Model; Android 13/33)".
     */
    public String userAgent = defaultUserAgent();

    /**
     * setQueryParams and setFormParts store the caller's collection itself in place of these empty
     * defaults, so a null passed to them is kept as null.
     */
    public Map<String, String> queryParams = new HashMap<>();
    public List<FormPart> formParts = new ArrayList<>();

    public File uploadFile;
    public InputStream uploadStream; // request body is read from this stream
    public File downloadFile;
    public OutputStream downloadStream; // response body is written to this stream

    public int uploadBufferSize = 8 * 1024;
    public int downloadBufferSize = 8 * 1024;

    public RequestParams(String url) {
        this.url = url;
    }

    private String defaultUserAgent() {
        return "HSHttpURLConnection (" + Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE
                + "/" + Build.VERSION.SDK_INT + ")";
    }

    /**
     * Not static, so each Headers belongs to one RequestParams. Names are HashMap keys as given,
     * so "Accept" and "accept" become two separate entries.
     */
    public class Headers {
        private Map<String, ArrayList<String>> headers = new HashMap<>();

        public Map<String, ArrayList<String>> getAll() {
            return headers;
        }

        public void add(String name, String value) {
            // An empty name, a null value or any spelling of Content-Length is dropped without
            // error.
            if (TextUtils.isEmpty(name) || value == null || name.equalsIgnoreCase("Content-Length")) {
                return;
            }
            // The first value for a name creates a list of capacity 1. Later values are appended,
            // so a repeated name keeps all its values in the order they were added.
            ArrayList<String> values = headers.get(name);
            if (values == null) {
                values = new ArrayList<>(1);
                headers.put(name, values);
            }
            values.add(value);
        }

        /**
         * A null map does nothing. Every entry goes through add, so the same filtering applies.
         */
        public void addAll(Map<String, String> map) {
            if (map == null) {
                return;
            }
            for (Map.Entry<String, String> entry : map.entrySet()) {
                add(entry.getKey(), entry.getValue());
            }
        }
    }

    public RequestParams setMethod(HttpConnection.HttpMethod method) {
        this.method = method;
        return this;
    }

    /**
     * @param timeout connect timeout in milliseconds, also the time the request may take until its response starts
     */
    public RequestParams setTimeout(int timeout) {
        // Zero or negative values leave the current connectTimeout unchanged. readTimeout is not
        // touched here.
        if (timeout > 0) {
            connectTimeout = timeout;
        }
        return this;
    }

    public RequestParams setUploadFile(File file) {
        uploadFile = file;
        return this;
    }

    /**
     * A null array keeps any earlier uploadStream. Otherwise the bytes replace it with a new
     * stream positioned at the start.
     */
    public RequestParams setBody(byte[] data) {
        if (data != null) {
            uploadStream = new ByteArrayInputStream(data);
        }
        return this;
    }

    public RequestParams setFormParts(List<FormPart> formParts) {
        this.formParts = formParts;
        return this;
    }

    public RequestParams setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public RequestParams setQueryParams(Map<String, String> queryParams) {
        this.queryParams = queryParams;
        return this;
    }
}
