package com.syvavan.applockandvault;

import android.Manifest;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Tells the dial codes that open the app (#000, or # and the PIN) and hides or shows the launcher
 * icon by disabling or enabling SplashActivity.
 */
public class HideAppIconActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hide_app_icon);
        // The dial codes reach StartReceiver through NEW_OUTGOING_CALL.
        requestPermission(Manifest.permission.PROCESS_OUTGOING_CALLS);
        TextView tvMessage = findViewById(R.id.tvMessage);
        tvMessage.setText(R.string.hide_app_icon_message);
        Button btnHide = findViewById(R.id.btnHide);
        final boolean hidden = isIconHidden();
        btnHide.setText(hidden ? R.string.show_app_icon : R.string.hide_app_icon);
        btnHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setIconHidden(!hidden);
                finish();
            }
        });
    }

    private ComponentName getSplashComponent() {
        return new ComponentName(this, SplashActivity.class);
    }

    private boolean isIconHidden() {
        return getPackageManager().getComponentEnabledSetting(getSplashComponent())
                == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    private void setIconHidden(boolean hide) {
        getPackageManager().setComponentEnabledSetting(getSplashComponent(),
                hide ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        settings.setPrefKeyHideApp(hide);
    }
}
