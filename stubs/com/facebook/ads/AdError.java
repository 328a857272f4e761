// Stand-in for com.facebook.ads.AdError of Facebook Audience Network (its real code cannot run on a JVM).
package com.facebook.ads;

public class AdError {

    /** What every load answers here: there is no ad server to reach. */
    public static final AdError NETWORK_ERROR = new AdError(1000, "Network Error");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
