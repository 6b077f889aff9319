/*
 * Keeps its own pair of tallies, which hide the inherited private ones of the same names; its
 * percentages divide by a total that counts both pairs.
 */
package telsavan.database;

public class PairRatioCounter extends AbstractRatioCounter {

    private long first = 0;
    private long second = 0;

    @Override
    protected long getTotal() {
        // The inherited total already includes the parent's pair, so each added amount counts
        // once.
        return super.getTotal() + second + first;
    }

    public double getFirstPercent2() {
        return getTotal() == 0 ? Double.NaN : (double) (100 * first) / getTotal();
    }

    public double getSecondPercent2() {
        return getTotal() == 0 ? Double.NaN : (double) (100 * second) / getTotal();
    }

    public void addFirst2(long by) {
        first += by;
    }

    public void addSecond2(long by) {
        second += by;
    }

    @Override
    public String toString() {
        return "Snooping in, heh ?";
    }
}
