/*
 * Sends the mail-sharing request built from the creation bean as JSON and reads nothing back.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByMailFileCreation;
import com.ixlalor.mobile.android.sharebox.operation.PutJsonHttpOperation;

/**
 * Shares items or albums by mail with the recipients; the server sends the mails.
 */
public class ShareByMailOperation extends PutJsonHttpOperation {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is left out when the operation is serialized.
     */
    private final transient ShareByMailFileCreation creation;

    public ShareByMailOperation(final ShareByMailFileCreation creation) {
        super("share/mail");
        this.creation = creation;
    }

    @Override
    protected String jsonBody() {
        // The whole creation bean becomes the request body.
        return beanJsonTransformer.transform(creation);
    }

    @Override
    protected Object onSuccessResponse(final HttpRequest httpRequest) {
        // Nothing is read from the answer, so the listener given to OperationService.shareByMail
        // always receives null.
        return null;
    }
}
