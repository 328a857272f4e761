package com.syvavan.applockandvault;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

/**
 * Foreground detector for when usage access is not used: each window change to another package
 * is passed to MainService as command 2.
 */
public class MyAccessibilityService extends AccessibilityService {
    private String lastPackage;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || event.getPackageName() == null) {
            return;
        }
        String packageName = event.getPackageName().toString();
        if (packageName.equals(lastPackage)) {
            return;
        }
        lastPackage = packageName;
        startService(MainService.createCommandIntent(this, 2).putExtra("packageName", packageName));
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * Whether this service is switched on in the system's accessibility settings.
     */
    public static boolean isServiceEnabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(enabled)) {
            return false;
        }
        ComponentName self = new ComponentName(context, MyAccessibilityService.class);
        for (String service : enabled.split(":")) {
            if (self.equals(ComponentName.unflattenFromString(service))) {
                return true;
            }
        }
        return false;
    }
}
