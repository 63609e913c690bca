package com.ixlalor.mobile.android.sharebox.http;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.net.HttpURLConnection;

/**
 * Maps a failed request to what went wrong. The server's error answers are JSON objects whose
 * "errorCode" names an {@link ErrorCode}; otherwise the HTTP status decides.
 */
public final class ErrorCodeUtils {

    public enum ErrorCode {
        UNKNOWN,
        /** No answer: the server could not be reached. */
        NETWORK_ERROR,
        /** Wrong login or password. */
        BAD_CREDENTIALS,
        ITEM_NOT_EXISTS
    }

    private ErrorCodeUtils() {
    }

    /**
     * The error code of a failure: the first {@link AdvHttpException} in its cause chain decides.
     */
    public static ErrorCode getErrorCode(final Throwable failure) {
        Throwable t = failure;
        while (t != null && !(t instanceof AdvHttpException)) {
            t = t.getCause();
        }
        if (t == null) {
            return ErrorCode.UNKNOWN;
        }
        final AdvHttpException e = (AdvHttpException) t;
        if (e.getCause() != null) {
            return ErrorCode.NETWORK_ERROR;
        }
        final ErrorCode fromBody = fromBody(e.getResponseBody());
        if (fromBody != null) {
            return fromBody;
        }
        switch (e.getStatusCode()) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                return ErrorCode.BAD_CREDENTIALS;
            case HttpURLConnection.HTTP_NOT_FOUND:
                return ErrorCode.ITEM_NOT_EXISTS;
            default:
                return ErrorCode.UNKNOWN;
        }
    }

    private static ErrorCode fromBody(final String body) {
        if (body == null || body.isEmpty()) {
            return null;
        }
        try {
            final JsonElement json = JsonParser.parseString(body);
            if (json.isJsonObject() && json.getAsJsonObject().has("errorCode")) {
                return ErrorCode.valueOf(json.getAsJsonObject().get("errorCode").getAsString());
            }
        } catch (JsonSyntaxException | IllegalArgumentException | IllegalStateException | UnsupportedOperationException e) {
            // Not one of the server's error answers.
        }
        return null;
    }
}
