/*
 * Holds one scan session as stored in the ScanHistory table: start and end times in milliseconds,
 * reasons, venue values, place-type masks and per-technology counts, all set through the
 * constructor.
 */
package telsavan.scanhistory;

public class ScanRecord {

	public String caption;
	public String reasonStart;
    public String reasonEnd;
	public long start;
	public long end;

	public int countWifi;
	public int countGsm;
	public int countCdma;
	public int countLte;
    public int countWimax;

    public String fsqVenueStart;
    public String fsqVenueEnd;
    public int placetypeMaskStart;
    public int placetypeMaskEnd;

    public ScanRecord(String caption, long start, long end, String reasonStart, String reasonEnd, int countWifi,
                      int countGsm, int countCdma, int countLte, int countWimax, String fsqVenueStart, String fsqVenueEnd,
                      int placetypeMaskStart, int placetypeMaskEnd) {
		super();
		this.caption = caption;
        this.reasonStart = reasonStart;
        this.reasonEnd = reasonEnd;
		this.start = start;
		this.end = end;

		this.countWifi = countWifi;
		this.countGsm = countGsm;
		this.countCdma = countCdma;
		this.countLte = countLte;
        this.countWimax = countWimax;

        this.fsqVenueStart = fsqVenueStart;
        this.fsqVenueEnd = fsqVenueEnd;
        this.placetypeMaskStart = placetypeMaskStart;
        this.placetypeMaskEnd = placetypeMaskEnd;
	}

	/**
	 * Returns whole seconds between start and end, truncated, so 2500 ms gives 2. The result is
	 * negative when end precedes start.
	 */
	public int getDuration() {
		return ((int) ((end - start) / 1000));
	}

    @Override
    public String toString() {
        return "Snooping in, heh ?";
    }
}
