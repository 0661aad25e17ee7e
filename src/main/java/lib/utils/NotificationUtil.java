/*
 * Reports whether the user allows this app's notifications, asked through
 * NotificationManagerCompat.
 */
package lib.utils;

import android.app.Activity;

import androidx.core.app.NotificationManagerCompat;

public class NotificationUtil {

    public static boolean isNotificationEnabled(Activity activity) {
        return NotificationManagerCompat.from(activity).areNotificationsEnabled();
    }
}
