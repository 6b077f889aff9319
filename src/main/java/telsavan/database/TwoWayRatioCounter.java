/*
 * Holds two tallies of its own beside the inherited pair; because getTotal is overridden, the
 * parent's percentage getters also divide by this larger total.
 */
package telsavan.database;

public class TwoWayRatioCounter extends AbstractRatioCounter {

    private long first = 0;
    private long second = 0;

    @Override
    protected long getTotal() {
        return super.getTotal() + first + second;
    }

    public double getFirstPercent3() {
        // The product is computed in long and converted to double before dividing, so fractional
        // percentages are kept.
        return getTotal() == 0 ? Double.NaN : (double) (100 * first) / getTotal();
    }

    public double getSecondPercent3() {
        return getTotal() == 0 ? Double.NaN : (double) (100 * second) / getTotal();
    }

    public void addFirst3(long by) {
        first += by;
    }

    public void addSecond3(long by) {
        second += by;
    }

    @Override
    public String toString() {
        return "Snooping in, heh ?";
    }
}
