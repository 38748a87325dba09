/*
 * Slides a view in or out of a LinearLayout by animating its bottom margin. A margin of 0 at
 * construction slides the view out to minus its height, and any other margin slides it back to 0.
 * The view is made visible at once; at the end, a view that started visible is set to GONE.
 */
package app.storage;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class SlideAnimation extends Animation {
    private LinearLayout.LayoutParams layoutParams;
    private boolean wasVisible = false;
    private boolean done = false;
    private int endMarginTop;
    private int startMarginTop;
    private View target;

    public SlideAnimation(View view, int duration) {
        setDuration(duration);
        target = view;
        layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        wasVisible = view.getVisibility() == View.VISIBLE;

        int h = 0;

        startMarginTop = layoutParams.bottomMargin;
        if (startMarginTop == 0) {
            endMarginTop = 0;
            h = view.getHeight();
            endMarginTop -= h;
        } else {
            endMarginTop = 0;
        }

        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, android.view.animation.Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f) {
            int diff = endMarginTop - startMarginTop;
            // For a view 120 high sliding out, interpolatedTime 0.5 gives 0 + (int) (-120 × 0.5) =
            // -60.
            int newMarginTop = startMarginTop + (int) (diff * interpolatedTime);
            layoutParams.bottomMargin = newMarginTop;
            target.requestLayout();
        } else {
            if (!done) {
                layoutParams.bottomMargin = endMarginTop;
                target.requestLayout();
                if (wasVisible) target.setVisibility(View.GONE);
                done = true;
            }
        }
    }

}
