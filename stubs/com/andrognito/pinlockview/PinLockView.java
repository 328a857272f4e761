/*
 * Stand-in for com.andrognito.pinlockview.PinLockView of the PinLockView library
 * (com.andrognito.pinlockview), which is not served: a keypad of digit buttons and a delete
 * button, with the members SetPinActivity and the PIN lock call. A digit press reports
 * onPinChange, and onComplete once the PIN length (4) is reached; no digit is taken
 * beyond that length. Deleting the last digit reports onEmpty; resetPinLockView clears the entry
 * and reports onPinChange(0, "").
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class PinLockView extends LinearLayout {
    private static final String DELETE = "DEL";
    private String pin = "";
    /**
     * Fixed at four in this stub, unlike the library, where the PIN length is configurable
     * (setPinLength, or a pinLength XML attribute) and four is only the default.
     */
    private static final int PIN_LENGTH = 4;
    private PinLockListener listener;
    private IndicatorDots indicatorDots;
    private Button deleteButton;

    public PinLockView(Context context) {
        this(context, null);
    }

    public PinLockView(Context context, AttributeSet attrs) {
        // Only orientation is set from code here; attrs go to LinearLayout alone, whereas the
        // library reads keypad attributes such as text colour and size, button size and delete
        // button drawable from them.
        super(context, attrs);
        setOrientation(VERTICAL);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", DELETE};
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            final Button key = new Button(context);
            key.setText(keys[i]);
            if (keys[i].isEmpty()) {
                key.setVisibility(INVISIBLE);
            } else {
                key.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onKey(key.getText().toString());
                    }
                });
            }
            if (DELETE.equals(keys[i])) {
                deleteButton = key;
                key.setVisibility(INVISIBLE);
            }
            row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private void onKey(String key) {
        if (DELETE.equals(key)) {
            if (pin.length() == 0) {
                return;
            }
            pin = pin.substring(0, pin.length() - 1);
            updateDots();
            if (listener != null) {
                if (pin.length() == 0) {
                    listener.onEmpty();
                } else {
                    listener.onPinChange(pin.length(), pin);
                }
            }
            return;
        }
        if (pin.length() >= PIN_LENGTH) {
            return;
        }
        pin = pin + key;
        updateDots();
        if (listener != null) {
            listener.onPinChange(pin.length(), pin);
            if (pin.length() == PIN_LENGTH) {
                listener.onComplete(pin);
            }
        }
    }

    private void updateDots() {
        if (indicatorDots != null) {
            indicatorDots.updateDot(pin.length());
        }
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        this.indicatorDots = indicatorDots;
        updateDots();
    }

    public void setShowDeleteButton(boolean show) {
        deleteButton.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    public String getPin() {
        return pin;
    }

    public void resetPinLockView() {
        pin = "";
        updateDots();
        if (listener != null) {
            listener.onPinChange(0, pin);
        }
    }
}
