// Stand-in for the sliding-up panel library's com.sothree.slidinguppanel.SlidingUpPanelLayout (the fork
// with getmSlideOffset/setExpandedSlideOffset). First child: content, full size. Second child: the panel,
// as tall as the layout, showing panelHeight at offset 0 and sliding up to the expanded offset limit
// (1 = top). A drag on the drag view (the panel when none) moves it while sliding is enabled; on release
// it settles at the nearest of collapsed, anchor and expanded.
package com.sothree.slidinguppanel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SlidingUpPanelLayout extends ViewGroup {
    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);

        /**
         * This stub never calls onPanelHidden, while the library calls it when the panel is
         * hidden.
         */
        void onPanelHidden(View panel);
    }

    private int panelHeight;
    private float slideOffset;
    private float expandedSlideOffset = 1f;
    private float anchorPoint = 1f;
    private boolean slidingEnabled = true;
    private boolean dragViewTouchEvents;
    private int coveredFadeColor = 0x99000000;
    private View dragView;
    private PanelSlideListener listener;
    private final int touchSlop;
    private float downY, downOffset;
    private boolean dragCandidate, dragging;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        panelHeight = Math.round(68 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private View panel() {
        return getChildAt(1);
    }

    private int slideRange() {
        return getHeight() - panelHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount() && i < 2; i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l, height = b - t;
        if (getChildCount() > 0) {
            getChildAt(0).layout(0, 0, width, height);
        }
        if (panel() != null) {
            int top = height - panelHeight - Math.round(slideOffset * (height - panelHeight));
            panel().layout(0, top, width, top + height);
        }
    }

    /** Darkens the content above the panel with the covered fade colour, in proportion to the offset. */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (child == getChildAt(0) && panel() != null && coveredFadeColor != 0 && slideOffset > 0) {
            int alpha = Math.round(Color.alpha(coveredFadeColor) * slideOffset);
            canvas.save();
            canvas.clipRect(0, 0, getWidth(), panel().getTop());
            canvas.drawColor((alpha << 24) | (coveredFadeColor & 0xffffff));
            canvas.restore();
        }
        return result;
    }

    public void setPanelHeight(int height) {
        panelHeight = height;
        requestLayout();
    }

    public int getPanelHeight() {
        return panelHeight;
    }

    public float getmSlideOffset() {
        return slideOffset;
    }

    /** Limits how far the panel expands; a panel above the new limit is brought down to it. */
    public void setExpandedSlideOffset(float offset) {
        expandedSlideOffset = offset;
        if (slideOffset > offset) {
            slideOffset = offset;
            requestLayout();
        }
    }

    public void setAnchorPoint(float anchorPoint) {
        this.anchorPoint = anchorPoint;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isSlidingEnabled() {
        return slidingEnabled;
    }

    public void setDragView(View dragView) {
        this.dragView = dragView;
    }

    /** When false, a touch on the drag view goes to the panel at once instead of to the drag view's children. */
    public void setEnableDragViewTouchEvents(boolean enabled) {
        dragViewTouchEvents = enabled;
    }

    public void setCoveredFadeColor(int color) {
        coveredFadeColor = color;
        invalidate();
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        this.listener = listener;
    }

    public boolean isPanelCollapsed() {
        return slideOffset == 0;
    }

    /** Slides to the expanded offset limit; nothing happens while sliding is disabled. */
    public boolean expandPanel() {
        // The panel jumps to the limit and the listener hears "expanded" at once, whereas the
        // library animates the slide and reports only when it settles.
        return slidingEnabled && settle(expandedSlideOffset);
    }

    /** Slides to offset 0; nothing happens while sliding is disabled. */
    public boolean collapsePanel() {
        return slidingEnabled && settle(0);
    }

    private void slideTo(float offset) {
        boolean moved = offset != slideOffset;
        slideOffset = offset;
        requestLayout();
        if (moved && listener != null && panel() != null) {
            listener.onPanelSlide(panel(), offset);
        }
    }

    /** Moves to offset and reports the state it rests in. */
    private boolean settle(float offset) {
        slideTo(offset);
        if (listener != null && panel() != null) {
            if (offset == 0) {
                listener.onPanelCollapsed(panel());
            } else if (offset == expandedSlideOffset) {
                listener.onPanelExpanded(panel());
            } else {
                listener.onPanelAnchored(panel());
            }
        }
        return true;
    }

    private boolean isUnder(View view, float x, float y) {
        if (view == null) {
            return false;
        }
        int[] self = new int[2], other = new int[2];
        getLocationOnScreen(self);
        view.getLocationOnScreen(other);
        float sx = self[0] + x, sy = self[1] + y;
        return view.isShown() && sx >= other[0] && sx < other[0] + view.getWidth()
                && sy >= other[1] && sy < other[1] + view.getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                View target = dragView != null ? dragView : panel();
                dragCandidate = slidingEnabled && isUnder(target, ev.getX(), ev.getY());
                dragging = false;
                downY = ev.getY();
                downOffset = slideOffset;
                return dragCandidate && !dragViewTouchEvents && dragView != null;
            case MotionEvent.ACTION_MOVE:
                dragging = dragCandidate && slidingEnabled && Math.abs(ev.getY() - downY) > touchSlop;
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!slidingEnabled || slideRange() <= 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downOffset = slideOffset;
                dragging = false;
                return isUnder(dragView != null ? dragView : panel(), ev.getX(), ev.getY());
            case MotionEvent.ACTION_MOVE:
                dragging = dragging || Math.abs(ev.getY() - downY) > touchSlop;
                if (dragging) {
                    slideTo(Math.max(0, Math.min(expandedSlideOffset, downOffset + (downY - ev.getY()) / slideRange())));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // The resting offset is chosen by position alone, whereas the library also
                    // takes the fling velocity into account.
                    float nearest = slideOffset < expandedSlideOffset / 2 ? 0 : expandedSlideOffset;
                    if (anchorPoint > 0 && anchorPoint < expandedSlideOffset
                            && Math.abs(slideOffset - anchorPoint) < Math.abs(slideOffset - nearest)) {
                        nearest = anchorPoint;
                    }
                    settle(nearest);
                }
                return true;
            default:
                return true;
        }
    }
}
