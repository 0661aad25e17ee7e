// Stand-in for Connect SDK's com.connectsdk.core.Util (not served): runOnUI only.
package com.connectsdk.core;

import android.os.Handler;
import android.os.Looper;

public class Util {
    public static void runOnUI(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
