package com.syvavan.applockandvault;

/**
 * Keeps the time of the last unlock (stored whenever the lock screen stops).
 */
public class UnlockTimeStore {
    /**
     * Kept only in process memory. It starts at 0 and is lost when the process ends.
     */
    static long lastUnlockTime;

    public static void recordUnlock(long time) {
        lastUnlockTime = time;
    }
}
