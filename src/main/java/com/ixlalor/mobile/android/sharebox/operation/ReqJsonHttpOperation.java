package com.ixlalor.mobile.android.sharebox.operation;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpException;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;

/**
 * An operation whose answer is JSON. By default it GETs {@link #resourceUrl}; subclasses for other
 * methods send {@link #jsonBody()} as {@link #getContentType()}. The answer goes to
 * {@link #onSuccessResponse(HttpRequest)}.
 */
public abstract class ReqJsonHttpOperation extends AbstractHttpOperation {

    private static final long serialVersionUID = 1L;

    protected ReqJsonHttpOperation(final String url) {
        super(url);
    }

    /**
     * The request's JSON body, or null for none.
     */
    protected String jsonBody() {
        return null;
    }

    protected String getContentType() {
        return "application/json";
    }

    @Override
    public Object execute() throws AdvHttpException {
        final HttpRequest httpRequest = advHttpRequester.checkAndRepeat(new AdvHttpRequester.HttpRequestBuilder() {
            @Override
            public HttpRequest build() {
                return advHttpRequester.get(resourceUrl);
            }
        });
        if (isAborted()) {
            return null;
        }
        return onSuccessResponse(httpRequest);
    }

    /**
     * Reads the result from a 2xx answer.
     */
    protected abstract Object onSuccessResponse(HttpRequest httpRequest);

    /**
     * The answer's body read as a bean.
     */
    protected <T> T transformResponse(final HttpRequest httpRequest, final TypeToken<T> type) {
        return beanJsonTransformer.transform(httpRequest.body(), type);
    }
}
