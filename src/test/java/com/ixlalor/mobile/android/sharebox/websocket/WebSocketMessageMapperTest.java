package com.ixlalor.mobile.android.sharebox.websocket;

import static org.junit.Assert.assertEquals;

import com.ixlalor.mobile.android.sharebox.websocket.events.bean.AccountModificationEvent;

import org.junit.Test;

public class WebSocketMessageMapperTest {

    /** An event with a body makes a frame that reads back as the same type, subject and JSON body. */
    @Test
    public void anEventWithABodyReadsBack() {
        final WebSocketMessageMapper mapper = new WebSocketMessageMapper();
        final AccountModificationEvent event = new AccountModificationEvent();
        event.id = 7;
        final WebSocketMessage message = mapper.webSocketMessageForMessage(mapper.messageForEvent("ACCOUNT_MODIFICATION", event));
        assertEquals(WebSocketMessage.WebSocketMessageType.EVENT, message.type);
        assertEquals("ACCOUNT_MODIFICATION", message.subject);
        assertEquals("{\"id\":7}", message.message);
    }
}
