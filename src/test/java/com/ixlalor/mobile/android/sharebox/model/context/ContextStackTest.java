/*
 * Tests ContextStack in plain JUnit, with no Android runtime. It pushes folder and search
 * contexts, then walks back, checking what back, current, currentType and removeLast report.
 * folder builds an Item that carries only an id.
 */
package com.ixlalor.mobile.android.sharebox.model.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.context.ContextToken.ContextTokenType;

import org.junit.Test;

public class ContextStackTest {

    private static Item folder(int id) {
        final Item item = new Item();
        item.id = id;
        return item;
    }

    /** Back walks down folders and searches; reloading the place on top does not stack it twice. */
    @Test
    public void backWalksThePlacesVisited() {
        final ContextStack stack = new ContextStack();
        assertNull(stack.back());
        stack.pushItemContext(folder(1));
        stack.pushItemContext(folder(2));
        stack.pushSearchItemContext("s1", "cat");
        stack.pushItemContext(folder(3));
        // Pushing folder 3 twice leaves a single entry, so one back already reaches the search.
        stack.pushItemContext(folder(3));

        final ContextToken search = stack.back();
        assertEquals(ContextTokenType.SEARCH_ITEM, search.getType());
        assertEquals("cat", ((SearchInfo) search.getUserObject()).searchQuery);
        // back returns the new top and leaves it on the stack as current.
        assertSame(search, stack.current());

        final ContextToken two = stack.back();
        assertEquals(2, ((Item) two.getUserObject()).id.intValue());
        // After going back to folder 2, pushing folder 2 again adds no level, so the next back
        // gives folder 1.
        stack.pushItemContext(folder(2));
        assertEquals(folder(1), stack.back().getUserObject());
        // back on the last entry returns null but keeps it, since currentType still reports ITEM;
        // only removeLast empties the stack.
        assertNull(stack.back());
        assertEquals(ContextTokenType.ITEM, stack.currentType());
        stack.removeLast();
        assertNull(stack.currentType());
    }
}
