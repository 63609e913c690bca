package com.ixlalor.mobile.android.sharebox.websocket;

import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformer;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;

import java.util.HashMap;
import java.util.Map;

/**
 * Class helping to map a WS raw message to a {@link WebSocketMessage} and an event or control into a
 * message String.
 */
class WebSocketMessageMapper {
	/**
	 * A blank line separates headers from body, a single newline separates header lines, and a
	 * colon separates key from value.
	 */
	private static final String HEADERS_PART_DELIMITER = "\n\n";
	private static final String HEADER_LINE_DELIMITER = "\n";
	private static final String HEADER_KEY_VALUE_SEPARATOR = ":";

	/**
	 * WebSocket protocol version
	 */
	private static final int PROTOCOL_VERSION = 1;

	private enum HeaderField {
		VERSION, TYPE, SUBJECT
	}

	private JsonTransformer jsonTransformer = new JsonTransformer();

	/**
	 * "VERSION:1\nTYPE:EVENT\nSUBJECT:s\n\n{}" gives version 1, type EVENT, subject "s" and body
	 * "{}". Fields whose header is missing or invalid keep their default.
	 */
	public WebSocketMessage webSocketMessageForMessage(final String rawMessage) {
		// Split the message in two parts : first comes the headers, the body (seeked message) follows
		int splitter = rawMessage.indexOf(HEADERS_PART_DELIMITER);
		// Without a blank line the whole message is treated as headers and the body stays unset.
		if (splitter < 0) {
			splitter = rawMessage.length();
		}
		final String headersPart = rawMessage.substring(0, splitter);

		final WebSocketMessage webSocketMessage = new WebSocketMessage();
		for (Map.Entry<String, String> headerField : parseHeadersPart(headersPart).entrySet()) {
			try {
				// valueOf throws for unknown or differently cased keys. The catch logs and skips
				// that header, so one bad header does not stop the rest from being parsed.
				final HeaderField headerFieldEnum = HeaderField.valueOf(headerField.getKey());
				switch (headerFieldEnum) {
				case VERSION:
					webSocketMessage.version = Integer.parseInt(headerField.getValue());
					break;
				case TYPE:
					webSocketMessage.type = WebSocketMessage.WebSocketMessageType.valueOf(headerField.getValue());
					break;
				case SUBJECT:
					webSocketMessage.subject = headerField.getValue();
					break;
				}
			} catch (Exception e) {
				ShareBoxLogger.e(this, "Error while parsing header " + headerField.getKey() + ":" + headerField.getValue());
			}
		}

		// Fill body
		if (splitter < rawMessage.length()) {
			// When the message ends exactly with the delimiter, the body is an empty string rather
			// than unset.
			webSocketMessage.message = rawMessage.substring(splitter + HEADERS_PART_DELIMITER.length());
		}

		return webSocketMessage;
	}

	/**
	 * Returns the String message to send to the server for this event
	 * 
	 * @param eventName Event name
	 * @param message Object serialized as the message body, may be null
	 * @return Event message
	 */
	public String messageForEvent(final String eventName, final Object message) {
		try {
			// A null body gives a headers-only message with no blank line.
			final String msg = (message != null ? jsonTransformer.transform(message) : null);
			return buildMessage(WebSocketMessage.WebSocketMessageType.EVENT, eventName, msg);
		} catch (JsonTransformerException e) {
			ShareBoxLogger.e(this, "Error while building WS message for event " + eventName + " and DTX " + message.getClass());
			return null;
		}
	}
	
	/**
	 * Returns the String message to send to the server for this control
	 * 
	 * @param control Control type
	 * @param message Object serialized as the message body, may be null
	 * @return Control message
	 */
	public String messageControl(final WebSocketMessage.WebSocketControlMessageType control, final Object message) {
		try {
			final String msg = (message != null ? jsonTransformer.transform(message) : null);
			return buildMessage(WebSocketMessage.WebSocketMessageType.CONTROL, control.toString(), msg);
		} catch (JsonTransformerException e) {
			ShareBoxLogger.e(this, "Error while building WS message for control " + control + " and object " + (message != null ? message.getClass() : "null"));
			return null;
		}
	}	

	/**
	 * Build a WebSocket message starting from its type and subject
	 * 
	 * @param messageType Type of message to send
	 * @param subject Subject of the message to send
	 * @param message Body to send, may be null
	 * @return WebSocket message to use for sending
	 */
	private String buildMessage(WebSocketMessage.WebSocketMessageType messageType, String subject, String message) {
		final StringBuilder builder = new StringBuilder();
		// For EVENT "s" with body "{}" this builds "VERSION:1\nTYPE:EVENT\nSUBJECT:s\n\n{}", the
		// format webSocketMessageForMessage reads.
		builder.append(HeaderField.VERSION.toString()).append(HEADER_KEY_VALUE_SEPARATOR).append(PROTOCOL_VERSION);
		builder.append(HEADER_LINE_DELIMITER);
		builder.append(HeaderField.TYPE.toString()).append(HEADER_KEY_VALUE_SEPARATOR).append(messageType.toString());
		builder.append(HEADER_LINE_DELIMITER);
		builder.append(HeaderField.SUBJECT.toString()).append(HEADER_KEY_VALUE_SEPARATOR).append(subject);

		if (message != null) {
			builder.append(HEADERS_PART_DELIMITER);
			builder.append(message);
		}
		return builder.toString();
	}

	private Map<String, String> parseHeadersPart(String headersPart) {
		final String headersLines[] = headersPart.split(HEADER_LINE_DELIMITER);
		final Map<String, String> headers = new HashMap<>(headersLines.length);
		for (String headerLine : headersLines) {
			final String[] headerVariable = headerLine.split(HEADER_KEY_VALUE_SEPARATOR);
			// Lines with no colon, or with more than one, are dropped, so a value containing ':'
			// is lost. With duplicate keys the last one wins.
			if (headerVariable.length == 2) {
				headers.put(headerVariable[0], headerVariable[1]);
			}
		}
		return headers;
	}

}
