/*
 * Runs one HTTP request on a shared four-thread pool and reports results back through a Handler.
 * Setters fill a RequestParams object, and start() moves the request from Init to Running,
 * schedules a timeout and queues execute(). execute() opens the connection, sends headers and any
 * upload or multipart body, then reads the response into memory or into a download file. Every
 * listener call goes through post(), which drops it once the canceled flag is set. Each request
 * can be started only once.
 */
package net.vallara.ads.common.http;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.common.http.connection.HttpConnection;

public class HttpRequest {

    /*********************** Request Config ***********************/
    protected RequestParams params;

    /**
     * When true, post() runs callbacks inline and startRequest() calls execute() on the caller's
     * thread; start() always resets it to false.
     */
    private boolean synchronous = false;
    private Handler handler;
    private Runnable timeoutTask;
    /**
     * Volatile because cancel() and the timeout write it on the handler side, while the worker
     * thread reads it inside its upload and download loops.
     */
    private volatile boolean canceled = false;
    protected ErrorInfo error = null;

    /**
     * Runs on a pool thread; removing the timeout afterwards keeps onTimeout from reporting a
     * failure after execute() has already ended.
     */
    private Runnable requestTask = new Runnable() {
        @Override
        public void run() {
            execute();
            handler.removeCallbacks(timeoutTask);
        }
    };

    // http response members
    private HttpConnection connection;
    /**
     * Stays -1 until a response code is read, so isSuccess() is false for requests that never got
     * a response.
     */
    private int statusCode = -1;
    private String statusMessage = "";
    private Map<String, String> responseHeaders = new HashMap<>();
    /**
     * Replaced only when the body is buffered in memory; with a download file set it stays empty.
     */
    private byte[] responseBody = new byte[0];
    /**
     * Filled lazily by getResponseJson().
     */
    private JSONObject jsonBody = null;

    /**
     * Moves from Init to Running in startRequest(); Finished and Failed are set inside posted
     * callbacks, and Canceled is set by cancel().
     */
    protected State state = State.Init;

    /*********************** Result Listener **********************/

    protected DataListener dataListener;
    protected ResultListener resultListener;
    protected ProgressListener progressListener;
    protected HeadersListener headersListener;

    public interface ProgressListener {
        void onProgress(HttpRequest request, long progress);
    }

    public interface HeadersListener {
        void onHeaders(HttpRequest request);
    }

    /**
     * The offset argument receives the running byte total including the delivered chunk; total is
     * the Content-Length, or 0 when that header is absent.
     */
    public interface DataListener {
        void onData(HttpRequest request, byte[] data, long offset, long total);
    }

    public interface ResultListener {
        void onFinished(HttpRequest request);

        void onFailed(HttpRequest request, ErrorInfo error);
    }

    /**
     * Lifecycle values; only Init allows a start.
     */
    public enum State {
        Init, Running, Finished, Failed, Canceled
    }

    /*********************** Method ***********************/

    public HttpRequest(String url) {
        this(url, HttpConnection.HttpMethod.GET);
    }

    public HttpRequest(String url, HttpConnection.HttpMethod method) {
        state = State.Init;
        params = new RequestParams(url);
        params.setMethod(method);
    }

    /**
     * Checks canceled both before scheduling and again when the task runs, so callbacks queued
     * just before a cancel are still dropped. In async mode with no handler the task is silently
     * discarded.
     */
    private void post(final Runnable task) {
        if (canceled) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (canceled) {
                    return;
                }
                task.run();
            }
        };

        if (synchronous) {
            runnable.run();
        } else if (handler != null) {
            handler.post(runnable);
        }

    }

    /**
     * Setting canceled stops later callbacks and makes the worker loops exit at their next check;
     * handler is non-null whenever timeoutTask is, since both are set on the async path.
     */
    private void finish() {
        canceled = true;
        clearListeners();
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }


    /**
     * Runs on the handler thread; it does not interrupt the worker, which keeps running until a
     * canceled check stops it, and its later callbacks are dropped.
     */
    private void onTimeout() {
        state = State.Failed;
        if (resultListener != null) {
            resultListener.onFailed(this, new ErrorInfo(-107, "Connect timeout"));
        }
        finish();
    }

    /**
     * A second call after any state change posts error -101 instead of running again. Returns an
     * error only on that path or from a synchronous execute(); otherwise it returns null.
     */
    private ErrorInfo startRequest() {
        ErrorInfo rv = null;
        error = null;
        if (state != State.Init) {
            error = new ErrorInfo(-101, "Connection has run!");
            postError(error);
            rv = error;
        } else {
            state = State.Running;
            if (synchronous) {
                rv = execute();
            } else {
                timeoutTask = new Runnable() {
                    @Override
                    public void run() {
                        onTimeout();
                    }
                };
                // The delay covers queueing and connecting. With connectTimeout 10000, failure
                // -107 is reported 10 s after start unless a response code arrives first.
                handler.postDelayed(timeoutTask, this.params.connectTimeout);

                // Lazy creation is guarded by the class lock so concurrent first starts share one
                // pool.
                synchronized (HttpRequest.class) {
                    if (executor == null) {
                        // At most 4 running and 4 queued; a ninth start silently drops the oldest
                        // queued task, whose request then ends only through its timeout (-107).
                        executor = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(4),
                                new ThreadPoolExecutor.DiscardOldestPolicy());
                        // Lets all threads exit after 1 second idle, so the pool costs nothing
                        // between requests.
                        executor.allowCoreThreadTimeOut(true);
                    }
                }
                executor.execute(requestTask);
            }
        }

        return rv;
    }

    private void clearListeners() {
        AdLog.debugWithTag("SharpLog", "cleanListener");
        resultListener = null;
        progressListener = null;
        headersListener = null;
        dataListener = null;
    }

    /*********************** Util ***********************/

    public HttpRequest setTimeout(int timeout) {
        this.params.setTimeout(timeout);
        return this;
    }

    public HttpRequest setUploadFile(File file) {
        this.params.setUploadFile(file);
        return this;
    }

    public HttpRequest setBody(String content) {
        // Encodes with the platform default charset.
        this.params.setBody(content.getBytes());
        return this;
    }

    public HttpRequest addHeader(String key, String value) {
        this.params.headers.add(key, value);
        return this;
    }

    public HttpRequest setFormParts(List<FormPart> formParts) {
        this.params.setFormParts(formParts);
        return this;
    }

    public HttpRequest setHeaders(Map<String, String> headers) {
        // Adds to any headers already set rather than replacing them.
        this.params.headers.addAll(headers);
        return this;
    }

    public HttpRequest setDownloadFile(File file) {
        this.params.downloadFile = file;
        return this;
    }

    public HttpRequest setResultListener(ResultListener listener) {
        this.resultListener = listener;
        return this;
    }

    public HttpRequest setDataListener(DataListener listener) {
        this.dataListener = listener;
        return this;
    }

    /**
     * Returns null for a body that is not a JSON object, after logging the parse error.
     */
    protected JSONObject parseJson(byte[] data) {
        JSONObject body = null;
        try {
            body = new JSONObject(new String(data));
        } catch (JSONException e) {
            if (AdLog.isEnabled()) {
                AdLog.debug(e.toString());
            }
        }
        return body;
    }

    public void start() {
        // new Handler() binds to the calling thread's Looper, so this overload needs a Looper
        // thread; callbacks then run on that thread.
        start(new Handler());
    }

    public void start(Handler handler) {
        this.synchronous = false;
        this.handler = handler;
        startRequest();
    }

    /*********************** Internal Task ***********************/

    protected void postError(final ErrorInfo errorInfo) {
        // The Failed state is set on the handler thread when the task runs, not when the error
        // occurs.
        post(new Runnable() {
            @Override
            public void run() {
                state = State.Failed;
                if (resultListener != null) {
                    resultListener.onFailed(HttpRequest.this, errorInfo);
                }
            }
        });
    }

    /*********************** Getters ***********************/

    public String getUrl() {
        return this.params.url;
    }

    public String getResponseHeader(String header) {
        return this.responseHeaders.get(header);
    }

    public HttpRequest setRetryCount(int count) {
        this.params.setRetryCount(count);
        return this;
    }

    public HttpRequest setQueryParams(Map<String, String> queryParams) {
        this.params.setQueryParams(queryParams);
        return this;
    }

    public State getState() {
        return state;
    }

    public boolean isSuccess() {
        // Requires the Finished callback to have run, no error, and a 2xx or 3xx status; for
        // example 304 passes but 404 fails.
        return state == State.Finished & error == null & (statusCode >= 200 && statusCode < 400);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * The header lookup is exact-case; a missing or non-numeric header makes parseLong throw, and
     * 0 is returned.
     */
    public long getContentLength() {
        long rv = 0;
        try { //if the header is not available, it will return 0
            String sLen = getResponseHeader("Content-Length");
            rv = Long.parseLong(sLen);
        } catch (Exception e) {

        }
        return rv;
    }

    public byte[] getResponseBytes() {
        return responseBody;
    }

    public JSONObject getResponseJson() {
        // A failed parse leaves jsonBody null, so each later call parses the body again.
        if (jsonBody == null && responseBody != null) {
            jsonBody = parseJson(responseBody);
            return jsonBody;
        }
        return jsonBody;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public ErrorInfo getError() {
        return error;
    }

    /*********************** Control ***********************/

    public void cancel() {
        AdLog.debugWithTag("SharpLog", "cancel has been invoked");
        // Does not stop the worker thread directly; it exits at its next canceled check and every
        // pending callback is dropped.
        state = State.Canceled;
        finish();
    }

    /**
     * Returns null on success or the ErrorInfo on failure; most failures also post onFailed, but
     * cancel paths (-104) only return the error.
     */
    protected ErrorInfo execute() {
        if (canceled) {
            error = new ErrorInfo(-104, "connection is canceled");
            return error;
        }
        //check URL
        try {
            HttpConnection.validateUrl(params.url);
        } catch (Exception e) {
            error = new ErrorInfo(-103, "URL is invalid:" + e.getMessage());
            postError(error);
            return error;
        }

        //check upload file if necessary
        if (params.uploadFile != null) {
            try {
                // Opening the file before connecting makes a missing file fail early with -102.
                params.uploadStream = new BufferedInputStream(new FileInputStream(params.uploadFile));
            } catch (FileNotFoundException e) {
                error = new ErrorInfo(-102, "upload file not found");
                postError(error);
                return error;
            }
        }

        try {
            // With query params the static factory for the method builds the connection; otherwise
            // the plain constructor uses the URL as given.
            if (params.queryParams != null && params.queryParams.size() > 0) {
                switch (params.method) {
                    case GET:
                        connection = HttpConnection.get(params.url, params.queryParams, true);
                        break;
                    case POST:
                        connection = HttpConnection.post(params.url, params.queryParams, true);
                        break;
                    case PUT:
                        connection = HttpConnection.put(params.url, params.queryParams, true);
                        break;
                    case DELETE:
                        connection = HttpConnection.delete(params.url, params.queryParams, true);
                        break;
                    case HEAD:
                        connection = HttpConnection.head(params.url, params.queryParams, true);
                        break;
                }
            } else {
                connection = new HttpConnection(params.url, params.method);
            }

            connection.setFollowRedirects(params.followRedirects.booleanValue()).setConnectTimeout(params.connectTimeout).setReadTimeout(params.readTimeout).setUseCaches(params.useCaches.booleanValue());
            // The user agent comes only from params, which is why a User-Agent entry in the header
            // map is skipped below.
            connection.setUserAgent(params.userAgent);

            Map<String, ArrayList<String>> headers = this.params.headers.getAll();
            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, ArrayList<String>> entry : headers.entrySet()) {
                    List<String> values = entry.getValue();
                    if (values != null && values.size() > 0) {
                        String key = entry.getKey();
                        if (!key.equalsIgnoreCase("User-Agent")) {
                            // Several values for one key are joined with ";", so values a and b
                            // are sent as "a;b".
                            StringBuilder vs = new StringBuilder(values.get(0));
                            for (int i = 1; i < values.size(); i++) {
                                vs.append(";").append(values.get(i));
                            }
                            connection.setHeader(key, vs.toString());
                        }
                    }
                }
            }

            // Only POST and PUT send a body; an upload stream takes priority over form parts, and
            // form parts are sent only for POST.
            if ((this.params.method == HttpConnection.HttpMethod.POST ||
                    this.params.method == HttpConnection.HttpMethod.PUT)) {
                if (params.uploadStream != null) {
                    final InputStream bis = new BufferedInputStream(params.uploadStream, params.uploadBufferSize);
                    try {
                        connection.openRequestBody();
                        final HttpConnection.RequestBodyStream output = connection.getRequestBodyStream();
                        byte[] buffer = new byte[params.uploadBufferSize];
                        int count;
                        long total = 0;
                        // Checking canceled after each read stops a cancelled upload part way; the
                        // check before reading the response then returns -104.
                        while ((count = bis.read(buffer)) != -1 && !canceled) {
                            output.write(buffer, 0, count);
                            total += count;
                            // Progress is cumulative: a 10000-byte file with a 4096-byte buffer
                            // reports 4096, 8192, 10000.
                            final long sent = total;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressListener != null) {
                                        progressListener.onProgress(HttpRequest.this, sent);
                                    }
                                }
                            });
                        }
                    } catch (IOException e) {
                        error = new ErrorInfo(-105, "Upload File Exception:" + e.getMessage());
                        postError(error);
                        return error;
                    } finally {
                        try {
                            bis.close();
                            params.uploadStream.close();
                        } catch (IOException e) {//do nothing
                        }
                    }
                } else if (this.params.method == HttpConnection.HttpMethod.POST &&
                        this.params.formParts != null) {
                    if (this.params.formParts.size() > 0) {
                        try {
                            for (FormPart part : params.formParts) {
                                if (part.isFile()) {
                                    // Progress for file parts comes from the connection's callback
                                    // and is reposted through post() like every other listener
                                    // call.
                                    connection.setProgressCallback(new HttpConnection.ConnectionProgressCallback() {
                                        @Override
                                        public void onProgress(final long sent, long total) {
                                            post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (progressListener != null) {
                                                        progressListener.onProgress(HttpRequest.this, sent);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    // A part's own stream is used first; its file is opened only
                                    // when no stream is given.
                                    InputStream is = part.getStream();
                                    if (is == null) {
                                        try {
                                            is = new BufferedInputStream(new FileInputStream(part.getFile()));
                                        } catch (FileNotFoundException e) {
                                            error = new ErrorInfo(-102, "upload file not found");
                                            postError(error);
                                            return error;
                                        }
                                    }

                                    connection.addFilePart(part.getName(), part.getContentType(), part.getFileName(), is);
                                } else {
                                    connection.addFormField(part.getName(), part.getValue());
                                }
                            }
                        } catch (IOException e) {
                            error = new ErrorInfo(-105, "Upload Multi Parts IO Exception:" + e.getMessage());
                            postError(error);
                            return error;
                        }
                    }
                }
            }

            // Checked again so a cancel during the body upload skips reading the response.
            if (canceled) {
                error = new ErrorInfo(-104, "connection is canceled");
                return error;
            }

            //read response
            statusCode = connection.getResponseCode();
            // Once a response code arrives the timeout is dropped, so slow body reads are not cut
            // off by connectTimeout.
            if (timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
            }
            statusMessage = connection.getResponseMessage();
            final Map<String, List<String>> headerFields = connection.getResponseHeaders();
            responseHeaders = new HashMap<>();
            for (Map.Entry<String, List<String>> e : headerFields.entrySet()) {
                String key = e.getKey();
                // Multiple header values are joined with ","; entries with a null key are skipped.
                String value = TextUtils.join(",", e.getValue());
                if (e.getKey() != null) {
                    responseHeaders.put(key, value);
                }
            }

            post(new Runnable() {
                @Override
                public void run() {
                    if (headersListener != null) {
                        headersListener.onHeaders(HttpRequest.this);
                    }
                }
            });

            if (this.params.downloadFile != null) {
                try {
                    // A 206 partial response appends to the existing file; any other status
                    // deletes it and writes from the start.
                    if (statusCode != 206) {
                        this.params.downloadFile.delete();
                    }
                    FileOutputStream os = new FileOutputStream(params.downloadFile, statusCode == 206);
                    this.params.downloadStream = new BufferedOutputStream(os);
                } catch (Exception e) {
                    error = new ErrorInfo(-102, "download file can't access");
                    postError(error);
                    return error;
                }
            }

            final InputStream is = new BufferedInputStream(connection.getInputStream(), params.downloadBufferSize);
            final byte[] buffer = new byte[params.downloadBufferSize];
            int count;
            long total = 0;
            final long contentLength = getContentLength();
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();

            try {
                while ((count = is.read(buffer)) != -1 && !canceled) {
                    // The chunk is copied because buffer is reused by the next read while the
                    // callback runs later on the handler thread.
                    final byte[] chunk = new byte[count];
                    System.arraycopy(buffer, 0, chunk, 0, count);
                    total += count;
                    if (this.params.downloadStream == null) {
                        bos.write(chunk);
                    } else {
                        this.params.downloadStream.write(chunk);
                    }
                    final long finalTotal = total;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (dataListener != null) {
                                // Chunks of 100 and 50 bytes give offsets 100 then 150.
                                dataListener.onData(HttpRequest.this, chunk, finalTotal, contentLength);
                            }
                        }
                    });
                }

                // A cancelled read also reaches here, keeping only the bytes read so far.
                if (this.params.downloadStream == null) {
                    responseBody = bos.toByteArray();
                }

            } catch (IOException e) {
                error = new ErrorInfo(-105, "Get Response Data Bytes, Exception:" + e.getMessage());
                postError(error);
                return error;
            } finally {
                // A failure while closing the download file becomes error -105 only when no
                // earlier error exists; it is then reported below.
                try {
                    is.close();
                    bos.close();
                    if (this.params.downloadStream != null) {
                        this.params.downloadStream.flush();
                        this.params.downloadStream.close();
                    }
                } catch (IOException e) {
                    if (error == null && this.params.downloadStream != null) {
                        error = new ErrorInfo(-105, "Write Download File, Exception:" + e.getMessage());
                    }
                }
            }
            if (error != null) {
                postError(error);
                return error;
            }

            // Finished is set on the handler thread, so in async mode getState() can still return
            // Running right after execute() returns.
            post(new Runnable() {
                @Override
                public void run() {
                    state = State.Finished;
                    if (resultListener != null) {
                        resultListener.onFinished(HttpRequest.this);
                    }
                }
            });
        } catch (Exception e) {
            // Catches any other failure, such as connection or response-code errors, as -1.
            error = new ErrorInfo(-1, "Exception:" + e.getMessage());
            postError(error);
            return error;
        } finally {
            // Streams may already be closed by earlier finally blocks, so close errors here are
            // ignored.
            try {
                if (connection != null) {
                    connection.disconnect();
                }
                if (params.uploadStream != null) {
                    params.uploadStream.close();
                }
                if (params.downloadStream != null) {
                    params.downloadStream.close();
                }
            } catch (Exception e) {
                //do nothing
            }
        }

        return null;
    }

    /**
     * One pool is shared by every request in the process, created on the first async start.
     */
    private static ThreadPoolExecutor executor = null;
}
