package com.ixlalor.mobile.android.sharebox.websocket;

/**
 * One frame of the push channel: headers (version, type, subject) and a JSON body.
 */
public class WebSocketMessage {

    public enum WebSocketMessageType {
        CONTROL, EVENT
    }

    /** Nothing sends or reads control messages yet. */
    public enum WebSocketControlMessageType {
    }

    public int version;
    public WebSocketMessageType type;
    public String subject;
    public String message;
}
