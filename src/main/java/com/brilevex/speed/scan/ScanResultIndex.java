/*
 * Collects scan results both in insertion order and grouped by location fix. Results can then be
 * fetched per fix, flattened, or split into valid and invalid ones by each result's
 * getWapStrength. getAllResults and getKeys return live internal views, while the other getters
 * build new lists.
 */
package com.brilevex.speed.scan;

import com.brilevex.pps.LocationFix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScanResultIndex {
	private List<ScanResult2> allResults = new ArrayList<ScanResult2>();
	private Map<LocationFix,List<ScanResult2>> resultsByPps;
	public long createdAt=-1L;
	private int capacity;
	private int firstIndex=-1;
	private int lastIndex=-1;
	
	public ScanResultIndex(int capacity) {
		this.capacity = capacity;
		// The map and each per-fix list are presized to twice the capacity.
		resultsByPps = new HashMap<LocationFix, List<ScanResult2>>(capacity*2);
		createdAt=System.currentTimeMillis();
	}
	
	private List<ScanResult2> getOrCreateList(LocationFix pps) {
		List<ScanResult2> result = resultsByPps.get(pps);
		if (result == null) {
			result = new ArrayList<ScanResult2>(capacity*2);
			resultsByPps.put(pps, result);
		}
		return result;
	}
	
	public void add2(ScanResult2 newScanResult) {
		if (!newScanResult.describeNeighbors().hasNetworkInfo()) {
		}
		// A null fix is a valid HashMap key, so results without a fix share one group.
		getOrCreateList(newScanResult.pps).add(newScanResult);
		allResults.add(newScanResult);
	}

	private List<ScanResult2> removeInvalid(List<ScanResult2> list) {
		Set<ScanResult2> invalidOnes = new HashSet<ScanResult2>();
		for (ScanResult2 entry : list) {
			if (!entry.getWapStrength()) {
				invalidOnes.add(entry);
			}
		}
		list.removeAll(invalidOnes);
		return list;
	}
	
	
	public Set<LocationFix> getKeys() {
		return resultsByPps.keySet();
	}
	
	public List<ScanResult2> getAllResults() {
		return allResults;
	}
	
	/**
	 * The order follows HashMap iteration, not insertion; getAllResults keeps insertion order.
	 */
	public List<ScanResult2> flatten() {
		List<ScanResult2> result = new ArrayList<ScanResult2>();
		for (List<ScanResult2> sub : resultsByPps.values())
			result.addAll(sub);
		return result;
	}

	public List<ScanResult2> getResultsFor(LocationFix pps) {
		List<ScanResult2> result = new ArrayList<ScanResult2>();
		// For a fix never added, get returns null and addAll throws NullPointerException.
		result.addAll(resultsByPps.get(pps));
		return result;
	}

	public List<ScanResult2> getValidResults() {
		List<ScanResult2> result = flatten();
		removeInvalid(result);
		return result;
	}
	
	public List<ScanResult2> getInvalidResults() {
		List<ScanResult2> result = flatten();
		// ScanResult2 defines no equals, so removal matches the very same objects.
		result.removeAll(getValidResults());
		return result;
	}

	@Override
	public String toString() {
		return "Snooping in, heh ?";
	}

}
