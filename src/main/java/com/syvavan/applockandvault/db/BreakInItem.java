package com.syvavan.applockandvault.db;

/**
 * One row of the breakin table: a lock-screen session with wrong attempts and the photos taken.
 */
public class BreakInItem {
    /**
     * Filled in on read. Ignored on insert, where AUTOINCREMENT assigns it.
     */
    public long id;
    public long startTime;
    public long endTime;
    public String appName;
    /**
     * 1 when the session ended unlocked.
     */
    public int unlock;
    public int failedCount;
    /**
     * Photo file names relative to getFilesDir(), joined with ";".
     */
    public String picFile;
}
