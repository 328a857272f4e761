// Stand-in for com.inmobi.ads.InMobiAdRequestStatus of the InMobi SDK (not served).
package com.inmobi.ads;

public class InMobiAdRequestStatus {

    private final String message;

    public InMobiAdRequestStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
