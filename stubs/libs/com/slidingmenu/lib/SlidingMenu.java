// Stand-in for the SlidingMenu library's com.slidingmenu.lib.SlidingMenu: an overlay laid over the
// activity's window (or content) that holds the menu on one side; toggle() shows and hides it, a tap
// beside the open menu closes it, and the OnClosedListener hears each close (posted, as after the
// real slide animation).
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout menu;
    private final View shadow;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindOffset;
    private int shadowWidth;
    private OnClosedListener onClosedListener;

    public SlidingMenu(Context context) {
        super(context);
        menu = new FrameLayout(context);
        menu.setClickable(true);
        shadow = new View(context);
        addView(menu);
        addView(shadow);
        setVisibility(GONE);
        arrange();
    }

    private void arrange() {
        int side = mode == LEFT ? Gravity.LEFT : Gravity.RIGHT;
        int other = mode == LEFT ? Gravity.RIGHT : Gravity.LEFT;
        LayoutParams menuParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, side);
        LayoutParams shadowParams = new LayoutParams(shadowWidth, LayoutParams.MATCH_PARENT, other);
        if (mode == LEFT) {
            menuParams.rightMargin = behindOffset;
            shadowParams.rightMargin = behindOffset - shadowWidth;
        } else {
            menuParams.leftMargin = behindOffset;
            shadowParams.leftMargin = behindOffset - shadowWidth;
        }
        menu.setLayoutParams(menuParams);
        shadow.setLayoutParams(shadowParams);
    }

    public void setMode(int mode) {
        this.mode = mode;
        arrange();
    }

    public void setTouchModeAbove(int touchMode) {
        // The value is only stored, because this overlay opens through toggle() alone, while the
        // library's TOUCHMODE settings choose where a swipe opens the menu.
        touchModeAbove = touchMode;
    }

    public int getTouchModeAbove() {
        return touchModeAbove;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        arrange();
    }

    public void setShadowDrawable(int resId) {
        shadow.setBackgroundResource(resId);
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        arrange();
    }

    /** The part of the window beside the open menu is darkened by this fraction. */
    public void setFadeDegree(float degree) {
        // This tints the overlay at the full degree at once, whereas the library fades the content
        // gradually as the menu slides open.
        setBackgroundColor(Color.argb(Math.round(degree * 255), 0, 0, 0));
    }

    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent = slideStyle == SLIDING_WINDOW ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        menu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, menu, true);
    }

    public void setOnClosedListener(OnClosedListener listener) {
        onClosedListener = listener;
    }

    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }

    /**
     * The menu is shown or hidden at once with no slide animation, unlike the library.
     */
    public void toggle() {
        if (!isMenuShowing()) {
            setVisibility(VISIBLE);
            bringToFront();
            return;
        }
        setVisibility(GONE);
        post(new Runnable() {
            @Override
            public void run() {
                if (onClosedListener != null && !isMenuShowing()) {
                    onClosedListener.onClosed();
                }
            }
        });
    }

    /** A tap beside the open menu closes it; the window under the overlay gets no touches meanwhile. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && isMenuShowing()) {
            toggle();
        }
        return true;
    }
}
