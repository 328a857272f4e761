package com.syvavan.applockandvault;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.v3.util.InAppBillingUtil;
import com.syvavan.applockandvault.settings.LockSettingsActivity;
import com.syvavan.applockandvault.settings.SettingsActivity;
import com.syvavan.applockandvault.util.AppUtils;
import com.syvavan.applockandvault.util.PackageUtils;
import com.syvavan.applockandvault.util.SerialAsyncTask;
import com.syvavan.applockandvault.vault.VaultActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Main screen: the launchable apps, each with a switch that puts it in the lock list or takes it
 * out. The menu opens the vault, the lock settings and the settings.
 */
public class MainActivity extends BaseActivity {

    /**
     * The lock list: package names to lock, saved to the file "whitelist". One set, so a change
     * made here or by LockNewAppActivity is seen by MainService at once.
     */
    public static final Set<String> lockList = new HashSet<>();

    /**
     * The rating prompt is offered once, on this entry of the main screen.
     */
    private static final int RATE_ENTER_COUNT = 3;

    private AppAdapter adapter;

    /**
     * Posted by InAppBillingUtil when the purchase check ends.
     */
    public static class MainUiEnabledEvent {
    }

    /**
     * Loads the saved lock list into the shared set.
     */
    public static void updateState(Context context) {
        List<String> saved = PackageUtils.getLockedPackages(context);
        lockList.clear();
        lockList.addAll(saved);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        updateState(appContext);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AppAdapter();
        recyclerView.setAdapter(adapter);
        new LoadAppsTask().executeSerial();

        EventBus.getDefault().register(this);
        fetchRemoteConfig();
        InAppBillingUtil.isSupportV3Billing(appContext);
        AnalyticsLogger.getInstance(appContext).logEvent(AnalyticsLogger.showMainEvent);

        int enterCount = settings.getEnterMainCount() + 1;
        settings.setEnterMainCount(enterCount);
        if (enterCount >= RATE_ENTER_COUNT && !settings.hasShowRate() && !settings.hasRated()) {
            settings.setHasShowRate(true);
            showRateDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without usage access (quick lock) or the accessibility service no app can be locked.
        if (!AppUtils.hasLockPermission(appContext) && !MyAccessibilityService.isServiceEnabled(appContext)) {
            new AccessibilityGuide(this).showEnableDialog();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_vault) {
            AnalyticsLogger.getInstance(appContext).logEvent(AnalyticsLogger.clickVaultEvent);
            startActivity(new Intent(MainActivity.this, VaultActivity.class));
            return true;
        } else if (id == R.id.menu_lock_settings) {
            startActivity(new Intent(MainActivity.this, LockSettingsActivity.class));
            return true;
        } else if (id == R.id.menu_settings) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The purchase check has ended; the menu is rebuilt for the state it left.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainUiEnabled(MainUiEnabledEvent event) {
        invalidateOptionsMenu();
    }

    private void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.rate_title);
        builder.setMessage(R.string.rate_message);
        builder.setPositiveButton(R.string.rate_now, (dialog, which) -> {
            settings.setHasRate(true);
            openMarketPage();
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Adds the app to the lock list or removes it, and saves the list.
     */
    private void setLocked(String packageName, boolean locked) {
        if (locked) {
            lockList.add(packageName);
        } else {
            lockList.remove(packageName);
        }
        AppUtils.saveObject(appContext, lockList, "whitelist");
        MainService.lockedPackages = PackageUtils.getLockedPackages(appContext);
    }

    private static class AppEntry {
        String packageName;
        String label;
        Drawable icon;
    }

    /**
     * Reads the launchable apps (one entry a package, this app left out), sorted by label.
     */
    private class LoadAppsTask extends SerialAsyncTask<Void, Void, List<AppEntry>> {
        @Override
        protected List<AppEntry> doInBackground(Void... params) {
            PackageManager pm = appContext.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<AppEntry> entries = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
                String packageName = info.activityInfo.packageName;
                if (packageName.equals(appContext.getPackageName()) || !seen.add(packageName)) {
                    continue;
                }
                AppEntry entry = new AppEntry();
                entry.packageName = packageName;
                entry.label = info.loadLabel(pm).toString();
                entry.icon = info.loadIcon(pm);
                entries.add(entry);
            }
            Collections.sort(entries, (a, b) -> a.label.compareToIgnoreCase(b.label));
            return entries;
        }

        @Override
        protected void onPostExecute(List<AppEntry> entries) {
            adapter.setApps(entries);
        }
    }

    private class AppAdapter extends RecyclerView.Adapter<AppHolder> {
        private List<AppEntry> apps = new ArrayList<>();

        void setApps(List<AppEntry> apps) {
            this.apps = apps;
            notifyDataSetChanged();
        }

        @Override
        public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_item, parent, false);
            return new AppHolder(view);
        }

        @Override
        public void onBindViewHolder(AppHolder holder, int position) {
            final AppEntry entry = apps.get(position);
            holder.imgIcon.setImageDrawable(entry.icon);
            holder.tvLabel.setText(entry.label);
            holder.swLock.setOnCheckedChangeListener(null);
            holder.swLock.setChecked(lockList.contains(entry.packageName));
            holder.swLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setLocked(entry.packageName, isChecked);
                }
            });
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }
    }

    private static class AppHolder extends RecyclerView.ViewHolder {
        ImageView imgIcon;
        TextView tvLabel;
        SwitchCompat swLock;

        AppHolder(View view) {
            super(view);
            imgIcon = view.findViewById(R.id.imgIcon);
            tvLabel = view.findViewById(R.id.tvLabel);
            swLock = view.findViewById(R.id.swLock);
        }
    }
}
