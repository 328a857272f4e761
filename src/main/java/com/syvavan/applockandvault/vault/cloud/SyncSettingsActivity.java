/*
 * Lets the user change the synced account. The button opens the system chooser, limited to Google
 * accounts, and onActivityResult stores the picked name in AppPreferences. showAccount redraws the
 * label from the stored value, once in onCreate and again after each successful pick.
 */
package com.syvavan.applockandvault.vault.cloud;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.syvavan.applockandvault.AppPreferences;
import com.syvavan.applockandvault.BaseActivity;
import com.syvavan.applockandvault.R;

/**
 * Shows the Google account the vault syncs with and lets the user choose another. The upload
 * screen reloads when it resumes with a changed account.
 */
public class SyncSettingsActivity extends BaseActivity {

    /**
     * The value only has to be distinct among the requests this activity starts.
     */
    private static final int REQUEST_ACCOUNT = 1;

    private TextView tvAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_settings);
        setTitle(R.string.settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tvAccount = findViewById(R.id.tvAccount);
        findViewById(R.id.btnChooseAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                        false, null, null, null, null);
                startActivityForResult(intent, REQUEST_ACCOUNT);
            }
        });
        showAccount();
    }

    private void showAccount() {
        // Whatever getAccountName returns is formatted into sync_account, including before any
        // account has been chosen.
        tvAccount.setText(getString(R.string.sync_account, AppPreferences.getInstance(appContext).getAccountName()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the chooser keeps both the stored account and the label unchanged.
        if (requestCode == REQUEST_ACCOUNT && resultCode == RESULT_OK && data != null) {
            AppPreferences.getInstance(appContext).setAccountName(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            showAccount();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this activity, returning to the screen below it in the task.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
