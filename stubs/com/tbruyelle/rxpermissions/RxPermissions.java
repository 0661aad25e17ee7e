// Stand-in for the rxpermissions library (com.tbruyelle.rxpermissions, not served): the members
// the project calls. It checks permissions with ContextCompat and asks for missing ones through
// the activity's ActivityResultRegistry (ActivityCompat.requestPermissions underneath), then emits
// whether all were granted.
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.subjects.AsyncSubject;

public class RxPermissions {
    private static final AtomicInteger nextKey = new AtomicInteger();
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Emits true once every permission is granted, false if any is refused. Asks on subscribe,
     * only for those not yet granted; call it on the main thread.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(() -> {
            boolean all = true;
            for (String p : permissions) all &= isGranted(p);
            if (all) return Observable.just(true);

            final AsyncSubject<Boolean> result = AsyncSubject.create();
            final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
            launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register(
                    "RxPermissions#" + nextKey.incrementAndGet(),
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    granted -> {
                        launcher[0].unregister();
                        boolean ok = !granted.isEmpty();
                        for (Boolean g : granted.values()) ok &= g;
                        result.onNext(ok);
                        result.onCompleted();
                    });
            launcher[0].launch(permissions);
            return result;
        });
    }
}
