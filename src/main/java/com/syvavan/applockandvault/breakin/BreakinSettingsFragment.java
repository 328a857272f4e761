package com.syvavan.applockandvault.breakin;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.syvavan.applockandvault.AppPreferences;
import com.syvavan.applockandvault.BaseActivity;
import com.syvavan.applockandvault.R;
import com.syvavan.applockandvault.util.AppUtils;
import com.syvavan.applockandvault.util.SerialAsyncTask;

import java.io.IOException;

public class BreakinSettingsFragment extends PreferenceFragmentCompat {
	private AppPreferences appSettings;
	private Account googleAccount;
	private AccountManager accountManager;

	Preference breakinTimePref;
	Preference senderEmailPref;
	Preference recipientEmailPref;

	private class AuthTask extends SerialAsyncTask<Boolean, Object, Boolean> {
		private ProgressDialog progressDialog;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			if (params[0]) {
				requestAccountName();

				return fetchAuthToken();
			} else {
				return fetchAuthToken();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.oauth2_to_gmail), true, true);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

			updateSenderSummary(result);
		}
	}

	private String requestAccountName() {
		String accountName = "";

		AccountManagerFuture<Bundle> future = accountManager.addAccount("com.google",
				"oauth2:https://mail.google.com", null, null, getActivity(), null, null);

		try {
			Bundle bnd = future.getResult();
			if (bnd != null && bnd.getString(AccountManager.KEY_ACCOUNT_NAME) != null) {

				googleAccount = new Account(bnd.getString(AccountManager.KEY_ACCOUNT_NAME),
						bnd.getString(AccountManager.KEY_ACCOUNT_TYPE));

				accountName = googleAccount.name;

				future.cancel(true);
			}
		} catch (OperationCanceledException e) {
			e.printStackTrace();
		} catch (AuthenticatorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return accountName;
	}

	private void requestAccountPermission() {
		if (((BaseActivity) getActivity()).requestPermission(Manifest.permission.GET_ACCOUNTS))
			startAccountChooser();
	}

	private boolean fetchAuthToken() {
		final Bundle acctParameters = new Bundle();
		accountManager.invalidateAuthToken("com.google", appSettings.getAccountAuthToken());

		AccountManagerFuture<Bundle> future = null;

		if (googleAccount != null)
			future = accountManager.getAuthToken(googleAccount, "oauth2:https://mail.google.com", acctParameters,
					getActivity(), null, null);

		if (future != null) {

			try {
				Bundle bnd = future.getResult();
				final String authToken = bnd.getString(AccountManager.KEY_AUTHTOKEN);

				if (!TextUtils.isEmpty(authToken)) {
					appSettings.setSenderEmail(googleAccount.name);
					appSettings.setAccountAuthToken(authToken);
					return true;
				}

			} catch (OperationCanceledException e) {
				e.printStackTrace();
			} catch (AuthenticatorException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return false;
	}

	private void startAccountChooser() {
		Intent accountPickerIntent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
				false, null, null, null, null);

		startActivityForResult(accountPickerIntent, 2);
	}

	private void showRecipientEmailDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

		dialogBuilder.setTitle(R.string.recipient_email);
		String recipientEmail = appSettings.getRecipientEmail();

		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		View dialogLayout = layoutInflater.inflate(R.layout.edit_email, null);
		dialogLayout.findViewById(R.id.text1).setVisibility(View.GONE);
		final EditText emailInput = dialogLayout.findViewById(R.id.editText);
		dialogBuilder.setView(dialogLayout);

		emailInput.setText(recipientEmail);
		emailInput.setSelection(emailInput.length());

		dialogBuilder.setPositiveButton(android.R.string.ok, null);

		dialogBuilder.setNegativeButton(android.R.string.cancel, null);

		final AlertDialog dialog = dialogBuilder.create();
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = emailInput.getText().toString();

				if (AppUtils.isValidEmail(email)) {
					appSettings.setRecipientEmail(email);
					recipientEmailPref.setSummary(email);
					dialog.dismiss();
				} else
					Toast.makeText(getActivity(), R.string.invalid_email, Toast.LENGTH_SHORT).show();

			}

		});
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {

				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				googleAccount = new Account(accountName, "com.google");

				new AuthTask().executeSerial(false);

			} else {

				updateSenderSummary(false);

			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		breakinTimePref.setSummary(
				getString(R.string.breakin_time_summary, AppPreferences.getInstance(getContext()).getBreakInTime()));

		if (!TextUtils.isEmpty(appSettings.getSenderEmail()))
			senderEmailPref.setSummary(appSettings.getSenderEmail());

		if (!TextUtils.isEmpty(appSettings.getRecipientEmail()))
			recipientEmailPref.setSummary(appSettings.getRecipientEmail());
	}

	public void onAccountPermissionGranted(String permission) {
		startAccountChooser();
	}

	@Override
	public void onCreatePreferences(Bundle bundle, String s) {
		addPreferencesFromResource(R.xml.preferences_breakin);

		appSettings = AppPreferences.getInstance(getContext());

		breakinTimePref = findPreference("breakin_time");
		senderEmailPref = findPreference("sender_email");
		recipientEmailPref = findPreference("recipient_email");

		accountManager = AccountManager.get(getContext());


		breakinTimePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String breakinTime = (String) newValue;
				breakinTimePref
						.setSummary(getString(R.string.breakin_time_summary, Integer.valueOf(breakinTime)));
				return true;
			}
		});


		senderEmailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				requestAccountPermission();
				return false;
			}
		});

		recipientEmailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showRecipientEmailDialog();
				return false;
			}
		});

	}

	private void updateSenderSummary(boolean result) {
		if (result) {
			senderEmailPref.setSummary(appSettings.getSenderEmail());

		}
	}

}
