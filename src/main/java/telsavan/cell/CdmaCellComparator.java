/*
 * Orders CDMA cell info entries for sorting. Nulls go last, registered cells come before
 * unregistered ones, and then cells sort ascending by system id, network id and base station id,
 * in that order. compare casts both arguments, so any non-CDMA element throws ClassCastException.
 */
package telsavan.cell;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellInfoCdma;

import java.util.Comparator;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class CdmaCellComparator implements Comparator {
	
	@Override
	public int compare(Object lhs, Object rhs) {
		return compareCdma((CellInfoCdma)lhs, (CellInfoCdma)rhs);
	}
	
	public int compareCdma(CellInfoCdma lhs, CellInfoCdma rhs) {
		if (lhs == null && rhs == null) return 0;
		if (lhs == null) return 1;
		if (rhs == null) return -1;
		
		// registered cells are ordered first
		if (lhs.isRegistered() && !rhs.isRegistered()) return -1;
		if (rhs.isRegistered() && !lhs.isRegistered()) return 1;
		
		// Only reached when both cells have the same registration state. For example, system ids 5
		// and 7 return -1 before network ids are looked at.
		int lSystemId = lhs.getCellIdentity().getSystemId();
		int lNetworkId = lhs.getCellIdentity().getNetworkId();
		int lBasestationId = lhs.getCellIdentity().getBasestationId();
		
		int rSystemId = rhs.getCellIdentity().getSystemId();
		int rNetworkId = rhs.getCellIdentity().getNetworkId();
		int rBasestationId = rhs.getCellIdentity().getBasestationId();
		
		if (lSystemId < rSystemId) return -1;
		if (lSystemId > rSystemId) return 1;
		
		if (lNetworkId < rNetworkId) return -1;
		if (lNetworkId > rNetworkId) return 1;
		
		if (lBasestationId < rBasestationId) return -1;
		if (lBasestationId > rBasestationId) return 1;
		
		// Same registration and all three ids equal counts as a tie.
		return 0;
	}

}
