/*
 * Base activity for the app's screens. It applies the saved language in attachBaseContext and the
 * dark theme in onCreate, and it recreates itself when a theme or language broadcast arrives.
 * Static fields track the last created activity and how many are resumed. It wraps runtime
 * permissions: requestPermission records the pending permission and marks the installer package
 * unlocked in MainService.unlockedApps until onRequestPermissionsResult removes it, then either
 * calls onPermissionGranted or offers the app settings screen. fetchRemoteConfig copies remote
 * flags and ad IDs into static fields and preferences. onCreate sets appContext and settings,
 * which most helpers need.
 */
package com.syvavan.applockandvault;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.syvavan.applockandvault.ads.AdManager;
import com.syvavan.applockandvault.util.AppLog;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类提供了对运行时权限的封装功能，检查是否授予及动态申请
 */

public class BaseActivity extends AppCompatActivity {

    /**
     * Set in onCreate, so it names the last created activity, not necessarily the visible one;
     * StartReceiver reads it.
     */
    public static String currentActivityName;
    /**
     * Shared by every subclass: incremented in onResume and decremented in onPause, so it counts
     * resumed activities.
     */
    public static int resumedCount = 0;
    protected Context appContext;
    /**
     * A subclass can set this to false before super.onCreate to skip the dark theme.
     */
    protected boolean useDarkTheme = true;
    /**
     * Starts true and is overwritten by the eal_self_pro value after a successful remote config
     * fetch.
     */
    protected boolean isSelfPro = true;
    /**
     * Last permission passed to requestPermission or hasPermission. The result handler and the
     * rationale dialog match against it, so a hasPermission call during a pending request changes
     * what the result is compared to.
     */
    private String pendingPermission;
    private ThemeReceiver themeReceiver;

    protected boolean isActive = false;
    protected AdManager adManager;
    protected AppPreferences settings;

    public BaseActivity() {
        super();
    }

    /**
     * Both actions lead to recreate. The receiver is registered in onCreate and unregistered in
     * onDestroy.
     */
    private void registerThemeReceiver() {
        themeReceiver = new ThemeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_change_theme");
        filter.addAction("action_change_language");
        registerReceiver(themeReceiver, filter);
    }

    /**
     * Shown when the system will no longer explain the permission. Storage permissions get the
     * storage text, GET_ACCOUNTS and MANAGE_DOCUMENTS get the contacts text, CAMERA gets the
     * camera text, and any other permission gets only the title. OK opens the app settings screen.
     */
    private void showPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        if (pendingPermission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                pendingPermission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            builder.setMessage(getString(R.string.permission_request,
                    getString(R.string.storage_permission)));
        } else if (pendingPermission.equals(Manifest.permission.GET_ACCOUNTS) ||
                pendingPermission.equals(Manifest.permission.MANAGE_DOCUMENTS)) {
            builder.setMessage(getString(R.string.permission_request,
                    getString(R.string.contacts_permission)));
        }
        if (pendingPermission.equals(Manifest.permission.CAMERA)) {
            builder.setMessage(getString(R.string.permission_request,
                    getString(R.string.camera_permission)));
        }
        builder.setPositiveButton(android.R.string.ok, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings();
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    @Override
    protected void attachBaseContext(Context base) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Resources res = base.getResources();
            // The configuration from base's resources is changed in place before a new context is
            // made from it.
            Configuration config = res.getConfiguration();
            String language = AppPreferences.getInstance(base).getLanguage();
            if (TextUtils.isEmpty(language)) {
                // An empty saved language follows the system locale.
                config.setLocale(Resources.getSystem().getConfiguration().locale);
            } else {
                // Example: "pt_BR" gives Locale("pt", "BR"), and "en" gives Locale("en"); a value
                // with more parts uses only the first two.
                String[] languageCode = language.split("_");
                if (languageCode.length == 1) {
                    config.setLocale(new Locale(language));
                } else {
                    config.setLocale(new Locale(language.split("_")[0], language.split("_")[1]));
                }
            }
            // The activity is attached to a context built from the changed configuration, so its
            // resources resolve in the chosen locale.
            base = base.createConfigurationContext(config);
        }

        super.attachBaseContext(base);
    }

    /**
     * Requests a permission.
     *
     * @param perm Permission name, e.g.,
     *             {@code Manifest.permission.GET_ACCOUNTS}
     * @return {@code false} if the permission was not granted yet
     * and has been requested
     */
    public boolean requestPermission(String perm) {
        // Below Marshmallow permissions are granted at install, so the result is always true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        pendingPermission = perm;
        if (PermissionChecker.checkSelfPermission(appContext, perm) != PackageManager.PERMISSION_GRANTED) {
            // Request code 0 is the only code onRequestPermissionsResult handles.
            requestPermissions(new String[]{perm}, 0);
            // While the system dialog is up, the installer package sits in
            // MainService.unlockedApps with the current time; onRequestPermissionsResult removes
            // the entry.
            MainService.unlockedApps.put(MainApplication.installerPackage,
                    new RelockRecord(MainApplication.installerPackage, System.currentTimeMillis()));
            return false;
        }
        return true;
    }

    /**
     * Checks whether a certain permission is granted
     *
     * @param perm Permission name, e.g.,
     *             {@code Manifest.permission.GET_ACCOUNTS}
     * @return {@code true} if this permission was granted
     */
    public boolean hasPermission(String perm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Also overwrites pendingPermission, as requestPermission does.
        pendingPermission = perm;
        return PermissionChecker.checkSelfPermission(appContext, perm) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Redirects user to system permission setting screen.
     * You can find this screen on Settings->Apps->Your App
     */
    public void openAppSettings() {
        try {
            Intent i = new Intent();
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.setData(Uri.parse("package:" + getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            // After the settings screen is launched, the settings package is put in
            // MainService.unlockedApps with the current time.
            MainService.unlockedApps.put("com.android.settings",
                    new RelockRecord("com.android.settings", System.currentTimeMillis()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hook for subclasses; called only when the first result matches pendingPermission and was
     * granted.
     */
    protected void onPermissionGranted(String perm) {
        //do nothing
    }


    /**
     * Expects the remote value to be a JSON object whose "gaids" string is searched for the local
     * ID as a substring. For example, gaids "aaa,bbb" with local "bbb" gives true. An empty list
     * or ID, bad JSON or a missing key gives false.
     */
    private boolean isGaidBlacklisted(FirebaseRemoteConfig remoteConfig) {
        boolean blacked = false;

        String blacklist = remoteConfig.getString("gaid_black_list");
        AppLog.debug("updateRemoteConfig", "blackList= " + blacklist);
        if (!TextUtils.isEmpty(blacklist)) {
            try {
                JSONObject jsonObject = new JSONObject(blacklist);
                String gaids = jsonObject.getString("gaids");
                String localGAID = settings.getGaId();

                AppLog.debug("updateRemoteConfig", "gaids= " + gaids);
                AppLog.debug("updateRemoteConfig", "localGAID= " + localGAID);
                if (!TextUtils.isEmpty(gaids) && !TextUtils.isEmpty(localGAID)) {
                    if (gaids.contains(localGAID)) {
                        blacked = true;
                    } else {
                        blacked = false;
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return blacked;
    }


    protected void openMarketPage() {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + getPackageName()));
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        isActive = true;
        settings = AppPreferences.getInstance(appContext);
        // Below JELLY_BEAN_MR1 attachBaseContext does not change the locale, so the saved language
        // is applied through the application instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ((MainApplication) getApplication()).applySavedLanguage();
        }
        // Runs after super.onCreate, so the theme applies only to views inflated after this call.
        if (useDarkTheme && AppPreferences
                .getInstance(appContext).isDarkTheme()) {
            setTheme(R.style.AppBaseThemeDark);
        }

        AppLog.error("Activity",this.getClass().getName()+ "onCreate ");

        registerThemeReceiver();
        currentActivityName = this.getClass().getName();
        adManager = AdManager.getInstance(appContext);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.error("Activity",this.getClass().getName()+ "onDestroy ");

        isActive = false;
        // Pairs with registerThemeReceiver in onCreate.
        unregisterReceiver(themeReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.error("Activity",this.getClass().getName()+ "onPause ");
        resumedCount--;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only code 0 from requestPermission is handled. Any non-empty result first removes the
        // installer package's unlock entry.
        if (requestCode == 0) {
            if (permissions != null && permissions.length > 0) {
                MainService.unlockedApps.remove(MainApplication.installerPackage);
                if (permissions[0].equals(pendingPermission)) {
                    // Reads grantResults[0] and assumes it matches permissions[0].
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        onPermissionGranted(pendingPermission);
                        return;
                    }
                }
                // A false rationale after a denial means the system will not show the dialog
                // again, so the user is pointed to the app settings instead.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, pendingPermission)) {
                    showPermissionRationale();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.error("Activity",this.getClass().getName()+ "onResume ");
        resumedCount++;
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLog.error("Activity",this.getClass().getName()+ "onStart ");

    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLog.error("Activity",this.getClass().getName()+ "onStop ");

    }

    protected void fetchRemoteConfig() {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        // With developer mode off, fetches use the library's normal throttling.
        FirebaseRemoteConfigSettings configure = new FirebaseRemoteConfigSettings.Builder().
                setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettingsAsync(configure);

        // Defaults come from the XML resource and are used until fetched values are activated.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Read before the fetch below finishes, so it holds the values active at this moment.
        Long ads_random_length = remoteConfig.getLong("lock_ads_random");


        // Bound to this activity, so the Task library drops the listener when the activity stops.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener < Boolean > () {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    AppLog.logError("Fetch remote config Succeeded");
                    // True when fetched values were newly activated, and false when the active
                    // values were already current.
                    boolean updated = task.getResult();
                    isSelfPro = remoteConfig.getBoolean("eal_self_pro");
                    String fbNativeId = remoteConfig.getString("eal_fb_native_id");
                    // These are static fields, so the new values affect the whole app, not just
                    // this activity.
                    AdManager.interstitialId = remoteConfig.getString("eal_fb_interstitial_id2");
                    AppPreferences.maxDailyAdClicks = remoteConfig.getLong("eal_max_ad_clicks_daily");
                    AppPreferences.adsEnabled = remoteConfig.getBoolean("eal_can_use_app");

                    long vCode = remoteConfig.getLong("eal_vcode");
                    // The long is cast to int, so values beyond int range are truncated.
                    settings.setLatestVersionCode((int) vCode);


                    // The blacklist flag is computed again only when new values were activated;
                    // otherwise the stored flag stays.
                    if (updated) {
                        settings.setGaidInBlacklist(isGaidBlacklisted(remoteConfig));

                    }
                } else {
                    AppLog.logError("Fetch remote config failed");
                }
            }
        });
    }

    /**
     * When preferences say no ads should show, the container's views are removed and it is hidden;
     * a null group is ignored.
     */
    protected void hideAdView(ViewGroup group) {
        if (!settings.shouldShowAd()) {
            if (group != null) {
                group.removeAllViews();
                group.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any broadcast it receives recreates the activity, which runs attachBaseContext and onCreate
     * again so the new language and theme apply.
     */
    public class ThemeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            recreate();
        }

    }


}
