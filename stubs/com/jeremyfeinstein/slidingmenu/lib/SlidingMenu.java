// Small replacement for jfeinstein's SlidingMenu (not served by any registry here): a left menu
// behind the activity content, shown by sliding the content aside. Only the members MainActivity uses.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener { void onOpen(); }
    public interface OnCloseListener { void onClose(); }

    private final FrameLayout behind;
    private final FrameLayout above;
    private Drawable shadow;
    private int shadowWidth;
    private boolean menuShowing;
    private OnOpenListener openListener;
    private OnCloseListener closeListener;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        behind.setVisibility(INVISIBLE);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
    }

    /** Dragging is not offered here: the menu opens and closes through showMenu/showContent. */
    public void setTouchModeAbove(int mode) {
    }

    /**
     * The degree is ignored, so the menu never fades here, whereas the library dims the menu by
     * this degree while it slides.
     */
    public void setFadeDegree(float degree) {
    }

    public void setMode(int mode) {
        // Only LEFT is accepted and any other mode throws, where the library also takes RIGHT and
        // LEFT_RIGHT.
        if (mode != LEFT)
            throw new IllegalStateException("SlidingMenu mode must be LEFT");
    }

    public void setShadowWidthRes(int resId) {
        setShadowWidth(getResources().getDimensionPixelSize(resId));
    }

    public void setShadowWidth(int width) {
        shadowWidth = width;
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadow = getContext().getDrawable(resId);
        invalidate();
    }

    public void setBehindWidthRes(int resId) {
        behind.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
        behind.requestLayout();
    }

    /** Moves the activity's content view into this layout, above the menu. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // The slide style is ignored and the content view is always the part moved, as with
        // SLIDING_CONTENT, while the library can also slide the whole window.
        ViewGroup contentParent = activity.findViewById(android.R.id.content);
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        above.addView(content);
        contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutId) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, behind, true);
    }

    public View getMenu() {
        return behind.getChildAt(0);
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void showMenu(boolean animate) {
        slide(true, animate);
    }

    public void showContent(boolean animate) {
        slide(false, animate);
    }

    private void slide(final boolean open, boolean animate) {
        if (open)
            behind.setVisibility(VISIBLE);
        float target = open ? behind.getLayoutParams().width : 0;
        Runnable done = new Runnable() {
            @Override
            public void run() {
                if (!open)
                    behind.setVisibility(INVISIBLE);
                invalidate();
            }
        };
        if (animate) {
            above.animate().translationX(target).withEndAction(done).start();
        } else {
            above.setTranslationX(target);
            done.run();
        }
        if (menuShowing != open) {
            menuShowing = open;
            if (open && openListener != null)
                openListener.onOpen();
            else if (!open && closeListener != null)
                closeListener.onClose();
        }
    }

    /** A tap on the content beside the open menu closes the menu. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return menuShowing && event.getX() >= above.getTranslationX();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (menuShowing && event.getAction() == MotionEvent.ACTION_UP)
            showContent(true);
        return menuShowing;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int left = (int) above.getTranslationX();
        if (shadow != null && left > 0) {
            shadow.setBounds(left - shadowWidth, 0, left, getHeight());
            shadow.draw(canvas);
        }
    }
}
