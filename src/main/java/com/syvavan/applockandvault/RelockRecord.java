/*
 * Holds the time, in epoch milliseconds, at which a package was unlocked.
 */
package com.syvavan.applockandvault;

public class RelockRecord {
    public long timestamp;

    public RelockRecord(String packageName, long timestamp) {
        this.timestamp = timestamp;
    }
}
