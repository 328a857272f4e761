/*
 * Sets up process-wide state when the app process starts. It keeps a static reference to itself,
 * resets per-version preferences, starts the ad SDKs and registers StartReceiver for screen and
 * package events. An activity lifecycle callback counts started activities, so isResumed reports
 * whether any activity of the app is visible. The advertising ID is fetched on a background thread
 * and saved in AppPreferences. Helpers load the saved background bitmap and apply a saved language
 * code to the resource configuration.
 */
package com.syvavan.applockandvault;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.inmobi.sdk.InMobiSdk;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.logging.MoPubLog;
import com.syvavan.applockandvault.util.AppLog;
import com.syvavan.applockandvault.util.PackageUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainApplication extends Application {

    /**
     * Set at the start of onCreate; getInstance returns null before that.
     */
    private static MainApplication instance;

    /**
     * Raised on each onActivityStarted and lowered on each onActivityStopped, so it holds the
     * number of started activities; reaching zero clears resumed.
     */
    private int activityStartCount;
    /**
     * Becomes true when any activity resumes and false only when the last started activity stops;
     * a pause alone does not clear it.
     */
    private boolean resumed;
    public static MainApplication getInstance() {
        return instance;
    }
    /**
     * Replaced in onCreate with whatever PackageUtils.getInstallerPackage reports for this app.
     */
    public static String installerPackage = "com.android.packageinstaller";
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Calls the static UserManager.get(Context) by reflection with this application; any
        // failure, including a missing method, is caught and only printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Class<?> myClass = UserManager.class;
                Method method = myClass.getMethod("get", Context.class);
                method.setAccessible(true);
                method.invoke(null, this);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        installerPackage = PackageUtils.getInstallerPackage(getApplicationContext());
        // A stored version code of 0 means no version was recorded yet, so a first run on an
        // English device gets the dark theme. This must run before the block below saves the
        // current version code.
        if(AppPreferences.getInstance(this).getVersionCode() == 0 && Locale.getDefault().getLanguage().equals(new Locale("en").getLanguage()) ){
            AppPreferences.getInstance(this).setDarkTheme(true);
        }


        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // When the installed versionCode differs from the stored one (first run or update),
            // the main-screen entry counter and the rate-shown flag are reset and the new code is
            // saved, so those prompts start over for each version.
            if (packageInfo.versionCode != AppPreferences.getInstance(this).getVersionCode()) {
                AppPreferences.getInstance(this).setEnterMainCount(0);
                AppPreferences.getInstance(this).setHasShowRate(false);
                AppPreferences.getInstance(this).setVersionCode(packageInfo.versionCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppPreferences.getInstance(this).recordInstallTime();


        SdkConfiguration.Builder builder = new SdkConfiguration.Builder("YOUR_MOPUB_AD_UNIT_ID");
        SdkConfiguration sdkConfiguration = builder.withLogLevel(MoPubLog.LogLevel.INFO).build();
        // The initialization callback only writes a log line.
        MoPub.initializeSdk(this, sdkConfiguration, () -> AppLog.error("MoPub", "onInitializationFinished"));

        AudienceNetworkAds.initialize(this);

        // GDPR consent is marked as available and given; a JSONException from put is only printed
        // and the object is passed on as built so far.
        JSONObject consent = new JSONObject();

        try {
            consent.put("gdpr_consent_available", true);
            consent.put("gdpr", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        InMobiSdk.init(this, "YOUR_INMOBI_ACCOUNT_ID", consent);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityStartCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                resumed = true;
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityStartCount--;
                if (activityStartCount == 0) {
                    resumed = false;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // Screen on and off broadcasts reach only receivers registered at runtime, which is why
        // StartReceiver is registered here.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        // From API 26 implicit broadcasts such as user present and package added no longer reach
        // manifest receivers, so they are registered here; the package filter needs the package
        // data scheme to match those intents.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction("com.syvavan.applockandvault.open");
            IntentFilter newApp = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            newApp.addDataScheme("package");
            newApp.addAction(Intent.ACTION_PACKAGE_ADDED);
            registerReceiver(new StartReceiver(), newApp);
        }
        registerReceiver(new StartReceiver(), filter);
        // The advertising ID lookup blocks on Google Play services and must not run on the main
        // thread.
        new Thread() {
            @Override
            public void run() {

                saveAdvertisingId();

            };

        }.start();

    }


    /**
     * If any of the three Play services exceptions occurs, adInfo stays null and nothing is saved.
     */
    public void saveAdvertisingId() {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
        } catch (IOException exception) {
            // Unrecoverable error connecting to Google Play services (e.g.,
            // the old version of the service doesn't support getting AdvertisingId).
            exception.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException exception) {
            exception.printStackTrace();
            // Google Play services is not available entirely.
        } catch (GooglePlayServicesRepairableException exception) {
            exception.printStackTrace();

        }
        if(adInfo != null){
            final String id = adInfo.getId();
            final boolean isLAT = adInfo.isLimitAdTrackingEnabled();
            AppPreferences.getInstance(getApplicationContext()).setGaId(id);
        }
    }

    public boolean isResumed() {
        return resumed;
    }

    /**
     * Uses the path saved in preferences, or bg.jpg in the files directory when none is saved, and
     * returns null when the file does not exist. RGB_565 takes 2 bytes per pixel instead of 4,
     * halving memory, with no alpha channel.
     */
    public static Bitmap loadBackground(Context context) {
        File bgFile = null;

        String file = AppPreferences.getInstance(context).getBgFile();
        if (TextUtils.isEmpty(file)) {
            bgFile = new File(context.getFilesDir(), "bg.jpg");
        } else {
            bgFile = new File(file);
        }

        if (!bgFile.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(bgFile.getAbsolutePath(), options);


    }

    /**
     * Applies the saved language only when it differs from the current one. Codes are split on
     * underscore: "pt_BR" gives language pt and country BR, "fr" gives a language only. An empty
     * saved value leaves the configuration unchanged.
     */
    public void applySavedLanguage() {
        String lang = AppPreferences.getInstance(getApplicationContext()).getLanguage();
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();

        if (!TextUtils.isEmpty(lang) &&
                !configuration.locale.getLanguage().equalsIgnoreCase(lang.split("_")[0])
        ) {
            configuration.locale = lang.split("_").length == 1 ? new Locale(lang) : new Locale(lang.split("_")[0], lang.split("_")[1]);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    /**
     * Unlike applySavedLanguage, always updates the configuration and falls back to the device
     * default locale for an empty or null lang; only the first two underscore parts are used.
     */
    public void setLanguage(String lang) {
        Resources res = getResources();
        // Change locale settings in the app.
        Configuration conf = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();
        conf.locale = TextUtils.isEmpty(lang)?Locale.getDefault():(lang.split("_").length == 1 ? new Locale(lang) :
                new Locale(lang.split("_")[0], lang.split("_")[1]));

        res.updateConfiguration(conf, dm);

    }
}
