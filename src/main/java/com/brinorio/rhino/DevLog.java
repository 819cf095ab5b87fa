/*
 * Keeps a bounded in-memory list of recent developer log messages in one lazily created shared
 * instance, and also forwards each message to the Logger. info and error record messages, the list
 * is trimmed as it grows, and read flags let a UI ask whether any error is still unseen.
 */
package com.brinorio.rhino;

import com.brinorio.log.Logger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A store of recent log messages, intended for developer consumption.
 * To keep things simple a single shared instance is used.
 */
public class DevLog {
    private static final Logger log = Logger.get("DevLog");

    /**
     * Falls back to the exception's simple class name when it has no message, so a bare
     * NullPointerException shows as "NullPointerException".
     */
    public static String getNicerException(Throwable ex) {
        return ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
    }

    public enum Severity { INFO, WARNING, ERROR }

    public static class Message {
        public boolean isRead() {
            return read;
        }

        public void setRead(boolean read) {
            this.read = read;
        }

        public void read() {
            setRead(true);
        }

        /**
         * New messages start unread, which is what lets hasUnreadErrors report them.
         */
        private boolean read = false;

        private String message;
        private Date timestamp;
        private Severity severity;
        private Throwable error;

        public Message(String message, Date timestamp, Severity severity) {
            this.message = message;
            this.timestamp = timestamp;
            this.severity = severity;
        }

        public Message(String message, Date timestamp, Severity severity, Throwable error) {
            this.message = message;
            this.timestamp = timestamp;
            this.severity = severity;
            this.error = error;
        }

        public Severity getSeverity() {
            return severity;
        }

        @Override
        public String toString() {
            // Starts with the time-only format of the timestamp; with a message it reads "time:
            // message", and any exception text follows on its own line.
            String s = defaultFormat.format(timestamp);
            if (message == null) {
                s += "\n" + getNicerException(error);
            } else {
                s += ": " + message;
                if (error != null) {
                    s += "\n" + getNicerException(error);
                }
            }
            return s;
        }
    }

    private static DateFormat defaultFormat = DateFormat.getTimeInstance();

    private static DevLog instance = null;

    public static DevLog getInstance() {
        if (instance == null) {
            instance = new DevLog();
        }
        return instance;
    }

    private DevLog() {
    }

    private  List<Message> messages = new ArrayList<Message>();

    public Message info(String message) {
        log.info(message);
        return addMessage(new Message(message, new Date(), Severity.INFO));
    }

    public Message error(String message, Exception ex) {
        log.error(message, ex);
        return addMessage(new Message(message, new Date(), Severity.ERROR, ex));
    }

    private Message addMessage(Message message) {
        messages.add(message);

        // Trim messages if there are too many
        if (messages.size() > 100) {
            List<Message> newMessages = new ArrayList<Message>();
            newMessages.addAll(getMessages(60));
            messages = newMessages;
        }

        return message;
    }

    public List<Message> getMessages(int nQty) {
        // Asking for more messages than are stored returns all of them; the copy detaches the
        // result from the internal list, which addMessage may replace.
        return  new ArrayList<Message>(messages.subList(Math.max(0, messages.size() - nQty), messages.size()));
    }

    public void clear() {
        messages.clear();
    }

    /**
     * Only unread ERROR messages count; unread INFO messages are ignored.
     */
    public boolean hasUnreadErrors() {
        for (Message message: messages) {
            if (!message.isRead() && message.getSeverity() == Severity.ERROR) {
                return true;
            }
        }
        return false;
    }

    public void markAllAsRead() {
        for (Message message: messages) {
            message.setRead(true);
        }
    }
}
