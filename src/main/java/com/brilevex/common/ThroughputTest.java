/*
 * Contract for a repeatable throughput test that runs as an AsyncTask producing a
 * ThroughputResult, either on a given Executor or by default, and that can be reset or copied for
 * another run.
 */
package com.brilevex.common;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

public interface ThroughputTest extends Cloneable {
	public int getRetries();
	public long getDurationMs();
	public void setTimeout(long valInMs);
	public void setRetries(int len);
	public void setReason(CollectTrigger mode);
	public boolean isRunning();
	public AsyncTask<String, ?, ThroughputResult> executeOn(Executor exec, String...args);
	public AsyncTask<String, ?, ThroughputResult> executeTask(String...args);
	int getTestIndex();
	int getPriority();
	public String getUrl();
	String getName();
	int getSampleCount();
	void reset();
	ThroughputTest copy();
}
