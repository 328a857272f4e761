package com.syvavan.applockandvault;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Help for Samsung devices, opened by the guide: the app must be let run in the background, which
 * is set in its system settings.
 */
public class SamsungHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samsung_help);
        TextView tvMessage = findViewById(R.id.tvMessage);
        tvMessage.setText(R.string.samsung_help_message);
        // Wires btnSettings to onClickSettings.
        new SamsungHelpActivity_ViewBinding(this);
    }

    void onClickSettings() {
        openAppSettings();
    }
}
