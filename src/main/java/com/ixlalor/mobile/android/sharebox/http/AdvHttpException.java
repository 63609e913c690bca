package com.ixlalor.mobile.android.sharebox.http;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.IOException;

/**
 * A request that failed: either it could not be sent (the cause is the IOException) or the server
 * answered with a non-2xx status (no cause; the status and the answer's body are kept).
 */
public class AdvHttpException extends HttpRequest.HttpRequestException {

    private static final long serialVersionUID = 1L;

    private String requestMethod;

    private String requestUrl;

    private String requestBody;

    private int statusCode = -1;

    private String responseBody;

    public AdvHttpException(final Exception cause, final HttpRequest request) {
        super(toIOException(cause));
        if (cause instanceof AdvHttpException) {
            // checkAndRepeat wraps its own refusal once more: the answer was already read.
            statusCode = ((AdvHttpException) cause).statusCode;
            responseBody = ((AdvHttpException) cause).responseBody;
        } else if (cause == null && request != null) {
            try {
                statusCode = request.code();
                responseBody = request.body();
            } catch (HttpRequest.HttpRequestException e) {
                // The answer could not be read: only the status, if any, is known.
            }
        }
    }

    private static IOException toIOException(final Exception cause) {
        if (cause instanceof HttpRequest.HttpRequestException) {
            return ((HttpRequest.HttpRequestException) cause).getCause();
        }
        if (cause instanceof IOException || cause == null) {
            return (IOException) cause;
        }
        return new IOException(cause);
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(final String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(final String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(final String requestBody) {
        this.requestBody = requestBody;
    }

    /** The answer's HTTP status, or -1 when no answer came. */
    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    @Override
    public String getMessage() {
        return requestMethod + " " + requestUrl + " failed: "
                + (getCause() != null ? getCause().toString() : "HTTP " + statusCode + " " + responseBody);
    }
}
