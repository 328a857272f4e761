/*
 * Acts as the launcher entry: it starts MainService, then forwards and finishes. An update request
 * leads to the store page, an existing pattern to the lock screen, and otherwise the guide opens.
 */
package com.syvavan.applockandvault;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.syvavan.applockandvault.util.PatternUtils;

/**
 * Entry activity that opens the guide or the lock screen.
 */

public class SplashActivity extends BaseActivity {

    boolean needUpdate = false;

    private void openGuide() {
        startActivity(new Intent(SplashActivity.this, GuideActivity.class));
        finish();
    }

    private void openLock() {
        // The packageName extra carries this app's own package name.
        startActivity(new Intent(SplashActivity.this, MyLockActivity.class)
                .putExtra("packageName", getPackageName()));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme flag and no-title feature are set before super.onCreate, since window features
        // must be requested before any content is set.
        useDarkTheme = false;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        startService(new Intent(SplashActivity.this, MainService.class));
        needUpdate = getIntent().hasExtra("needUpdate");
        if(needUpdate){
            // The version arrives as a string, and "42", for example, is stored as 42 before the
            // store page opens. If parsing or opening the page throws, the error is printed and
            // the normal lock-or-guide routing follows.
            String versionCode = getIntent().getStringExtra("versionCode");
            if(versionCode!=null) {
                try {
                    AppPreferences.getInstance(appContext).setLatestVersionCode(Integer.valueOf(versionCode));
                    openMarketPage();
                    finish();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (PatternUtils.hasPattern(this)) {
            openLock();
        } else {
            openGuide();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}
