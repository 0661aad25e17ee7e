/*
 * Prompts the user to exempt the app from Android battery optimization and, if they accept, opens
 * the system settings screen. Unless forced, this happens at most once while the class stays
 * loaded. checkAndAskIfNeeded asks isIgnoringBatteryOptimizations first. It posts a dialog only
 * when the app is not exempt, and the dialog's positive button calls openInSettings.
 */
package lib.player.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.afollestad.materialdialogs.MaterialDialog;

import lib.player.Player;
import lib.player.R;

public class BatteryOptimizationSetting {

    /**
     * Set once a dialog has been posted, and it stops later non-forced prompts.
     */
    static boolean shown;


    public static boolean isIgnoringBatteryOptimizations(Context context) {
        try {
            // The check exists from Android M onward. Older versions and any exception fall
            // through to true, so no prompt appears there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                String packageName = context.getPackageName();
                return pm.isIgnoringBatteryOptimizations(packageName);
            }
        } catch (Exception ex) {

        }
        return true;
    }

    public static void checkAndAskIfNeeded(Activity activity, boolean forced) {
        if (activity == null) return;
        if (!forced) {
            if (shown) return;
        }
        // Replaces the {0} placeholder in the summary string with the app name.
        String desc = activity.getString(R.string.settings_battery_optimization_summary).replace("{0}", activity.getString(R.string.app_name));
        if (!isIgnoringBatteryOptimizations(activity)) {
            activity.runOnUiThread(() -> {
                try {

                    new MaterialDialog.Builder(activity)
                            .icon(activity.getResources().getDrawable(R.drawable.ic_battery_charging_full_black_24dp))
                            .title(R.string.settings_battery_optimization)
                            .content(desc)
                            .positiveText(R.string.settings_battery_optimization)
                            .onPositive((dialog, which) -> {
                                openInSettings();

                            }).show();
                } catch (Exception ignored) {
                }
            });
            // Set on the calling thread right after posting, before the dialog is built, so it
            // stays true even if building the dialog throws.
            shown = true;
        }
    }

    public static void openInSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
            // that is not an Activity. Any failure here is only printed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Player.Context.startActivity(intent);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
