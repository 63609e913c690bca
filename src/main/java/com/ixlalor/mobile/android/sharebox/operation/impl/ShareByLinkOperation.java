/*
 * Asks the server for a sharing link. The path is chosen by the ShareLinkType, the body is the
 * creation bean as JSON, and the answer is read as an ItemLink.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLink;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByLinkCreation;
import com.ixlalor.mobile.android.sharebox.operation.PutJsonHttpOperation;

import java.util.Locale;

/**
 * Asks the server for a link sharing items or albums; the answer is the link.
 */
public class ShareByLinkOperation extends PutJsonHttpOperation {

    private static final long serialVersionUID = 1L;

    /** What the link shares. */
    public enum ShareLinkType {
        ITEM, ALBUM
    }

    /**
     * Transient, so it is left out when the operation is serialized.
     */
    private final transient ShareByLinkCreation creation;

    public ShareByLinkOperation(final ShareByLinkCreation creation, final ShareLinkType type) {
        // Locale.ROOT keeps the lowercase path the same on every device locale; ITEM gives
        // share/link/item and ALBUM gives share/link/album.
        super("share/link/" + type.name().toLowerCase(Locale.ROOT));
        this.creation = creation;
    }

    @Override
    protected String jsonBody() {
        // The creation bean is serialized each time the body is asked for.
        return beanJsonTransformer.transform(creation);
    }

    @Override
    protected Object onSuccessResponse(final HttpRequest httpRequest) {
        return transformResponse(httpRequest, new TypeToken<ItemLink>() {
        });
    }
}
