package com.obvovan.websocket;

/**
 * A connection must be opened with connect before send is used; events reach the caller only
 * through the handler passed to setEventHandler.
 */
public interface WebSocket {
	/**
	 * Initialize a connection represented by this socket instance.
	 */
	public void connect() throws WebSocketException;

	/**
	 * Close the connection represented by this socket instance.
	 */
	public void close() throws WebSocketException;

	/**
	 * Check if the connection is currently open or not.
	 * 
	 * @return <code>true</code> if open, and <code>false</code> if closed.
	 */
	public boolean isConnected();

	/**
	 * Send a packet of data over an open Web Socket connection.
	 * 
	 * @param data
	 *            the string you want to send.
	 */
	public void send(String data) throws WebSocketException;

	/**
	 * Define a custom event handler.
	 */
	public void setEventHandler(WebSocketEventHandler eventHandler);
}
