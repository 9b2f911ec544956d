/*
 * Gives a ListView a switch that stops scrolling while keeping taps: every event is first shown to
 * an optional listener, whose result is ignored, and when scrolling is off move events never reach
 * the list. A release counts as a tap only if it lands on the row where the finger went down;
 * mPosition carries that row from down to up.
 */
package sg.edu.nus.cutecenter.crowdtrails.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ScrollDisabledListView extends ListView {

    private boolean disabled = false;  //by default all scrolling is enabled
    public ScrollDisabledListView(Context context) {
        super(context);
    }
    public ScrollDisabledListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public ScrollDisabledListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface CustomTouchListener {
        public boolean onTouch(MotionEvent ev);
    }

    private CustomTouchListener listener;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = (ev.getActionMasked() & MotionEvent.ACTION_MASK);

        if (listener != null)
            listener.onTouch(ev);

        if(disabled) {
            if(action == MotionEvent.ACTION_DOWN){
                // if fling then store it's original position
                mPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                return super.dispatchTouchEvent(ev);
            }
            else if(action == MotionEvent.ACTION_MOVE) {
                // Returning false drops the move, so the list never sees the drag and cannot
                // scroll.
                return false;
            }
            else if(action == MotionEvent.ACTION_UP) {
                // if fling then check position is same as before when TouchDown,
                // if true, then trigger onclick of that view, otherwise ignore
                int pos_now = pointToPosition((int) ev.getX(), (int) ev.getY());
                // Down on row 2 and up on row 5 is consumed here with the press highlight cleared,
                // so no click fires; off any row pointToPosition gives INVALID_POSITION, so a down
                // and an up both off rows still match.
                if(pos_now != mPosition){
                    setPressed(false);
                    invalidate();
                    return true;
                }

                return super.dispatchTouchEvent(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setOnCustomListener(CustomTouchListener listener) {
        this.listener = listener;
    }

    public void setEnableScrolling(boolean enabled) {
        this.disabled = !enabled;
    }
    private int mPosition;

    public boolean reachTop() {
        return !this.canScrollVertically(-1);
    }

    public boolean reachBottom() {
        return !this.canScrollVertically(1);
    }

}
