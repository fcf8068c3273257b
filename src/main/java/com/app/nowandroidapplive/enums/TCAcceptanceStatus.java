/*
 * Pairs each acceptance state with a string code, "0" or "1", that getValue returns.
 */
package com.app.nowandroidapplive.enums;

public enum TCAcceptanceStatus {
    TC_NOT_ACCEPTED("0"),
    TC_ACCEPTED("1");
    private String value;

    TCAcceptanceStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
