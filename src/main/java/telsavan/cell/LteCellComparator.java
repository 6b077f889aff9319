/*
 * Orders LTE cell info entries for sorting. Nulls go last, registered cells come first, and then
 * cells sort ascending by TAC, CI and PCI, in that order. compare casts both arguments to
 * CellInfoLte, so mixing other cell types throws ClassCastException.
 */
package telsavan.cell;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellInfoLte;

import java.util.Comparator;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class LteCellComparator implements Comparator {
	
	@Override
	public int compare(Object lhs, Object rhs) {
		return compareLte((CellInfoLte)lhs, (CellInfoLte)rhs);
	}
	
	public int compareLte(CellInfoLte lhs, CellInfoLte rhs) {
		if (lhs == null && rhs == null) return 0;
		if (lhs == null) return 1;
		if (rhs == null) return -1;
		
		// registered cells are ordered first
		if (lhs.isRegistered() && !rhs.isRegistered()) return -1;
		if (rhs.isRegistered() && !lhs.isRegistered()) return 1;
		
		// Only reached when both cells share registration state. Equal TACs fall through to CI,
		// then PCI.
		int lTac = lhs.getCellIdentity().getTac();
		int lCi = lhs.getCellIdentity().getCi();
		int lPci = lhs.getCellIdentity().getPci();
		
		int rTac = rhs.getCellIdentity().getTac();
		int rCi = rhs.getCellIdentity().getCi();
		int rPci = rhs.getCellIdentity().getPci();
		
		if (lTac < rTac) return -1;
		if (lTac > rTac) return 1;
		
		if (lCi < rCi) return -1;
		if (lCi > rCi) return 1;
		
		if (lPci < rPci) return -1;
		if (lPci > rPci) return 1;
		
		return 0;
	}

}
