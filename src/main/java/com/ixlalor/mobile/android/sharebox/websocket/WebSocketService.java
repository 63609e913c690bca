package com.ixlalor.mobile.android.sharebox.websocket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.codebutler.android_websockets.WebSocketClient;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.service.ProgressHandler;
import com.ixlalor.mobile.android.sharebox.service.Configuration;
import com.ixlalor.mobile.android.sharebox.ui.utils.ContextExtensionKt;
import com.ixlalor.mobile.android.sharebox.websocket.events.EventType;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps one WebSocket connection for one callback. It reconnects when the network comes back and
 * after abnormal closes, within the retry limit.
 */
public class WebSocketService implements WebSocketClient.Listener {

	private static final long INITIAL_BACKOFF = 1000;
	private static final int MAX_BACKOFF = 30000;
	/**
	 * retryConnection compares nbRetries against this. Past it, an abnormal close clears the
	 * connection instead of scheduling a retry.
	 */
	private static final long MAX_RETRIES = 10;

	private final Configuration configuration;
	private final AdvHttpRequester httpRequester;
	private final Context context;
	private final OperationService operationService;

	private WebSocketClient webSocketClient;
	private long retryBackoff = INITIAL_BACKOFF;
	private int nbRetries;

	private final WebSocketMessageMapper messageMapper;
	private Collection<EventType> eventTypes;
	private Timer backoffTimer;
	private WebSocketCallback callback;
	private Operation connectOperation;

	private boolean isOnline;
	private BroadcastReceiver connectivityChangeBroadcastReceiver;

	/**
	 * Service constructor
	 */
	public WebSocketService(Context appContext, Configuration configuration, AdvHttpRequester httpRequester, OperationService operationService) {
		this.context = appContext.getApplicationContext();
		this.configuration = configuration;
		this.httpRequester = httpRequester;
		this.operationService = operationService;

		this.messageMapper = new WebSocketMessageMapper();

		// Listen to the online/offline state
		connectivityChangeBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
					handleConnectivityChange();
				}
			}
		};
		appContext.registerReceiver(connectivityChangeBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	// region Public interface

	/**
	 * Connect the WS connector to the server. You need to register a callback to be able to receive events. Note that
	 * the registered event types will be sent to the server only during connection.
	 * 
	 * @param eventTypes Array of events types to be registered when connecting
	 * @param callback WebSocketCallback Instance of the callback to be called upon events
	 */
	public void connect(EventType[] eventTypes, WebSocketCallback callback) {
		// Only one callback at a time. A second connect is ignored until disconnect clears the
		// first one.
		if (this.callback != null) {
			ShareBoxLogger.e(this, "A WebSocket callback is already register. Only one callback at time for now");
			return;
		}

		this.eventTypes = Arrays.asList(eventTypes);
		this.callback = callback;
		// A new session always starts from the initial 1 s delay with no retries counted.
		retryBackoff = INITIAL_BACKOFF;
		nbRetries = 0;

		connect();
	}

	/**
	 * Disconnect the WS connector from the server
	 */
	public void disconnect() {
		clearConnection();
	}

	/**
	 * Check the connection status of the WebSocket client
	 * 
	 * @return True if a callback is registered, else false
	 */
	public boolean isConnected() {
		// Reflects only a registered callback, not socket state, so it stays true while a
		// reconnection is pending.
		return callback != null;
	}

	/**
	 * Send an event on the WebSocket to be dispatched to other registered users
	 * 
	 * @param eventName Name of the event to send to the server
	 * @param message Message to attach to the event to send. Must be a serializable DTO.
	 * @return True if the event has been queued.
	 */
	public boolean sendEvent(String eventName, Object message) {
		if (webSocketClient != null && webSocketClient.isConnected()) {
			String msg = messageMapper.messageForEvent(eventName, message);
			// A message that could not be built is not sent.
			if (msg == null) {
				return false;
			}

			webSocketClient.send(msg);
			return true;
		} else {
			ShareBoxLogger.w(this, "Can't send event message " + eventName + " : websocket client not connected");
		}
		return false;
	}

	// endregion Public interface

	// region Internal functions

	private void connect() {
		// Pre-connect checks

		// We must have a callback to be able to consume events
		if (callback == null) {
			ShareBoxLogger.w(this, "Abort WebSocket connection : no callback");
			return;
		}

		// No internet access
		if (!ContextExtensionKt.isOnline(context)) {
			ShareBoxLogger.w(this, "Abort WebSocket connection : no internet access");
			return;
		}

		// Every listener outcome clears connectOperation, so a new attempt is allowed once the
		// previous one has ended.
		if (connectOperation != null) {
			// The operation was already submitted, abort to prevent duplicated opened connection
			return;
		}

		// Submit the connection operation
		connectOperation = new WebSocketConnectionOperation();
		operationService.executeRestOperation(connectOperation, new BaseOperationResultListener<Object>() {
			@Override
			public void operationCanceled(Operation operation) {
				super.operationCanceled(operation);
				connectOperation = null;
			}

			@Override
			public void operationFailed(Operation operation, OperationException e) {
				super.operationFailed(operation, e);
				connectOperation = null;
			}

			@Override
			public void operationFinished(Operation operation, Object result) {
				super.operationFinished(operation, result);
				connectOperation = null;
			}
		});
	}

	/**
	 * Runs from the operation's start(). The callback is checked again because disconnect may have
	 * run after the operation was submitted.
	 */
	private void performConnect() {
		// We must have a callback to be able to consume events
		if (callback == null) {
			ShareBoxLogger.w(this, "Abort WebSocket connection : no callback");
			return;
		}

		final Map<String, String> httpHeaders = httpRequester.computeHeaders();
		final List<BasicNameValuePair> headers = new ArrayList<>(httpHeaders.size());
		for (Map.Entry<String, String> headerEntry : httpHeaders.entrySet()) {
			headers.add(new BasicNameValuePair(headerEntry.getKey(), headerEntry.getValue()));
		}

		// Event types are only sent in the URL query, so changing them requires a new connection.
		final URI uri = URI.create(buildUrl());
		webSocketClient = new WebSocketClient(uri, this, headers);
		webSocketClient.connect();
	}

	/**
	 * Clear any resource used by the current connection
	 */
	private void clearConnection() {
		// The callback is cleared first so that any onDisconnect or onError arriving afterwards
		// returns early instead of scheduling a retry.
		callback = null;
		eventTypes = null;

		if (backoffTimer != null) {
			backoffTimer.cancel();
			backoffTimer = null;
		}

		if (webSocketClient != null) {
			webSocketClient.disconnect();
			webSocketClient = null;
		}

		retryBackoff = INITIAL_BACKOFF;
		nbRetries = 0;
	}

	/**
	 * Retry connecting the WebSocket with exponential backoff
	 */
	private void retryConnection() {
		// A non-null timer means a retry is already pending.
		if (backoffTimer != null) {
			// A reconnection is already scheduled, abort
			return;
		}

		// No internet access
		if (!ContextExtensionKt.isOnline(context)) {
			ShareBoxLogger.w(this, "Abort WebSocket connection retry : no internet access");
			return;
		}

		if (nbRetries >= MAX_RETRIES) {
			ShareBoxLogger.w(this, "Abort WebSocket connection retry : max retries reached");
			clearConnection();
			return;
		}
		nbRetries++;

		backoffTimer = new Timer();
		backoffTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Timer runs this on its own thread. Clearing the field before connect lets a
				// later failure schedule another retry.
				backoffTimer = null;
				connect();
			}
		}, retryBackoff);

		// Exponential back off with max value
		retryBackoff = Math.min(2 * retryBackoff, MAX_BACKOFF);
	}

	private void handleConnectivityChange() {
		boolean wasOnline = isOnline;
		isOnline = ContextExtensionKt.isOnline(context);

		// Acts only on an offline-to-online transition. isOnline starts false, so the first
		// broadcast received while online counts as one.
		if (wasOnline || !isOnline) {
			return;
		}

		// We can connect if : we were offline, and we are now online
		if (callback != null) {
			// We have a callback, we want to connect
			if (webSocketClient == null || !webSocketClient.isConnected()) {
				// We are not connected

				// Cancel any backoff timer
				if (backoffTimer != null) {
					backoffTimer.cancel();
					backoffTimer = null;
				}

				// Earlier failures were caused by the missing network, so the backoff starts over.
				retryBackoff = INITIAL_BACKOFF;
				nbRetries = 0;
				connect();
			}
		}
	}

	/**
	 * Generate the URL to use for connecting the WebSocket
	 * 
	 * @return URL of the server WebSocket
	 */
	private String buildUrl() {
		final String uri = (configuration.ssl ? "wss://" : "ws://") + configuration.url + ":" + configuration.port + configuration.baseContextURI + "ws/messages";
		if (eventTypes == null || eventTypes.isEmpty()) {
			// No event to filter on
			return uri;
		}

		// Filter on relevant events
		return uri + "?events=" + TextUtils.join(",", eventTypes);

	}

	private void handleEventMessage(WebSocketMessage message) {
		ShareBoxLogger.d(this, "WebSocket event received : " + message.subject);

		if (callback != null) {
			callback.onEventMessageReceived(message.subject, message.message);
		}
	}

	private void handleControlMessage(WebSocketMessage message) {
	}

	// endregion Internal functions

	// region WebSocketClient.Listener implementation

	@Override
	public void onConnect() {
		// A successful connection restarts the backoff for later drops.
		ShareBoxLogger.i(this, "WebSocket client connected");

		// Reset the retry backoff
		retryBackoff = INITIAL_BACKOFF;
		nbRetries = 0;
	}

	/**
	 * Called when the app is notified of a new text message
	 */
	@Override
	public void onMessage(final String rawMessage) {
		final WebSocketMessage message = messageMapper.webSocketMessageForMessage(rawMessage);
		switch (message.type) {
		case CONTROL:
			handleControlMessage(message);
			break;
		case EVENT:
			handleEventMessage(message);
			break;
		default:
			ShareBoxLogger.w(this, "Unknown WebSocket message : " + message.type + "/" + message.subject);
		}
	}

	/**
	 * Called when the server send a binary message. Binary messages are not supported for now
	 */
	@Override
	public void onMessage(byte[] data) {
		ShareBoxLogger.w(this, "Binary WebSocket message not supported");
	}

	@Override
	public void onDisconnect(int code, String reason) {
		ShareBoxLogger.i(this, "WebSocket client disconnected : " + code + "/" + reason);
		// Dropping the client makes sendEvent refuse until a reconnection succeeds.
		webSocketClient = null;
		if (callback == null) {
			return;
		}

		// Code 1000 is treated as a deliberate close and tears everything down, including the
		// callback. Any other code goes through retryConnection.
		if (code != 1000) {
			// RFC 6455 close code for normal connection closure (1000)
			retryConnection();
		} else {
			// Disconnected on purpose
			disconnect();
		}
	}

	@Override
	public void onError(Exception error) {
		ShareBoxLogger.e(this, "WebSocket client failed with error", error);
		if (callback == null) {
			return;
		}

		// Errors that leave the client connected are only logged. The synthetic code -1 is not
		// 1000, so it takes the retry path.
		if (webSocketClient != null && !webSocketClient.isConnected()) {
			// The client is no longer connected after the error, handle it as a disconnection
			onDisconnect(-1, "Disconnected after error");
		}
	}

	// endregion WebSocketClient.Listener implementation

	// region Inner classes

	/**
	 * Callback to be called upon events detection
	 */
	public interface WebSocketCallback {
		/**
		 * Callback called upon event reception
		 * 
		 * @param eventType Type of event
		 * @param message JSON-serialized message received with the event
		 */
		public void onEventMessageReceived(String eventType, String message);
	}

	/**
	 * {@link Operation} implementation responsible to establish WebSocket channel
	 */
	public class WebSocketConnectionOperation implements Operation {
		private String tag;
		private int operationId;

		@Override
		public String getTag() {
			return tag;
		}

		@Override
		public void setTag(final String tag) {
			this.tag = tag;
		}

		@Override
		public String getResourceUrl() {
			// No resource URL for the WebSocket connection
			return null;
		}

		@Override
		public void setOperationId(int operationId) {
			this.operationId = operationId;
		}

		@Override
		public int getOperationId() {
			return operationId;
		}

		@Override
		public void abort() {
			// Nothing to do
		}

		/**
		 * abort() does nothing, so the operation always reports not aborted.
		 */
		@Override
		public boolean isAborted() {
			// WebSocket connection can't be canceled
			return false;
		}

		@Override
		public void setProgressOperationHandler(ProgressHandler progressHandler) {
			// Nothing to do here
		}

		/**
		 * The operation's result is always null. The connection outcome arrives through the
		 * WebSocketClient.Listener methods.
		 */
		@Override
		public Object start() {
			// Only this call is useful in the complete method flow
			performConnect();
			return null;
		}

	}

	// endregion Inner classes
}
