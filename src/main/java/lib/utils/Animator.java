/*
 * Plays the flip animator resource on a view and runs callbacks when view animations end. Both
 * flip methods inflate a new AnimatorSet on each call and start it at once. doOnAnimateComplete
 * waits for whatever Animation is attached to the view, or calls back at once when there is none.
 */
package lib.utils;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

import rx.functions.Action1;

public class Animator {
    public static void flip(Context context, View view) {
        AnimatorSet flipSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.flip);
        flipSet.setTarget(view);
        flipSet.start();
    }

    /**
     * Same flip, but onAnimationEnd is called with null once the set ends. A cancelled set also
     * ends, so the callback runs then as well.
     */
    public static void flip(Context context, View view, Action1 onAnimationEnd) {
        AnimatorSet flipSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.flip);
        flipSet.setTarget(view);
        flipSet.addListener(new android.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(android.animation.Animator animation) {
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                onAnimationEnd.call(null);
            }

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
            }

            @Override
            public void onAnimationRepeat(android.animation.Animator animation) {

            }
        });
        flipSet.start();
    }

    /**
     * The action receives the finished Animation, or null when it runs at once.
     */
    public static void doOnAnimateComplete(View v, Action1 action ) {
        if (v == null) {
            action.call(null);
            return;
        }
        Animation ani = v.getAnimation();
        if (ani != null) {
            // An Animation holds one listener, so this replaces any listener set earlier on the
            // same animation.
            ani.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    action.call(animation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        else {
            // A view with no attached animation counts as already done.
            action.call(null);
        }
    }

}
