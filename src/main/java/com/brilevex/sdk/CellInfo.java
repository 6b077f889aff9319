package com.brilevex.sdk;

import android.content.Context;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The telephony state and the visible cells at scan time.
 */
final class CellInfo {

	String networkCountryIso;
	String networkOperator;
	String networkOperatorName;
	boolean networkRoaming;
	Integer dataNetworkType;
	String dataNetworkTypeName;
	String simCountryIso;
	String simOperator;
	String simOperatorName;
	Integer simState;
	String simStateName;
	String simPhoneNumber;
	Integer dataState;
	String dataStateName;
	Integer callState;
	String callStateName;
	List<Cell> lteCells = new ArrayList<>();
	List<Cell> gsmCells = new ArrayList<>();
	List<Cell> wcdmaCells = new ArrayList<>();
	List<Utils> cdmaCells = new ArrayList<>();
	Signal signalStrength;

	static final class Cell {
		Integer dbm;
		Integer rsrp;
		Integer rsrq;
		Integer rssnr;
		Integer cqi;
		Integer tac;
		boolean registered;
	}

	static final class Signal {
		final Integer dbm;

		Signal(Integer dbm) {
			this.dbm = dbm;
		}
	}

	/**
	 * Reads what the telephony service gives; parts that need a permission the app lacks stay
	 * empty.
	 */
	static CellInfo collect(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return null;
		}
		CellInfo info = new CellInfo();
		info.networkCountryIso = tm.getNetworkCountryIso();
		info.networkOperator = tm.getNetworkOperator();
		info.networkOperatorName = tm.getNetworkOperatorName();
		info.networkRoaming = tm.isNetworkRoaming();
		info.simCountryIso = tm.getSimCountryIso();
		info.simOperator = tm.getSimOperator();
		info.simOperatorName = tm.getSimOperatorName();
		info.simState = tm.getSimState();
		info.simStateName = name(info.simState, "SIM_STATE_");
		info.dataState = tm.getDataState();
		info.dataStateName = dataStateName(info.dataState);
		try {
			info.dataNetworkType = tm.getDataNetworkType();
			info.dataNetworkTypeName = name(info.dataNetworkType, "NETWORK_TYPE_");
			info.callState = tm.getCallState();
			info.callStateName = name(info.callState, "CALL_STATE_");
			info.simPhoneNumber = tm.getLine1Number();
		} catch (SecurityException e) {
			// READ_PHONE_STATE not granted
		}
		try {
			List<android.telephony.CellInfo> cells = tm.getAllCellInfo();
			if (cells != null) {
				int index = 0;
				for (android.telephony.CellInfo cell : cells) {
					if (cell instanceof CellInfoLte) {
						CellSignalStrengthLte signal = ((CellInfoLte) cell).getCellSignalStrength();
						CellIdentityLte identity = ((CellInfoLte) cell).getCellIdentity();
						Cell lte = new Cell();
						lte.registered = cell.isRegistered();
						lte.dbm = Utils.filterSentinel(signal.getDbm());
						lte.rsrp = Utils.filterSentinel(signal.getRsrp());
						lte.rsrq = Utils.filterSentinel(signal.getRsrq());
						lte.rssnr = Utils.filterSentinel(signal.getRssnr());
						lte.cqi = Utils.filterSentinel(signal.getCqi());
						lte.tac = Utils.filterSentinel(identity.getTac());
						info.lteCells.add(lte);
					} else if (cell instanceof CellInfoGsm) {
						Cell gsm = new Cell();
						gsm.registered = cell.isRegistered();
						gsm.dbm = Utils.filterSentinel(((CellInfoGsm) cell).getCellSignalStrength().getDbm());
						info.gsmCells.add(gsm);
					} else if (cell instanceof CellInfoWcdma) {
						Cell wcdma = new Cell();
						wcdma.registered = cell.isRegistered();
						wcdma.dbm = Utils.filterSentinel(((CellInfoWcdma) cell).getCellSignalStrength().getDbm());
						info.wcdmaCells.add(wcdma);
					} else if (cell instanceof CellInfoCdma) {
						info.cdmaCells.add(new Utils((CellInfoCdma) cell, index, cell.isRegistered() ? 1 : 0));
					}
					index++;
				}
			}
		} catch (SecurityException e) {
			// location permission not granted
		}
		Integer dbm = CellDataCollector.getLastSignalDbm();
		if (dbm != null) {
			info.signalStrength = new Signal(dbm);
		}
		return info;
	}

	private static String dataStateName(int state) {
		switch (state) {
			case TelephonyManager.DATA_DISCONNECTED:
				return "DISCONNECTED";
			case TelephonyManager.DATA_CONNECTING:
				return "CONNECTING";
			case TelephonyManager.DATA_CONNECTED:
				return "CONNECTED";
			case TelephonyManager.DATA_SUSPENDED:
				return "SUSPENDED";
			default:
				return "UNKNOWN";
		}
	}

	/**
	 * The name of a TelephonyManager constant with the given prefix and value.
	 */
	private static String name(int value, String prefix) {
		for (java.lang.reflect.Field field : TelephonyManager.class.getFields()) {
			try {
				if (field.getName().startsWith(prefix) && field.getType() == int.class
						&& field.getInt(null) == value) {
					return field.getName().substring(prefix.length());
				}
			} catch (IllegalAccessException e) {
				// not a readable constant
			}
		}
		return String.valueOf(value);
	}
}
