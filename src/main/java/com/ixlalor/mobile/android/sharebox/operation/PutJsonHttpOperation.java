/*
 * Sends the subclass's JSON body in an HTTP PUT to the resource URL and hands the response to
 * onSuccessResponse. The request comes from a builder given to the requester's checkAndRepeat, and
 * on failure the body is attached to the rethrown exception.
 */
package com.ixlalor.mobile.android.sharebox.operation;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpException;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;

public abstract class PutJsonHttpOperation  extends ReqJsonHttpOperation  {

	private static final long serialVersionUID = -1375417222385082466L;

	protected PutJsonHttpOperation(String url) {
		super(url);
	}

	@Override
	public Object execute() throws AdvHttpException {
		// Computed once, so every request the builder makes carries the same text, and that same
		// string is attached to any exception.
		final String jsonBody = jsonBody();
		final AdvHttpRequester.HttpRequestBuilder httpRequestBuilder = new AdvHttpRequester.HttpRequestBuilder() {
			@Override
			public HttpRequest build() {
				HttpRequest lHttpRequest = PutJsonHttpOperation.this.advHttpRequester.put(PutJsonHttpOperation.this.resourceUrl);
				lHttpRequest.header("Content-Encoding", "UTF-8");
				lHttpRequest.contentType(PutJsonHttpOperation.this.getContentType(), "UTF-8");
				if (jsonBody != null) {
					lHttpRequest.send(jsonBody);
				}
				return lHttpRequest;
			}

		};
		try {
			final HttpRequest httpRequest = this.advHttpRequester.checkAndRepeat(httpRequestBuilder);
			// An aborted operation returns null instead of parsing the response.
			if (this.isAborted()) {
				return null;
			}
			return this.onSuccessResponse(httpRequest);
		}  catch (AdvHttpException e) {
			e.setRequestBody(jsonBody);
			throw e;
		}
	}
}
