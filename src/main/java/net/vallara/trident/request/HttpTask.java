/*
 * Runs one HTTP request described by a RequestParams object and reports progress, data, completion
 * and outcome through optional listeners. The setters configure the request fluently. start() then
 * runs execute() on the calling thread, and startRequest also has a branch that runs execute() on
 * a new thread with a timeout posted to the Handler. execute() validates the URL, builds the
 * connection and merges the headers. For POST or PUT it sends an upload stream or a multipart
 * form. It then reads the status and headers and streams the body into memory or into a download
 * file. Every callback passes through postToCallback, which stops delivering once canceled is set.
 * A task runs only once, because state leaves Init on the first start.
 */
package net.vallara.trident.request;

import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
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
import net.vallara.ads.common.http.FormPart;
import net.vallara.ads.common.http.RequestParams;
import net.vallara.common.http.connection.HttpConnection;
import net.vallara.common.utils.AppLogger;

import org.json.JSONObject;

public class HttpTask {
    protected RequestParams config;
    private HttpConnection connection;
    protected Listener listener;
    protected ProgressListener progressListener;
    protected CompleteListener completeListener;
    protected DataListener dataListener;

    /**
     * Set only by start(). When true, callbacks run inline on the request thread instead of being
     * posted to the handler.
     */
    private boolean synchronous = false;
    /**
     * Volatile because the timeout path writes it while the worker's read loops and the posted
     * callbacks read it.
     */
    private volatile boolean canceled = false;


    /**
     * Negative codes mark local failures: -101 rerun, -102 file access, -103 bad URL, -104
     * canceled, -105 stream IO, -107 timeout, and -1 any other exception.
     */
    protected ErrorInfo error = null;
    protected State state = State.Init;
    private int statusCode = -1;
    private String statusMessage = "";
    private Map<String, String> responseHeaders = new HashMap<String, String>();
    /**
     * Starts empty, so getResponseString returns "" before a response arrives. It also stays empty
     * when the body is written to a download file.
     */
    private byte[] responseBody = new byte[0];
    private JSONObject responseJson = null;
    private Handler handler;
    private Runnable timeoutRunnable;

    /**
     * Checks canceled twice: once before wrapping, and again when the wrapper runs. A callback
     * queued before a cancel is therefore skipped when it finally executes. If the task is neither
     * synchronous nor has a handler, the call is dropped.
     */
    private void postToCallback(Runnable call) {
        if (canceled) {
            return;
        }
        Runnable runOnCallback = new Runnable() {
            @Override
            public void run() {
                if (!canceled)
                    call.run();
            }
        };

        if (synchronous) {
            /*在同步模式下，直接放在当前线程执行*/
            runOnCallback.run();
            return;
        }

        if (handler != null) {
            handler.post(runOnCallback);
        }
    }

    /**
     * Besides setting the flag, clears every listener and removes any pending timeout runnable.
     */
    private void cancel() {
        canceled = true;
        clearListeners();

        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Reports failure with -107 directly rather than through postToCallback, then cancels so that
     * the worker's later callbacks are suppressed.
     */
    private void onTimeout() {
        state = State.Failed;
        if (listener != null) {
            listener.onFailure(this, new ErrorInfo(-107, "Connect timeout"));
        }

        cancel();
    }

    public enum State {
        /*未开始 */
        Init,
        /*执行中*/
        Running,
        /*完成*/
        Finished,
        /*失败*/
        Failed,
        /*取消*/
        Canceled
    }

    /**
     * bytesNum is the cumulative number of bytes sent so far, not the size of the last write.
     */
    public interface ProgressListener {
        void onProgress(HttpTask task, long bytesNum);
    }

    /**
     * length is the running total read so far, not the chunk size. total is the Content-Length, or
     * 0 when that header is absent.
     */
    public interface DataListener {
        void onData(HttpTask task, byte[] data, long length, long total);
    }

    public interface CompleteListener {
        void onComplete(HttpTask task);
    }

    public interface Listener {
        void onSuccess(HttpTask task);

        void onFailure(HttpTask task, ErrorInfo error);
    }

    /**
     * Only the URL and method are set here; every other setting keeps the RequestParams default
     * until a setter changes it.
     */
    public HttpTask(String url, HttpConnection.HttpMethod method) {
        state = State.Init;

        config = new RequestParams(url);
        config.setMethod(method);
    }

    /**
     * 设置超时
     */
    public HttpTask setTimeout(int timeoutMillis) {
        config.setTimeout(timeoutMillis);
        return this;
    }

    /**
     * 设置请求体
     */
    public HttpTask setBody(String body) {
        // Encodes with the platform default charset; a null body throws NullPointerException.
        config.setBody(body.getBytes());
        return this;
    }

    /**
     * 添加 请求Header
     */
    public HttpTask addHeader(String name, String value) {
        config.headers.add(name, value);
        return this;
    }

    /**
     * 设置 multipart 结构化请求体
     *
     * @param parts 结构化内容
     */
    public HttpTask setMultiParts(List<FormPart> parts) {
        config.setFormParts(parts);
        return this;
    }

    /**
     * 设置请求 URL 参数
     */
    public HttpTask setParams(Map<String, String> params) {
        config.setQueryParams(params);
        return this;
    }

    /**
     * 设置请求结果回调
     */
    public HttpTask setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * 同步请求
     */
    public void start() {
        // Marks the task synchronous before starting, so execute and all of its callbacks run on
        // the caller's thread.
        synchronous = true;
        startRequest();
    }

    /**
     * Guards against reuse: any state other than Init yields -101 and a failure callback. In the
     * asynchronous branch the timeout fires after config.connectTimeout unless execute returns
     * first, because the worker removes it only then. Null is returned there because the result
     * arrives through the listeners.
     */
    private ErrorInfo startRequest() {
        error = null;

        if (state != State.Init) {
            error = new ErrorInfo(-101, "Connection has run!");
            notifyFailure(error);
            return error;
        } else {
            state = State.Running;
            if (synchronous) {
                return execute();
            } else {
                timeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onTimeout();
                    }
                };

                handler.postDelayed(timeoutRunnable,
                        config.connectTimeout);  // 超时时间，执行结束后移除

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        execute();
                        handler.removeCallbacks(timeoutRunnable);
                    }
                }).start();
                return null;
            }
        }
    }

    protected void clearListeners() {
        AppLogger.debug("SharpLog","cleanListener");
        listener = null;
        progressListener = null;
        completeListener = null;
        dataListener = null;
    }

    /**
     * State becomes Failed inside the posted runnable, on the callback thread and just before
     * onFailure. If the task is canceled first, the state does not change.
     */
    protected void notifyFailure(final ErrorInfo failure) {
        postToCallback(new Runnable() {
            @Override
            public void run() {
                state = State.Failed;
                if (listener != null) {
                    listener.onFailure(HttpTask.this, failure); // 在回调前修改状态
                }
            }
        });
    }

    public String getHeader(String name) {
        return responseHeaders.get(name);
    }

    public HttpTask setRetryCount(int retry) {
        config.setRetryCount(retry);
        return this;
    }

    /**
     * 请求是否成功
     * 2xx 或 3xx
     */
    public boolean isSuccess() {
        // True only for Finished with no error and a status from 200 to 399. For example, 304
        // counts as success but 404 does not.
        return state == State.Finished & error == null & statusCode >= 200 & statusCode < 400;
    }

    /**
     * 获取请求响应状态码
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * 获取请求响应状态消息
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * 获取 响应头信息中的 内容长度
     */
    public long getContentLength() {
        // Falls back to 0 when the header is absent, since parsing null throws, or when its value
        // is not a number.
        long len = 0;
        try {
            len = Long.parseLong(getHeader("Content-Length"));
        } catch (Exception e) {
        }
        return len;
    }

    /**
     * 获取请求返回
     */
    public String getResponseString() {
        // Decodes the stored body bytes with the platform default charset.
        return new String(responseBody);
    }

    /**
     * 获取 请求异常
     */
    public ErrorInfo getError() {
        return error;
    }

    /**
     * Returns null on success and the ErrorInfo otherwise. Most failures also go to notifyFailure,
     * but both cancel checks return -104 without any callback.
     */
    protected ErrorInfo execute() {
        if (canceled) {
            error = new ErrorInfo(-104, "connection is canceled");
            return error;
        }

        try {
            HttpConnection.validateUrl(config.url);
        } catch (Exception e) {
            error = new ErrorInfo(-103, "URL is invalid:" + e.getMessage());
            notifyFailure(error);
            return error;
        }


        // A configured upload file is opened here and replaces any uploadStream already set.
        if (null != config.uploadFile) {
            try {
                config.uploadStream = new BufferedInputStream(new FileInputStream(config.uploadFile));
            } catch (FileNotFoundException e) {
                error = new ErrorInfo(-102, "upload file not found");
                notifyFailure(error);
                return error;
            }
        }

        try {
            /* 初始化  连接对象 */
            if (config.queryParams != null && config.queryParams.size() > 0) {

                // When query params are present, a method-specific factory builds the connection
                // from the URL and params; otherwise the plain constructor uses the URL as given.
                switch (config.method) {
                    case GET:
                        connection = HttpConnection.get(config.url, config.queryParams, true);
                        break;
                    case POST:
                        connection = HttpConnection.post(config.url, config.queryParams, true);
                        break;
                    case PUT:
                        connection = HttpConnection.put(config.url, config.queryParams, true);
                        break;
                    case DELETE:
                        connection = HttpConnection.delete(config.url, config.queryParams, true);
                        break;
                    case HEAD:
                        connection = HttpConnection.head(config.url, config.queryParams, true);
                        break;
                }
            } else {
                connection = new HttpConnection(config.url, config.method);
            }

            connection
                    .setUseCaches(config.useCaches)
                    .setConnectTimeout(config.connectTimeout)
                    .setReadTimeout(config.readTimeout)
                    .setFollowRedirects(config.followRedirects);

            /* 添加 header */
            /* 在 这里 预先设置 isTextMIME */
            connection.setUserAgent(config.userAgent);

            // The User-Agent comes only from config.userAgent, so a custom header with that name
            // is skipped below. Repeated values for one name are joined: Accept with [a, b] is
            // sent as "a, b".
            Map<String, ArrayList<String>> headers = config.headers.getAll();
            if (null != headers && !headers.isEmpty()) {
                /* 合并同名 header 的多个值 */
                for (Map.Entry<String, ArrayList<String>> entry : headers.entrySet()) {
                    List<String> values = entry.getValue();
                    if (null != values && values.size() > 0) {
                        String name = entry.getKey();
                        /* 过滤 自定义 header 中的 User-Agent */
                        if (name.equalsIgnoreCase("User-Agent")) {
                            continue;
                        }
                        StringBuilder value = new StringBuilder(values.get(0));
                        for (int i = 1; i < values.size(); ++i) {
                            value.append(", ").append(values.get(i));
                        }
                        connection.setHeader(name, value.toString());
                    }
                }
            }

            InputStream in;
            /* 上传文件 */
            if (config.method == HttpConnection.HttpMethod.POST || config.method == HttpConnection.HttpMethod.PUT) {
                // A raw upload stream takes priority over form parts. It is copied in chunks of
                // uploadBufferSize, and the running byte count is reported after each write. A
                // cancel stops the copy, and the cancel check after the upload then returns -104.
                if (null != config.uploadStream) {
                    in = new BufferedInputStream(config.uploadStream, config.uploadBufferSize);
                    try {
                        connection.openRequestBody();
                        final HttpConnection.RequestBodyStream os = connection.getRequestBodyStream();
                        byte[] bytes = new byte[config.uploadBufferSize];
                        int len;
                        long written = 0;
                        while ((len = in.read(bytes)) != -1) {
                            if (canceled) {
                                break;
                            }

                            os.write(bytes, 0, len);
                            written += len;
                            // Copied into a final local because the posted runnable may run after
                            // written has changed.
                            final long finalLen = written;
                            postToCallback(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressListener != null)
                                        progressListener.onProgress(HttpTask.this, finalLen);
                                }
                            });
                        }
                    } catch (IOException ioe) {
                        error = new ErrorInfo(-105, "Upload File Exception:" + ioe.getMessage());
                        notifyFailure(error);
                        return error;
                    } finally {
                        // Closes both the buffered wrapper and the raw stream; the raw stream is
                        // closed again in the outer finally.
                        try {
                            in.close();
                            config.uploadStream.close();
                        } catch (IOException ioe) {
                        }
                    }
                } else if (config.method == HttpConnection.HttpMethod.POST && config.formParts != null && config.formParts.size() > 0) {
                    // Multipart is used only for POST when there is no upload stream. A file part
                    // reads from its own stream, or opens its file when it has no stream. Any
                    // other part becomes a plain form field. File parts report progress through
                    // the connection's callback.
                    try {
                        for (FormPart part : config.formParts) {
                            if (part.isFile()) {
                                connection.setProgressCallback(new HttpConnection.ConnectionProgressCallback() {
                                    public void onProgress(final long sent, long total) {
                                        postToCallback(new Runnable() {
                                            public void run() {
                                                if (progressListener != null) {
                                                    progressListener.onProgress(HttpTask.this, sent);
                                                }
                                            }
                                        });
                                    }
                                });

                                in = part.getStream();
                                if (null == in) {
                                    try {
                                        in = new BufferedInputStream(new FileInputStream(part.getFile()));
                                    } catch (FileNotFoundException e) {
                                        error = new ErrorInfo(-102, "upload file not found");
                                        notifyFailure(error);
                                        return error;
                                    }
                                }
                                connection.addFilePart(part.getName(), part.getContentType(), part.getFileName(), in);
                            } else {
                                connection.addFormField(part.getName(), part.getValue());
                            }
                        }
                    } catch (IOException ioe) {
                        error = new ErrorInfo(-105, "Upload Multi Parts IO Exception:" + ioe.getMessage());
                        notifyFailure(error);
                        return error;
                    }
                }
            }


            // Checked again before reading the response, so a cancel during the upload returns
            // -104 without fetching a status.
            if (canceled) {
                error = new ErrorInfo(-104, "connection is canceled");
                return error;
            }
            statusCode = connection.getResponseCode();
            statusMessage = connection.getResponseMessage();

            Map<String, List<String>> responseHeaderFields = connection.getResponseHeaders();
            // Rebuilt from scratch for each response. Multiple values for one name are joined with
            // a comma: Set-Cookie [a, b] becomes "a,b".
            responseHeaders = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> entry : responseHeaderFields.entrySet()) {
                String value = TextUtils.join(",", entry.getValue());
                responseHeaders.put(entry.getKey(), value);
            }

            // onComplete fires once the status and headers are in but before the body is read, so
            // it does not mean the body is available.
            postToCallback(new Runnable() {
                @Override
                public void run() {
                    if (completeListener != null)
                        completeListener.onComplete(HttpTask.this);
                }
            });

            if (config.downloadFile != null) {
                try {
                    // A 206 Partial Content response appends to the existing file so the download
                    // can resume. Any other status deletes the file first and writes it anew.
                    if (statusCode != HttpURLConnection.HTTP_PARTIAL) {
                        config.downloadFile.delete();
                    }
                    FileOutputStream fos = new FileOutputStream(config.downloadFile, statusCode == HttpURLConnection.HTTP_PARTIAL);
                    config.downloadStream = new BufferedOutputStream(fos);
                } catch (Exception e) {
                    error = new ErrorInfo(-102, "download file can't access");
                    notifyFailure(error);
                    return error;
                }
            }

            in = new BufferedInputStream(connection.getInputStream(), config.downloadBufferSize);
            byte[] bytes = new byte[config.downloadBufferSize];
            int len;
            // Read from the header, or 0 when absent, and passed as the total in each onData call.
            final long contentLength = getContentLength();
            long totalRead = 0;

            ByteArrayOutputStream bytesOS = new ByteArrayOutputStream();
            try {
                while ((len = in.read(bytes)) != -1) {
                    if (canceled) {
                        break;
                    }

                    // Each chunk gets its own array because the next read reuses the buffer while
                    // the posted callback may still hold the data.
                    final byte[] chunk = new byte[len];
                    System.arraycopy(bytes, 0, chunk, 0, len);

                    totalRead += len;
                    // The body goes either into memory, for getResponseString, or to the download
                    // stream, never to both.
                    if (config.downloadStream == null) {
                        bytesOS.write(chunk);
                    } else {
                        config.downloadStream.write(chunk);
                    }
                    final long snapshot = totalRead;

                    postToCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (dataListener != null)
                                dataListener.onData(HttpTask.this, chunk, snapshot, contentLength);
                        }
                    });
                }
                if (config.downloadStream == null) {
                    responseBody = bytesOS.toByteArray(); // 记录 返回包体
                } else {
                    config.downloadStream.close();
                }
            } catch (IOException ioe) {
                error = new ErrorInfo(-105, "Get Response Data Bytes, Exception:" + ioe.getMessage());
                notifyFailure(error);
                return error;
            } finally {
                try {
                    in.close();
                    bytesOS.close();
                    if (config.downloadStream != null) {
                        config.downloadStream.flush();
                        config.downloadStream.close();
                    }
                } catch (IOException ioe) {
                }
            }

            // Success is posted only after the whole body has been read. State becomes Finished
            // inside the callback, so isSuccess stays false until it runs, and it never becomes
            // true if the task is canceled first.
            postToCallback(new Runnable() {
                @Override
                public void run() {
                    state = State.Finished;
                    if (listener != null) {
                        listener.onSuccess(HttpTask.this);
                    }
                }
            });

        } catch (Exception e) {
            // Any other exception, such as one from connection setup or from reading the status,
            // maps to -1 with its message.
            error = new ErrorInfo(-1, "Exception:" + e.getMessage());
            notifyFailure(error);
            return error;
        } finally {
            // The connection is disconnected on every exit from the try, including the early error
            // returns.
            if (connection != null) {
                connection.disconnect();
            }
            try {
                if (config.uploadStream != null) {
                    config.uploadStream.close();
                }
            } catch (IOException ioe) {
            }
        }

        // Null tells the caller that no error occurred.
        return null;
    }
}
