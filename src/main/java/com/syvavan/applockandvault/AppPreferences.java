/*
 * Wraps the app's default SharedPreferences in one shared object, with a typed getter and setter
 * per setting, each tied to a fixed key and default. Every setter writes through a single Editor
 * and applies the change at once. Beyond plain storage, it keeps a per-day ad-click counter that
 * shouldShowAd and recordAdClick read and reset by calendar day, reporting tier totals to
 * AnalyticsLogger. It also stores the PIN encrypted through CryptoUtils.
 */
package com.syvavan.applockandvault;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.syvavan.applockandvault.util.AppLog;
import com.syvavan.applockandvault.util.CryptoUtils;

import java.util.Calendar;

public class AppPreferences {


    /**
     * Daily cap on ad clicks. shouldShowAd stops allowing ads once today's count reaches it, and
     * recordAdClick reports the count when it hits the cap exactly.
     */
    public static long maxDailyAdClicks = 10;
    /**
     * Process-wide switch read by isAdFree; it is not persisted.
     */
    public static boolean adsEnabled = true;


    private Context context;

    /**
     * Both are created once in the constructor. Every setter reuses the one editor and calls
     * apply, which updates memory at once and writes to disk in the background.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private static AppPreferences instance;

    private AppPreferences(Context context) {
        this.context = context;

        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        editor = prefs.edit();
    }

    /**
     * Lazily builds the one instance from the first caller's context; context arguments on later
     * calls are ignored.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }

        return instance;
    }


    public void setPatternLockEnabled(boolean enable) {
        editor.putBoolean("pref_lock_enable", enable).apply();
    }

    public boolean isPatternLockEnabled() {
        return prefs.getBoolean("pref_lock_enable", true);
    }

    public void setFakeCoverEnabled(boolean enable) {
        editor.putBoolean("pref_key_fake_cover", enable).apply();
    }

    public boolean isFakeCoverEnabled() {
        return prefs.getBoolean("pref_key_fake_cover", false);
    }

    public void setPrefKeyHideApp(boolean enable) {
        editor.putBoolean("pref_key_hide_app", enable).apply();
    }

    public void setSecurityEmail(String email) {
        editor.putString("security_email", email).apply();
    }

    public String getSecurityEmail() {
        return prefs.getString("security_email", "");
    }

    public void setEmailVerification(String verification) {
        editor.putString("email_verification", verification).apply();
    }

    /**
     * Writes the current time only while no install time is stored, so later calls keep the first
     * value.
     */
    public void recordInstallTime() {
        long t = prefs.getLong("InstallTime", 0);
        if (t == 0) {
            editor.putLong("InstallTime", System.currentTimeMillis()).apply();
        }
    }

    public int getVersionCode() {
        return prefs.getInt("version_code", 0);
    }

    public void setVersionCode(int versionCode) {
        editor.putInt("version_code", versionCode).apply();
    }

    /**
     * Ad id attached to every ad-click event by AnalyticsLogger.logAdClick; empty until setGaId is
     * called.
     */
    public String getGaId() {
        return prefs.getString("ga_id", "");
    }

    public void setGaId(String id) {
        editor.putString("ga_id", id).apply();
    }

    /**
     * A stored choice always wins. The default is on from Android 8.0 and off below it.
     */
    public boolean shouldShowNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//android 8.0
            return prefs.getBoolean("show_notification", true);
        } else {
            return prefs.getBoolean("show_notification", false);
        }
    }


    public boolean isQuickLockEnabled() {
        return prefs.getBoolean("pref_quick_lock", false);
    }


    public boolean isSupportSubsPayment() {
        return prefs.getBoolean("SupportSubsPayment", false);
    }

    /**
     * Read by isAdFree together with the adsEnabled switch.
     */
    public boolean isGaidInBlacklist() {
        return prefs.getBoolean("gaid_in_blacklist", false);
    }

    // Ads are off when the ad id is blacklisted or ads are disabled.
    public boolean isAdFree() {
        return isGaidInBlacklist() || !adsEnabled;
    }

    public void setGaidInBlacklist(boolean b) {
        editor.putBoolean("gaid_in_blacklist", b).apply();
    }

    public void setSupportSubsPayment(boolean flag) {
        editor.putBoolean("SupportSubsPayment", flag).apply();
    }


    public long getLastRemindUpgradeTime() {
        return prefs.getLong("LastRemindUpgradeTime", 0);
    }

    public void setLastRemindUpgradeTime(long lastRemindUpgradeTime) {
        editor.putLong("LastRemindUpgradeTime", lastRemindUpgradeTime).apply();
    }

    public void setLatestVersionCode(int versionCode) {
        editor.putInt("LatestVersionCode", versionCode).apply();
    }

    public int getLatestVersionCode() {
        return prefs.getInt("LatestVersionCode", 0);
    }

    public int getEnterMainCount() {
        return prefs.getInt("enter_main_count", 0);
    }

    public void setEnterMainCount(int count) {
        editor.putInt("enter_main_count", count).apply();
    }

    public boolean hasRated() {
        return prefs.getBoolean("has_rate", false);
    }

    public void setHasRate(boolean flag) {
        editor.putBoolean("has_rate", flag).apply();
    }

    public void setEnterVault(boolean clicked) {
        editor.putBoolean("enter_vault", clicked).apply();
    }

    public boolean isEnterVault() {
        return prefs.getBoolean("enter_vault", false);
    }

    public void setClickUpload(boolean clicked) {
        editor.putBoolean("click_upload", clicked).apply();
    }

    public boolean isClickUpload() {
        return prefs.getBoolean("click_upload", false);
    }

    public void setClickVaultImport(boolean clicked) {
        editor.putBoolean("click_vault_import", clicked).apply();
    }

    public boolean isClickVaultImport() {
        return prefs.getBoolean("click_vault_import", false);
    }

    public int getTodayAdClicks() {
        return prefs.getInt("today_ad_clicks", 0);
    }

    public void setTodayAdClicks(int count) {
        editor.putInt("today_ad_clicks", count).apply();
    }

    public long getTodayAdClickTime() {
        return prefs.getLong("today_ad_click_time", 0);
    }

    public void setTodayAdClickTime(long time) {
        editor.putLong("today_ad_click_time", time).apply();
    }

    public void setLastInterstitialAdShowTime(long time) {
        editor.putLong("LastInterstitialAdShowTime", time).apply();
    }

    public long getLastInterstitialAdShowTime() {
        return prefs.getLong("LastInterstitialAdShowTime", 0);
    }

    /**
     * Returns false whenever isIm is set. On the first call of a new day, it reports the previous
     * day's count if it is under the cap, resets the counter to zero with today's time, and allows
     * ads. On a day already started, it allows ads only below the cap. Example with cap 10:
     * yesterday ended at 7, so today's first call logs ads_clicks_5, stores 0 and returns true; a
     * later call with 10 clicks today returns false.
     */
    public boolean shouldShowAd() {
        if (isIm()) {
            return false;
        }
        long nowTime = Calendar.getInstance().getTimeInMillis();
        int todayClicks = getTodayAdClicks();

        if (!isSameDay(nowTime, getTodayAdClickTime())) { // Not today
            if (todayClicks < maxDailyAdClicks) { // Below the daily limit.
                // logAdClick ignores counts under 5, and counts at or above the cap were already
                // reported by recordAdClick, so in effect this only adds the 5..9 tier.
                AnalyticsLogger.getInstance(context).logAdClick(todayClicks);
            }
            // Stamping today's time makes every later call today take the same-day branch.
            setTodayAdClickTime(nowTime);
            setTodayAdClicks(0);
            return true;
        } else {
            if (todayClicks < maxDailyAdClicks) { // Below the daily limit.
                return true;
            }
        }

        return false;
    }

    /**
     * Record how many clicks today.
     */
    public void recordAdClick() {
        int todayClicks = getTodayAdClicks();
        long nowTime = Calendar.getInstance().getTimeInMillis();
        // Same day: increment, then report when the new count lands exactly on the cap, 20 or 50.
        // With cap 10, the tenth click logs ads_clicks_10 and the twentieth logs ads_clicks_20.
        // Other counts are stored without reporting.
        if (isSameDay(nowTime, getTodayAdClickTime())) { // Is today
            todayClicks++;
            AppLog.error("AdClick", "setTodayAdClicks=" + todayClicks);
            setTodayAdClicks(todayClicks);


            if (todayClicks == maxDailyAdClicks) {
                AnalyticsLogger.getInstance(context).logAdClick(todayClicks);
            } else if (todayClicks == 20) {
                AnalyticsLogger.getInstance(context).logAdClick(todayClicks);
            } else if (todayClicks == 50) {
                AnalyticsLogger.getInstance(context).logAdClick(todayClicks);
            }
        } else {
            // First click of a new day, including when no time was ever stored. The counter
            // restarts at 1 without reporting the old day's total here.
            setTodayAdClickTime(nowTime);
            setTodayAdClicks(1);
        }
    }

    /**
     * Whether the two time is the same day.
     */
    public static boolean isSameDay(long now, long date) {
        // Both times are read in the default time zone and compared by year and day of year, so
        // 23:59 and 00:01 on the next day count as different days. A stored time of 0 lies decades
        // back and never matches now.
        Calendar calendat1 = Calendar.getInstance();
        calendat1.setTimeInMillis(now);
        Calendar calendat2 = Calendar.getInstance();
        calendat2.setTimeInMillis(date);
        int year1 = calendat1.get(Calendar.YEAR);
        int year2 = calendat2.get(Calendar.YEAR);
        int day1 = calendat1.get(Calendar.DAY_OF_YEAR);
        int day2 = calendat2.get(Calendar.DAY_OF_YEAR);
        return ((year1 == year2) && (day1 == day2));
    }

    public int getBreakInTime() {
        // The value is stored as a string with default "1"; a stored value that is not a plain
        // integer makes parseInt throw NumberFormatException.
        String t = prefs.getString("breakin_time", "1");
        return Integer.parseInt(t);
    }

    public boolean isBreakInAlerts() {
        return prefs.getBoolean("break_in_alerts", false);
    }

    public void setBreakInAlerts(boolean alert) {
        editor.putBoolean("break_in_alerts", alert).apply();
    }

    public void setBreakInRemindCount(int count) {
        editor.putInt("BreakInRemindCount", count).apply();
    }

    public int getBreakInRemindCount() {
        return prefs.getInt("BreakInRemindCount", 0);
    }

    public void setIm(boolean flag) {
        editor.putBoolean("im", flag).apply();
    }

    public boolean isIm() {
        boolean im = prefs.getBoolean("im", false);
        return im;
    }

    public String getShortExitTime() {
        return prefs.getString("short_exit_time", "15");
    }

    public boolean isRelockOnScreenOn() {
        return prefs.getBoolean("pref_relock_screen_on", true);
    }

    public void setShowBackground(boolean flag) {
        editor.putBoolean("show_background", flag).apply();
    }

    /**
     * Default is on. When it is on, LockFloatWindow paints the wallpaper or a saved background
     * behind the lock and turns the message text white.
     */
    public boolean isShowBackground() {
        return prefs.getBoolean("show_background", true);
    }

    public void setBgFile(String filePath) {
        editor.putString("bg_file", filePath).apply();
    }

    public String getBgFile() {
        return prefs.getString("bg_file", "");
    }

    public void setUseWallpaper(boolean flag) {
        editor.putBoolean("use_wallpaper", flag).apply();
    }

    /**
     * Chooses between the system wallpaper and the saved background image when a lock background
     * is shown.
     */
    public boolean isUseWallpaper() {
        return prefs.getBoolean("use_wallpaper", true);
    }

    public boolean isAutoSendToMail() {
        return prefs.getBoolean("auto_send_to_mail", false);
    }


    public void setSenderEmail(String senderEmail) {
        editor.putString("sender_email", senderEmail).apply();
    }

    public String getSenderEmail() {
        return prefs.getString("sender_email", "");
    }

    public void setAccountName(String name) {
        editor.putString("account_name", name).apply();
    }

    public String getAccountName() {
        return prefs.getString("account_name", "");
    }


    public void setAccountAuthToken(String authToken) {
        editor.putString("account_auth_token", authToken).apply();
    }

    public String getAccountAuthToken() {
        return prefs.getString("account_auth_token", "");
    }

    public void setRecipientEmail(String recipientEmail) {
        editor.putString("recipient_email", recipientEmail).apply();
    }

    public String getRecipientEmail() {
        return prefs.getString("recipient_email", "");
    }

    public String getResetCode() {
        return prefs.getString("reset_code", "");
    }

    public void setResetCode(String resetCode) {
        editor.putString("reset_code", resetCode).apply();
    }

    public void setSecurityQuestionAnswer(String answer) {
        editor.putString("security_question_answer", answer).apply();
    }

    public String getSecurityQuestionAnswer() {
        return prefs.getString("security_question_answer", "");
    }

    public void setResetCodeTime(long resetCodeTime) {
        editor.putLong("reset_code_time", resetCodeTime).apply();
    }

    public long getResetCodeTime() {
        return prefs.getLong("reset_code_time", 0);
    }

    public void setLockIncomingCall(boolean flag) {
        editor.putBoolean("LockIncomingCall", flag).apply();
    }

    public boolean isLockIncomingCall() {
        return prefs.getBoolean("LockIncomingCall", false);
    }

    public String getPinCode() {
        // Stored encrypted with CryptoUtils under the same key that setPinCode uses; an empty or
        // missing value is returned as is, without decrypting.
        String encrypted = prefs.getString("pin_code", "");
        if (!TextUtils.isEmpty(encrypted)) {
            try {
                return CryptoUtils.decrypt(encrypted, "EasyAppL");
            } catch (Exception e) {
                e.printStackTrace();
                return encrypted;
            }
        } else {
            return encrypted;
        }
    }

    /**
     * The stored value must be produced with the key that getPinCode decrypts with; changing one
     * without the other leaves existing PINs unreadable.
     */
    public void setPinCode(String pinCode) {
        try {
            pinCode = CryptoUtils.encrypt(pinCode, "EasyAppL");
        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.putString("pin_code", pinCode).apply();
    }

    public void setHasShowEmailSetting(boolean flag) {
        editor.putBoolean("has_show_email_setting", flag).apply();
    }

    public boolean hasShowEmailSetting() {
        return prefs.getBoolean("has_show_email_setting", false);
    }

    public void setSupportInAppPaymentV3(boolean supportInAppPaymentV3) {
        editor.putBoolean("SupportInAppPaymentV3", supportInAppPaymentV3).apply();
    }

    public boolean isRandomKeyboard() {
        return prefs.getBoolean("random_keyboard", false);
    }

    public boolean shouldShowNewAppDialog() {
        return prefs.getBoolean("show_lock_new_app_dialog", true);
    }

    /**
     * Returns "0" by default. LockFloatWindow treats "2" as PIN, "1" as gesture and any other
     * value as pattern.
     */
    public String getUnlockMode() {
        return prefs.getString("unlock_mode", "0");
    }

    public void setUnlockMode(String unlockMode) {
        editor.putString("unlock_mode", unlockMode).apply();
    }

    public void setLastMoreMenuClickTime(long time) {
        editor.putLong("LastMoreMenuClickTime", time).apply();
    }

    public long getLastMoreMenuClickTime() {
        return prefs.getLong("LastMoreMenuClickTime", 0);
    }

    public void setAccessibilityId(String id) {
        editor.putString("AccessibilityId", id).apply();
    }

    public boolean isPatternVibrate() {
        return prefs.getBoolean("pref_key_pattern_vibrate", false);
    }

    public void setHasShowRate(boolean has) {
        editor.putBoolean("has_show_rate", has).apply();
    }

    public boolean hasShowRate() {
        return prefs.getBoolean("has_show_rate", false);
    }

    public String getSecurityQuestion() {
        return prefs.getString("security_question", "");
    }

    public void setSecurityQuestion(String question) {
        editor.putString("security_question", question).apply();

    }

    /**
     * Returns false below Android 6.0. Otherwise it returns true only when the setting is on and
     * FingerprintHelper.isFingerprintEnrolled returns true; the stored flag itself is not changed.
     */
    public boolean isFingerprintEnabled() {

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return false;
        }

        boolean on = prefs.getBoolean("pref_key_fingerprint", false);

        if (on) {
            FingerprintHelper helper = new FingerprintHelper(context);
            return helper.isFingerprintEnrolled();
        }

        return on;
    }

    public boolean hasShowQuestionSetting() {
        return prefs.getBoolean("has_show_question_setting", false);
    }

    public void setHasShowQuestionSetting(boolean flag) {
        editor.putBoolean("has_show_question_setting", flag).apply();
    }

    public boolean isDarkTheme() {
        return prefs.getBoolean("darkTheme", false);
    }

    public void setDarkTheme(boolean enabled) {
        editor.putBoolean("darkTheme", enabled).apply();
    }

    public String getLanguage() {
        return prefs.getString("language", "");
    }

}
