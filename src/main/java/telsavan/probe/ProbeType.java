/*
 * Enumerates ten probe kinds as constants, marking MULTIHTTP deprecated by both Javadoc and
 * annotation.
 */
package telsavan.probe;

public enum ProbeType {
// @formatter:off
    HTTP,
    FTP,
    DNS_PING,
    ICMP_PING,
    UDP_UP,
    UDP_DOWN,
    UDP_DUPLEX,
    WEBNAV,
    /** Deprecated */
    @Deprecated MULTIHTTP,
    HTTP_PING
// @formatter:on
}
