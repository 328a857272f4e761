package com.syvavan.applockandvault.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Package lookups: the saved lock list and the package that shows permission requests.
 */
public class PackageUtils {

    /**
     * The package whose screen asks for runtime permissions, so it is not locked while a request
     * is shown; "com.android.packageinstaller" when none is found.
     */
    public static String getInstallerPackage(Context context) {
        Intent intent = new Intent("android.content.pm.action.REQUEST_PERMISSIONS");
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        if (info != null && info.activityInfo != null) {
            return info.activityInfo.packageName;
        }
        return "com.android.packageinstaller";
    }

    /**
     * Reads the lock list saved in the file "whitelist"; empty when nothing is saved yet.
     */
    @SuppressWarnings("unchecked")
    public static List<String> getLockedPackages(Context context) {
        List<String> packages = new ArrayList<>();
        Object saved = AppUtils.loadObject(context, "whitelist");
        if (saved instanceof Collection) {
            packages.addAll((Collection<String>) saved);
        }
        return packages;
    }
}
