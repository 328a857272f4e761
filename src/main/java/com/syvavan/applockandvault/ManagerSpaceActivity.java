/*
 * Shows how much storage the app's data directory uses and lets the user wipe all app data after a
 * confirmation dialog. onCreate binds views with ButterKnife, sums file sizes recursively from the
 * parent of the files directory, and shows the total through formatSize.
 */
package com.syvavan.applockandvault;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.File;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

public class ManagerSpaceActivity extends BaseActivity {


    @BindView(R.id.tvData)
    protected TextView tvData;

    @OnClick(R.id.btnClearData)
    protected void onClickClear() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ManagerSpaceActivity.this);
        builder.setTitle(R.string.clear_data_dlg_title);
        builder.setMessage(R.string.clear_data_dlg_text);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // API 19 and later have a public clearApplicationUserData; older versions call the
            // two-argument variant by reflection with an observer that ignores the result, and any
            // failure is only printed. The activity finishes either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
            } else {
                ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                try {
                    Class<?> myClass = activityManager.getClass();
                    Method method = myClass.getMethod("clearApplicationUserData", String.class, android.content.pm.IPackageDataObserver.class);
                    method.setAccessible(true);
                    method.invoke(activityManager, getPackageName(), new android.content.pm.IPackageDataObserver() {

                        @Override
                        public void onRemoveCompleted(String packageName, boolean succeeded) {
                        }

                        @Override
                        public IBinder asBinder() {
                            return null;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            finish();
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_space);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ButterKnife.bind(this);

        //compute data size
        long size = computeDirSize(getFilesDir().getParentFile());
        tvData.setText(getString(R.string.data_size_label, formatSize(size)));


    }

    /**
     * Uses 1024-based units with one decimal: 500 gives 500B, 1536 gives 1.5KB, 3145728 gives
     * 3.0MB. The ranges keep KB and MB values at 1.0 or more.
     */
    public static String formatSize(long sizeBytes) {
        if (sizeBytes < 1024) {
            return sizeBytes + "B";
        } else if (sizeBytes < 1024 * 1024) {
            return new DecimalFormat("#.0").format((double) sizeBytes / 1024) + "KB";
        } else {
            return new DecimalFormat("#.0").format((double) sizeBytes / (1024 * 1024)) + "MB";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the lengths of regular files and recurses into subdirectories, giving the byte total of
     * the tree; entries that are neither add nothing.
     */
    public static long computeDirSize(File dir) {
        long size = 0;
        for (File file : dir.listFiles()) {
            if (file != null && file.isDirectory()) {
                size += computeDirSize(file);
            } else if (file != null && file.isFile()) {
                size += file.length();
            }
        }
        return size;
    }
}
