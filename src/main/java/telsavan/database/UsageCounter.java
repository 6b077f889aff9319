/*
 * Accumulates a running long total through addTotal and reports a percentage derived from it, NaN
 * while the total is zero.
 */
package telsavan.database;

public class UsageCounter {

	private long total;
	
	protected long getTotal() {
		return total;
	}
	
	public double getPercentage() {
		return (getTotal() == 0 ? Double.NaN : (double)(100* total) / getTotal());
	}

	public void addTotal(long value) {
		total += value;
	}
	
	@Override
	public String toString() {
		return "Snooping in, heh ?";
	}
	
}
