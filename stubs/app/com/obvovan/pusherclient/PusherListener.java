/*
 * Stand-in for the Pusher client's com.obvovan.pusherclient.PusherListener (see Pusher here).
 * Called on the Pusher object's own callback thread.
 */
package com.obvovan.pusherclient;

public interface PusherListener {
    /** The connection is open; socketId is what private channel authentication signs. */
    void onConnect(String socketId);

    /** Every message that reaches this connection, in Pusher's JSON event form. */
    void onMessage(String message);

    void onDisconnect();
}
