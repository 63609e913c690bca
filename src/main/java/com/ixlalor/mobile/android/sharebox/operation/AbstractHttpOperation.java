package com.ixlalor.mobile.android.sharebox.operation;

import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformer;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.CanceledOperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.service.ProgressHandler;

import java.io.Serializable;

/**
 * An operation that talks to the server at {@link #resourceUrl}. The OperationService hands it the
 * requester and the JSON transformer before it starts; {@link #start()} runs {@link #execute()}.
 */
public abstract class AbstractHttpOperation implements Operation, Serializable {

    private static final long serialVersionUID = 1L;

    protected String resourceUrl;

    protected transient AdvHttpRequester advHttpRequester;

    protected transient JsonTransformer beanJsonTransformer;

    private String tag;

    private int operationId;

    private volatile boolean aborted;

    protected AbstractHttpOperation(final String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    /**
     * Gives the operation what it sends and reads with; called by the OperationService.
     */
    public void init(final AdvHttpRequester advHttpRequester, final JsonTransformer beanJsonTransformer) {
        this.advHttpRequester = advHttpRequester;
        this.beanJsonTransformer = beanJsonTransformer;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public void setTag(final String tag) {
        this.tag = tag;
    }

    @Override
    public String getResourceUrl() {
        return resourceUrl;
    }

    @Override
    public void setOperationId(final int operationId) {
        this.operationId = operationId;
    }

    @Override
    public int getOperationId() {
        return operationId;
    }

    @Override
    public void abort() {
        aborted = true;
    }

    @Override
    public boolean isAborted() {
        return aborted;
    }

    /**
     * Progress is not reported unless a subclass keeps the handler.
     */
    @Override
    public void setProgressOperationHandler(final ProgressHandler progressHandler) {
    }

    @Override
    public Object start() throws OperationException {
        try {
            return execute();
        } catch (CanceledOperationException e) {
            throw e;
        } catch (Exception e) {
            throw new OperationException(e);
        }
    }

    /**
     * Does the request and returns its result (null when aborted).
     */
    public abstract Object execute() throws Exception;
}
