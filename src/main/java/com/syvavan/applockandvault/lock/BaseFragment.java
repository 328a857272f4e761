package com.syvavan.applockandvault.lock;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavan.applockandvault.R;

/**
 * Base of the lock screens shown by LockActivity. The locked app comes in the "packageName"
 * argument; refresh() reads it again after the host put a new one into the same bundle.
 */
public class BaseFragment extends Fragment {
    protected String packageName;
    protected Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here, so it is null before onCreate.
        context = getActivity();
        // Throws a NullPointerException when the fragment was created without arguments.
        packageName = getArguments().getString("packageName");
    }

    /**
     * Shows the icon and name of the locked app in the views appIcon and appName.
     */
    protected void showPackageLabel(String packageName) {
        // Any failure, such as an unknown package or a view not yet created, is only logged, and
        // the views keep their old content.
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            ((ImageView) getView().findViewById(R.id.appIcon)).setImageDrawable(info.loadIcon(pm));
            ((TextView) getView().findViewById(R.id.appName)).setText(info.loadLabel(pm));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call after the host put a new packageName into the same arguments bundle, and only once the
     * view exists.
     */
    public void refresh() {
        packageName = getArguments().getString("packageName");
        showPackageLabel(packageName);
    }
}
