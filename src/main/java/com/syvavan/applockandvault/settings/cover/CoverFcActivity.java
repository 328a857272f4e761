package com.syvavan.applockandvault.settings.cover;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvavan.applockandvault.BaseActivity;
import com.syvavan.applockandvault.R;

/**
 * Shows what the fake force-close cover looks like and how to pass it (a double tap on OK). OK
 * here turns the cover on.
 */
public class CoverFcActivity extends BaseActivity {
    @BindView(R.id.btnOk)
    Button btnOk;

    @BindView(R.id.tvMessage)
    TextView tvMessage;

    @BindView(R.id.tvHowto)
    TextView tvHowto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cover_fc);
        ButterKnife.bind(this);

        tvMessage.setText(getString(R.string.force_close_hint, getString(R.string.app_name)));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.setFakeCoverEnabled(true);
                finish();
            }
        });
    }
}
