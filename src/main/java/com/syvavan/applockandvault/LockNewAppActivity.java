/*
 * Asks in a dialog whether to lock the app whose package is named in the launching intent.
 * Confirming adds it to the shared lock list, saves the list and refreshes the service's locked
 * set, while cancel, back or an unknown package simply close the screen.
 */
package com.syvavan.applockandvault;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.syvavan.applockandvault.util.AppUtils;
import com.syvavan.applockandvault.util.PackageUtils;

public class LockNewAppActivity extends AppCompatActivity {
    private Context context;
    //requested app
    private String packageName;
    private String appLabel;

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 removes the closing animation for every path that ends this screen.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        packageName = getIntent().getStringExtra("packageName");
        // If the package is not installed, the screen closes at once and no dialog is shown.
        try {
            appLabel = getPackageManager().getApplicationInfo(packageName, 0).loadLabel(
                    getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            finish();
            return;
        }
        // The dialog is built on this activity, not the stored application context, because an
        // AlertDialog needs an activity window.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(getString(R.string.lock_new_app_remind, appLabel));
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming adds the package to the shared lock list and saves the whole set
                // under the "whitelist" key; cancel, back and OK all just close the screen.
                MainActivity.updateState(context);
                // updateState runs first, so the add applies to the list as it stands before the
                // save.
                MainActivity.lockList.add(packageName);
                AppUtils.saveObject(context, MainActivity.lockList, "whitelist");
                // The running service's locked set is recomputed here, so the new entry takes
                // effect without restarting the service.
                MainService.lockedPackages = PackageUtils.getLockedPackages(context);
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.create().show();
    }
}
