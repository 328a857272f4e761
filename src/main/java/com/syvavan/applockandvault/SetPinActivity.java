/*
 * Collects a new PIN in two steps on a PinLockView keypad. The first right-button tap keeps the
 * typed PIN and clears the pad, and the second compares a retyped PIN with it. A match saves the
 * PIN to preferences, can switch unlock mode to "2", and finishes with RESULT_OK. A mismatch
 * vibrates and shakes the dots, then clears the pad for another try. The right button is enabled
 * only while at least four digits are entered.
 */
package com.syvavan.applockandvault;

import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.syvavan.applockandvault.util.AppLog;

/**
 * Lets the user enter and confirm a PIN code.
 */
public class SetPinActivity extends BaseActivity{
    protected TextView messageText;
    protected Button leftButton;
    protected Button rightButton;
    PinLockView pinLockView;
    IndicatorDots indicatorDots;
    Vibrator vibrator;
    private String pin;
    private boolean changeUnlockMode=false;
    /**
     * 0 while entering and 1 while confirming; it never goes past 1, so a mismatch stays in the
     * confirm step.
     */
    private int step = 0;


    private void initViews() {
        messageText = (TextView) findViewById(R.id.pl_message_text);
        messageText.setText(R.string.set_pin_code);
        leftButton = (Button) findViewById(R.id.pl_left_button);
        rightButton = (Button) findViewById(R.id.pl_right_button);
        // Starts disabled; pinListener enables it once four digits are typed.
        rightButton.setEnabled(false);
        leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onConfirm();
            }
        });

        pinLockView = findViewById(R.id.pin_lock_view);
        // The listener controls the right button's enabled state, and the attached dots mirror
        // each key press.
        pinLockView.setPinLockListener(pinListener);

        indicatorDots = findViewById(R.id.indicator_dots);
        pinLockView.attachIndicatorDots(indicatorDots);
        pinLockView.setShowDeleteButton(true);
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void onConfirm(){
        if(step==0){
            // The first PIN is held only in this field; nothing is saved until the retyped PIN
            // matches it.
            pin = pinLockView.getPin();
            messageText.setText(R.string.confirm_pin_code);
            pinLockView.resetPinLockView();
            rightButton.setText(R.string.confirm);
            step++;
        }else if(step==1){
            // pin is set here, because step 1 is reached only after step 0 stored it.
            if(pin.equals(pinLockView.getPin())){
                Toast.makeText(this, R.string.pin_saved, Toast.LENGTH_SHORT).show();
                AppPreferences.getInstance(appContext).setPinCode(pin);
                if(changeUnlockMode)
                    AppPreferences.getInstance(appContext).setUnlockMode("2");
                setResult(RESULT_OK);
                finish();
            }else{
                vibrator.vibrate(200);
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                shake.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The pad is cleared and the button disabled only after the shake ends, so
                        // the wrong entry stays visible during the animation. The first PIN and
                        // step 1 are kept, so leaving the confirm step is possible only by
                        // cancelling.
                        pinLockView.resetPinLockView();
                        rightButton.setEnabled(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                indicatorDots.startAnimation(shake);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pin);
        setTitle(R.string.pref_title_set_pin_code);
        changeUnlockMode = getIntent().getBooleanExtra("change_unlock_mode", false);
        vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        initViews();
    }

    private PinLockListener pinListener = new PinLockListener() {
        @Override
        public void onComplete(String pin) {
            AppLog.debug("SetPinActivity", "Pin complete");
        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {
            AppLog.debug("SetPinActivity", "Pin changed, new length " + pinLength);
            // For example, 3 digits leave the button disabled, the fourth enables it, and deleting
            // back to 3 disables it again.
            if(pinLength>=4){
                rightButton.setEnabled(true);
            }else{
                rightButton.setEnabled(false);
            }
        }

        @Override
        public void onEmpty() {
            AppLog.debug("SetPinActivity", "Pin empty");
        }
    };
}
