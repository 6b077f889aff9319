/*
 * Reads the device's cell list through TelephonyManager.getAllCellInfo, which the singleton
 * constructor looks up once by reflection, and turns it into text or a sort order. describeCells
 * invokes the looked-up method and passes the list to formatCells, which keeps only entries whose
 * toString shows registration or a set identity field. getComparator picks a per-technology
 * comparator, and describeCell renders one cell's three identity numbers. isAvailable reports
 * whether the lookup succeeded, and the instance methods return null when it did not.
 */
package telsavan.cell;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class CellInfoUtil {
	
	/**
	 * Created eagerly when the class loads, so the reflection lookup runs once.
	 */
	private static CellInfoUtil INSTANCE = new CellInfoUtil();
	
	public static CellInfoUtil getInstance() {
		return INSTANCE;
	}
	
	private Method getAllCellInfoMethod;
	private CellInfoUtil() {
		try {
			// Any failure leaves the field null, which isAvailable and describeCells treat as
			// unsupported.
			getAllCellInfoMethod = TelephonyManager.class.getMethod("getAllCellInfo");
		} catch (Throwable e) {
		}
	}
	
	public boolean isAvailable() {
		return getAllCellInfoMethod != null;
	}
	
	/**
	 * Returns null when the lookup failed or the call yields null. If invoking or formatting
	 * throws, it returns "ERR: " followed by the exception text.
	 */
	public String describeCells(TelephonyManager telephonyManager, Object listener) {
		if (getAllCellInfoMethod == null) return null;
		String l = null;
		try {
			List<?> cells = (List<?>) getAllCellInfoMethod.invoke(telephonyManager);
			if (cells == null) return null;

			l = formatCells(cells);
		} catch (Throwable e) {
			l = "ERR: " + e;
		}
		return l;
	}

	public static String formatCells(List<?> cells) {
		if (cells == null) return null;
		StringBuffer b = new StringBuffer();
		for (int i=0; i<cells.size(); i++) {
			// Filtering works on the toString text, so it depends on the platform's field names.
			// 2147483647 is Integer.MAX_VALUE: an unregistered entry showing mPci=2147483647 is
			// dropped, while one with mPci=12 is kept.
			String s = String.valueOf(cells.get(i));
			// keep registered cells and cells with a known identity
			if (s.contains("Registered=YES")
					|| (s.contains("mPci") && !s.contains("mPci=2147483647"))
					|| (s.contains("mPsc") && !s.contains("mPsc=2147483647"))
					|| (s.contains("mCid") && !s.contains("mCid=2147483647"))
					|| (s.contains("mBasestationId") && !s.contains("mBasestationId=2147483647"))
					) {
				// A separator follows every kept entry, including the last. An empty list, or one
				// where nothing passes the filter, yields an empty string.
				b.append(s);
				// separator between cells
				b.append("\u0A05");
			}
		}
		return b.toString();
	}
	
	@SuppressLint("NewApi")
	public static Comparator getComparator(List<CellInfo> cells) {
		// The first registered cell's type (else the first cell's) picks the comparator, so cells
		// of any other type fail the cast inside compare.
		if (cells == null) return null;
		if (cells.size() == 0) return null;
		
		// Falls back to the first cell when none is registered.
		CellInfo cAny = cells.iterator().next();
		for (CellInfo c : cells) if (c.isRegistered()) { cAny = c; break; }
		if (cAny instanceof CellInfoLte) return new LteCellComparator();
		if (cAny instanceof CellInfoGsm) return new GsmCellComparator();
		if (cAny instanceof CellInfoCdma) return new CdmaCellComparator();
		if (cAny instanceof CellInfoWcdma) return new WcdmaCellComparator();
		return null;
	}

	@SuppressLint("NewApi")
	public static String describeCell(CellInfo cell) {
		if (cell == null) return null;
		// Matches the class annotation's level; below it, the method returns null.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) return null;
		
		String s = null;
		if (cell instanceof CellInfoLte) {
			CellIdentityLte cidLte = ((CellInfoLte)cell).getCellIdentity();
			// Produces tac/ci/pci, for example 310/26001/12.
			s = String.format("%s/%s/%s", cidLte.getTac(), cidLte.getCi(), cidLte.getPci());
		} else if (cell instanceof CellInfoGsm) {
			CellIdentityGsm cidGsm = ((CellInfoGsm)cell).getCellIdentity();
			s = String.format("%s/%s/%s", cidGsm.getLac(), cidGsm.getCid(), cidGsm.getPsc());
		} else if (cell instanceof CellInfoCdma) {
			CellIdentityCdma cidCdma = ((CellInfoCdma)cell).getCellIdentity();
			// what is Measured/Registered ?
			s = String.format("%s/%s/%s", cidCdma.getSystemId(), cidCdma.getNetworkId(), cidCdma.getBasestationId());
		} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// The WCDMA cast runs only at MR2 or later and only for a class with that simple name.
			// Any other type leaves s null.
			if ("CellInfoWcdma".equals(cell.getClass().getSimpleName())) {
				CellIdentityWcdma cidWcdma = ((CellInfoWcdma)cell).getCellIdentity();
				// what is Measured/Registered ?
				s = String.format("%s/%s/%s", cidWcdma.getLac(), cidWcdma.getCid(), cidWcdma.getPsc());
			}
		}
		return s;
	}
	
	public Object getAllCellInfo(TelephonyManager telephonyManager) {
		if (!isAvailable()) return null;
		// Called directly rather than through the reflected method, once isAvailable confirms the
		// lookup found it.
		return telephonyManager.getAllCellInfo();
	}

}
