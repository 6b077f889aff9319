/*
 * Adds three private tallies of its own beside the inherited pair and reports each one against a
 * total that also holds the parent's tallies and the base count.
 */
package telsavan.database;

public class ThreeWayRatioCounter extends AbstractRatioCounter {

    private long first = 0;
    private long second = 0;
    private long third = 0;

    @Override
    protected long getTotal() {
        // With a parent total of 2 and own counts of 1, 1 and 0, the total is 4, so
        // getFirstPercent4 returns 25.0.
        return super.getTotal() + first + second + third;
    }

    public double getFirstPercent4() {
        return getTotal() == 0 ? Double.NaN : (double) (100 * first) / getTotal();
    }

    public double getSecondPercent4() {
        return getTotal() == 0 ? Double.NaN : (double) (100 * second) / getTotal();
    }

    public double getThirdPercent() {
        return getTotal() == 0 ? Double.NaN : (double) (100 * third) / getTotal();
    }

    public void addFirst4(long by) {
        first += by;
    }

    public void addSecond4(long by) {
        second += by;
    }

    public void addThird(long by) {
        third += by;
    }

    @Override
    public String toString() {
        return "Snooping in, heh ?";
    }
}
