/*
 * An IOException that keeps the numeric status for getCode; the message reads, for example, "404
 * Not Found".
 */
package com.brinorio.remote;

import java.io.IOException;

/**
 * An HTTP response with a status other than success.
 */
public class HttpException extends IOException {
	private final int code;

	public HttpException(int code, String reason) {
		super(code + " " + reason);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
