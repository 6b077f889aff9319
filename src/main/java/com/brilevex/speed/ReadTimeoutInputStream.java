/*
 * Wraps a metered input stream so a download ends by time. The first read stamps firstReadTime,
 * and a read made more than timeoutMillis later returns -1 and marks the stream timed out; after
 * that, reads throw. Reads can be slowed while throttled, and one early byte-count sample is
 * taken.
 */
package com.brilevex.speed;

import java.io.IOException;
import java.io.InputStream;

import telsavan.input.MeteredInputStream;

/**
 * An input stream that automatically fails (via returning -1) after a certain
 * time has elapsed
 * 
 * 
 */
public class ReadTimeoutInputStream extends MeteredInputStream {
	/**
	 * Time of first read
	 */
	private long firstReadTime  = 0;
	/**
	 * Time stream was closed
	 */
	private long closeTime = 0;
	private boolean stopped = false;
	boolean timedOut = false;
	private long timeoutMillis;
	private boolean throttled = false;
	private boolean closed = false; 
	private boolean speedSampled = false;
	private int sampledValue = 0;
	private long readStartTime = 0;

	/**
	 * Create a new timed input stream
	 * 
	 * @param millis
	 *            the timeout
	 * @param in
	 *            the stream to read from
	 */
	public ReadTimeoutInputStream(long millis, InputStream in) {
		super(in);
		timeoutMillis = millis;
	}

	/**
	 * @return the sampledValue
	 */
	public int getSampledValue() {
		return sampledValue;
	}

	/**
	 * @return the closed
	 */
	public boolean isClosed() {
		return closed;
	}

	/**
	 * @return the closeTime
	 */
	public long getCloseTime() {
		return closeTime;
	}

	/**
	 * This starts at Long.MAX_VALUE, so the first sampleSpeed call sees a negative gap and only
	 * records the time; a sample needs a later read.
	 */
	private long lastCheckTime = Long.MAX_VALUE;

	private void sampleSpeed() {
		if(!speedSampled)
		{
			long now  = System.currentTimeMillis();
			// The sample is taken once, on the first read that comes more than 50 ms after the
			// previous one. For reads at 0, 30 and 90 ms, the third read samples and stores the
			// byte count as it was before that read.
			if( (now - lastCheckTime)>50)
			{
				sampledValue = getByteCount();
				speedSampled = true;
			}
			
			lastCheckTime = now;
		}
	}
	
	@Override
	public void close() throws IOException {
		// A closeTime of 0 marks an open stream, so repeated close calls keep the first close time
		// and close the wrapped stream only once.
		if (closeTime == 0) {
			closeTime = System.currentTimeMillis();
			closed = true;
			super.close();
		}
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		// An aborted stream reports end of stream, while a stream that has only timed out throws;
		// abort sets both flags, and this check comes first.
		if (stopped)
			return -1;
		if (timedOut) {
			throw new IOException("Read after end of file");
		}
		if (firstReadTime == 0) {
			firstReadTime = System.currentTimeMillis();
		}
		long now = System.currentTimeMillis();
		// The timeout is measured from the first read, not from construction. With 10000 ms, a
		// read 10001 ms after the first returns -1.
		if ((now - firstReadTime) > timeoutMillis) {
			timedOut = true;
			return -1;
		}
		if(throttled)
		{
			try {
				// This sleeps 250 ms times the requested length, capped at 4, so at most one
				// second per call; an interrupt is ignored.
				Thread.sleep(250 * Math.min(4, length));
			} catch (InterruptedException e) {
			}
		}
		if(readStartTime == 0)
		{
			readStartTime = System.currentTimeMillis();
		}
		sampleSpeed();
		return super.read(buffer, offset, length);
	}

	/**
	 * @return the firstReadTime
	 */
	public long getFirstReadTime() {
		return firstReadTime;
	}
	@Override
	public int read(byte[] buffer) throws IOException {
		if (stopped)
			return -1;
		if (timedOut) {
			throw new IOException("Read after end of file");
		}
		if (firstReadTime == 0) {
			firstReadTime = System.currentTimeMillis();
		}
		long now = System.currentTimeMillis();
		if ((now - firstReadTime) > timeoutMillis) {
			timedOut = true;
			return -1;
		}
		if(throttled)
		{
			try {
				Thread.sleep(250 * Math.min(4, buffer.length));
			} catch (InterruptedException e) {
			}
		}

		if(readStartTime == 0)
		{
			readStartTime = System.currentTimeMillis();
		}
		sampleSpeed();
		return super.read(buffer);
	}

	@Override
	public int read() throws IOException {
		if (stopped)
			return -1;
		if (timedOut) {
			throw new IOException("Read after end of file");
		}
		if (firstReadTime == 0) {
			firstReadTime = System.currentTimeMillis();
		}
		long now = System.currentTimeMillis();
		if ((now - firstReadTime) > timeoutMillis) {
			timedOut = true;
			return -1;
		}
		if(throttled)
		{
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
			}
		}

		if(readStartTime == 0)
		{
			readStartTime = System.currentTimeMillis();
		}
		sampleSpeed();
		return super.read();
	}

	public void abort(String reason) throws IOException {
		stopped = true;
		timedOut = true;
		if(!closed)
			close();
	}

	/**
	 * @param _throttled the throttled to set
	 */
	public void setThrottled(boolean _throttled) {
		throttled = _throttled;
	}

}
