/*
 * Orders WCDMA cell info entries for sorting. Nulls go last, registered cells come first, and then
 * cells sort ascending by LAC, CID and PSC, in that order. compare casts both arguments to
 * CellInfoWcdma, which needs the MR2 level its annotation names.
 */
package telsavan.cell;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellInfoWcdma;

import java.util.Comparator;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class WcdmaCellComparator implements Comparator {
	
	@Override
	public int compare(Object lhs, Object rhs) {
		return compareWcdma((CellInfoWcdma)lhs, (CellInfoWcdma)rhs);
	}
	
	public int compareWcdma(CellInfoWcdma lhs, CellInfoWcdma rhs) {
		if (lhs == null && rhs == null) return 0;
		if (lhs == null) return 1;
		if (rhs == null) return -1;
		
		// registered cells are ordered first
		if (lhs.isRegistered() && !rhs.isRegistered()) return -1;
		if (rhs.isRegistered() && !lhs.isRegistered()) return 1;
		
		// Only reached when both cells share registration state. Equal LACs fall through to CID,
		// then PSC.
		int lLac = lhs.getCellIdentity().getLac();
		int lCid = lhs.getCellIdentity().getCid();
		int lPsc = lhs.getCellIdentity().getPsc();

		int rLac = rhs.getCellIdentity().getLac();
		int rCid = rhs.getCellIdentity().getCid();
		int rPsc = rhs.getCellIdentity().getPsc();
		
		if (lLac < rLac) return -1;
		if (lLac > rLac) return 1;
		
		if (lCid < rCid) return -1;
		if (lCid > rCid) return 1;
		
		if (lPsc < rPsc) return -1;
		if (lPsc > rPsc) return 1;
		
		return 0;
	}

}
