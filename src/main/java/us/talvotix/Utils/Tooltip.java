/*
 * Animates a RelativeLayout tooltip in and out. show grows it from zero scale and alpha with an
 * overshoot, and dismiss shrinks it with an anticipate-overshoot and sets it GONE when the
 * animation ends. Both go through one shared animator field, so a new pop cancels the running one.
 */
package us.talvotix.Utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

public class Tooltip {
    private RelativeLayout mTooltipRelativeLayout;
    private static final long DURATION = 400;
    // The running pop, cancelled when the next one starts so its end cannot undo the next.
    private ObjectAnimator mAnimator;

    public Tooltip(RelativeLayout tooltipRelativeLayout) {
        mTooltipRelativeLayout = tooltipRelativeLayout;
    }

    public void show() {
        if (mTooltipRelativeLayout != null) {
            // Cancelling a running pop-out fires its end listener, which sets GONE, so the cancel
            // must come before popUp makes the view visible again.
            if (mAnimator != null) mAnimator.cancel();
            mAnimator = popUp(mTooltipRelativeLayout, DURATION);
            mAnimator.start();
        }
    }

    public void dismiss() {
        if (mTooltipRelativeLayout != null) {
            if (mAnimator != null) mAnimator.cancel();
            mAnimator = popOut(mTooltipRelativeLayout, DURATION);
            mAnimator.start();
        }
    }

    static ObjectAnimator popUp(final View view, final long duration) {
        // Alpha is zeroed before VISIBLE so the view does not flash at full opacity before the
        // first frame.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);

        PropertyValuesHolder pv0 = PropertyValuesHolder.ofFloat("alpha", 0f, 1f);
        PropertyValuesHolder pv1 = PropertyValuesHolder.ofFloat("scaleX", .0f, 1f);
        PropertyValuesHolder pv2 = PropertyValuesHolder.ofFloat("scaleY", .0f, 1f);

        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view, pv0, pv1, pv2);
        anim.setDuration(duration);
        // The overshoot lets the scale pass 1 briefly before settling.
        anim.setInterpolator(new OvershootInterpolator());

        return anim;
    }

    static ObjectAnimator popOut(final View view, final long duration) {
        PropertyValuesHolder pv0 = PropertyValuesHolder.ofFloat("alpha", 1f, 0f);
        PropertyValuesHolder pv1 = PropertyValuesHolder.ofFloat("scaleX", 1f, .0f);
        PropertyValuesHolder pv2 = PropertyValuesHolder.ofFloat("scaleY", 1f, .0f);

        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view, pv0, pv1, pv2);
        anim.setDuration(duration);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // This also runs when the animation is cancelled, so an interrupted dismiss still
                // hides the view.
                view.setVisibility(View.GONE);
            }
        });
        anim.setInterpolator(new AnticipateOvershootInterpolator());

        return anim;
    }
}
