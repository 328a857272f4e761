/*
 * Stand-in for com.andrognito.pinlockview.PinLockListener of the PinLockView library
 * (com.andrognito.pinlockview), which is not served: the callbacks SetPinActivity and the PIN
 * lock implement.
 */
package com.andrognito.pinlockview;

public interface PinLockListener {
    /** The entry reached the PIN length. */
    void onComplete(String pin);

    /** The entry was deleted down to nothing. */
    void onEmpty();

    /** The entry changed; pinLength is its new length. */
    void onPinChange(int pinLength, String intermediatePin);
}
