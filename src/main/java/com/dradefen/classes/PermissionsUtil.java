/*
 * Asks, at random and on about one call in ten, for permission to read phone state. A dialog
 * explains the reason, and its Yes button starts the system request; the answer is ignored.
 */
package com.dradefen.classes;

import static android.Manifest.permission.READ_PHONE_STATE;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.Random;

import rx.functions.Action1;

public class PermissionsUtil
{
    public static void requestPhoneStatePermission(final Activity activity)
    {
        int i = new Random().nextInt();

        // nextInt can be negative, but i % 10 is 0 only for multiples of ten of either sign, so
        // about a tenth of calls go on.
        if (i % 10 != 0) return;

        RxPermissions rxPermissions = new RxPermissions(activity);
        boolean granted = rxPermissions.isGranted(READ_PHONE_STATE);

        if (!granted)
        {
            // Shown only while the permission is missing. The dialog has no other button, so
            // declining does nothing further.
            new MaterialDialog.Builder(activity).content("Allowing permission to read phone state can improve user experiences such as stopping playback for incoming calls")
                    .positiveText("Yes").onPositive(new MaterialDialog.SingleButtonCallback()
            {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                {
                    RxPermissions rxPermissions = new RxPermissions(activity);
                    rxPermissions.request(READ_PHONE_STATE).subscribe(new Action1<Boolean>()
                    {
                        @Override
                        public void call(Boolean granted)
                        {
                        }
                    });
                }
            }).show();
        }
    }
}
