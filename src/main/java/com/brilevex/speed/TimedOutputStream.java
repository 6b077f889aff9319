package com.brilevex.speed;

import java.io.IOException;
import java.io.OutputStream;

import telsavan.output.MeteredOutputStream;

/**
 * An output stream that records the time of its first write and of its
 * closing, and that can be aborted
 * 
 * 
 */
public class TimedOutputStream extends MeteredOutputStream {
	/**
	 * Time of first write
	 */
	private long firstWriteTime  = 0;
	/**
	 * Whether the time of the first write is recorded
	 */
	private boolean measuring = true;
	/**
	 * Time stream was closed
	 */
	private long closeTime = 0;
	private boolean aborted = false;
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

	private boolean closed = false; 

	/**
	 * Create a new timed output stream
	 * 
	 * @param out
	 *            the stream to write to
	 */
	public TimedOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void close() throws IOException {
	
			// Unguarded, so every call overwrites closeTime and closes the wrapped stream again.
			closeTime = System.currentTimeMillis();
			closed = true;
			super.close();
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		// After abort every write throws the unchecked TestAbortedException, which passes through
		// catch blocks for IOException.
		if(aborted)
		{
			throw new TestAbortedException();
		}
		// Recorded once, by the first write made while measuring is on. A value of 0 means no such
		// write yet.
		if (firstWriteTime == 0) {
			if(measuring)
				firstWriteTime = System.currentTimeMillis();
		}
		super.write(buffer, offset, count);
	}

	/**
	 * @return the firstWriteTime
	 */
	public long getFirstWriteTime() {
		return firstWriteTime;
	}
	@Override
	public void write(byte[] buffer) throws IOException {
		if(aborted)
		{
			throw new TestAbortedException();
		}
		if (firstWriteTime == 0) {
			if(measuring)
				firstWriteTime = System.currentTimeMillis();
		}
		super.write(buffer);
	}

	@Override
	public void write(int oneByte) throws IOException {
		if(aborted)
		{
			throw new TestAbortedException();
		}
		if (firstWriteTime == 0) {
			if(measuring)
				firstWriteTime = System.currentTimeMillis();
		}
		super.write(oneByte);
	}

	public void abort() throws IOException {
		aborted = true;
		// Closes only when the stream is not already closed, which keeps an earlier closeTime.
		if(!closed)
			close();
	}

	/**
	 * @param _measuring the measuring to set
	 */
	public void setMeasuring(boolean _measuring) {
		measuring = _measuring;
	}

}
