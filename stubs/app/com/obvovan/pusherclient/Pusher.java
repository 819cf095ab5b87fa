/*
 * Stand-in for the Pusher client com.obvovan.pusherclient.Pusher, which reaches a Pusher service
 * over a web socket. This one is an in-process relay: connect() hands out a socket id, and a
 * channel carries events between the Pusher objects of this process (with the same app key) that
 * are subscribed to it. An event sent on a channel reaches every other connection on the channel,
 * not the sender's, as {"event": NAME, "channel": CHANNEL, "data": STRING}, data being the sent
 * JSON as a string. Private and presence channels need the authentication data that the app's
 * server hands out ({"auth": "KEY:SIGNATURE"}); without it the channel carries no events. The
 * callbacks of each Pusher object run in order on its own thread, as a socket reader thread would
 * run them.
 */
package com.obvovan.pusherclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class Pusher {

    private static final Object LOCK = new Object();

    /** Subscribed channels of all connections, by app key and channel name. */
    private static final Map<String, List<Channel>> subscribers = new HashMap<String, List<Channel>>();

    private static final Random random = new Random();

    private final String appKey;
    private final ExecutorService callbacks;
    private PusherListener listener;
    /** Null while disconnected. */
    private String socketId;
    private final List<Channel> channels = new ArrayList<Channel>();

    public Pusher(String appKey) {
        this.appKey = appKey;
        callbacks = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "Pusher");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public void setPusherListener(PusherListener listener) {
        this.listener = listener;
    }

    public boolean isConnected() {
        synchronized (LOCK) {
            return socketId != null;
        }
    }

    public void connect() {
        final String id;
        synchronized (LOCK) {
            if (socketId != null) {
                return;
            }
            id = random.nextInt(1000000) + "." + random.nextInt(1000000);
            socketId = id;
        }
        callbacks.execute(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConnect(id);
                }
            }
        });
    }

    public void disconnect() {
        synchronized (LOCK) {
            if (socketId == null) {
                return;
            }
            socketId = null;
            for (Channel channel : channels) {
                subscribers.get(channel.key()).remove(channel);
            }
            channels.clear();
        }
        callbacks.execute(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDisconnect();
                }
            }
        });
    }

    /**
     * authData is the app server's answer to the authentication request for this connection's
     * socket id; it is needed for "private-" and "presence-" channels only. The channel is
     * returned even when the subscription fails, but then carries no events.
     */
    public Channel subscribe(String channelName, JSONObject authData) {
        Channel channel = new Channel(channelName);
        boolean isPrivate = channelName.startsWith("private-") || channelName.startsWith("presence-");
        String auth = authData == null ? "" : authData.optString("auth");
        synchronized (LOCK) {
            if (socketId == null || (isPrivate && auth.length() == 0)) {
                return channel;
            }
            List<Channel> list = subscribers.get(channel.key());
            if (list == null) {
                list = new ArrayList<Channel>();
                subscribers.put(channel.key(), list);
            }
            list.add(channel);
            channels.add(channel);
        }
        return channel;
    }

    /** Hands a message to the listeners bound to its event on channel, then to onMessage. */
    private void receive(final Channel channel, final String eventName, final String message) {
        callbacks.execute(new Runnable() {
            @Override
            public void run() {
                channel.deliver(eventName, message);
                if (listener != null) {
                    listener.onMessage(message);
                }
            }
        });
    }

    private static String event(String event, String channel, String data) {
        try {
            return new JSONObject().put("event", event).put("channel", channel).put("data", data).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public class Channel {
        private final String name;
        private final Map<String, List<ChannelListener>> bindings = new HashMap<String, List<ChannelListener>>();

        private Channel(String name) {
            this.name = name;
        }

        private String key() {
            return appKey + "/" + name;
        }

        private Pusher owner() {
            return Pusher.this;
        }

        public void bind(String eventName, ChannelListener listener) {
            synchronized (bindings) {
                List<ChannelListener> list = bindings.get(eventName);
                if (list == null) {
                    list = new ArrayList<ChannelListener>();
                    bindings.put(eventName, list);
                }
                list.add(listener);
            }
        }

        /** Sends to the other connections on this channel; nothing goes out unless subscribed. */
        public void send(String eventName, JSONObject data) {
            String message = event(eventName, name, String.valueOf(data));
            synchronized (LOCK) {
                if (!channels.contains(this)) {
                    return;
                }
                for (Channel other : subscribers.get(key())) {
                    if (other.owner() != Pusher.this) {
                        other.owner().receive(other, eventName, message);
                    }
                }
            }
        }

        private void deliver(String eventName, String message) {
            List<ChannelListener> list;
            synchronized (bindings) {
                list = bindings.get(eventName);
                list = list == null ? new ArrayList<ChannelListener>() : new ArrayList<ChannelListener>(list);
            }
            for (ChannelListener listener : list) {
                listener.onMessage(message);
            }
        }
    }
}
