package com.syvavan.applockandvault;

import android.os.Bundle;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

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
        // Runs after setContentView, so btnSettings exists when onClickSettings is bound to it.
        ButterKnife.bind(this);
    }

    @OnClick(R.id.btnSettings)
    void onClickSettings() {
        openAppSettings();
    }
}
