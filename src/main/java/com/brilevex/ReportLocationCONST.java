/*
 * String codes for where a reported problem happened, kept by name under ProGuard through Keep.
 */
package com.brilevex;

import proguard.annotation.Keep;

@Keep
public class ReportLocationCONST {
    @Keep
    public static final String LOCATION_OTHER="OTHER";
    
    @Keep
    public static final String LOCATION_HOME="HOME";

    @Keep
    public static final String LOCATION_WORK="WORK";
    
    @Keep
    public static final String LOCATION_TRANSIT="TRANSIT";
	
}
