/*
 * Download test over FTP, built on the generic download task. It creates tasks from a parsed
 * configuration line, and for each worker index it makes a telsavan.ftp downloader that writes
 * into that index's output stream. The downloader's connect and read timeouts come from shared
 * preferences, defaulting to 2000 ms, rather than from the task's own timeouts.
 */
package com.brilevex.speed.scan;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.ThroughputTest;
import com.brilevex.speed.AbstractTransferTask;

import java.util.concurrent.CountDownLatch;

import proguard.annotation.Keep;

import telsavan.probe.ProbeType;

@Keep()
public class FtpDownloadTask extends GenericDownloadTask{
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copyDownloadTask();
	}

	@Override
	public ThroughputTest copy() {
		return copyDownloadTask();
	}

	@Override
	public SpeedTestTask copy2() {
		return copyDownloadTask();
	}

	@Keep
	public FtpDownloadTask(ScanMode kind, String label, BrilevexApplication application, String _targetDomain, int _port, boolean _connectionClose, int _maxAttempts, int _connectTimeout, int _readTimeout, long _size) {
		super(kind, label, application, _targetDomain, _port, _connectionClose, _maxAttempts, _connectTimeout, _readTimeout, _size, 1);
		
	}

	public FtpDownloadTask copyDownloadTask() {
		return new FtpDownloadTask(testType, name, application,
				controlServer, port, skipSyncCheck, priority, timeoutMs, graceMs, sizeBytes);
	}

	public static FtpDownloadTask create(BrilevexApplication application, ScanMode kind, String _domain, int _port, String[] _parts) {
		FtpDownloadTask ret = null;
		try
		{
			// The parts are read as follows: [1] label, [2] connection-close flag, [3] to [5]
			// seconds multiplied by 1000, and [6] size in MiB, so "0.5" gives 524288 bytes. A
			// parse error or a short array is swallowed, and null is returned.
			ret = new FtpDownloadTask(kind, _parts[1], application,
					_domain,
					_port,
					Boolean.parseBoolean(_parts[2]),
					1000*Integer.parseInt(_parts[3]), 
					1000*Integer.parseInt(_parts[4]), 
					1000*Integer.parseInt(_parts[5]), 
					(long)(1048576.0F*Float.parseFloat(_parts[6])));
		}
		catch (Throwable ex) {
		}
		return ret;
	}


	@Override
	protected AbstractTransferTask createTask(
			CountDownLatch _doneCount,
			CountDownLatch _stopCount, int _index, int _bufferSize) {
		return new telsavan.ftp.FtpDownloadTask(targetInfo, 
				output[_index], 
				_doneCount, 
				_stopCount, 
				application.getSharedPrefs().getInt("ftp_connect_to_ms", 2000),
				application.getSharedPrefs().getInt("ftp_read_to_ms", 2000));
	}





	public String getTestName() {
		return "ftp_download";
	}

	@Override
	protected int getLocationId() {
		return 35;
	}

	@Override
	protected int getSessionId() {
		return 36;
	}

	@Override
	public String getUrl() {
		return "ftp_download";
	}

	@Override
	protected ProbeType getNetworkType() {
		return ProbeType.FTP;
	}
}
