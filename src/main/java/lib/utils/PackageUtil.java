/*
 * Looks up, launches and fetches icons for installed packages through PackageManager, returning
 * false, null or nothing when a package is missing.
 */
package lib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class PackageUtil {

    /**
     * getPackageInfo throws for a package that is not installed, which the catch turns into false.
     */
    private boolean isPackageInstalled(Context context, String packagename)   {

        try
        {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(packagename, 0);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    public static  void launchPackage(Context context, String packageName) {

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // Does nothing when the package has no launch intent.
        if (intent != null)
            context.startActivity(intent);
    }

    public static Drawable getApplicationIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        }
        catch (Exception exception) {
            return null;
        }
    }
}
