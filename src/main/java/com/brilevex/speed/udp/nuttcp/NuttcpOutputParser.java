package com.brilevex.speed.udp.nuttcp;

import com.brilevex.speed.ScanException;
import com.brilevex.speed.udp.UdpSampleImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Reads the key=value lines nuttcp writes with -fparse. Per-second lines carry real_sec and
 * become samples; the final line carries real_seconds and fills the summary. Lines on stderr are
 * the tool's error messages.
 */
public class NuttcpOutputParser {

	/**
	 * Null file names throw, missing files are ignored, and any other error stops parsing while
	 * keeping what was already stored.
	 */
	public static void parse(String uniqueId, NuttcpResult testResult, String fileOut, String fileErr) throws FileNotFoundException, ScanException {
		if (fileErr == null || fileOut == null) {
			throw new ScanException("errFile or outFile are NULL");
		}
		try {
			Scanner scannerOut = new Scanner(new File(fileOut));
			try {
			long second = 0;
			while (scannerOut.hasNextLine()) {
				String line = scannerOut.nextLine();
				testResult.markEnd();
				Map<String, String> values = parseKeyValues(line);
				String rate = values.get("rate_Mbps");
				String loss = values.get("data_loss");
				if (rate == null)
					continue;
				// Mbps are scaled to bits per second, e.g. "1.5" becomes 1500000.
				long bitsPerSecond = (long) (Double.parseDouble(rate) * 1000000);
				if (values.containsKey("real_seconds")) {
					testResult.summary.rawLine = line;
					testResult.summary.bitsPerSecond = bitsPerSecond;
					if (loss != null) {
						if (testResult.lossTime == null) {
							testResult.lossTime = System.currentTimeMillis();
						}
						testResult.summary.loss = Double.parseDouble(loss);
					}
				} else {
					long bytes = (long) (Double.parseDouble(values.get("megabytes")) * 1048576);
					// The file is read again at each poll: a second already stored is skipped.
					UdpSampleImpl sample = new UdpSampleImpl(line, ++second, bytes, bitsPerSecond, 0, 0,
							loss == null ? 0.0 : Double.parseDouble(loss), null, 0.0);
					if (!testResult.getSamples().contains(sample)) {
						testResult.addSample(sample);
					}
				}
			}
			} finally {
				scannerOut.close();
			}
			Scanner scannerErr = new Scanner(new File(fileErr));
			while (scannerErr.hasNextLine()) {
				String line = scannerErr.nextLine();
				if (line.trim().length() > 0) {
					testResult.message = line;
				}
			}
			scannerErr.close();
		} catch (FileNotFoundException e) {
			// Missing result files are ignored
		} catch (Throwable e) {
			// Parsing stops at the first unreadable line
		}
	}

	// Parses the space separated key=value pairs of a line
	private static Map<String, String> parseKeyValues(String line) {
		Map<String, String> result = new HashMap<String, String>();
		for (String str : line.trim().split("\\s+")) {
			String[] split = str.split("=");
			if (split.length == 2) {
				result.put(split[0], split[1]);
			}
		}
		return result;
	}
}
