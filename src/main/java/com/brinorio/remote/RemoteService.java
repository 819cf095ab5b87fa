package com.brinorio.remote;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/***
 * Encapsulates a remote service
 */
public abstract class RemoteService {

	/***
	 * Result from an HTTP call made using STF
	 */
	public static class HttpCallResponse {
		
		private int status;
		private byte[] payload;
		private  Map<String,String> headers;
		
		public HttpCallResponse(int status, byte[] payload, Map<String, String> headers) {
			this.status = status;
			this.payload = payload;
			this.headers = headers;
		}

		/***
		 * HTTP status code (200,404 etc)
		 */
		public int getStatus() {
			return status;
		}

		/***
		 * HTTP headers returned by the request
		 */
		public Map<String,String> getHeaders() {
			return headers;
		}

		/***
		 * Content from the HTTP response
		 */
		public byte[] getPayload() {
			return payload;
		}
		
		/***
		 * Was this a succesful HTTP call
		 * @return true, if HTTP response status code was >= 200 and < 300
		 */
		public boolean isSuccess() {
			return status >= 200 && status < 300;
		}
	}
	
	/**
	 * Wraps the method number and optional payload in a Request envelope. When data is null the
	 * serialized request field is left unset rather than set to empty bytes.
	 */
	protected byte[] createRequest(int method, MessageLite data) {
		Message.Request.Builder builder = Message.Request.newBuilder();
		builder.setMethod(method);
		if (data != null) {
			builder.setSerializedRequest(data.toByteString());
		}
		return builder.build().toByteArray();
	}

	/***
	 * Make a call using a normal HTTP request
	 * @param endpoint - the endpoint to call
	 * @param method - the HTTP method (i.e. GET,POST,PUT)
	 * @param path - path to send the request to
	 * @param payload - optional request body, may be null
	 * @param headers - any headers to add to the request
	 * @return the response, or null if not supported
	 */
	public HttpCallResponse callHttp(String endpoint, String method, String path, byte[] payload, Map<String,String> headers) throws IOException {
		// Plain HTTP is not supported here, so callers must handle a null response unless a
		// subclass overrides this.
		return null;
	}
	
	/**
	 * Sends the envelope to the "rpc" path. An error in the Response becomes a RemoteException.
	 * Otherwise the payload is returned still serialized, for the caller to parse into the
	 * matching response type.
	 */
	public ByteString call(Message.Request.Type method, MessageLite data) throws IOException, RemoteException {
		byte[] request = createRequest(method.getNumber(), data);
		InputStream result = callRaw("rpc", request);
		Message.Response response;
		try {
			response = Message.Response.parseFrom(result);
		} finally {
			result.close();
		}
		if (response.hasError()) {
			throw new RemoteException(response.getError());
		}
		return response.getSerializedResponse();
	}
	
	protected abstract InputStream callRaw(String path, byte[] postBody) throws IOException;
	protected abstract InputStream callRaw(String path, String contentType, File file) throws IOException;

	public void uploadAttachment(UUID uuid, File localFile, String contentType) throws IOException {
		// The uuid is put into the query string through its string form.
		callRaw("upload_attachment?id=" + uuid, contentType, localFile).close();
	}
	
	/***
	 * Download an attachment from the "cloud"
	 * @param uuid unique id for the attachment
	 * @return the InputStream containing the requested data
	 * @throws IOException
	 */
	public InputStream downloadAttachment(UUID uuid) throws IOException {
		// A null post body is passed, so the callRaw implementation decides how a bodiless request
		// is sent.
		return callRaw("attachment/" + uuid, null);
	}
}
