/*
 * Describes one web page load in a speed test: the server shown to the user, why the load stopped,
 * the load and run times, and whether JavaScript was included. serialize and parse turn it into
 * and out of a single string whose five fields are joined by a fixed separator character.
 */
package telsavan.model2;

import java.io.Serializable;

public class WebNavigationItem implements Serializable
{

    public String serverHumanName;

    public String stopReason;

    public long htmlLoadTime;

    public long runTime;

    public boolean includedJavascript;

    // should only be called internally
    private WebNavigationItem() {

    }

    /**
     * Negative times are clamped to 0, so -5 is stored as 0; parse bypasses this constructor and
     * stores times as read.
     */
    public WebNavigationItem(String serverHumanName, String stopReason,
            long htmlLoadTime, long runtime, boolean included) {
        super();
        this.serverHumanName = serverHumanName;
        this.stopReason = stopReason;
        this.htmlLoadTime = Math.max( 0, htmlLoadTime );
        this.runTime = Math.max( 0, runtime );
        this.includedJavascript = included;
    }

    /**
     * Matches only the exact upper-case text; a null stopReason gives false because the literal is
     * the receiver.
     */
    public boolean isClose()
    {
        return "CLOSE".equals(this.stopReason);
    }

    /**
     * Field order is stopReason, htmlLoadTime, runTime, includedJavascript, serverHumanName, and
     * parse reads the same order; a null String is written as "null".
     */
    public String serialize()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(stopReason);
        sb.append('\u0B06').append(htmlLoadTime);
        sb.append('\u0B06').append(runTime);
        sb.append('\u0B06').append(includedJavascript);
        sb.append('\u0B06').append(serverHumanName);
        return sb.toString();
    }

    /**
     * Returns null when the first field is empty or any field cannot be read. split drops a
     * trailing empty field, so an item saved with an empty serverHumanName has only four parts and
     * parses to null.
     */
    public static WebNavigationItem parse(String s)
    {
        WebNavigationItem item = null;
        String[] values = s.split("\u0B06");
        if (!"".equals(values[0])) try {
            WebNavigationItem parsed = new WebNavigationItem();
            parsed.stopReason = values[0];
            parsed.htmlLoadTime = Long.parseLong(values[1]);
            parsed.runTime = Long.parseLong(values[2]);
            // Any text other than "true", ignoring case, gives false.
            parsed.includedJavascript = Boolean.parseBoolean(values[3]);
            parsed.serverHumanName = values[4];
            item = parsed;
        } catch (Exception e) {
            // ignore
        }
        return item;
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append( "ConsolidatedSpeedTestDataWebNavigationItem [serverHumanName=" ).append( serverHumanName )
                .append( ", stopReason=" ).append( stopReason )
                .append( ", htmlLoadTime=" ).append( htmlLoadTime )
                .append( ", runTime=" ).append( runTime )
                .append( ", includedJavascript=" ).append( includedJavascript )
                .append( "]" );
        return builder.toString();
    }
}
