/*
 * Stand-in for SpinKit's SpinKitView (com.github.ybq:Android-SpinKit, not served): a plain
 * indeterminate spinner, shown and hidden by the fragments through its visibility.
 */
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {
    public SpinKitView(Context context) {
        this(context, null);
    }

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
