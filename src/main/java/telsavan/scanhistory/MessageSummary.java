package telsavan.scanhistory;

/**
 * Totals over the background trips of the ScanHistory table, filled by ScanHistoryDb.getSummary.
 * start is the first trip's start and end the last trip's end; reportTime and updateTime are the
 * last trip's end and start.
 */
public class MessageSummary {

	public int count;
	public int countGsm;
	public int countCdma;
	public int countWimax;
	public int countLte;
	public int countWifi;

	/**
	 * Summed trip time in seconds.
	 */
	public int duration;
	public long start;
	public long end;
	public long maxStart;
	public long maxEnd;
	public long reportTime;
	public long updateTime;

	public int getDuration() {
		return duration;
	}

	/**
	 * count is the number of trips.
	 */
	public int getTripCount() {
		return count;
	}
}
