package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.operation.ReqJsonHttpOperation;

/**
 * Reads one of the gallery's lists from the server: albums, an album's items, the items by month.
 */
public class GetGalleryOperation<T> extends ReqJsonHttpOperation {

    private static final long serialVersionUID = 1L;

    private final transient TypeToken<T> type;

    public GetGalleryOperation(final String url, final TypeToken<T> type) {
        super(url);
        this.type = type;
    }

    @Override
    protected Object onSuccessResponse(final HttpRequest httpRequest) {
        return transformResponse(httpRequest, type);
    }
}
