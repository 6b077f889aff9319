/*
 * Call lifecycle events, each paired with a two-letter code string.
 */
package com.brilevex.droppedcalls;

public enum CallEventType {

    STARTING("st"),
    LEAVING_CELL("lc"),
    ENTERING_CELL("ec"),
    HUNG_UP("hu"),
    DROPPED("dr");

    public String code;

    CallEventType(String code) {
        this.code = code;
    }

}
