/*
 * Holds TCP and UDP received and sent byte counts for one uid, with add summing another instance
 * into this one counter by counter.
 */
package telsavan.model2;

public class UidTraffic {

	public int uid;
	
	/**
	 * -1 means the count has not been filled in.
	 */
	public long tcpRcv = -1;

	public long tcpSnd = -1;
	
	public long udpRcv = -1;

	public long udpSnd = -1;

	public UidTraffic(int uid){
		this.uid = uid;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TrafficValuesForUid [uid=");
		builder.append(uid);
		builder.append(", tcp_rcv=");
		builder.append(tcpRcv);
		builder.append(", tcp_snd=");
		builder.append(tcpSnd);
		builder.append(", udp_rcv=");
		builder.append(udpRcv);
		builder.append(", udp_snd=");
		builder.append(udpSnd);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Does nothing for null; otherwise each of the four counters is summed as it stands, so a -1
	 * on either side enters the sum, e.g. -1 plus 100 gives 99. The uid is not checked or changed.
	 */
	public void add(UidTraffic aBeforeMinusBefore) {
		if(aBeforeMinusBefore==null)
			return;
		this.tcpRcv += aBeforeMinusBefore.tcpRcv;
		this.tcpSnd += aBeforeMinusBefore.tcpSnd;
		this.udpRcv += aBeforeMinusBefore.udpRcv;
		this.udpSnd += aBeforeMinusBefore.udpSnd;
	}
	
}
