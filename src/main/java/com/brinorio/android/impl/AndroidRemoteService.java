/*
 * Sends HTTP requests to a server rooted at baseUrl using a new Apache HttpClient per call. Each
 * request gets a User-Agent from device data and, once setAuthDetails has run, a Basic
 * Authorization header. The callRaw overrides go through makeCall, which sends GET when there is
 * no body and POST otherwise, and returns the open response stream only for status 200. callHttp
 * instead targets the endpoints path with a caller-chosen method and headers and returns status,
 * body and headers for any status. Every request checks the running flag first and fails with an
 * IOException when it is cleared.
 */
package com.brinorio.android.impl;

import android.content.Context;

import com.brinorio.Encoding;
import com.brinorio.UUID;
import com.brinorio.android.DeviceData;
import com.brinorio.log.Logger;
import com.brinorio.remote.HttpException;
import com.brinorio.remote.RemoteService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class AndroidRemoteService extends RemoteService {

	private static final Logger log = Logger.get(AndroidRemoteService.class
			.getSimpleName());

	private String authHeader;
	private boolean running = true;
	private Context context;
	private String baseUrl;

	public AndroidRemoteService(Context context, String baseUrl) {
		super();
		this.context = context;
		this.baseUrl = baseUrl;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * The token is the enrollment id and key joined by a colon, Base64-encoded from the platform
	 * default charset bytes; every later request sends the resulting header.
	 */
	public void setAuthDetails(UUID enrollmentId, long key) {
		String token = enrollmentId.toString() + ":" + key;
		String encoded = Encoding.base64Encode(token.getBytes());
		this.authHeader = "Basic " + encoded;
	}

	@Override
	protected InputStream callRaw(String endpoint, byte[] data)
			throws IOException {
		String url = getUrl(endpoint);
		String auth = getAuthHeader();

		// A null body leaves the entity null, which makes makeCall send a GET instead of a POST.
		ByteArrayEntity entity = null;
		if (data != null) {
			String contentType = getContentType(endpoint);
			entity = new ByteArrayEntity(data);
			entity.setContentType(contentType);
		}
		return makeCall(url, auth, entity);
	}

	@Override
	protected InputStream callRaw(String endpoint, String contentType,
			File file) throws IOException {
		String url = getUrl(endpoint);
		String auth = getAuthHeader();
		// A FileEntity is never null here, so file uploads always go out as POST.
		return makeCall(url, auth, new FileEntity(file, contentType));
	}

	@Override
	public HttpCallResponse callHttp(String endpoint, String method,
			String path, byte[] data, Map<String, String> httpHeaders)
			throws IOException {

		synchronized (this) {
			checkRunning();
		}

		// Build the url
		if (!path.startsWith("/")) {
			path = "/" + path;
		}

		// Example: endpoint "forms" with path "list" gives baseUrl + "endpoints/forms/list", since
		// the path gained its leading slash above.
		String url = getUrl("endpoints") + "/" + endpoint + path;

		long t = System.currentTimeMillis();

		HttpClient client = makeClient();

		HttpRequestBase request;
		// Method names match case-sensitively in lower case, so "GET" or any other value throws
		// IllegalArgumentException.
		if (method.equals("get")) {
			request = new HttpGet(url);
		} else if (method.equals("post")) {
			request = new HttpPost(url);
		} else if (method.equals("put")) {
			request = new HttpPut(url);
		} else if (method.equals("head")) {
			request = new HttpHead(url);
		} else if (method.equals("delete")) {
			request = new HttpDelete(url);
		} else {
			throw new IllegalArgumentException(method + " is not supported");
		}

		for (Map.Entry<String, String> h : httpHeaders.entrySet()) {
			request.setHeader(h.getKey(), h.getValue());
		}

		// These are set after the caller's headers, so they replace a caller-supplied User-Agent,
		// and a caller-supplied Authorization whenever credentials are set.
		request.setHeader("User-Agent", getUserAgent());
		if (authHeader != null) {
			request.setHeader("Authorization", authHeader);
		}

		// Only POST and PUT requests can carry a body, so data passed with GET, HEAD or DELETE is
		// not sent; the content type is looked up under the exact key "Content-Type".
		if (data != null && request instanceof HttpEntityEnclosingRequestBase) {
			ByteArrayEntity entity = new ByteArrayEntity(data);
			entity.setContentType(httpHeaders.get("Content-Type"));
			((HttpEntityEnclosingRequestBase) request).setEntity(entity);
		}

		// Checked again right before sending, so a cancellation during request setup still stops
		// the call.
		checkRunning();

		HttpResponse response = client.execute(request);
		t = System.currentTimeMillis() - t;
		log.debug("HTTP response in " + t + "ms");

		// A HEAD request, or a status such as 204, has no body
		byte[] outData = response.getEntity() == null ? null : IOUtils.toByteArray(response.getEntity().getContent());
		// The body has already been read fully into memory, so shutting down the connection
		// manager here does not lose it.
		client.getConnectionManager().shutdown();

		// Case-insensitive keys let callers look up headers whatever casing the server used; a
		// repeated header keeps only its last value.
		Map<String, String> headers = new TreeMap<String, String>(
				String.CASE_INSENSITIVE_ORDER);
		for (Header h : response.getAllHeaders()) {
			headers.put(h.getName(), h.getValue());
		}

		return new HttpCallResponse(response.getStatusLine().getStatusCode(),
				outData, headers);
	}

	private String getUrl(String endpoint) {
		String url = baseUrl + endpoint;

		// Log uploads carry the device IMEI as a query parameter, with "UNKNOWN" when it cannot be
		// read.
		if (endpoint.equals("upload_log")) {
			String imei = DeviceData.getIMEI(context);
			if (imei == null) {
				imei = "UNKNOWN";
			}
			url += "?imei=" + imei;
		}
		return url;
	}

	private String getContentType(String endpoint) {
		if (endpoint.equals("upload_log")) {
			return "text/plain; charset=utf-8";
		} else {
			return "application/octet-stream";
		}
	}

	public String getAuthHeader() {
		return authHeader;
	}

	public String getUserAgent() {
		return DeviceData.getUserAgent(context);
	}

	/**
	 * Allows 15 s to connect and 30 s of socket inactivity before a read times out.
	 */
	private HttpClient makeClient() {
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 15000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		return new DefaultHttpClient(httpParameters);
	}

	private InputStream makeCall(String url, String authHeader,
			HttpEntity entity) throws IOException, SecurityException {

		synchronized (this) {
			checkRunning();
		}

		long t = System.currentTimeMillis();

		HttpClient client = makeClient();

		HttpRequestBase request;
		if (entity == null) {
			request = new HttpGet(url);
		} else {
			request = new HttpPost(url);
		}

		request.setHeader("User-Agent", getUserAgent());
		if (authHeader != null) {
			request.setHeader("Authorization", authHeader);
		}

		if (entity != null) {
			checkRunning();
			((HttpPost) request).setEntity(entity);
		}

		checkRunning();
		HttpResponse response = client.execute(request);

		int code = response.getStatusLine().getStatusCode();

		// Any status other than 200, including other 2xx codes, becomes an HttpException after the
		// body is discarded and the client shut down.
		if (code != HttpStatus.SC_OK) {
			EntityUtils.consumeQuietly(response.getEntity());
			client.getConnectionManager().shutdown();
			throw new HttpException(code, response.getStatusLine()
					.getReasonPhrase());
		}

		// On success the client stays open and the stream is returned unread for the caller to
		// consume; the logged time covers only getting as far as the response headers.
		InputStream in = response.getEntity().getContent();

		t = System.currentTimeMillis() - t;
		log.debug("HTTP response in " + t + "ms");

		return in;
	}

	private void checkRunning() throws IOException {
		if (!running) {
			throw new IOException("Request cancelled");
		}

	}

}
