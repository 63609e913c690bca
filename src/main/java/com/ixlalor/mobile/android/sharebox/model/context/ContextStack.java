package com.ixlalor.mobile.android.sharebox.model.context;

import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.context.ContextToken.ContextTokenType;

import java.util.ArrayList;
import java.util.List;

/**
 * The back stack of the places a screen walked through: folders, searches, albums and months. The
 * top is the place shown. Pushing the place already on top leaves the stack as it is, so a reload
 * of the current place does not stack it twice.
 */
public class ContextStack {

    private final List<ContextToken> tokens = new ArrayList<>();

    public synchronized void push(final ContextTokenType type, final Object userObject) {
        final ContextToken token = new ContextToken(type, userObject);
        if (!token.sameAs(current())) {
            tokens.add(token);
        }
    }

    public void pushItemContext(final Item item) {
        push(ContextTokenType.ITEM, item);
    }

    public void pushQuickSearchItemContext(final Item item) {
        push(ContextTokenType.QUICK_SEARCH_ITEM, item);
    }

    public void pushSearchItemContext(final String searchId, final String query) {
        push(ContextTokenType.SEARCH_ITEM, new SearchInfo(searchId, query));
    }

    public synchronized ContextToken current() {
        return tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
    }

    public synchronized ContextTokenType currentType() {
        final ContextToken current = current();
        return current == null ? null : current.getType();
    }

    public synchronized boolean isEmpty() {
        return tokens.isEmpty();
    }

    /**
     * Pops the top and returns it, or null when the stack is empty.
     */
    public synchronized ContextToken removeLast() {
        return tokens.isEmpty() ? null : tokens.remove(tokens.size() - 1);
    }

    /**
     * Leaves the current place: pops it and returns the place below, which stays on the stack. With
     * no place below, nothing changes and null is returned.
     */
    public synchronized ContextToken back() {
        if (tokens.size() < 2) {
            return null;
        }
        tokens.remove(tokens.size() - 1);
        return current();
    }

    public synchronized void clear() {
        tokens.clear();
    }
}
