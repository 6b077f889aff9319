/*
 * Fills a NepimTestResult from a tool's output files. The stdout file is opened only to read past
 * its first line. Each stderr line is then sorted into one of three kinds: CONTROL lines set the
 * message and errno, per-interval "sd=" lines become samples, and lines containing "avg" update
 * the summary's loss and rate. Missing files and any parse error are swallowed, so whatever was
 * filled in before the failure is kept.
 */
package com.brilevex.speed.udp.nepim;

import com.brilevex.speed.ScanException;
import com.brilevex.speed.udp.UdpSample;
import com.brilevex.speed.udp.UdpSampleImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class NepimResultParser {
	
	public static void parseFile(NepimTestResult testResult, String fileErr,
			String fileOut,boolean upload) throws FileNotFoundException, ScanException {
		// Null paths are rejected before any file is opened, and this is the only failure the
		// caller sees as a ScanException.
		if (fileErr == null || fileOut == null){
			throw new ScanException("errFile or outFile are NULL");
		}
		try {
			long t0 = -System.currentTimeMillis();
			Scanner scannerOut = new Scanner(new File(fileOut));
			if (scannerOut.hasNextLine()) {
				scannerOut.nextLine();
			}
			scannerOut.close();
			long t1 = t0 + System.currentTimeMillis();
			long tline = 0;
			long t2 = -System.currentTimeMillis();
			Scanner scannerErr = new Scanner(new File(fileErr));
			try {
			while (scannerErr.hasNextLine()) {
				tline++;
					String line = scannerErr.nextLine();
					// Called for every line, but only the first call records an end time.
					testResult.markEnd();
					if(line.startsWith("CONTROL")) {
						Map<String, String> parseKeyValues = parseKeyValues(line);
						String message = parseKeyValues.get("message");
						if(message != null) {
							testResult.message = message;
						}
						String errno = parseKeyValues.get("errno");
						if(errno != null) {
							testResult.errno = errno;
						}
					} else if(line.startsWith("sd=") && line.indexOf("avg")==-1 && line.indexOf("max")==-1 && line.indexOf("min")==-1) {
						UdpSample parseLine = parseSample(line,upload);
						// contains compares by timestamp, so a repeated interval is added once. A
						// null from a failed parse matches nothing and is then dropped by
						// addSample.
						if(!testResult.getSamples().contains(parseLine)) {
							testResult.addSample(parseLine);
						}
					} else if(line.indexOf("avg") != -1) {
						Map<String, String> parseKeyValues = parseKeyValues(line);
						testResult.summary.rawLine = line;
						String loss = parseKeyValues.get("loss");
						if(loss != null) {
							// Only the first summary line that carries loss stamps the wall-clock
							// time; later loss values update the summary but not this time.
							if(testResult.lossTime == null) {
								testResult.lossTime = System.currentTimeMillis();
							}
							testResult.summary.loss = Double.parseDouble(loss);
						}
						String rate = parseKeyValues.get(upload ? "kbps_out" : "kbps_in");
						if(rate != null) {
							// The summary's kbps value is scaled by 1000 and truncated, so "12.5"
							// becomes 12500.
							testResult.summary.bitsPerSecond = (long)(Double.parseDouble(rate)*1000);
						}

					}
			}
			} finally {
				scannerErr.close();
			}
			long t4 = t2 + System.currentTimeMillis();
		} catch (FileNotFoundException e){
			//Missing result files are ignored
		} catch (Throwable e) {
						//Do nothing on errors when it cannot parse the file.
		}
	
	}

	/**
	 * Builds a sample from one interval line. If any key it looks up is absent (except
	 * msmaxjitter), valueOf throws and the catch leaves the result null. The byte count, error
	 * count and extra value are always 0.
	 */
	private static UdpSample parseSample(String line, boolean upload) {
		UdpSample sample = null;
		if (line != null) {
			Map<String, String> keyValues = parseKeyValues(line);
			try {
			String jitter = keyValues.get("msmaxjitter");
			Long timestamp = Long.valueOf(keyValues.get("ts"));
			Double readRate = Double.valueOf(keyValues.get(upload ? "write_rate"
					: "read_rate"));
			Double writeRate = Double.valueOf(keyValues
					.get("write_rate"));
			Double rate = Double.valueOf(
					keyValues.get(upload ? "kbps_out" : "kbps_in"));
			Double loss = Double.valueOf(keyValues.get("loss"));
			Long bytes = null;
			// The rate is scaled by 1000 and truncated, so kbps_in=3.75 gives 3750.
			Long bandwidth = rate == null ? null : (long)(rate*1000);
			// The rate chosen by direction is truncated to an int, so 12.9 becomes 12.
			Integer rateInt = readRate == null ? null : readRate.intValue();
			sample = new UdpSampleImpl(line, timestamp, bytes==null ? 0 : bytes, 
					bandwidth == null ? 0 : bandwidth, rateInt == null ? 0 : rateInt, 0, loss, jitter == null ? null : Double.valueOf(jitter), 0.0);
		}catch (Throwable e){
			
		}
		}
		return sample;
	}

	// Parses the space separated key=value pairs that follow ": " in a line
	private static Map<String, String> parseKeyValues(String line) {
		// Without ": " the index is -1, so parsing starts at index 1 and keeps all but the first
		// character of the line.
		String values = line.substring(line.indexOf(": ") + 2);
		Map<String, String> result = new HashMap<String, String>();
		for (String str : values.split(" ")) {
			try {
				// Tokens that don't split into exactly two parts are skipped: "a=b=c" gives three
				// parts and "a=" gives one. If a key repeats, the later value wins.
				String[] split = str.split("=");
				if (split.length == 2) {
					result.put(split[0], split[1]);
				}
			} catch (Throwable e) {
				// Do nothing
			}
		}
		return result;
	}
}
