/*
 * Integer codes for the reported cause of a problem, numbered 0 to 8 with CAUSE_OTHER as 0. Keep
 * preserves the class and each field by name under ProGuard.
 */
package com.brilevex;

import proguard.annotation.Keep;

@Keep
public class ReportCauseCONST {
    @Keep
    public static final int CAUSE_OTHER = 0;
    
    @Keep
    public static final int CAUSE_DROPPED_CALL = 1;
    
    @Keep
    public static final int CAUSE_NO_NETWORK = 2;

    @Keep
    public static final int CAUSE_LOW_VOICE_QUALITY = 3;
	
    @Keep
    public static final int CAUSE_SLOWSURFING = 4;

    @Keep
    public static final int CAUSE_CANT_CALL = 5;

    @Keep
    public static final int CAUSE_CANT_SEND_SMS = 6;

    @Keep
    public static final int CAUSE_CANT_SENS_MMS = 7;

    @Keep
    public static final int CAUSE_DATA_KO = 8;

}
