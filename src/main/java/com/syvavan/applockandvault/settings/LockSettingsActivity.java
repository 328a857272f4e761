/*
 * Lets the user choose how apps are unlocked. Pattern setup is started for a result, and mode "0"
 * is stored here only on RESULT_OK. The gesture and PIN screens are started with
 * change_unlock_mode set to true, and storing their mode is left to them. onResume reads the
 * stored mode again each time this screen returns to the front, so the radio buttons show what was
 * saved, not the last tap.
 */
package com.syvavan.applockandvault.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.syvavan.applockandvault.BaseActivity;
import com.syvavan.applockandvault.R;
import com.syvavan.applockandvault.SetGestureActivity;
import com.syvavan.applockandvault.SetPinActivity;
import com.syvavan.applockandvault.pattern.SetPatternActivity;

/**
 * Choose the unlock mode: pattern ("0"), gesture ("1") or PIN ("2"). Each choice first sets its
 * secret; the mode changes only when that is saved.
 */
public class LockSettingsActivity extends BaseActivity {
    private static final int REQUEST_SET_PATTERN = 1;

    private RadioButton rbPattern, rbGesture, rbPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_settings);
        setTitle(R.string.unlock_mode);
        rbPattern = findViewById(R.id.rbPattern);
        rbGesture = findViewById(R.id.rbGesture);
        rbPin = findViewById(R.id.rbPin);
        rbPattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(LockSettingsActivity.this, SetPatternActivity.class),
                        REQUEST_SET_PATTERN);
            }
        });
        rbGesture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LockSettingsActivity.this, SetGestureActivity.class)
                        .putExtra("change_unlock_mode", true));
            }
        });
        rbPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LockSettingsActivity.this, SetPinActivity.class)
                        .putExtra("change_unlock_mode", true));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any value other than "1" or "2" shows as pattern, for example "0" or an unknown string.
        String mode = settings.getUnlockMode();
        rbPin.setChecked(mode.equals("2"));
        rbGesture.setChecked(mode.equals("1"));
        rbPattern.setChecked(!mode.equals("2") && !mode.equals("1"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pattern setup keeps the old mode. onResume runs after this and checks the
        // old button again.
        if (requestCode == REQUEST_SET_PATTERN && resultCode == RESULT_OK) {
            settings.setUnlockMode("0");
        }
    }
}
