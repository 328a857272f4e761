package com.syvavan.applockandvault;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.syvavan.applockandvault.util.PatternUtils;

/**
 * First run: goes on to setting the pattern; on Samsung devices the Samsung help screen comes
 * first, in front of it.
 */
public class GuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PatternUtils.startSetPatternActivity(this);
        if ("samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            startActivity(new Intent(this, SamsungHelpActivity.class));
        }
        finish();
    }
}
