/*
 * Holds per-app facts: version, install times, byte counts, memory figures, importance and usage,
 * plus an optional per-uid traffic breakdown. Identity rests on uid alone, and serialize writes
 * the fields as one backtick-separated line in a fixed order.
 */
package telsavan.model2;

public class AppInfo
{

    public int              versionCode;

    public String           versionName;
    /**
     * -1 marks a counter or memory figure that has not been filled in, and serialize writes it out
     * as -1.
     */
    public long             txBytes         = -1;
    public long             rxBytes         = -1;
    public int              memoryTotalPrivateDirty = -1;
    public int              memoryTotalPss  = -1;
    public int              memoryTotalSharedDirty = -1;
    public CharSequence     label;
    public String           name;
    public int              uid;
    public long             lastUpdateTime;
    public long             firstInstallTime;
    public UidTraffic       traffic;
    /**
     * Defaults to 1000 until a real importance is set.
     */
    public int              importance = 1000;
    public long usageTime = -1;
    public int launchCount = -1;

    /**
     * Equal when the uids match, whatever the other fields hold; the cast throws
     * ClassCastException for non-AppInfo arguments.
     */
    @Override
    public boolean equals(Object o)
    {
        return this.uid == ( (AppInfo) o ).uid;
    }

    /**
     * Returns uid so that hashing agrees with equals.
     */
    @Override
    public int hashCode()
    {
        return uid;
    }

    /**
     * Writes 19 fields, each followed by a backtick, in the order read by whatever splits the
     * line; a null versionName is written as the text "null", while a null name or label becomes
     * an empty field.
     */
    @SuppressWarnings("boxing")
    public static String serialize(AppInfo i)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(i.uid).append( '`' );
        sb.append(i.firstInstallTime).append('`');
        sb.append(i.lastUpdateTime).append('`');
        sb.append(i.versionCode).append('`');
        sb.append(i.versionName).append('`');
        sb.append(i.rxBytes).append('`');
        sb.append(i.txBytes).append('`');
        sb.append(i.name==null?"":i.name).append("`");
        // The label is the field most likely to contain a backtick, so each one is replaced by an
        // apostrophe to keep the field count intact.
        sb.append(i.label==null?"":escapeBackticks(i.label)).append("`");
        sb.append(i.memoryTotalPrivateDirty).append( '`' );
        sb.append(i.memoryTotalPss).append( '`' );
        sb.append(i.memoryTotalSharedDirty).append( '`' );
        sb.append(i.importance).append( '`' );
        if (i.traffic!=null) {
            sb.append(i.traffic.tcpRcv).append( '`' );
            sb.append(i.traffic.tcpSnd).append( '`' );
            sb.append(i.traffic.udpRcv).append( '`' );
            sb.append(i.traffic.udpSnd).append( '`' );
        } else {
            // Four empty fields stand in for the traffic values so that launchCount and usageTime
            // keep their positions.
            sb.append("`").append("`").append("`").append("`");
        }
        sb.append(i.launchCount).append( '`' );
        sb.append(i.usageTime).append( '`' );
        return sb.toString();
    }

    /**
     * Converts the CharSequence to a String and replaces every backtick with an apostrophe.
     */
    private static String escapeBackticks(CharSequence label)
    {
        String s = label.toString();
        return s.replace("`", "'");
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append( "AppInfo [versionName=" ).append( versionName )
                .append( ", versionCode=" ).append( versionCode )
                .append( ", lastUpdateTime=" ).append( lastUpdateTime )
                .append( ", firstInstallTime=" ).append( firstInstallTime )
                .append( ", name=" ).append( name )
                .append( ", label=" ).append( label )
                .append( ", uid=" ).append( uid )
                .append( ", TxBytes=" ).append( txBytes )
                .append( ", RxBytes=" ).append( rxBytes )
                .append( ", memory_totalPrivateDirty=" ).append( memoryTotalPrivateDirty )
                .append( ", memory_totalPSS=" ).append( memoryTotalPss )
                .append( ", memory_totalSharedDirty=" ).append( memoryTotalSharedDirty )
                .append( ", importance=" ).append(importance)
                .append( ", bytesFromfile=").append(traffic)
                .append( ", usageTime=" ).append( usageTime )
                .append( ", launchCount=" ).append( launchCount )
                .append( "]" );
        return builder.toString();
    }

}
