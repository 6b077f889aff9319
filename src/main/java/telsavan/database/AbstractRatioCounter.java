/*
 * Splits a usage count into two tallies and reports each tally as a percentage of a combined
 * total, returning NaN while that total is zero; subclasses widen the total by overriding
 * getTotal.
 */
package telsavan.database;

public abstract class AbstractRatioCounter extends UsageCounter {

    private long first = 0;
    private long second = 0;

    @Override
    protected long getTotal() {
        // The total is the parent count plus both tallies, so with a parent count of 0, first 3
        // and second 1 it is 4.
        return super.getTotal() + first + second;
    }

    public double getFirstPercent() {
        return getTotal() == 0 ? Double.NaN : (double) (100 * first) / getTotal();
    }

    public double getSecondPercent() {
        return getTotal() == 0 ? Double.NaN : (double) (100 * second) / getTotal();
    }

    public void addFirst(long by) {
        first += by;
    }

    public void addSecond(long by) {
        second += by;
    }

    @Override
    public String toString() {
        return "Snooping in, heh ?";
    }
}
