/*
 * Lets the user switch break-in alerts on and off and browse the recorded break-ins. onCreate
 * attaches or recovers BreakinSettingsFragment and binds the switch to settings.isBreakInAlerts.
 * It then loads every record, newest first, into the list and marks them all seen. Turning the
 * switch on without the camera permission snaps it back off; onPermissionGranted later sets it on
 * again, which re-enters the switch listener. An account-permission grant is passed on to the
 * fragment.
 */
package com.syvavan.applockandvault.breakin;

import android.Manifest;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.syvavan.applockandvault.BaseActivity;
import com.syvavan.applockandvault.R;
import com.syvavan.applockandvault.db.BreakInItem;
import com.syvavan.applockandvault.db.DBAdapter;
import com.syvavan.applockandvault.util.BitmapUtils;
import com.syvavan.applockandvault.util.DateUtils;

import java.io.File;
import java.util.List;

/**
 * Turns break-in alerts on and off (camera permission needed), hosts BreakinSettingsFragment and
 * lists the recorded break-ins, which count as seen once shown here.
 */
public class BreakInAlertActivity extends BaseActivity {
	private SwitchCompat alertSwitch;
	private BreakinSettingsFragment settingsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_break_in_alert);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// On a fresh start the fragment is created here. After recreation the fragment manager has
		// already restored it, so it is looked up instead; this avoids a second copy and keeps
		// settingsFragment pointing at the one shown.
		if (savedInstanceState == null) {
			settingsFragment = new BreakinSettingsFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment, settingsFragment).commit();
		} else {
			settingsFragment = (BreakinSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
		}

		alertSwitch = findViewById(R.id.switchAlert);
		// The stored state is set before the listener is attached, so restoring it does not fire a
		// change.
		alertSwitch.setChecked(settings.isBreakInAlerts());
		alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					settings.setBreakInAlerts(false);
				} else if (requestPermission(Manifest.permission.CAMERA)) {
					settings.setBreakInAlerts(true);
				} else {
					// Turned on by onPermissionGranted once the camera is allowed.
					alertSwitch.setChecked(false);
				}
			}
		});

		// The list is read before setAllBreakInItemsSeen runs, so it holds every record, and the
		// new flag is cleared only after the rows are in hand.
		List<BreakInItem> items = DBAdapter.instance(appContext).getAllBreakInItems();
		ListView listView = findViewById(R.id.listView);
		listView.setEmptyView(findViewById(R.id.tvEmpty));
		listView.setAdapter(new BreakInAdapter(items));
		// After this call getNewBreakInItemCount returns 0 until another break-in is inserted.
		DBAdapter.instance(appContext).setAllBreakInItemsSeen();
	}

	@Override
	protected void onPermissionGranted(String perm) {
		if (Manifest.permission.CAMERA.equals(perm)) {
			// Setting the switch runs its listener again with isChecked true, so the stored
			// setting follows whatever requestPermission now returns, not this method.
			alertSwitch.setChecked(true);
		} else if (Manifest.permission.GET_ACCOUNTS.equals(perm)) {
			settingsFragment.onAccountPermissionGranted(perm);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * One row per record: its first photo, the app, the start time and the failed count.
	 */
	private class BreakInAdapter extends ArrayAdapter<BreakInItem> {
		BreakInAdapter(List<BreakInItem> items) {
			super(BreakInAlertActivity.this, R.layout.break_in_item, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so a view is inflated only when the list has no old one to reuse.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.break_in_item, parent, false);
			}
			BreakInItem item = getItem(position);
			ImageView image = convertView.findViewById(R.id.image);
			// picFile holds names joined with ';', so "a.jpg;b.jpg" gives "a.jpg" and a name
			// without ';' is used whole.
			String firstFile = item.picFile.split(";")[0];
			// The image view's layout width is used for both the width and the height of the
			// decode.
			int photoSize = image.getLayoutParams().width;
			image.setImageBitmap(BitmapUtils.decodeRotated(new File(getFilesDir(), firstFile).getPath(), photoSize, photoSize));
			((TextView) convertView.findViewById(R.id.tvTitle)).setText(item.appName);
			((TextView) convertView.findViewById(R.id.tvTime)).setText(DateUtils.formatDate(item.startTime));
			((TextView) convertView.findViewById(R.id.tvCount)).setText(getString(R.string.failure_count) + ": " + item.failedCount);
			return convertView;
		}
	}
}
