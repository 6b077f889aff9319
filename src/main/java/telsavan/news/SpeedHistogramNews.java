/*
 * Base class for speed-histogram news, which holds Percents once they are applied.
 */
package telsavan.news;

import telsavan.model2.Percents;

public abstract class SpeedHistogramNews extends SpeedTestNews {

    public Percents percents;

    public SpeedHistogramNews(long until, String kind, Timespan timespan, String title, String text, String hint, String caption) {
        // No extra value is passed.
        super(kind, timespan, until, title, text, null, hint, caption);
    }

    /**
     * The parent is marked loaded before percents is assigned, so code reading between the two
     * steps sees the previous value.
     */
    public void applyPercents(long t, Percents percents) {
        super.markLoaded(t);
        this.percents = percents;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("HistogramSpeedTestNews [percents=").append(percents).append(", toString()=").append(super.toString()).append("]");
        return builder.toString();
    }

}
