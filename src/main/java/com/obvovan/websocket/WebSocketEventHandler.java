package com.obvovan.websocket;

/**
 * Receives the events of a WebSocket (see WebSocket.setEventHandler).
 */
public interface WebSocketEventHandler {
}
