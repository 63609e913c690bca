/*
 * Passes enum-typed events from any thread to registered listeners on the main thread. post wraps
 * the type in an Event and dispatches it at once when already on the main looper, otherwise queues
 * the dispatch on a Handler bound to that looper.
 */
package com.ixlalor.mobile.android.sharebox.service;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-app events between screens and services. Listeners are called on the main thread, whatever
 * thread posts.
 */
public class EventBusService {

    public enum EventType {
        /** The transfers changed: lists showing them reload. */
        REFRESH,
        PREF_HIDE_SMALL_ALBUMS,
        PREF_HIDE_SMALL_PICS,
        PREF_HIDE_BYTYPE_PICS
    }

    public static class Event {
        public final EventType mEventType;

        public Event(EventType eventType) {
            mEventType = eventType;
        }
    }

    public interface EventBusListener {
        void onEvent(Event event);
    }

    /**
     * Copy-on-write lets a listener register or unregister during dispatch: the loop walks the
     * list as it was when dispatch began.
     */
    private final List<EventBusListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void register(EventBusListener listener) {
        listeners.add(listener);
    }

    public void unregister(EventBusListener listener) {
        listeners.remove(listener);
    }

    public void post(EventType eventType) {
        final Event event = new Event(eventType);
        // On the main thread listeners run before post returns; from other threads post returns at
        // once and they run later.
        if ( Looper.myLooper() == Looper.getMainLooper() ) {
            dispatch(event);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(event);
                }
            });
        }
    }

    private void dispatch(Event event) {
        for ( EventBusListener listener : listeners ) {
            listener.onEvent(event);
        }
    }
}
