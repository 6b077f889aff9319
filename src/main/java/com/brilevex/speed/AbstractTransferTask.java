/*
 * Base class for a download worker that runs through an executor. call runs runTask, which runs
 * the subclass's execute. Then, whether execute returns or throws, runTask counts down the
 * caller's stop and done latches and sets finished.
 */
package com.brilevex.speed;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public abstract class AbstractTransferTask implements Callable<Void>{

	
	@Override
	public Void call() throws Exception {
		return runTask();
	}





	/**
	 * Whether this task has finished
	 */
	protected boolean finished = false;

	
	protected boolean cancelled = false;
	
	
	/**
	 * Destination server
	 */
	protected SpeedTestTarget request;

	protected TimedOutputStream output;
	
	
	protected long startTime;
	protected long endTime;
	/**
	 * Latch to notify the caller the task has done
	 */
	protected CountDownLatch doneLatch;
	
	
	protected CountDownLatch stopLatch;
	public Exception exception = null;
	
	
	public AbstractTransferTask(SpeedTestTarget _request, TimedOutputStream _output, CountDownLatch _doneLatch,CountDownLatch _stopLatch, int _timeoutMS) {
		request = _request;
		output = _output;
		doneLatch = _doneLatch;
		stopLatch = _stopLatch;
		timeoutMS = _timeoutMS;
	}
	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}
	protected int timeoutMS;
	public void prepare() throws Exception{}
	
	public Void runTask() throws ScanException {
		
		try {

			
			execute();
		}
		finally
		{
			// This runs in finally, so a worker that throws still releases anyone waiting on
			// either latch, and the caller is not left blocked on a failed worker.
			stopLatch.countDown();
			doneLatch.countDown();
			finished = true;
		}
		
		return null;
	}
	
	public void cleanup(){}
	
	protected abstract void execute() throws ScanException;
}
