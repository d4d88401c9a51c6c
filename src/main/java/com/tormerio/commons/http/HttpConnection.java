/*
 * Runs one HTTP request through an underlying engine and reports its progress and outcome to
 * listeners. A caller sets up the request with the chained setters, then calls executeSync or
 * executeAsync. executeSync runs doRequest on the calling thread and calls listeners inline.
 * executeAsync runs doRequest on a new thread and posts listener calls to the given Handler.
 * doRequest validates the URL, builds the engine, sends a raw body or multipart parts, gathers
 * headers, then reads the body into memory or a file; a shared volatile canceled flag, set by
 * cancel or the overall timeout, stops its loops and drops later callbacks.
 */
package com.tormerio.commons.http;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

import net.vallara.common.http.connection.HttpConnection.ConnectionProgressCallback;
import net.vallara.common.http.connection.HttpConnection.HttpMethod;
import net.vallara.common.http.connection.HttpConnection.RequestBodyStream;
import com.tormerio.commons.settings.Logger;
import com.tormerio.commons.settings.NetworkError;

public class HttpConnection {
	/**
	 * Reports the end of a run: onFinished after the whole body is read, onFailed with a
	 * NetworkError for an error path or the overall timeout.
	 */
	public static interface CompletionListener {
		void onFinished(HttpConnection httpConnection);
		void onFailed(HttpConnection httpConnection, NetworkError error);
	}
	/**
	 * Receives the running total of bytes sent, after each chunk of a raw body or whenever the
	 * engine reports multipart progress.
	 */
	public static interface UploadProgressListener {
		void onUploadProgress(HttpConnection httpConnection, long uploadedBytes);
	}

	/**
	 * Called once status and headers are read and before the body is downloaded, so getHeader and
	 * getContentLength already work here.
	 */
	public static interface ResponseListener {
		void onResponse(HttpConnection httpConnection);
	}

	/**
	 * Gets its own copy of each chunk, the running byte total, and the Content-Length header
	 * value, which is 0 when that header is absent or not a number.
	 */
	public static interface DataListener {
		void onDataReceived(HttpConnection httpConnection, byte[] data, long currentBytes, long contentLength);
	}

	/**
	 * Finished is set only inside the posted completion callback, so in async mode it changes on
	 * the handler thread.
	 */
	public static enum State {
		Init, Running, Finished, Failed, Canceled;
	}

	/**
	 * Decides whether postCallback runs callbacks inline or posts them to the handler.
	 */
	private boolean synchronous = false;
	/**
	 * Volatile because the worker thread reads it in its loops while cancel and the timeout set it
	 * on other threads.
	 */
	private volatile boolean canceled = false;
	protected NetworkError error = null;
	protected State state = State.Init;
	private int responseCode = -1;
	private String responseMessage = "";
	private Map<String, String> responseHeaders = new HashMap<String, String>();
	/**
	 * Stays empty when the response goes to a download file.
	 */
	private byte[] responseBody = new byte[0];
	private JSONObject responseJson = null;
	private Handler handler;
	protected CompletionListener finishListener;
	protected UploadProgressListener uploadProgressListener;
	protected ResponseListener responseListener;
	protected DataListener dataListener;
	protected HttpRequest request;
	/**
	 * Scheduled only in async mode with a positive overallTimeout; removed by the worker when
	 * doRequest returns, or by cleanup.
	 */
	private Runnable timeoutTask;

	public HttpConnection(String url, HttpMethod method) {
		state = State.Init;
		request = new HttpRequest(url);
		request.setMethod(method);
	}

	/**
	 * Checks canceled when posting and again when the callback runs, so a cancel between posting
	 * and the handler running still suppresses it. In async mode with no handler the callback is
	 * dropped.
	 */
	private void postCallback(Runnable callback) {
		if (canceled) {
			return;
		}

		final Runnable runner = callback;
		Runnable wrapper = new Runnable() {
			@Override
			public void run() {
				if (canceled)
					return;
				runner.run();
			}
		};
		if (synchronous) {
			wrapper.run();
		} else {
			if (handler != null) {
				handler.post(wrapper);
			}
		}
	}

	/**
	 * Sets canceled so queued and future callbacks are dropped and the worker loops stop, then
	 * forgets listeners and any pending timeout.
	 */
	private void cleanup() {
		canceled = true;
		clearListeners();
		if (timeoutTask != null)
			handler.removeCallbacks(timeoutTask);
	}

	/**
	 * Runs on the handler thread when overallTimeout elapses first. It calls onFailed directly,
	 * then cleanup drops every later report from the still-running worker.
	 */
	private void onConnectTimeout() {
		state = State.Failed;
		error = new NetworkError(-107, "Connect timeout");
		if (finishListener != null)
			finishListener.onFailed(this, error);
		cleanup();
	}

	/**
	 * Allows one run per instance: any state but Init fails with -101. Sync mode returns
	 * doRequest's error directly; async mode returns null at once and reports through listeners.
	 */
	private NetworkError startRequest() {
		error = null;
		if (state != State.Init) {
			// Connection has run
			error = new NetworkError(-101, "Connection has run!");
			notifyFailure(error);
			return error;
		}

		state = State.Running;

		if (synchronous) {
			return doRequest();
		} else {
			timeoutTask = new Runnable() {
				@Override
				public void run() {
					onConnectTimeout();
				}
			};
			// The default of 0 disables the overall timer; the value is in milliseconds.
			if (request.overallTimeout > 0)
				handler.postDelayed(timeoutTask, request.overallTimeout);
			new Thread(new Runnable() {
				@Override
				public void run() {
					doRequest();
					// Removes the overall timer once doRequest returns, whatever the outcome.
					handler.removeCallbacks(timeoutTask);
				}
			}).start();

		}
		return null;
	}

	private void clearListeners() {
		Logger.debug("SharpLog", "cleanListener");
		finishListener = null;
		uploadProgressListener = null;
		responseListener = null;
		dataListener = null;
	}

	public HttpConnection setConnectTimeout(int connectTimeout) {
		request.setConnectTimeout(connectTimeout);
		return this;
	}

	public HttpConnection setFinishListener(CompletionListener listener) {
		finishListener = listener;
		return this;
	}

	/**
	 * Encodes with the platform default charset; the body is sent only for POST and PUT.
	 */
	public HttpConnection setBody(String body) {
		request.setBody(body.getBytes());
		return this;
	}

	public HttpConnection addHeader(String name, String value) {
		request.requestHeaders.addHeader(name, value);
		return this;
	}

	/**
	 * Replaces the part list and turns the request method into POST.
	 */
	public HttpConnection setMultiParts(List<FormPart> parts) {
		request.setParts(parts);
		return this;
	}

	public HttpConnection setParams(Map<String, String> params) {
		request.setParams(params);
		return this;
	}

	/**
	 * Returns null instead of throwing when the bytes are not a JSON object; it decodes with the
	 * platform default charset.
	 */
	protected JSONObject parseJson(byte[] json) {
		JSONObject jsonObject = null;
		try {
			String s = new String(json);
			jsonObject = new JSONObject(s);
		} catch (JSONException e) {
			if (Logger.isEnabled()) {
				Logger.debug(e.toString());
			}
		}
		return jsonObject;
	}

	/**
	 * Runs the whole request on the calling thread; read the result afterwards through getError,
	 * isSuccessful and the getters.
	 */
	public void executeSync() {
		synchronous = true;
		startRequest();
	}

	/**
	 * The handler receives the listener calls and the overall timeout, while the network work runs
	 * on a new thread.
	 */
	public void executeAsync(Handler handler) {
		synchronous = false;
		this.handler = handler;
		startRequest();
	}

	/**
	 * State becomes Failed only when the callback runs, so a canceled run stays Canceled.
	 */
	protected void notifyFailure(final NetworkError error) {
		postCallback(new Runnable() {
			public void run() {
				state = State.Failed;
				if (finishListener != null)
					finishListener.onFailed(HttpConnection.this, error);
			}
		});
	}

	public HttpConnection setReadTimeout(int readTimeout) {
		request.setReadTimeout(readTimeout);
		return this;
	}

	/**
	 * Looks up the key exactly as the engine returned it, since the map is case-sensitive.
	 */
	public String getHeader(String key) {
		return responseHeaders.get(key);
	}

	/**
	 * new Handler() binds to the current thread's Looper, so call this from a thread that has one,
	 * such as the main thread.
	 */
	public void executeWithNewHandler() {
		this.executeAsync(new Handler());
	}

	public boolean isSuccessful() {
		// True only for a Finished run with no error and a code from 200 to 399, so 304 counts as
		// success and 404 does not.
		return (state == State.Finished) & (error == null) & ((responseCode >= 200) && (responseCode < 400));
	}

	/**
	 * A missing header makes parseLong throw, giving 0; for example "1024" gives 1024 and "abc"
	 * gives 0.
	 */
	public long getContentLength() {
		try {
			String contentLength = getHeader("Content-Length");
			return Long.parseLong(contentLength);
		} catch (Exception e) {
			return 0;
		}
	}

	public String getBodyString() {
		return new String(responseBody);
	}

	/**
	 * Parses lazily and caches the result; a failed parse leaves null, so each later call parses
	 * again.
	 */
	public JSONObject getJson() {
		if (responseJson == null && responseBody != null) {
			responseJson = parseJson(responseBody);
		}
		return responseJson;
	}

	public NetworkError getError() {
		return error;
	}

	/**
	 * Listeners are cleared, so the caller gets no callback for a canceled run; the worker thread
	 * stops at its next canceled check.
	 */
	public void cancel() {
		Logger.debug("SharpLog", "cancel has been invoked");
		state = State.Canceled;
		cleanup();
	}

	private net.vallara.common.http.connection.HttpConnection httpEngine;

	/**
	 * Returns null on success and the error otherwise. Every error path except cancellation also
	 * calls notifyFailure.
	 */
	protected NetworkError doRequest() {
		if (canceled) {
			error = new NetworkError(-104, "connection is canceled");
			return error;
		}
		// Check url
		try {

			net.vallara.common.http.connection.HttpConnection.validateUrl(request.url);
		} catch (Exception e) {
			error = new NetworkError(-103, "URL is invalid:" + e.getMessage());
			notifyFailure(error);
			return error;
		}
		// Prepare Body(GET or POST Body)
		if (request.uploadFile != null) {
			try {
				request.inputStream = new BufferedInputStream(new FileInputStream(request.uploadFile));
			} catch (FileNotFoundException e) {

				error = new NetworkError(-102, "upload file not found");
				notifyFailure(error);
				return error;
			}
		}

		try {
			// With parameters, the engine's static factory for the method is used; without them,
			// the plain constructor is used.
			if (request.params != null && request.params.size() > 0) {

				switch (request.method) {
					case GET :
						httpEngine = net.vallara.common.http.connection.HttpConnection.get(request.url, request.params, true);
						break;
					case DELETE :
						httpEngine = net.vallara.common.http.connection.HttpConnection.delete(request.url, request.params, true);
						break;
					case HEAD :
						httpEngine = net.vallara.common.http.connection.HttpConnection.head(request.url, request.params, true);
						break;
					case POST :
						httpEngine = net.vallara.common.http.connection.HttpConnection.post(request.url, request.params, true);
						break;
					case PUT :
						httpEngine = net.vallara.common.http.connection.HttpConnection.put(request.url, request.params, true);
						break;

				}
			} else {
				httpEngine = new net.vallara.common.http.connection.HttpConnection(request.url, request.method);
			}
			httpEngine.setUseCaches(request.useCaches).setConnectTimeout(request.connectTimeout).setReadTimeout(request.readTimeout)
					.setFollowRedirects(request.followRedirects);

			httpEngine.setUserAgent(request.userAgent);

			Map<String, ArrayList<String>> allHeaders = request.requestHeaders.getHeaders();
			if (allHeaders != null && !allHeaders.isEmpty()) {
				// Values added under one key are joined with ';', so "a" then "b" for Accept
				// become "a;b"; keys with no values are skipped.
				for (Entry<String, ArrayList<String>> entry : allHeaders.entrySet()) {
					List<String> valueList = entry.getValue();
					if (valueList != null && valueList.size() > 0) {
						String headerKey = entry.getKey();
						// A "User-Agent" header would override the user agent set by
						// httpEngine.setUserAgent(request.userAgent);
						if (headerKey.equalsIgnoreCase("User-Agent")) {
							continue;
						}
						StringBuilder headerValue = new StringBuilder(valueList.get(0));
						for (int i = 1; i < valueList.size(); i++) {
							headerValue.append(";").append(valueList.get(i));
						}
						httpEngine.setHeader(headerKey, headerValue.toString());
					}
				}
			}
			// A raw body stream wins over multipart parts; parts are sent only for POST when there
			// is no body stream.
			if (request.method == HttpMethod.POST || request.method == HttpMethod.PUT) {
				if (request.inputStream != null) {
					final InputStream in = new BufferedInputStream(request.inputStream, request.uploadBufferSize);
					try {
						httpEngine.openRequestBody();
						RequestBodyStream out = httpEngine.getRequestBodyStream();
						byte[] buff = new byte[request.uploadBufferSize];
						int count;
						long uploadedTotal = 0;
						// Also checks canceled on each pass, so a cancel stops the upload after
						// the current chunk.
						while ((count = in.read(buff)) != -1 && !canceled) {
							out.write(buff, 0, count);
							uploadedTotal += count;
							// Copied to a final local so each posted callback reports its own
							// total. When every read fills the 8192-byte buffer, a 20000-byte body
							// reports 8192, 16384, then 20000.
							final long written = uploadedTotal;
							postCallback(new Runnable() {
								@Override
								public void run() {
									if (uploadProgressListener != null)
										uploadProgressListener.onUploadProgress(HttpConnection.this, written);
								}
							});

						}
					} catch (IOException e) {
						// / Upload Exception
						error = new NetworkError(-105, "Upload File Exception:"
								+ e.getMessage());
						notifyFailure(error);
						return error;
					} finally {
						try {
							in.close();
							request.inputStream.close();
						} catch (IOException e) {
						}
					}
				} else if (request.method == HttpMethod.POST && request.parts != null && request.parts.size() > 0) {
					try {
						for (FormPart p : request.parts) {
							// Parts with a stream or file go out as file parts with upload
							// progress; other parts go out as plain form fields.
							if (p.hasContent()) {
								httpEngine.setProgressCallback(new ConnectionProgressCallback() {
									@Override
									public void onProgress(final long uploadedBytes, long totalBytes) {
										postCallback(new Runnable() {
											@Override
											public void run() {
												if (uploadProgressListener != null)
													uploadProgressListener.onUploadProgress(HttpConnection.this, uploadedBytes);
											}
										});
									}
								});
								// The part's stream is used if present; otherwise its file is
								// opened.
								InputStream stream = p.getStream();
								if (stream == null) {
									try {
										stream = new BufferedInputStream(new FileInputStream(p.getFile()));
									} catch (FileNotFoundException e) {
										error = new NetworkError(-102, "upload file not found");
										notifyFailure(error);
										return error;
									}
								}
								httpEngine.addFilePart(p.getName(), p.getContentType(), p.getFileName(), stream);
							} else {
								httpEngine.addFormField(p.getName(), p.getValue());
							}
						}
					} catch (IOException e) {
						error = new NetworkError(-105,
								"Upload Multi Parts IO Exception:" + e.getMessage());
						notifyFailure(error);
						return error;
					}
				}
			}

			// Checked again so a cancel during upload returns -104 before waiting on the server's
			// response.
			if (canceled) {
				error = new NetworkError(-104, "connection is canceled");
				return error;
			}

			responseCode = httpEngine.getResponseCode();
			responseMessage = httpEngine.getResponseMessage();
			Map<String, List<String>> headers = httpEngine.getResponseHeaders();
			responseHeaders = new HashMap<String, String>();
			// Several values for one header are joined with ','.
			for (Entry<String, List<String>> e : headers.entrySet()) {
				String key = e.getKey();
				List<String> value = e.getValue();
				String v = TextUtils.join(",", value);
				responseHeaders.put(key, v);
			}

			postCallback(new Runnable() {
				@Override
				public void run() {
					if (responseListener != null)
						responseListener.onResponse(HttpConnection.this);
				}
			});

			// download file
			if (request.downloadFile != null) {
				// resume broken transfer or overwrite created file
				try {
					// A 206 Partial Content response appends to the existing file to resume it;
					// any other code deletes the file and rewrites it.
					if (responseCode != 206)
						request.downloadFile.delete();
					FileOutputStream fos = new FileOutputStream(request.downloadFile, responseCode == 206);
					request.outputStream = new BufferedOutputStream(fos);
				} catch (Exception e) {
					error = new NetworkError(-102, "download file can't access");
					notifyFailure(error);
					return error;
				}
			}
			InputStream in = new BufferedInputStream(httpEngine.getInputStream(), request.downloadBufferSize);
			byte[] buffer = new byte[request.downloadBufferSize];
			// Taken from the headers just gathered; 0 if the header is absent.
			final long contentLength = getContentLength();
			long readTotalBytes = 0;
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {

				int numRead;
				while ((numRead = in.read(buffer)) != -1 && !canceled) {
					// A fresh copy for each chunk, because buffer is overwritten by the next read
					// while the posted listener may not have run yet.
					final byte[] data = new byte[numRead];
					System.arraycopy(buffer, 0, data, 0, numRead);
					readTotalBytes += numRead;
					if (request.outputStream == null)
						bos.write(data);
					else
						request.outputStream.write(data);
					final long currentBytes = readTotalBytes;
					postCallback(new Runnable() {
						@Override
						public void run() {
							if (dataListener != null) {
								dataListener.onDataReceived(HttpConnection.this, data, currentBytes, contentLength);
							}
						}
					});
				}
				// Only the in-memory case fills responseBody; with a download file it stays empty.
				if (request.outputStream == null)
					responseBody = bos.toByteArray();
			} catch (IOException e) {
				error = new NetworkError(-105,
						"Get Response Data Bytes, Exception:" + e.getMessage());
				notifyFailure(error);
				return error;
			} finally {
				try {
					in.close();
					bos.close();
					if (request.outputStream != null) {
						request.outputStream.flush();
						request.outputStream.close();
					}
				} catch (IOException e) {
					// A close failure becomes an error only when writing a file and no earlier
					// error is set; the check below then reports it.
					if (request.outputStream != null && error == null)
						error = new NetworkError(-105, "Write Download File, Exception:" + e.getMessage());
				}
			}
			if (error != null) {
				notifyFailure(error);
				return error;
			}
			// Still posted when a cancel ended the read loop, but postCallback drops it in that
			// case.
			postCallback(new Runnable() {
				@Override
				public void run() {
					state = State.Finished;
					if (finishListener != null) {
						finishListener.onFinished(HttpConnection.this);
					}
				}
			});

		} catch (Exception e) {
			// Any exception not handled above ends as error -1 and closes the download file
			// stream.
			error = new NetworkError(-1, "Exception:" + e.getMessage());
			notifyFailure(error);
			if (request.outputStream != null) {
				try {
					request.outputStream.close();
				} catch (IOException ex) {
				}
			}
			return error;
		} finally {
			// 將連線中斷
			if (httpEngine != null) {
				// Runs on every path out of the try, including the early returns inside it.
				httpEngine.disconnect();
			}
		}

		return null;
	}

}
