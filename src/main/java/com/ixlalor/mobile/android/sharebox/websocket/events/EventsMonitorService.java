package com.ixlalor.mobile.android.sharebox.websocket.events;

import com.ixlalor.mobile.android.sharebox.websocket.events.bean.AccountModificationEvent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands the server's account events to the screens listening for them. A listener added twice is
 * kept once.
 */
public class EventsMonitorService {

    public interface EventListener<E> {
        void onEventReceived(E event);
    }

    private final Set<EventListener<AccountModificationEvent>> accountModificationListeners = new CopyOnWriteArraySet<EventListener<AccountModificationEvent>>();

    public void addAccountModificationListener(final EventListener<AccountModificationEvent> listener) {
        accountModificationListeners.add(listener);
    }

    public void removeAccountModificationListener(final EventListener<AccountModificationEvent> listener) {
        accountModificationListeners.remove(listener);
    }
}
