/*
 * Runs one Request through RequestBuilder in the background, then reports the returned Bundle to
 * its Notifier on the UI thread. A nonzero "CODE" counts as success and is passed to ResultHandler
 * before the notifier is told.
 */
package telsavan.task;

import android.os.Bundle;

import com.brilevex.BaseAsyncTask;
import com.brilevex.common.BrilevexApplication;

import telsavan.tasks.Request;
import telsavan.tasks.RequestBuilder;
import telsavan.tasks.ResultHandler;

public class RequestTask extends BaseAsyncTask {

	private Request<?> request;
	protected BrilevexApplication application;
	/**
	 * Set by setListener only when the listener is a SuccessNotifier, which is what makes the cast
	 * in deliverResult hold.
	 */
	protected Boolean forwardResult = true;
	protected Notifier listener;

	@Override
	protected Object doInBackground(Object[] params) {
		return this.runRequest(params);
	}

	@Override
	protected void onPostExecute(Object result) {
		this.deliverResult((Bundle) result);
	}

	public RequestTask(BrilevexApplication application, Request<?> request) {
		this.request = request;
		this.application = application;
	}

	protected Bundle runRequest(Object... params) {
		super.doInBackground(params);
		return new RequestBuilder().execute(application, request);
	}

	protected void deliverResult(Bundle result) {
		super.onPostExecute(result);
		try {
			// Bundle.getInt returns 0 for a missing key, so a result without "CODE" is a failure;
			// a null result throws here and is swallowed, so no notifier hears of it.
			boolean success = result.getInt("CODE") != 0;
			if (listener != null) {
				if (!success) {
					listener.finish(result);
				} else {
					ResultHandler.handle(result, application);
					if (forwardResult)
						((SuccessNotifier) listener).onComplete(result);
					else
						listener.finish(result);
					
				}
			}
		} catch (Exception ex) {

		}
	} 
	
	public void setListener(Notifier listener) {
		forwardResult = listener instanceof SuccessNotifier;
		this.listener = listener;
	}
	
	/**
	 * After clearing, the request still runs, but its result reaches neither ResultHandler nor any
	 * notifier.
	 */
	public void clearListener() {
		this.listener = null;
	}
}
