package mobi.oneway.sdk.setup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import mobi.oneway.sdk.AdShowActivity;
import mobi.oneway.sdk.core.SdkConfig;
import mobi.oneway.sdk.util.SdkLogger;

/** Checks that the host can show ads: AdShowActivity must be declared in its manifest. */
public final class RuntimeChecker {
    private RuntimeChecker() {
    }

    public static boolean check() {
        Context context = SdkConfig.getApplicationContext();
        try {
            context.getPackageManager().getActivityInfo(new ComponentName(context, AdShowActivity.class), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            SdkLogger.error(AdShowActivity.class.getName() + " is not declared in the manifest");
            return false;
        }
    }
}
