/*
 * Stand-in for the Pusher client's com.obvovan.pusherclient.ChannelListener (see Pusher here).
 * Called on the Pusher object's own callback thread.
 */
package com.obvovan.pusherclient;

public interface ChannelListener {
    /** One event bound on a channel, in Pusher's JSON event form. */
    void onMessage(String message);
}
