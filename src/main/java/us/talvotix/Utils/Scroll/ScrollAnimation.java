/*
 * Animates a view's layout height between 0 and a fixed pixel value. A flag tracks the intended
 * state, so repeated hide or show calls start no new animation, and only one animator is kept,
 * cancelled before the next.
 */
package us.talvotix.Utils.Scroll;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Collapses a view's height to 0 and expands it back to valueInPixels.
 */
public class ScrollAnimation {
    private final View view;
    private final int duration;
    private final int valueInPixels;
    private boolean visible;
    private ValueAnimator animator;

    /**
     * @param visible whether the view starts expanded
     */
    public ScrollAnimation(View view, int duration, int valueInPixels, boolean visible) {
        this.view = view;
        this.duration = duration;
        this.valueInPixels = valueInPixels;
        this.visible = visible;
    }

    public void hideView() {
        if (visible) {
            visible = false;
            animateTo(0);
        }
    }

    public void visibleView() {
        if (!visible) {
            visible = true;
            animateTo(valueInPixels);
        }
    }

    /**
     * Stops any animation and sets the full height at once.
     */
    public void restoreViewHeight() {
        if (animator != null) {
            // Cancelled first, so a running update cannot overwrite the height set below.
            animator.cancel();
        }
        visible = true;
        setHeight(valueInPixels);
    }

    private void animateTo(int target) {
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the current height, so a reversal mid-way continues smoothly: at 60 of 120
        // px, visibleView animates from 60 to 120.
        animator = ValueAnimator.ofInt(view.getHeight(), target);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> setHeight((Integer) a.getAnimatedValue()));
        animator.start();
    }

    private void setHeight(int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view that has no parent yet has no layout params; its height is then left alone.
        if (params != null) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }
}
