package net.vallara.common.http;

import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.common.http.connection.HttpConnection;
import net.vallara.common.utils.AppLogger;

import org.json.JSONObject;

/**
 * A class for making http requests.
 * <p/>
 * You can start any http request with the following steps:
 * Create an instance of the class with a URL, and set request options.
 * Set one of the listeners to get all callback events.
 * Start the request with one of the start method.
 */
public class HttpRequest {

    /**
     * The state for a http  request.
     */
    public enum RequestState {
        Init,
        Running,
        Finished,
        Failed,
        Canceled,
    }

    /**
     * The protocol for http request's callback.
     */
    public interface StartListener {
        /**
         * Called when request starts, use getStatusCode() to get status code,
         * use getHeader(String name) to get any associated response header.
         *
         * @param request The request that started successfully
         */
        void onStart(HttpRequest request);
    }

    /**
     * The protocol for http request's callback.
     */
    public interface ProgressListener {
        /**
         * progress callback when upload progress changed.
         *
         * @param request      The request that successfully changed its progress
         * @param bytesWritten upload progress in bytes
         */
        void onProgress(HttpRequest request, long bytesWritten);
    }

    /**
     * The protocol for http request's callback.
     */
    public interface DataListener {
        /**
         * Called when a portion of response data is received.
         * All response data can be handled in two ways:
         *      1.it can be saved to a file set with setDownloadFile(File).
         *      2.process response by implementing this callback function.
         * @param request     The request that successfully get data
         * @param data        received data portion
         * @param length      number of response bytes received so far
         * @param expectcount estimated total number of response bytes, it's 0 if can't be estimated
         */
        void onData(HttpRequest request, byte[] data, long length, long expectcount);
    }

    /**
     * The protocol for http request's callback.
     */
    public interface CompletionListener {
        /**
         * completion callback when request finished successfully.
         *
         * @param request The request that successfully finished
         */
        void onSuccess(HttpRequest request);

        /**
         * failure callback when request failed.
         *
         * @param request The request that failed
         * @param error   The error that causes failure
         */
        void onFailure(HttpRequest request, ErrorInfo error);
    }

    /**
     * custom http request handlers
     */
    protected DataListener dataListener;
    protected StartListener responseListener;
    protected ProgressListener progressListener;

    protected CompletionListener completionListener;

    private boolean synchronous = false;
    private Handler handler;

    private volatile boolean canceled = false;

    /**
     * error if the request is failed
     */
    protected ErrorInfo error = null;

    /**
     * state for the request
     */
    protected RequestState state = RequestState.Init;

    /**
     * request options config
     */
    protected RequestOptions requestOptions = null;

    /**
     * Status code retrieved from response
     */
    private int statusCode = -1;

    /**
     * Status message retrieved from response
     */
    private String statusMessage = "";

    /**
     * response headers retrieved from response header
     */
    private Map<String, String> responseHeaders = new HashMap<String, String>();

    /**
     * Received data: response data
     */
    private byte[] responseBody = new byte[0];

    /**
     * Response JSON data
     */
    private JSONObject responseJson = null;

    /**
     * underlying connection
     */
    private HttpConnection connection;
    private Runnable timeoutRunnable;

    /**
     * Creates a new instance of {@link HttpRequest} with a URL and http method {@code GET}.
     *
     * @param url The absolute address of the target resource
     */
    public HttpRequest(String url) {
        this(url, HttpConnection.HttpMethod.GET);
    }

    /**
     * Creates a new instance of {@link HttpRequest} with a URL and http method.
     *
     * @param url    The absolute address of the target resource
     * @param method The HTTP method to use for the request (<code>GET</code>, <code>PUT</code>, etc)
     */
    public HttpRequest(String url, HttpConnection.HttpMethod method) {
        super();

        state = RequestState.Init;
        requestOptions = new RequestOptions(url);
        requestOptions.setMethod(method);
    }

    /**
     * Callbacks run inline when the request is synchronous, otherwise on the handler's thread.
     * With neither, the task is dropped without a trace.
     */
    private void postToCallback(Runnable task) {
        // Canceled is checked twice. The second check drops tasks that were already queued on the
        // handler before a cancel happened.
        if (!canceled) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (!canceled) {
                        task.run();
                    }
                }
            };

            if (synchronous) {
                runnable.run();
                return;
            } else if (handler != null) {
                handler.post(runnable);
            }
        }
    }

    /**
     * Only the timeout path calls this. The timer only exists in handler mode, so handler is
     * non-null whenever timeoutRunnable is set.
     */
    private void cancelRequest() {
        canceled = true;
        // With the listeners cleared and canceled set, later callbacks from the worker thread do
        // nothing.
        clearListeners();
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Runs on the handler's thread while the worker thread may still be running. The failure is
     * reported directly, not through postToCallback, so it still arrives after cancel. State is
     * also set directly.
     */
    private void onTimeout() {
        state = RequestState.Failed;
        if (completionListener != null) {
            completionListener.onFailure(this, new ErrorInfo(-107, "Connect timeout"));
        }
        cancelRequest();
    }


    /**
     * A request runs at most once. Any state other than Init fails with -101 and leaves the state
     * as it is until that failure callback runs. In handler mode the returned error is null unless
     * that check failed; the worker's result is only visible through getError() and the callbacks.
     */
    private ErrorInfo startRequest() {
        ErrorInfo error = null;
        // Reset so a previous failure doesn't leak into this run.
        this.error = null;
        if (this.state != RequestState.Init) {
            this.error = new ErrorInfo(-101, "Connection has run!");
            notifyFailure(this.error);
            error = this.error;
        } else {
            this.state = RequestState.Running;
            if (synchronous) {
                error = doRequest();
            } else {
                // The timer covers everything up to the response code, including the upload of a
                // request body. With the default of 60000 ms, a slow 5-minute upload is cut off by
                // the timeout.
                timeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onTimeout();
                    }
                };
                handler.postDelayed(timeoutRunnable, requestOptions.connectTimeout);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        doRequest();
                        // Removed here as well, because failure paths return before reaching the
                        // removal that follows the response code.
                        handler.removeCallbacks(timeoutRunnable);
                    }
                }).start();
            }
        }
        return error;
    }

    private void clearListeners() {
        AppLogger.debug("SharpLog", "cleanListener");
        this.completionListener = null;
        this.progressListener = null;
        this.responseListener = null;
        this.dataListener = null;
    }

    /**
     * Returns response http status code
     *
     * @return http status code
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Returns a map of response header (name-values pair)
     *
     * @return http response headers
     */
    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * Returns a specified value for a response header field
     *
     * @param name response header name
     * @return string value for a response header name
     */
    public String getHeader(String name) {
        return responseHeaders.get(name);
    }

    /**
     * Returns the content-length
     *
     * @return long value, 0 if it is missing or invalid
     */
    public long getContentLength() {
        // parseLong(null) throws, so a missing header gives 0, as does a non-numeric one. The key
        // lookup is exact-case against the map built from the response.
        long length = 0;
        try {
            length = Long.parseLong(getHeader("Content-Length"));
        } catch (Exception ex) {
        }
        return length;
    }

    /**
     * Returns the response body; it is empty when the body went to a download file
     *
     * @return response data
     */
    public byte[] getResponseBytes() {
        return responseBody;
    }

    /**
     * Override the default connect timeout
     *
     * @param connectTimeout connect timeout in miliseconds
     * @return this request
     */
    public HttpRequest setConnectTimeout(int connectTimeout) {
        requestOptions.setConnectTimeout(connectTimeout);
        return this;
    }

    /**
     * Override the default read timeout
     *
     * @param readTimeout read timeout in milliseconds
     * @return this request
     */
    public HttpRequest setReadTimeout(int readTimeout) {
        requestOptions.setReadTimeout(readTimeout);
        return this;
    }

    /**
     * Download file path
     *
     * @param file file to be downloaded
     * @return this request
     */
    public HttpRequest setDownloadFile(File file) {
        requestOptions.setDownloadFile(file);
        return this;
    }

    /**
     * Associates a header to this request.
     * <p/>
     * Typically, it will be sent to the host as supplemental information to the request.
     * A common use is to provide stateful information where cookies are not practical.
     *
     * @param headers custom http headers to be set
     * @return this request
     */
    public HttpRequest setHeaders(Map<String, String> headers) {
        // Merges into the existing headers. A repeated name replaces the earlier value. Empty
        // names, null values and Content-Length are dropped.
        requestOptions.headers.putAllHeaders(headers);

        return this;
    }

    /**
     * Saves the receiver's completion callback
     *
     * @param listener the block to be executed when the request finishes
     * @return this request
     */
    public HttpRequest setCompletionListener(CompletionListener listener) {
        this.completionListener = listener;
        return this;
    }

    /**
     * Blocks the calling thread. All callbacks run inline before this returns. No timeout timer is
     * started, so only the connection's own connect and read timeouts apply.
     */
    public void executeSync() {
        synchronous = true;

        startRequest();
    }

    /**
     * The handler must be non-null: the timeout timer and every callback are posted to it. The
     * transfer itself runs on a new thread.
     */
    public void executeWithHandler(Handler handler) {
        synchronous = false;
        this.handler = handler;

        startRequest();
    }

    public void executeAsync() {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one.
        executeWithHandler(new Handler());
    }

    public RequestState getState() {
        return this.state;
    }

    public boolean isSuccess() {
        // & binds tighter than &&, but all operands are booleans, so this equals a plain
        // conjunction. 3xx statuses count as success. Finished is only set when the success
        // callback actually runs, so this stays false while that callback is queued or after it
        // was dropped by a cancel.
        return state == RequestState.Finished & error == null & statusCode >= 200 && statusCode < 400;
    }


    /**
     * Returns a {@link ErrorInfo} object with details of the error that occurred.
     * <p>If the request is not marked as failed, this should return null.</p>
     *
     * @return error occured if any
     */
    public ErrorInfo getError() {
        return this.error;
    }

    /**
     * The Failed state is set inside the posted task. If the request was canceled, the task is
     * dropped and the state is not changed here.
     */
    protected void notifyFailure(final ErrorInfo requestError) {
        postToCallback(new Runnable() {
            @Override
            public void run() {
                state = RequestState.Failed;

                if (completionListener != null) {
                    completionListener.onFailure(HttpRequest.this, requestError);
                }
            }
        });
    }

    /**
     * Performs the request on the calling thread.
     */
    protected ErrorInfo doRequest() {
        // No failure callback is posted; the listeners were already cleared by the cancel.
        if (canceled) {
            this.error = new ErrorInfo(-104, "connection is canceled");
            return this.error;
        }

        try {
            HttpConnection.validateUrl(this.requestOptions.url);
        } catch (Exception e) {
            this.error = new ErrorInfo(-103, "URL is invalid:" + e.getMessage());
            notifyFailure(this.error);
            return this.error;
        }

        // The opened file replaces any stream already set in inputStream. It is closed in the
        // outer finally.
        if (this.requestOptions.uploadFile != null) {
            try {
                this.requestOptions.inputStream = new BufferedInputStream(new FileInputStream(this.requestOptions.uploadFile));
            } catch (FileNotFoundException e) {
                this.error = new ErrorInfo(-102, "upload file not found");
                notifyFailure(this.error);
                return this.error;
            }
        }

        try {

            // Parameters go through the HttpConnection factory methods. Without parameters, the
            // plain constructor is used.
            if (requestOptions.params != null && requestOptions.params.size() > 0) {
                switch (requestOptions.method) {
                    case GET:
                        connection = HttpConnection.get(requestOptions.url, requestOptions.params, true);
                        break;
                    case HEAD:
                        connection = HttpConnection.head(requestOptions.url, requestOptions.params, true);

                        break;
                    case DELETE:
                        connection = HttpConnection.delete(requestOptions.url, requestOptions.params, true);

                        break;
                    case PUT:
                        connection = HttpConnection.put(requestOptions.url, requestOptions.params, true);

                        break;
                    case POST:
                        connection = HttpConnection.post(requestOptions.url, requestOptions.params, true);

                        break;
                    default:
                        break;
                }
            } else {
                connection = new HttpConnection(requestOptions.url, requestOptions.method);
            }

            connection.setUseCaches(requestOptions.keepAlive)
                    .setConnectTimeout(requestOptions.connectTimeout)
                    .setReadTimeout(requestOptions.readTimeout)
                    .setFollowRedirects(requestOptions.followRedirects);
            // The User-Agent comes only from this field. The header loop below skips that name in
            // any case, so setHeaders cannot override it.
            connection.setUserAgent(requestOptions.userAgent);

            //set http headers
            Map<String, ArrayList<String>> headers = requestOptions.headers.getHeaders();
            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, ArrayList<String>> entry : headers.entrySet()) {
                    List<String> value = entry.getValue();
                    if (value != null && value.size() > 0) {
                        String name = entry.getKey();
                        if (!name.equalsIgnoreCase("User-Agent")) { //need not to assign user-agent here
                            // Multiple values are joined with ";", so ["a", "b"] is sent as "a;b".
                            // putHeader currently stores one value per name.
                            StringBuilder builder = new StringBuilder(value.get(0));
                            for (int i = 1; i < value.size(); i++) {
                                builder.append(";").append(value.get(i));
                            }
                            connection.setHeader(name, builder.toString());
                        }
                    }
                }
            }

            //if it's POST or PUT, need to handler post data
            if (requestOptions.method == HttpConnection.HttpMethod.POST
                    || requestOptions.method == HttpConnection.HttpMethod.PUT) {
                //if it's upload an inputstream or a file
                if (requestOptions.inputStream != null) {
                    // Both this wrapper and the copy array use uploadBufferSize, 8192 bytes by
                    // default.
                    final InputStream stream = new BufferedInputStream(requestOptions.inputStream, requestOptions.uploadBufferSize);
                    try {
                        connection.openRequestBody();
                        HttpConnection.RequestBodyStream requestBodyWriter = connection.getRequestBodyStream();

                        //write binary stream of local/inputstream file to outbound stream
                        byte[] bytesRead = new byte[requestOptions.uploadBufferSize];
                        int count = -1;
                        long written = 0;

                        //write input stream to http outbound
                        while ((count = stream.read(bytesRead)) != -1) {
                            // Stop if connection is canceled
                            if (canceled) {
                                break;
                            }

                            requestBodyWriter.write(bytesRead, 0, count);
                            written += count;

                            //notify upload progress
                            final long c = written;
                            postToCallback(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressListener != null) {
                                        progressListener.onProgress(HttpRequest.this, c);
                                    }
                                }
                            });
                        }
                    } catch (IOException e) {
                        this.error = new ErrorInfo(-105, "Upload File Exception:" + e.getMessage());
                        notifyFailure(this.error);
                        return this.error;
                    } finally {
                        try {
                            stream.close();
                            // Also closes the source stream, whether it was passed in or opened
                            // from uploadFile.
                            requestOptions.inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                } else if (requestOptions.method == HttpConnection.HttpMethod.POST && requestOptions.formParts != null && requestOptions.formParts.size() > 0) {
                    try {
                        for (FormPart part : requestOptions.formParts) {
                            if (part.isStreamOrFile()) {
                                // Each file part replaces the connection's progress callback. All
                                // of them report to the same listener.
                                connection.setProgressCallback(new HttpConnection.ConnectionProgressCallback() {
                                    @Override
                                    public void onProgress(final long count, long max) {
                                        //notify upload progress
                                        postToCallback(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (progressListener != null) {
                                                    progressListener.onProgress(HttpRequest.this, count);
                                                }
                                            }
                                        });
                                    }
                                });

                                InputStream stream = part.getStream();
                                if (stream == null) {
                                    try {
                                        stream = new BufferedInputStream(new FileInputStream(part.getFile()));
                                    } catch (FileNotFoundException e) {
                                        this.error = new ErrorInfo(-102, "upload file not found");
                                        notifyFailure(this.error);
                                        return this.error;
                                    }
                                }
                                connection.addFilePart(part.getName(), part.getContentType(), part.getFileName(), stream);
                            } else {
                                connection.addFormField(part.getName(), part.getValue());
                            }
                        }
                    } catch (IOException e) {
                        this.error = new ErrorInfo(-105, "Upload Multi Parts IO Exception:" + e.getMessage());
                        notifyFailure(this.error);
                        return this.error;
                    }
                }
            }

            // Reached after an upload loop that stopped because of a cancel; no failure callback
            // is sent.
            if (canceled) {
                this.error = new ErrorInfo(-104, "connection is canceled");
                return this.error;
            }

            // Once the response code is known, the async connect timer is stopped. From here only
            // the read timeout bounds the transfer.
            this.statusCode = connection.getResponseCode();
            if (timeoutRunnable != null) {
                // connected: the read timeout guards the rest of the transfer
                handler.removeCallbacks(timeoutRunnable);
            }
            this.statusMessage = connection.getResponseMessage();

            // set response headers
            Map<String, List<String>> responseHeaderFields = connection.getResponseHeaders();
            // Values of a repeated header are joined with ",", so two Set-Cookie lines "a=1" and
            // "b=2" become "a=1,b=2".
            responseHeaders = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> entry : responseHeaderFields.entrySet()) {
                String pvalue = TextUtils.join(",", entry.getValue());
                responseHeaders.put(entry.getKey(), pvalue);
            }

            //notify on start
            postToCallback(new Runnable() {
                @Override
                public void run() {
                    if (responseListener != null) {
                        responseListener.onStart(HttpRequest.this);
                    }
                }
            });

            // The body of any status goes to the file, including error statuses. Only 206 appends;
            // every other status deletes the file first and rewrites it.
            if (requestOptions.downloadFile != null) {
                try {
                    // 206 Partial Content: append to the existing file
                    if (this.statusCode != HttpURLConnection.HTTP_PARTIAL) {
                        //download complete file
                        requestOptions.downloadFile.delete();
                    }

                    FileOutputStream fop = new FileOutputStream(requestOptions.downloadFile, this.statusCode == HttpURLConnection.HTTP_PARTIAL);
                    requestOptions.outputStream = new BufferedOutputStream(fop);
                } catch (Exception e) {
                    this.error = new ErrorInfo(-102, "download file can't access");
                    notifyFailure(this.error);
                    return this.error;
                }
            }

            final InputStream in = new BufferedInputStream(connection.getInputStream(), requestOptions.responseBufferSize);
            int bytesRead = 0;
            long totalRead = 0;
            final byte[] buffer = new byte[requestOptions.responseBufferSize];
            // Passed to onData as expectcount; it is 0 when unknown.
            final long contentLength = getContentLength();
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                while ((bytesRead = in.read(buffer)) != -1) {
                    // On cancel the loop ends and the partial body is still stored. The success
                    // callback posted below is then dropped.
                    if (canceled) {
                        break;
                    }

                    // A fresh copy is needed because buffer is reused by the next read while the
                    // posted callback may run later on another thread.
                    final byte[] chunk = new byte[bytesRead];
                    System.arraycopy(buffer, 0, chunk, 0, bytesRead);
                    totalRead += bytesRead;

                    if (requestOptions.outputStream == null) {
                        //gather the byte data to byteArrayOutputStream as final response data
                        byteArrayOutputStream.write(chunk);
                    } else {
                        //gather the byte data to an external file output stream
                        requestOptions.outputStream.write(chunk);
                    }

                    final long totalBytes = totalRead;
                    postToCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (dataListener != null) {
                                dataListener.onData(HttpRequest.this, chunk, totalBytes, contentLength);
                            }
                        }
                    });
                }

                // With a download file, responseBody keeps its empty initial array.
                if (requestOptions.outputStream == null) {
                    responseBody = byteArrayOutputStream.toByteArray();
                } else {
                    requestOptions.outputStream.close();
                }
            } catch (IOException e) {
                this.error = new ErrorInfo(-105, "Get Response Data Bytes, Exception:" + e.getMessage());
                notifyFailure(this.error);
                return this.error;
            } finally {
                try {
                    in.close();
                    byteArrayOutputStream.close();
                    if (requestOptions.outputStream != null) {
                        requestOptions.outputStream.flush();
                        requestOptions.outputStream.close();
                    }
                } catch (IOException e) {

                }
            }

            postToCallback(new Runnable() {
                @Override
                public void run() {
                    state = RequestState.Finished;
                    if (completionListener != null) {
                        completionListener.onSuccess(HttpRequest.this);
                    }
                }
            });
            // Null means success; any failure returns the same ErrorInfo stored in error.
            return null;
        } catch (Exception e) {
            // Catches everything not handled above, including runtime exceptions, as code -1.
            this.error = new ErrorInfo(-1, "Exception:" + e.getMessage());
            notifyFailure(this.error);
            return this.error;
        } finally {
            // Runs on every path, including early returns, so the connection is always released
            // once created.
            try {
                if (connection != null) {
                    connection.disconnect();
                }
                if (requestOptions.inputStream != null) {
                    requestOptions.inputStream.close();
                }
            } catch (Exception e) {
            }
        }
    }

}
