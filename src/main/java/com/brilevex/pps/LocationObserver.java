/*
 * Callbacks the manager uses for fixes, errors, recovery and disabled GPS.
 */
package com.brilevex.pps;

public interface LocationObserver
{
	void onFix(LocationFix f);

	void onError(String error);

	void onErrorCleared();

	void onGpsDisabled();
}
