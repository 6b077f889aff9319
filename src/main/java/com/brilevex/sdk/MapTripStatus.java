package com.brilevex.sdk;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * The running state of a map trip: its samples, counts per network kind, and the way covered.
 */
public final class MapTripStatus {

	private final String mapTripName;
	private final String deviceModel;
	private final long startTime;
	private long endTime;
	private String operatorName = "";
	private final List<MapTripNode> nodes = new ArrayList<>();
	private int samples2G;
	private int samples3G;
	private int samplesLTE;
	private int samplesWifi;
	private float distanceMeters;

	MapTripStatus(String mapTripName, String deviceModel, long startTime) {
		this.mapTripName = mapTripName;
		this.deviceModel = deviceModel;
		this.startTime = startTime;
	}

	/**
	 * Adds a scan made during the trip; scans without a location are not counted.
	 */
	synchronized MapTripNode addSample(ScanData scan) {
		ScanResults results = new ScanResults(scan);
		if (!results.hasLocationData()) {
			return null;
		}
		String type = results.networkClass != null ? results.networkClass : "OTHER";
		Integer dbm = "WIFI".equals(type) ? results.wifiRssi : results.cellDbm;
		if (results.networkOperatorName != null && !results.networkOperatorName.isEmpty()) {
			operatorName = results.networkOperatorName;
		}
		switch (type) {
			case "WIFI":
				samplesWifi++;
				break;
			case "4G":
				samplesLTE++;
				break;
			case "3G":
				samples3G++;
				break;
			case "2G":
				samples2G++;
				break;
			default:
				break;
		}
		if (!nodes.isEmpty()) {
			MapTripNode last = nodes.get(nodes.size() - 1);
			float[] distance = new float[1];
			Location.distanceBetween(last.getLatitude(), last.getLongitude(), results.latitude, results.longitude, distance);
			distanceMeters += distance[0];
		}
		MapTripNode node = new MapTripNode(results.latitude, results.longitude, type, dbm);
		nodes.add(node);
		return node;
	}

	synchronized void finish() {
		endTime = System.currentTimeMillis();
	}

	public String getMapTripName() {
		return mapTripName;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public long getStartTime() {
		return startTime;
	}

	public synchronized long getDurationMillis() {
		return (endTime != 0 ? endTime : System.currentTimeMillis()) - startTime;
	}

	public synchronized int getDistanceMeters() {
		return Math.round(distanceMeters);
	}

	public synchronized List<MapTripNode> getMapTripNodes() {
		return new ArrayList<>(nodes);
	}

	public synchronized int getSamples2G() {
		return samples2G;
	}

	public synchronized int getSamples3G() {
		return samples3G;
	}

	public synchronized int getSamplesLTE() {
		return samplesLTE;
	}

	public synchronized int getSamplesWifi() {
		return samplesWifi;
	}

	/**
	 * The last located sample, or null before the first.
	 */
	public synchronized Location getLocation() {
		if (nodes.isEmpty()) {
			return null;
		}
		MapTripNode last = nodes.get(nodes.size() - 1);
		Location location = new Location("MapTrip");
		location.setLatitude(last.getLatitude());
		location.setLongitude(last.getLongitude());
		return location;
	}
}
