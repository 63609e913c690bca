/*
 * Fetches the resource config with the requester's current headers and reads the JSON answer as a
 * Config.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.model.bean.Config;
import com.ixlalor.mobile.android.sharebox.operation.ReqJsonHttpOperation;

/**
 * Reads the signed-in account's Config; with new credentials it is the sign-in.
 */
public class GetConfigOperation extends ReqJsonHttpOperation {

    private static final long serialVersionUID = 1L;

    public GetConfigOperation() {
        super("config");
    }

    @Override
    protected Object onSuccessResponse(final HttpRequest httpRequest) {
        // The anonymous TypeToken subclass tells the transformer to produce a Config.
        return transformResponse(httpRequest, new TypeToken<Config>() {
        });
    }
}
