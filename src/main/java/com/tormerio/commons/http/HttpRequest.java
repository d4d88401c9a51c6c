/*
 * Holds the settings and body of one request, which HttpConnection reads field by field in
 * doRequest. Its setters ignore out-of-range timeouts and return this for chaining.
 */
package com.tormerio.commons.http;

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

import net.vallara.common.http.connection.HttpConnection.ClientType;
import net.vallara.common.http.connection.HttpConnection.HttpMethod;

class HttpRequest {

	public String url;
	/**
	 * Overall time limit for the whole run, in milliseconds; 0 turns it off.
	 */
	public int overallTimeout = 0;
	public int connectTimeout = 60 * 1000;
	public int readTimeout = 60 * 1000;
	public Boolean followRedirects = true;
	public Boolean useCaches = true;
	public HttpMethod method = HttpMethod.GET;
	
	public HeaderMap requestHeaders = new HeaderMap();
	
	public InputStream inputStream;
	public OutputStream outputStream;
	
	public File uploadFile;
	public File downloadFile;

	/**
	 * Built from the device maker, model, Android release and SDK level; a User-Agent header never
	 * replaces it.
	 */
	public String userAgent = buildUserAgent();
	public Map<String, String> params = new HashMap<String, String>();
	public List<FormPart> parts = new ArrayList<FormPart>();
	
	public ClientType clientType = ClientType.ANDROID;

	int downloadBufferSize = 8192;
	int uploadBufferSize = 8192;
	
	public HttpRequest(String url) {
		this.url = url;
	}

	private final String buildUserAgent()
	{
		return "HSHttpURLConnection (" + Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + ")";
	}
	
	public class HeaderMap {
		private Map<String, ArrayList<String>> headers = new HashMap<String, ArrayList<String>>(0);
		
		HeaderMap() {
		}
		
		Map<String, ArrayList<String>> getHeaders() {
			return headers;
		}
		
		/**
		 * Ignores an empty key, a null value and any Content-Length header. Values for a repeated
		 * key are kept in order, and keys are case-sensitive.
		 */
		void addHeader(String key, String value) {
			if (TextUtils.isEmpty(key) || value == null || key.equalsIgnoreCase("Content-Length")) return;
			ArrayList<String> list = headers.get(key);
			if (list != null)
				list.add(value);
			else {
				list = new ArrayList<String>(1);
				list.add(value);
			}
			headers.put(key, list);
		}
	}

	private void reset() {

	}

	/**
	 * Zero or negative values keep the previous timeout, which is 60 seconds by default.
	 */
	public HttpRequest setConnectTimeout(int timeout) {
		if (timeout > 0) {
			connectTimeout = timeout;
		}
		return this;
	}

	public HttpRequest setMethod(HttpMethod method) {
		this.method = method;
		return this;

	}

	/**
	 * Forces POST, because doRequest sends parts only for that method.
	 */
	public HttpRequest setParts(List<FormPart> parts) {
		reset();
		method = HttpMethod.POST;
		this.parts = parts;
		return this;
	}

	public HttpRequest setBody(byte[] data) {
		if (data != null) {
			reset();
			inputStream = new ByteArrayInputStream(data);
		}
		return this;
	}

	public void setParams(Map<String, String> params) {
		reset();
		this.params = params;
	}

	public HttpRequest setReadTimeout(int readTimeout) {
		// Unlike the connect timeout, 0 is accepted here; only negative values are ignored.
		if (readTimeout >= 0) {
			this.readTimeout = readTimeout;
		}
		return this;
	}

}
