/*
 * Base AsyncTask whose background step does nothing and returns null unless a subclass overrides
 * it.
 */
package com.brilevex;

import android.os.AsyncTask;

public abstract class BaseAsyncTask<Params, Progress, Result> 
extends AsyncTask<Params, Progress, Result> {

	@Override
	protected Result doInBackground(Params... params) {
		return null;
	}
}
