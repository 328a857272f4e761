/*
 * PIN lock screen. The fragment inflates lock_pin and builds a PinLockListener on it, with the
 * host activity as the LockFragmentListener. The listener reads the stored PIN once and links the
 * keypad to its indicator dots. It then reports each complete entry as an unlock or a wrong
 * attempt.
 */
package com.syvavan.applockandvault.lock;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockView;
import com.syvavan.applockandvault.AppPreferences;
import com.syvavan.applockandvault.R;

/**
 * PIN lock screen (unlock mode "2"); the host activity is told the outcome.
 */
public class PinLockController extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lock_pin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        new PinLockListener(context, view, (LockFragmentListener) getActivity());
        showPackageLabel(packageName);
    }

    /**
     * Wires the keypad of a lock_pin view: a complete entry equal to the stored PIN unlocks, any
     * other shows the wrong-PIN message, counts a wrong attempt and clears the entry.
     */
    public static class PinLockListener implements com.andrognito.pinlockview.PinLockListener {
        private PinLockView pinLockView;
        private LockFragmentListener listener;
        private String pinCode;

        public PinLockListener(Context context, View lockView, LockFragmentListener listener) {
            this.listener = listener;
            // The PIN is read once per listener, so a PIN changed later is not seen by this
            // screen.
            pinCode = AppPreferences.getInstance(context).getPinCode();
            pinLockView = (PinLockView) lockView.findViewById(R.id.pin_lock_view);
            IndicatorDots indicatorDots = (IndicatorDots) lockView.findViewById(R.id.indicator_dots);
            pinLockView.attachIndicatorDots(indicatorDots);
            // The delete key lets the user correct single digits before the entry completes.
            pinLockView.setShowDeleteButton(true);
            pinLockView.setPinLockListener(this);
        }

        @Override
        public void onComplete(String pin) {
            // The PINs are compared as strings, so leading zeros count: "0123" does not equal
            // "123".
            if (pin.equals(pinCode)) {
                listener.onUnlocked();
            } else {
                PatternSettingController.showMessage(pinLockView, R.string.wrong_pin_code);
                // Clearing the entry lets the user retry without deleting each digit.
                pinLockView.resetPinLockView();
                listener.onWrongAttempt();
            }
        }

        @Override
        public void onEmpty() {
        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {
        }
    }
}
