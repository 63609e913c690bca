/*
 * Delivers the account's push-channel events. start connects the WebSocketService for every
 * EventType with this object as the callback, unless it is already connected.
 * onEventMessageReceived then picks a branch by the frame's type name. An account modification is
 * parsed on the calling thread and handed to each registered listener on the main looper. A share
 * import updates the ShareImportStateHolder straight away on the calling thread. Frames that fail
 * to parse are logged and dropped, and unknown types are ignored.
 */
package com.ixlalor.mobile.android.sharebox.websocket.events;

import android.os.Handler;
import android.os.Looper;

import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformer;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.websocket.WebSocketService;
import com.ixlalor.mobile.android.sharebox.websocket.events.bean.AccountModificationEvent;
import com.ixlalor.mobile.android.sharebox.websocket.events.bean.ShareImportEvent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Listens to the signed-in account's push channel: turns its EVENT frames into typed events and
 * hands them to the registered listeners on the main thread.
 */
public class EventsMonitorService implements WebSocketService.WebSocketCallback {

    public interface EventListener<E> {
        void onEventReceived(E event);
    }

    private final WebSocketService webSocketService;
    private final ShareImportStateHolder shareImportStateHolder;
    private final JsonTransformer jsonTransformer = new JsonTransformer();
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whatever thread the
     * socket delivers frames on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** A set, since a screen adds its listener on every resume. */
    private final Set<EventListener<AccountModificationEvent>> accountModificationListeners = new CopyOnWriteArraySet<>();

    public EventsMonitorService(WebSocketService webSocketService, ShareImportStateHolder shareImportStateHolder) {
        this.webSocketService = webSocketService;
        this.shareImportStateHolder = shareImportStateHolder;
    }

    /** Opens the channel, unless it is open already. */
    public void start() {
        if ( !webSocketService.isConnected() ) {
            // Asks for every EventType value, with this object receiving the frames.
            webSocketService.connect(EventType.values(), this);
        }
    }

    public void stop() {
        // Disconnects whether or not start opened the connection.
        webSocketService.disconnect();
    }

    public void addAccountModificationListener(EventListener<AccountModificationEvent> listener) {
        accountModificationListeners.add(listener);
    }

    public void removeAccountModificationListener(EventListener<AccountModificationEvent> listener) {
        accountModificationListeners.remove(listener);
    }

    @Override
    public void onEventMessageReceived(String eventType, String message) {
        try {
            // The comparison is made on the enum name. An unknown or null eventType matches
            // neither branch, since equals(null) is false, so the frame is silently ignored.
            if ( EventType.ACCOUNT_MODIFICATION.name().equals(eventType) ) {
                // Parsed before posting, so an unreadable body throws here and nothing reaches the
                // listeners.
                final AccountModificationEvent event = jsonTransformer.transform(message, AccountModificationEvent.class);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A CopyOnWriteArraySet iterates a snapshot, so a listener added or
                        // removed while this loop runs does not change the current pass.
                        for (EventListener<AccountModificationEvent> listener : accountModificationListeners) {
                            listener.onEventReceived(event);
                        }
                    }
                });
            } else if ( EventType.SHARE_IMPORT.name().equals(eventType) ) {
                final ShareImportEvent event = jsonTransformer.transform(message, ShareImportEvent.class);
                // Runs on the socket's delivery thread, not the main thread, and so does any
                // callback the holder runs from update.
                shareImportStateHolder.update(event.total, event.progress);
            }
        } catch (JsonTransformerException e) {
            // The frame is lost. No listener or holder update happens for it.
            ShareBoxLogger.e(this, "Unreadable event " + eventType, e);
        }
    }
}
