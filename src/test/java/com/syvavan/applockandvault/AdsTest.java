/*
 * Checks the ad and remove-ads paths end to end. Each test launches real activities, then reads
 * their views, dialogs, logged analytics events and AppPreferences. setUp must run before each
 * test because the singletons, the interstitial loader, the billing helper and observer, the
 * recorded purchase list and the daily click cap are all static. Without it, one test's state
 * would carry into the next. Tests call idle after launches and actions, before asserting.
 */
package com.syvavan.applockandvault;

import static com.syvavan.applockandvault.TestSupport.clear;
import static com.syvavan.applockandvault.TestSupport.grantStorage;
import static com.syvavan.applockandvault.TestSupport.idle;
import static com.syvavan.applockandvault.TestSupport.resetSingletons;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.v3.util.IabHelper;
import com.google.v3.util.InAppBillingUtil;
import com.inmobi.ads.InMobiBanner;
import com.syvavan.applockandvault.ads.AdManager;
import com.syvavan.applockandvault.ads.InterstitialLoader;
import com.syvavan.applockandvault.settings.SettingsActivity;
import com.syvavan.applockandvault.vault.VaultActivity;
import com.syvavan.applockandvault.vault.VaultFolderActivity;
import com.syvavan.applockandvault.vault.VaultFolderFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Ads, analytics, remote config and the remove-ads purchase through the app, with the stand-ins
 * of stubs/ for the ad networks, Firebase and the billing service.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Application app;
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        clear(InterstitialLoader.class, "instance");
        clear(InAppBillingUtil.class, "mHelper");
        clear(InAppBillingUtil.class, "mInAppPurchaseV3Observer");
        // recordedPurchases is a private static list, reached by reflection and emptied. This
        // stops a purchase recorded in one test from reaching another test's inventory query.
        Field purchases = IabHelper.class.getDeclaredField("recordedPurchases");
        purchases.setAccessible(true);
        ((List<?>) purchases.get(null)).clear();
        // Puts the static cap back to 10. The click test counts up to this cap, and the
        // remote-config test lowers it.
        AppPreferences.maxDailyAdClicks = 10;

        app = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.getInstance(app);
        grantStorage(app);
    }

    @Test
    public void vaultResultMessageShowsInAdDialogWithNoAdLoaded() throws Exception {
        // Type 0 with an empty folder name opens the folder screen with no rows to set up.
        Intent intent = new Intent(app, VaultFolderActivity.class).putExtra("type", 0).putExtra("folder", "");
        VaultFolderActivity activity = Robolectric.buildActivity(VaultFolderActivity.class, intent).setup().get();
        idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // showResultMessage is private, so it is invoked by reflection with the text a deletion
        // would report.
        Method showResultMessage = VaultFolderFragment.class.getDeclaredMethod("showResultMessage", String.class);
        showResultMessage.setAccessible(true);
        showResultMessage.invoke(fragment, "2 photos deleted");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("2 photos deleted", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // With no ad loaded, the dialog holds only the message and no native ad title view.
        assertNull(dialog.findViewById(R.id.native_ad_title));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bannerChainWithEveryNetworkFailingEndsWithTheContainerHidden() throws Exception {
        VaultActivity activity = Robolectric.buildActivity(VaultActivity.class).setup().get();
        ViewGroup container = activity.findViewById(R.id.adContainer);
        // Facebook fails, then MoPub (its failure may come from a worker thread), then InMobi.
        for (int i = 0; i < 100 && !(container.getChildCount() > 0 && container.getChildAt(0) instanceof InMobiBanner); i++) {
            idle();
            Thread.sleep(100);
        }
        idle();
        assertTrue(container.getChildAt(0) instanceof InMobiBanner);
        // The last network in the chain also fails, so its banner stays attached while the
        // container is hidden.
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void noAdShowsOnceTheDayClicksReachTheCapUntilTheNextDay() {
        assertTrue(prefs.shouldShowAd());
        // With the cap at 10, the tenth click reaches it. After that shouldShowAd is false and the
        // adsClicks10 event is logged.
        for (int i = 0; i < AppPreferences.maxDailyAdClicks; i++) {
            prefs.recordAdClick();
        }
        assertFalse(prefs.shouldShowAd());
        assertTrue(FirebaseAnalytics.getInstance(app).getLoggedEvents().contains(AnalyticsLogger.adsClicks10Event));

        VaultActivity activity = Robolectric.buildActivity(VaultActivity.class).setup().get();
        idle();
        // Once the cap is reached, the vault screen adds no banner at all.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.adContainer)).getChildCount());

        // Setting the stored click time back 24 hours puts it on an earlier day. The count then
        // reads 0 and ads show again.
        prefs.setTodayAdClickTime(System.currentTimeMillis() - 24 * 60 * 60 * 1000L);
        assertTrue(prefs.shouldShowAd());
        assertEquals(0, prefs.getTodayAdClicks());
    }

    @Test
    public void fetchRemoteConfigAppliesTheDefaultsValues() {
        // Non-default values are set so the assertions can show that MainActivity's fetch wrote
        // the defaults over them.
        AppPreferences.maxDailyAdClicks = 3;
        AppPreferences.adsEnabled = false;
        AdManager.interstitialId = null;

        Robolectric.buildActivity(MainActivity.class).setup();
        idle();

        assertEquals(10, AppPreferences.maxDailyAdClicks);
        assertTrue(AppPreferences.adsEnabled);
        assertEquals("", AdManager.interstitialId);
    }

    @Test
    public void purchaseAgainstTheStandInEndsUnpaidAndAdsStay() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        assertTrue(hasRemoveAdsItem(activity));

        // clickMenuItem returns true when the item was handled. The flow it starts ends without a
        // purchase, so isIm stays false and the item remains.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_remove_ads));
        idle();

        assertTrue(FirebaseAnalytics.getInstance(app).getLoggedEvents().contains(AnalyticsLogger.clickPayEvent));
        assertFalse(prefs.isIm());
        assertTrue(prefs.shouldShowAd());
        assertTrue(hasRemoveAdsItem(activity));
    }

    @Test
    public void recordedPurchaseSetsTheFlagStopsAdsAndRemovesTheRemoveAdsItem() {
        // Adds the SKU to the static list setUp empties, so the inventory query started by the
        // main screen finds it.
        IabHelper.recordPurchaseForTest("remove_ads");

        // The main screen starts the billing check, whose inventory query finds the purchase.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();

        assertTrue(prefs.isIm());
        assertFalse(prefs.shouldShowAd());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // With isIm set, the settings menu leaves out the remove-ads item, and the vault below
        // adds no banner.
        assertFalse(hasRemoveAdsItem(settings));
        VaultActivity vault = Robolectric.buildActivity(VaultActivity.class).setup().get();
        idle();
        assertEquals(0, ((ViewGroup) vault.findViewById(R.id.adContainer)).getChildCount());
    }

    /**
     * Inflates into a fresh MenuBuilder through the settings fragment. The answer reflects the
     * fragment's current state, not a menu the activity built earlier.
     */
    private static boolean hasRemoveAdsItem(SettingsActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        Menu menu = new MenuBuilder(activity);
        fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
        return menu.findItem(R.id.menu_remove_ads) != null;
    }
}
