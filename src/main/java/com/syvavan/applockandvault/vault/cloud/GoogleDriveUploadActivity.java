/*
 * Runs the Drive sync screen. On first creation onCreate attaches a GoogleDriveUploadFragment, and
 * after recreation it looks up the restored one, so the fragment field always names the fragment
 * in android.R.id.content. The CloudHost methods share one piece of state, the account name in
 * AppPreferences. chooseAccount either starts sync or launches the chooser, onActivityResult
 * writes the chosen name, and getCredential reads it when it builds its initializer. Back and Up
 * both consult the fragment first, so it can keep the screen open.
 */
package com.syvavan.applockandvault.vault.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.services.drive.DriveScopes;
import com.syvavan.applockandvault.AppPreferences;
import com.syvavan.applockandvault.BaseActivity;
import com.syvavan.applockandvault.R;

import java.io.IOException;

/**
 * Hosts GoogleDriveUploadFragment and gives it the Google account: the stored one, or one the
 * user picks in the system's account chooser.
 */
public class GoogleDriveUploadActivity extends BaseActivity implements CloudHost {

    /**
     * The request code onActivityResult matches. The account chooser is the only activity started
     * for a result here.
     */
    private static final int REQUEST_ACCOUNT = 1;

    private GoogleDriveUploadFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.google_drive);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager has already restored the fragment, so adding a new
        // one would stack a second copy. The else branch only reassigns the field.
        if (savedInstanceState == null) {
            fragment = new GoogleDriveUploadFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        } else {
            fragment = (GoogleDriveUploadFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    /**
     * Syncs with the stored account. Without one, the chooser opens; the name picked there is
     * stored and the fragment loads it when it resumes.
     */
    @Override
    public void chooseAccount() {
        // A null or empty name both count as no account, so the chooser opens instead of syncing.
        if (TextUtils.isEmpty(AppPreferences.getInstance(appContext).getAccountName())) {
            // Only accounts of type com.google are offered, and alwaysPromptForAccount is false.
            Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                    false, null, null, null, null);
            startActivityForResult(intent, REQUEST_ACCOUNT);
        } else {
            fragment.startSync();
        }
    }

    /**
     * Signs each Drive request with an AccountManager token of the stored account. With none
     * stored, each request fails with an IOException.
     */
    @Override
    public HttpRequestInitializer getCredential() {
        // The name is read once, here, not per request. An initializer built before an account is
        // stored keeps the empty name and fails every request, so a new one is needed after
        // choosing.
        final String accountName = AppPreferences.getInstance(appContext).getAccountName();
        final AccountManager accountManager = AccountManager.get(appContext);

        return new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) throws IOException {
                if (TextUtils.isEmpty(accountName)) {
                    throw new IOException("no account chosen");
                }
                try {
                    Account account = new Account(accountName, "com.google");
                    // blockingGetAuthToken waits on the account service, so initialize must not
                    // run on the main thread. The final true asks the system to post a
                    // notification if the token needs user action.
                    String authToken = accountManager.blockingGetAuthToken(account, "oauth2:" + DriveScopes.DRIVE_FILE, true);
                    request.getHeaders().setAuthorization("Bearer " + authToken);
                } catch (OperationCanceledException | AuthenticatorException e) {
                    // Both checked exceptions are wrapped, because IOException is the only checked
                    // type initialize may throw.
                    throw new IOException(e);
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser, another request code or null data leaves the stored name as it was.
        if (requestCode == REQUEST_ACCOUNT && resultCode == RESULT_OK && data != null) {
            AppPreferences.getInstance(appContext).setAccountName(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // confirmExitIfSyncing returns true when it keeps the screen, so finish runs only on
            // false. The Up item counts as handled either way.
            if (!fragment.confirmExitIfSyncing()) {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Same rule as Up: the default back handling runs only when the fragment does not keep the
        // screen.
        if (!fragment.confirmExitIfSyncing()) {
            super.onBackPressed();
        }
    }
}
