/*
 * Reads device facts from Build and secure settings, with a fallback value when a lookup throws.
 */
package lib.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceUtil {

    /**
     * False below Lollipop, where the 64-bit ABI list cannot be read, and false on any exception.
     */
    public static boolean is64bit() {
        boolean is64bit = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                is64bit = Build.SUPPORTED_64_BIT_ABIS.length > 0;
            }
        } catch (Exception ignored){ }
        return is64bit;
    }

    public static String getModel() {
        try {
            return Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE;
        }
        catch (Exception e) {
            return "";
        }
    }

    public static String getSerial(Context context) {
        try {
            // The ANDROID_ID and Build.SERIAL are joined with no separator.
            String serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + Build.SERIAL;
            return serial;
        }
        catch (Exception e) {
            return "";
        }
    }

}
