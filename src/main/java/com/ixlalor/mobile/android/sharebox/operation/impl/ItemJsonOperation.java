/*
 * Sends one JSON request on the account's items with the verb, path, body and result type its
 * caller gives. execute serializes the body once, the builder picks the verb and attaches that
 * text, and onSuccessResponse reads the answer only when a result type was given. An abort noticed
 * after the request returns skips the reading.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpException;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;
import com.ixlalor.mobile.android.sharebox.operation.ReqJsonHttpOperation;

/**
 * A request on the account's items: its HTTP method, its resource, an optional bean sent as JSON,
 * and the type its JSON answer is read as (null: the answer is not read).
 */
public class ItemJsonOperation extends ReqJsonHttpOperation {

    private static final long serialVersionUID = 1L;

    /**
     * Not transient, unlike body and resultType, so it is kept when the operation is serialized.
     */
    private final String method;
    private final transient Object body;
    private final transient TypeToken<?> resultType;

    public ItemJsonOperation(final String method, final String url, final Object body, final TypeToken<?> resultType) {
        super(url);
        this.method = method;
        this.body = body;
        this.resultType = resultType;
    }

    @Override
    protected String jsonBody() {
        // A null body gives no JSON, and then no content type or body is sent.
        return body == null ? null : beanJsonTransformer.transform(body);
    }

    @Override
    public Object execute() throws AdvHttpException {
        // Serialized once outside the builder, so every build of the request sends the same text.
        final String jsonBody = jsonBody();
        final HttpRequest httpRequest = advHttpRequester.checkAndRepeat(new AdvHttpRequester.HttpRequestBuilder() {
            @Override
            public HttpRequest build() {
                final HttpRequest request;
                // The verb match is exact and case-sensitive: any other value, such as post in
                // lower case, falls through to GET.
                if ( "POST".equals(method) ) {
                    request = advHttpRequester.post(resourceUrl);
                } else if ( "PUT".equals(method) ) {
                    request = advHttpRequester.put(resourceUrl);
                } else if ( "DELETE".equals(method) ) {
                    request = advHttpRequester.delete(resourceUrl);
                } else {
                    request = advHttpRequester.get(resourceUrl);
                }
                if ( jsonBody != null ) {
                    // The content type, with UTF-8, has to be set before send, which starts
                    // writing the body.
                    request.contentType(getContentType(), "UTF-8");
                    request.send(jsonBody);
                }
                return request;
            }
        });
        // An abort seen after the answer arrived skips parsing it; OperationService then reports
        // the operation as canceled.
        if ( isAborted() ) {
            return null;
        }
        return onSuccessResponse(httpRequest);
    }

    @Override
    protected Object onSuccessResponse(final HttpRequest httpRequest) {
        // A null result type gives null without reading the answer.
        return resultType == null ? null : transformResponse(httpRequest, resultType);
    }
}
