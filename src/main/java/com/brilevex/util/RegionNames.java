/*
 * Maps short region codes to string resource ids for their display names, falling back to the
 * unknown-region string.
 */
package com.brilevex.util;

import java.util.HashMap;

import telsavan.app.R;

public class RegionNames {

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final HashMap<String, Integer> regionNames;
    static {
        regionNames = new HashMap<String, Integer>();
        regionNames.put("all", R.string.regionnames_all);
        regionNames.put("af", R.string.regionnames_af);
        regionNames.put("as", R.string.regionnames_as);
        regionNames.put("oc", R.string.regionnames_oc);
        regionNames.put("eu", R.string.regionnames_eu);
        regionNames.put("nam", R.string.regionnames_nam);
        regionNames.put("latcar", R.string.regionnames_latcar);
    }

    public static int getRegionNameResource(String regcode) {
        Integer res = regionNames.get(regcode);
        // Lookups are case-sensitive, so a null or unlisted code such as AF gets
        // regionnames_unknown.
        if (res == null) {
            res = R.string.regionnames_unknown;
        }
        return res;
    }
}
