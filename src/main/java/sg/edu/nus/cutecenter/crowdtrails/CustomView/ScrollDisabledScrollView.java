/*
 * Gives a ScrollView a switch like ScrollDisabledListView's: each event goes first to an optional
 * listener, whose result is ignored, and while scrolling is off move events are dropped. Down, up
 * and every other event pass to the ScrollView unchanged, so children still get taps.
 */
package sg.edu.nus.cutecenter.crowdtrails.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ScrollDisabledScrollView extends ScrollView {

    public ScrollDisabledScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface CustomTouchListener {
        public boolean onTouch(MotionEvent ev);
    }

    private CustomTouchListener listener;
    private boolean mScrollable =true;

    public void setEnableScrolling(boolean scrollable) {
        mScrollable = scrollable;
    }

    public boolean isScrollable() {
        return mScrollable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = (ev.getActionMasked() & MotionEvent.ACTION_MASK);

        if (listener != null)
            listener.onTouch(ev);

        if (!mScrollable) {
            if (action == MotionEvent.ACTION_DOWN) {
                return super.dispatchTouchEvent(ev);
            }
            else if(action == MotionEvent.ACTION_MOVE) {
                // Returning false means the drag never reaches the ScrollView, so it stays where
                // it is.
                return false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public boolean reachTop() {
        return !this.canScrollVertically(-1);
    }

    public void setOnCustomListener(CustomTouchListener listener) {
        this.listener = listener;
    }


}
