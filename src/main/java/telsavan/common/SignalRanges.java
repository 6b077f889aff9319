/*
 * Turns raw radio readings into a fixed sign and range, and returns null wherever a reading is
 * missing, marked unknown or out of bounds. Every public getter first requires the signal argument
 * to equal 13, then passes its input through validate. Where two inputs are given, the first is
 * preferred and the second is only a fallback.
 */
package telsavan.common;

public class SignalRanges {
	
	/**
	 * Null comes back for a null value, for Integer.MAX_VALUE or MIN_VALUE+1 when noUnknown is
	 * set, for -1 or 99 when their flags are set, and for anything outside the inclusive range
	 * rangeStart..rangeEnd.
	 */
	public static Integer validate(Integer signalStrength, boolean noUnknown, boolean excludeMinusOne, boolean exclude99, int rangeStart, int rangeEnd) {
		if(signalStrength == null || (noUnknown && (signalStrength == Integer.MAX_VALUE || signalStrength == Integer.MIN_VALUE + 1)) || ( excludeMinusOne && signalStrength == -1 ) || ( exclude99 && signalStrength == 99 )) {
			return null;
		} else if(signalStrength < rangeStart || signalStrength > rangeEnd) {
			return null;
		} else {
            return signalStrength;
		} 
	}
	
	public static Integer getRsrp(Integer signal, Integer smallCellRsrp, Integer normalizedRsrpValue) {
		if(signal == null || signal != 13) {
			return null;
		}
        smallCellRsrp = normalizeRsrp(signal, smallCellRsrp);
        // A fallback value must lie in 1..98 and is then moved into -139..-42 by subtracting 140,
        // so 50 becomes -90.
        normalizedRsrpValue = validatePercent(normalizedRsrpValue);
        if(smallCellRsrp == null && normalizedRsrpValue == null) {
        	return null;
        }
        else return (smallCellRsrp != null) ? smallCellRsrp : (normalizedRsrpValue - 140);
	}
	
	public static Integer getSnr(Integer signal, Integer snr, Integer normalizedSnrValue) {
		if(signal == null || signal != 13) {
			return null;
		}
		snr = normalizeSnr(snr);
		normalizedSnrValue = normalizeSnr(normalizedSnrValue);
		if(snr == null && normalizedSnrValue == null) {
        	return null;
        }
		// Tenths are rounded to whole units: 125 becomes 12.5, which rounds to 13. The result must
		// then lie in -20..30.
		return validate(Math.round( ((float) ((snr != null) ? snr : normalizedSnrValue)) / 10), true, false, false, -20, 30);
	}
	
	public static Integer getRssi(Integer signal, Integer rssi, Integer normalizedRssiValue) {
		if(signal == null || signal != 13) {
			return null;
		}
		rssi = normalizeRssi(rssi);
		normalizedRssiValue = validateRange75(normalizedRssiValue);
		if(rssi == null && normalizedRssiValue == null) {
        	return null;
        }
		return (rssi != null) ? rssi : validate(normalizedRssiValue - 100, true, false, true, -100, -25);
	}
	
	private static Integer normalizeRssi(Integer signal) {
		// Non-negative inputs are read as offsets from -100, so 40 becomes -60, while negative
		// ones are kept as they are. Both must then fall in -100..-25.
		return (signal == null) ? null
		                        : ( (signal>=0) ? validate(signal-100, true, false, true, -100, -25) 
                                                : validate(signal, true, false, true, -100, -25) );
	}
	
	private static Integer normalizeSnr(Integer signal) {
		return validate(signal, true, false, false, -200, 300);
	}
	
	public static Integer getRsrq(Integer signal, Integer rsrq, String type) {
		if(signal == null || signal != 13 || rsrq == null) {
			return null;
		}
		// Positive readings are negated, so 10 becomes -10, and both sign conventions land in
		// -20..-3.
		return (rsrq >= 0) ? validate(-rsrq, true, true, false, -20, -3)
		                   : validate(rsrq, true, true, false, -20, -3);
	}
	
	private static Integer normalizeRsrp(Integer signal, Integer signalStrength) {
		if(signal == null || signal != 13 || signalStrength == null || signalStrength == 0) {
			return null;
		}
		return (signalStrength>0) ? validate(-signalStrength, true, true, false, -140, -44)
                		          : validate(signalStrength, true, true, false, -140, -44);
	}
	
	private static Integer validatePercent(Integer signalStrength) {
		return validate(signalStrength, true, false, true, 1, 98);
	}
	
	private static Integer validateRange75(Integer signalStrength) {
		return validate(signalStrength, true, false, true, 1, 75);
	}
	
	public static Integer getCqi(Integer signal, Integer signalStrength) {
		if(signal == null || signal != 13) {
			return null;
		}
		return validate(signalStrength, true, true, true, 0, 15);
	}
}
