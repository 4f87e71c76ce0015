/*
 * A ViewPager that watches vertical drags while its first page is showing and hides or shows a
 * view through a ScrollAnimation. The interceptor, the pixel value and the animation are static,
 * so every instance uses the last values set. setInterceptor must come before setScrollAnimation
 * because the animation is built with valueInPixels. Touch events are always passed on to the
 * pager afterwards, so paging keeps working.
 */
package us.talvotix.Activities;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import us.talvotix.Utils.Scroll.ScrollAnimation;

public class ScrollInterceptorForViewPager extends ViewPager {
    private float DownY;
    private static ScrollAnimation scrollAnimation;
    private float UpY;
    private static int valueInPixels;
    private int counterOfIteration;
    private static InterceptTouch fragmentForChange;
    private static final int MIN_DISTANCE = 1;

    public interface InterceptTouch{
        int getDefaultValue(Context context);
    }

    public ScrollInterceptorForViewPager(Context context) {
        super(context);
    }

    public ScrollInterceptorForViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores the callback and asks it for the pixel value that later animations are built with.
     */
    public static void setInterceptor(InterceptTouch act, Context context){
        fragmentForChange = act;
        if (fragmentForChange != null)
            valueInPixels = fragmentForChange.getDefaultValue(context);
    }

    public static void setScrollAnimation(View view){
        scrollAnimation = new ScrollAnimation(view,700,valueInPixels,true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (fragmentForChange != null && getCurrentItem() == 0) {
            switch (ev.getActionMasked()) {

                case MotionEvent.ACTION_DOWN:
                    counterOfIteration = 0;
                    break;

                case MotionEvent.ACTION_MOVE:

                    // The start point comes from the first move event after a press, not from the
                    // press itself.
                    if (counterOfIteration == 0)
                        DownY = ev.getY();

                    ++counterOfIteration;
                    UpY = ev.getY();

                    int deltaY = (int) (UpY - DownY);
                    // Example: a drag 200 pixels upward gives deltaY -200 and hides the view, a
                    // drag 200 pixels downward shows it, and anything within 170 either way does
                    // nothing.
                    if (Math.abs(deltaY) > MIN_DISTANCE) {
                        if (deltaY < -170 && scrollAnimation!= null) {
                            scrollAnimation.hideView();
                        }

                        if (deltaY > 170 && scrollAnimation!= null && scrollAnimation != null) {
                            scrollAnimation.visibleView();
                        }
                    }

                    break;

                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public static void restoreViewHeight() {
        if (scrollAnimation != null) {
            scrollAnimation.restoreViewHeight();
        }
    }
}
