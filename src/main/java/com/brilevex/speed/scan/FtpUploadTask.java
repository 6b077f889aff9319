/*
 * Upload test over FTP, built on the generic upload task. It creates tasks from a parsed
 * configuration line, and for each worker index it makes a telsavan.ftp uploader that reads from
 * that index's input stream. Unlike the download side, the uploader gets the task's timeoutMs and
 * the buffer size rather than values from preferences.
 */
package com.brilevex.speed.scan;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.ThroughputTest;
import com.brilevex.speed.AbstractUploadTask;

import java.util.concurrent.CountDownLatch;

import proguard.annotation.Keep;

import telsavan.probe.ProbeType;

@Keep()
public class FtpUploadTask extends GenericUploadTask{
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copyUploadTask();
	}

	@Override
	public ThroughputTest copy() {
		return copyUploadTask();
	}

	@Override
	public SpeedTestTask copy2() {
		return copyUploadTask();
	}

	@Keep
	public FtpUploadTask(ScanMode kind, String label, BrilevexApplication application, String _targetDomain, int _port, boolean _connectionClose, int _maxAttempts, int _connectTimeout, int _readTimeout, int _size) {
		super(kind, label, application, _targetDomain, _port, _connectionClose, _maxAttempts, _connectTimeout, _readTimeout, _size, 1);
	}

	public FtpUploadTask copyUploadTask() {
		return new FtpUploadTask(testType, name, application,
				controlServer, port, skipSyncCheck, priority, timeoutMs, graceMs, sizeBytes);
	}

	public static FtpUploadTask create(BrilevexApplication application, ScanMode kind, String _domain, int _port, String[] _parts) {
		FtpUploadTask ret = null;
		try
		{
			// The parts follow the same layout as the download parser, but the size is cast to
			// int, so "1.5" gives 1572864 bytes. Any parse failure returns null.
			ret = new FtpUploadTask(kind, _parts[1], application,
					_domain,
					_port,
					Boolean.parseBoolean(_parts[2]),
					1000*Integer.parseInt(_parts[3]), 
					1000*Integer.parseInt(_parts[4]), 
					1000*Integer.parseInt(_parts[5]), 
					(int)(1048576.0F*Float.parseFloat(_parts[6])));
		}
		catch (Throwable ex) {
		}
		return ret;
	}


	



	@Override
	protected AbstractUploadTask createTask(
			CountDownLatch _doneCount, CountDownLatch _stopCount,
			int _index, int _bufferSize, long _size) {
		// Passes the read timeout and the per-call _size to the uploader.
		return new telsavan.ftp.FtpUploadTask(targetInfo, 
				input[_index], 
				_doneCount, _stopCount, 
				timeoutMs,
				_bufferSize,
				_size);
	}

	public String getTestName() {
		return "ftp_upload";
	}

	@Override
	protected int getLocationId() {
		return 37;
	}

	@Override
	protected int getSessionId() {
		return 38;
	}

	@Override
	public String getUrl() {
		return "ftp_upload";
	}

	@Override
	protected ProbeType getNetworkType() {
		return ProbeType.FTP;
	}
}
