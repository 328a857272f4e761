/*
 * Settings screen of the app lock. It builds the preference tree from XML and opens dialogs that
 * store the security email and question through AppPreferences. Several switches are handed to
 * other activities or to MainService instead of being saved here. onResume pulls state back in: it
 * re-reads AppPreferences, the launcher component state, usage-access permission and the break-in
 * count from the database, so changes made on other screens show when the user returns. The
 * awaitingUsageAccess flag carries a quick-lock request across the trip to system settings, and a
 * shared-preference listener keeps the email and question summaries current.
 */
package com.syvavan.applockandvault.settings;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.google.v3.PaymentHandler;
import com.google.v3.util.InAppBillingUtil;
import com.syvavan.applockandvault.AnalyticsLogger;
import com.syvavan.applockandvault.AppMonitor;
import com.syvavan.applockandvault.AppPreferences;
import com.syvavan.applockandvault.BaseActivity;
import com.syvavan.applockandvault.HideAppIconActivity;
import com.syvavan.applockandvault.MainService;
import com.syvavan.applockandvault.R;
import com.syvavan.applockandvault.SplashActivity;
import com.syvavan.applockandvault.UsageAccessHelper;
import com.syvavan.applockandvault.breakin.BreakInAlertActivity;
import com.syvavan.applockandvault.db.DBAdapter;
import com.syvavan.applockandvault.settings.cover.CoverFcActivity;
import com.syvavan.applockandvault.util.AppUtils;

import java.util.Arrays;
import java.util.List;

public class MainSettingsFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Set only when quick lock is switched on without usage-stats permission. The next onResume
	 * reads it to finish enabling, then clears it whatever the outcome.
	 */
	private boolean awaitingUsageAccess = false;
	private SwitchPreferenceCompat hideAppPref;
	private SwitchPreferenceCompat breakInPref;
	private Preference emailPref, questionPref, lockModePref;
	private SwitchPreferenceCompat fakeCoverPref, quickLockPref;
	private ListPreference shortExitPref;
	private AppPreferences appPrefs;

	/**
	 * Shows a dialog prefilled with the stored security email, with the cursor placed at the end.
	 * The OK handler is attached after show() instead of through the builder, because a builder
	 * button always dismisses the dialog. This way an invalid address leaves the dialog open and
	 * shows a toast.
	 */
	private void showEmailDialog() {
		final String currentEmail = appPrefs.getSecurityEmail();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.security_email);
		View editView = getActivity().getLayoutInflater().inflate(
				R.layout.edit_email, null);
		final EditText editText = editView
				.findViewById(R.id.editText);
		builder.setView(editView);

		editText.setText(currentEmail);
		editText.setSelection(editText.length());

		builder.setPositiveButton(android.R.string.ok, null);

		builder.setNegativeButton(android.R.string.cancel, null);

		final AlertDialog dialog = builder.create();
		dialog.show();

		// getButton returns the button only once the dialog is shown, so this must come after
		// show().
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String email = editText.getText().toString();
						if (AppUtils.isValidEmail(email)) {
							appPrefs.setSecurityEmail(email);
							// The verification value is cleared only when the address differs from
							// the one read when the dialog opened; saving the same address again
							// keeps it.
							if (!email.equals(currentEmail)) {
								appPrefs.setEmailVerification("");
							}
							emailPref.setSummary(email);
							Toast.makeText(getActivity(),
									R.string.security_email_saved,
									Toast.LENGTH_SHORT).show();

							dialog.dismiss();
						} else {
							Toast.makeText(getActivity(),
									R.string.invalid_email,
									Toast.LENGTH_SHORT).show();
						}

					}
				});

	}

	/**
	 * Same dialog pattern as showEmailDialog, but with two fields. Question and answer must both
	 * be non-empty; otherwise nothing is stored and the dialog stays open.
	 */
	private void showSecurityQuestionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.security_question);
		View editView = getActivity().getLayoutInflater().inflate(
				R.layout.security_question, null);
		builder.setView(editView);

		final EditText editText = editView
				.findViewById(R.id.editText);
		String question = appPrefs.getSecurityQuestion();
		editText.setText(question);
		editText.setSelection(editText.length());

		final EditText answerEditText = editView
				.findViewById(R.id.editText1);
		String answer = appPrefs.getSecurityQuestionAnswer();
		answerEditText.setText(answer);
		answerEditText.setSelection(answerEditText.length());

		builder.setPositiveButton(android.R.string.ok, null);

		builder.setNegativeButton(android.R.string.cancel, null);

		final AlertDialog dialog = builder.create();
		dialog.show();

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String question = editText.getText().toString();
						String answer = answerEditText.getText().toString();
						if (!TextUtils.isEmpty(question)
								&& !TextUtils.isEmpty(answer)) {
							appPrefs.setSecurityQuestion(question);
							appPrefs.setSecurityQuestionAnswer(answer);
							questionPref.setSummary(question);
							Toast.makeText(getActivity(),
									R.string.security_question_saved,
									Toast.LENGTH_SHORT).show();

							dialog.dismiss();
						} else {
							Toast.makeText(getActivity(),
									R.string.security_question_empty,
									Toast.LENGTH_SHORT).show();
						}

					}
				});
	}

	private void openUsageAccessSettings() {
		new UsageAccessHelper(getActivity()).requestUsageAccess();
	}

	/**
	 * An empty stored value leaves the preference's existing summary untouched instead of blanking
	 * it.
	 */
	private void refreshSecuritySummaries() {
		String email = appPrefs.getSecurityEmail();
		if (!TextUtils.isEmpty(email)) {
			emailPref.setSummary(email);
		}
		String question = appPrefs.getSecurityQuestion();
		if (!TextUtils.isEmpty(question)) {
			questionPref.setSummary(question);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// appPrefs is assigned after super.onCreate, which in PreferenceFragmentCompat already
		// runs onCreatePreferences. The code there uses appPrefs only inside listeners that fire
		// later.
		appPrefs = AppPreferences.getInstance(getContext());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_more, menu);

		// The remove-ads item is kept only while isIm() returns false.
		if (AppPreferences.getInstance(getContext()).isIm()) {
			menu.removeItem(R.id.menu_remove_ads);
		}
	}

	/**
	 * Remove ads: buys the in-app item. A completed purchase sets the purchase flag, which turns
	 * ads off; the menu is then rebuilt without this item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_remove_ads) {
			AnalyticsLogger.getInstance(getContext()).logEvent(AnalyticsLogger.clickPayEvent);
			InAppBillingUtil.requestPurchase(getActivity(), "remove_ads", "remove_ads",
					new PaymentHandler() {
						@Override
						protected void handleMessage(int status, Message message) {
							// The callback can arrive after the fragment has left its activity,
							// hence the null check before rebuilding the menu.
							if (status == STATUS_SUCCESS && getActivity() != null) {
								getActivity().invalidateOptionsMenu();
							}
						}
					});
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Break-in alerts are forced off when the camera permission is missing. This happens
		// before the switch is synced below, so the switch shows off in that case.
		if (!((BaseActivity) getActivity())
				.hasPermission(Manifest.permission.CAMERA)) {
			appPrefs.setBreakInAlerts(false);
		}

		// The hide-icon and break-in switches never save their own changes (their listeners return
		// false). Their checked state is therefore taken here, on every resume, from the launcher
		// component and from AppPreferences.
		hideAppPref.setChecked(isAppIconHidden());
		breakInPref.setChecked(appPrefs.isBreakInAlerts());
		fakeCoverPref.setChecked(appPrefs.isFakeCoverEnabled());

		updateShortExitSummary(appPrefs.getShortExitTime());

		// Unlock mode "2" shows the PIN summary and "1" the gesture summary; any other value falls
		// back to pattern.
		String mode = appPrefs.getUnlockMode();
		if (mode.equals("2")) {
			lockModePref.setSummary(getString(R.string.pin_code_lock));
		} else if (mode.equals("1")) {
			lockModePref.setSummary(getString(R.string.gesture_lock));
		} else {
			lockModePref.setSummary(getString(R.string.pattern_lock));
		}

		refreshSecuritySummaries();

        // Back from the usage-access screen: if permission is now granted, send the same command
        // 10 the switch listener sends and check the switch. The listener had returned false and
        // left the switch off.
        if(awaitingUsageAccess && AppMonitor.hasUsageStatsPermission(getContext())) {
            //start service
            getActivity().startService(MainService.createCommandIntent(getContext(), 10));
            quickLockPref.setChecked(true);
        }

        // Cleared unconditionally, so a later resume without a fresh request does not start the
        // service.
        awaitingUsageAccess = false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // If permission was revoked while quick lock was on, send command 11, the one used
            // when the switch is turned off, and uncheck the switch.
            if(quickLockPref.isChecked() && !AppMonitor.hasUsageStatsPermission(getContext())) {
                getActivity().startService(MainService.createCommandIntent(getContext(), 11));
                quickLockPref.setChecked(false);
            }
        }

		// check break in alert
		long count = DBAdapter.instance(getContext()).getNewBreakInItemCount();
		// A positive count of new break-in items appends a red dot to the title; zero restores the
		// plain title.
		if (count > 0) {
			// Two spaces: the ImageSpan covers only the second one (index 1 to 2), so the first
			// stays as a gap between the title text and the dot.
			SpannableString red = new SpannableString("  ");
			Drawable img = getResources().getDrawable(R.drawable.red_circle);
			// An ImageSpan drawable needs bounds before it can be drawn, so its intrinsic size is
			// used.
			img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
			ImageSpan image = new ImageSpan(img, ImageSpan.ALIGN_BASELINE);
			red.setSpan(image, 1, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			SpannableStringBuilder builder = new SpannableStringBuilder();
			builder.append(getString(R.string.break_in));
			builder.append(red);

			breakInPref.setTitle(builder);
		} else {
			breakInPref.setTitle(R.string.break_in);
		}
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the email and question keys matter; all other keys are ignored. This also catches
        // changes written outside these dialogs while the listener is registered.
        if (key.equals("security_email") || key.equals("security_question")) {
            refreshSecuritySummaries();
        }
    }

    /**
     * The value and name arrays are parallel. A value found at index 2 of the values returns the
     * name at index 2. A value not in the array gives null.
     */
    private String findExitTimeName(String value) {
		final List<String> values = Arrays.asList(getResources().getStringArray(R.array.short_exit_time_value));
		List<String> names = Arrays.asList(getResources().getStringArray(R.array.short_exit_time_name));
		int index = values.indexOf(value);
		if(index >= 0) {
			return names.get(index);
		}
		return null;
	}

	private void updateShortExitSummary(String value) {
		String name = findExitTimeName(value);
		String template;
		// With a known name, the title becomes the base text plus brief_time filled with that
		// name. It is parsed as HTML, so markup in the resources is rendered. Otherwise only the
		// base text is shown.
		if(name != null) {
			template = getString(R.string.allow_short_exit) + " " + getString(R.string.brief_time, name);
			shortExitPref.setTitle(Html.fromHtml(template));
		} else {
			shortExitPref.setTitle(getString(R.string.allow_short_exit));
		}
	}

	/**
	 * Builds the preference tree and wires up its listeners. On SDK below 21 the quick-lock
	 * preference is removed, and onResume's quick-lock check is also limited to 21 and above. On
	 * 26 and above the incoming-call lock is removed, as MainService listens for calls only below.
	 */
	@Override
	public void onCreatePreferences(Bundle bundle, String s) {
		addPreferencesFromResource(R.xml.preferences_main);

		// Each key must exist in preferences_main; findPreference returns null for a missing key,
		// and the listener setup below would then fail.
		lockModePref = findPreference("unlock_mode");
		breakInPref = findPreference("break_in_alerts");
		hideAppPref = findPreference("pref_key_hide_app");
		fakeCoverPref = findPreference("pref_key_fake_cover");
		emailPref = findPreference("security_email");
		shortExitPref = findPreference("short_exit_time");
		quickLockPref = findPreference("pref_quick_lock");

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			getPreferenceScreen().removePreference(quickLockPref);
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getPreferenceScreen().removePreference(findPreference("LockIncomingCall"));
		}

		emailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showEmailDialog();
				return false;
			}
		});

		lockModePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				getActivity().startActivity(new Intent(getActivity(), LockSettingsActivity.class));
				return false;
			}
		});

		questionPref = findPreference("security_question");
		quickLockPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object o) {
				// Turning the switch off sends command 11 to MainService and accepts the change at
				// once.
				if(!(Boolean) o) {
					getActivity().startService(MainService.createCommandIntent(getContext(), 11));
					return true;
				}

				// Turning it on without usage-stats permission opens the system access screen and
				// rejects the change. onResume completes the request through awaitingUsageAccess.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !AppMonitor.hasUsageStatsPermission(getContext())) {
					openUsageAccessSettings();
					awaitingUsageAccess = true;
					return false;
				}

				//start service
				getActivity().startService(MainService.createCommandIntent(getContext(), 10));
				return true;
			}
		});
		questionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showSecurityQuestionDialog();
				return false;
			}
		});
		breakInPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object o) {
				startActivity(new Intent(getActivity(),
						BreakInAlertActivity.class));
				// Returning false leaves the switch unchanged. BreakInAlertActivity handles the
				// setting, and onResume reads the result back from AppPreferences.
				return false;
			}
		});
		hideAppPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object o) {
				startActivity(new Intent(getActivity(),
						HideAppIconActivity.class));
				// The switch only opens HideAppIconActivity; onResume derives its state from the
				// SplashActivity component.
				return false;
			}
		});
		fakeCoverPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object o) {
				// Enabling the fake cover goes through CoverFcActivity and is not saved here.
				// Disabling is accepted and stored directly.
				if ((Boolean) o) {
					startActivity(new Intent(getActivity(),
							CoverFcActivity.class));
					return false;
				} else {
					return true;
				}
			}
		});

		shortExitPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object o) {
                // The new value is not yet stored when this runs, so the title is built from o
                // rather than from appPrefs. Seconds become milliseconds for MainService: "30"
                // gives 30000.
                String value = (String) o;
				updateShortExitSummary(value);
				//lock short exit
				MainService.lockTimeoutMs = Long.parseLong(value) * 1000;
				return true;
			}
		});

		// BaseActivity's ThemeReceiver recreates the open screens; the broadcast arrives after
		// the new value is stored.
		findPreference("darkTheme").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object o) {
				getActivity().sendBroadcast(new Intent("action_change_theme"));
				return true;
			}
		});
		findPreference("language").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object o) {
				// Same broadcast pattern as the theme switch; returning true lets the new language
				// value be stored.
				getActivity().sendBroadcast(new Intent("action_change_language"));
				return true;
			}
		});

		// Paired with the unregister call in onDestroy.
		PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		super.onDisplayPreferenceDialog(preference);
	}

	/**
	 * The icon counts as hidden only when the SplashActivity component is explicitly disabled; the
	 * default state counts as shown.
	 */
	private boolean isAppIconHidden() {
        return getContext().getPackageManager().
                getComponentEnabledSetting(new ComponentName(getContext(), SplashActivity.class))
				== PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }
}
