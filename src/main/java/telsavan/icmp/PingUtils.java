/*
 * Static helpers that join a command string, pick a ping binary path and parse ping's text output
 * into strings or counts; each parser returns null when a line doesn't match.
 */
package telsavan.icmp;

import java.security.InvalidParameterException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingUtils {

    /**
     *
     * @param params   Command arguments as a series of objects (usually strings).
     * @throws InvalidParameterException   thrown when there is no parameter to construct a command.
     */
    public static String buildCommand(final Object... params) throws InvalidParameterException {

        // Joins the arguments with single spaces, e.g. ("ping", "-c", 3) gives "ping -c 3"; each
        // object goes through string concatenation.
        String output = "";
        int length = params.length;

        if (length < 1) {
            throw new InvalidParameterException("0 arguments passed in for constructing command");
        }

        for (int i = 0; i < length - 1; i++) {
            output = output + params[i] + " ";
        }
        output += params[length - 1];

        return output;
    }

    public static String[] parseReply(String input) {

        String[] result = null;

        try {
            Pattern procTimes = Pattern.compile("icmp_seq=([0-9]+)\\s.* time=([0-9]+(\\.[0-9]+)?)");
            Matcher matcher = procTimes.matcher(input);
            // The result of find is not checked: with no match, group throws
            // IllegalStateException, which is caught and leaves null. Example: icmp_seq=3 ttl=64
            // time=12.4 ms gives [3, 12.4].
            matcher.find();
            result = new String[] {matcher.group(1), matcher.group(2)};
        } catch (final IllegalStateException e) {
            // Not much to do.
        }

        return result;
    }

    public static String[] parseStats(String line) {
        try {
            // Only a line with exactly one = qualifies, which rules out reply lines with several.
            // For example, rtt min/avg/max/mdev = 1.0/2.0/3.0/0.5 ms splits into 1.0, 2.0, 3.0,
            // 0.5 and ms, and the first four are returned.
            String[] toks = line.split("=");
            if (toks.length == 2) {
                String[] vals = toks[1].trim().split("(\\/| )");
                if (vals.length >= 4) {
                    return new String[] {vals[0], vals[1], vals[2], vals[3]};
                }
            }
        } catch (IllegalStateException e) {
            // Nothing to do
        }
        return null;
    }

    public static int[] parsePacketCounts(String line) {
        int[] result = null;
        try {
            // The greedy middle backtracks to the last number before received: 10 packets
            // transmitted, 9 received gives [10, 9]; a number too large for an int is caught and
            // yields null.
            final Pattern procTimes = Pattern.compile("([0-9]+)\\spackets.*\\s([0-9]+)\\sreceived");
            final Matcher matcher = procTimes.matcher(line);
            matcher.find();
            result = new int[] {Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))};
        }
        catch (final IllegalStateException | NumberFormatException | NullPointerException e) {
            // Nothing to do
        }
        return result;
    }

    // 4 selects the IPv4 binary, 16 the IPv6 one
    public static String binaryPath(int addressFamily) {
        // Any other value returns null, which runPing treats as no binary available.
        if (addressFamily == 4) {
            return "/system/bin/ping";
        }
        else if (addressFamily == 16) {
            return "/system/bin/ping6";
        }
        else {
            return null;
        }
    }
}
