/*
 * Checked exception for WebSocket operations, with no members beyond its serial version.
 */
package com.obvovan.websocket;

/**
 * Thrown by a WebSocket when connecting, closing or sending fails.
 */
public class WebSocketException extends Exception {
	private static final long serialVersionUID = 1L;
}
