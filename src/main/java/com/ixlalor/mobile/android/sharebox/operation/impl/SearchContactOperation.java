/*
 * Requests the account's contacts, optionally filtered by a query, and reads the answer as a list
 * of SBContact.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import android.net.Uri;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.model.bean.SBContact;
import com.ixlalor.mobile.android.sharebox.operation.ReqJsonHttpOperation;

import java.util.List;

/**
 * The account's contacts matching a query (null: all of them).
 */
public class SearchContactOperation extends ReqJsonHttpOperation {

    private static final long serialVersionUID = 1L;

    public SearchContactOperation(final String query) {
        // A null query asks for plain contacts. Any other query is percent-encoded, e.g. a b gives
        // contacts?query=a%20b.
        super(query == null ? "contacts" : "contacts?query=" + Uri.encode(query));
    }

    @Override
    protected Object onSuccessResponse(final HttpRequest httpRequest) {
        return transformResponse(httpRequest, new TypeToken<List<SBContact>>() {
        });
    }
}
