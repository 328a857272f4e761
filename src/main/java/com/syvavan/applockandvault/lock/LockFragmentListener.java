package com.syvavan.applockandvault.lock;

/**
 * Host of a lock screen (LockActivity or LockFloatWindow), told how the entry went.
 */
public interface LockFragmentListener {
    void onUnlocked();

    default void onReady() {
    }

    default void onWrongAttempt() {
    }
}
