/*
 * Adds no tallies and only replaces toString with a fixed string.
 */
package telsavan.database;

public class DummyCounter extends UsageCounter {

    @Override
    public String toString() {
        return "Snooping in, heh ?";
    }
}
