/*
 * Makes a ListView bounce at its end: while the last item is visible and the finger drags up, the
 * whole view shifts up by half the drag, and on release it slides back to rest. dispatchTouchEvent
 * sees each event first and sets the shift and dragOffset; onInterceptTouchEvent records the down
 * point in mY and mHistoricalY; onTouchEvent hands the last dragOffset to mHandler on release, and
 * mHandler walks the translation back to 0 one message at a time.
 */
package sg.edu.nus.cutecenter.crowdtrails.CustomView;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

public class BouncingListView extends ListView {

    /**
     * Finger movement since mHistoricalY; positive is downward, and its sign picks the branch in
     * dispatchTouchEvent.
     */
    float direction;
    float downY;
    float upY;
    private static final int REFRESH = 0;
    private static final int NORMAL = 1;
    private static final int BOUNCEUP = 2;
    private static final int BOUNCEDOWN = 3;
    private ImageView mArrow = null;
    private ProgressBar mProgress = null;
    private float mY = 0;
    private float mHistoricalY = 0;
    private int mHistoricalTop = 0;
    private int mInitialHeight = 0;
    private boolean mFlag = false;
    private int mHeaderHeight = 0;
    private static final int HEADER_HEIGHT_DP = 62;
    /**
     * Size of the last upward drag shift in pixels, never negative, used as the starting offset of
     * the bounce.
     */
    int dragOffset = 0;
    /**
     * Bound to the thread that builds the view; each BOUNCEDOWN message carries the current offset
     * in arg1 and queues the next one, so the bounce runs as a chain of steps.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // BOUNCEUP with a non-negative offset does nothing. BOUNCEDOWN stops once the offset
            // has gone past 0, so the list ends back at rest.
            if (msg.arg1 >= 0 && msg.what == BOUNCEUP) return;
            if (msg.arg1 < 0 && msg.what == BOUNCEDOWN) return;

            if(msg.what == BOUNCEDOWN){
                setTranslationY(-msg.arg1);
                int move = 1;
                // Each step is about a tenth of the offset: 40 moves by 4 to 36, and from 10 down
                // each step is 1, so 0 is drawn at rest before -1 ends the chain.
                if (msg.arg1 > 10) move = msg.arg1 / 10;

                // keep stepping back until the offset reaches 0
                mHandler.sendMessage(mHandler.obtainMessage(msg.what, msg.arg1 - move, 0));
            }

        }
    };

    public BouncingListView(Context context) {
        super(context);
        initialize();
    }

    public BouncingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public BouncingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        android.util.DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Header height in pixels: 62dp on a density of 2.0 gives 124.
        mHeaderHeight = (int) (HEADER_HEIGHT_DP * metrics.density);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Anchors for the drag: newHeight is measured from mY and direction from
                // mHistoricalY, and the start height is reset for the new gesture.
                mY = ev.getY();
                mHistoricalY = mY;
                mInitialHeight = 0;
                break;
            }

            case MotionEvent.ACTION_MOVE: {

                break;
            }

            case MotionEvent.ACTION_UP: {
                break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downY = ev.getY();

            }
            // A down event also runs this case, since the case above has no break, so it records
            // the first child's top as well.
            case MotionEvent.ACTION_MOVE: {
                mHistoricalTop = getChildAt(0).getTop();
                break;
            }

            case MotionEvent.ACTION_UP: {
                upY = ev.getY();
                // Bounce back only when the last item is visible and the finger lifted higher than
                // it went down. dragOffset holds the last drag offset set in dispatchTouchEvent.
                if(getLastVisiblePosition() == getCount() - 1 && upY < downY){
                    mHandler.sendMessage(mHandler.obtainMessage(BOUNCEDOWN, dragOffset, 0));
                }
                mFlag = false;
                break;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        direction = ev.getY() - mHistoricalY;

        if (ev.getAction() == MotionEvent.ACTION_MOVE && getFirstVisiblePosition() == 0 && direction > 0) {
            int newHeight = (int) (ev.getY() - mY) / 2 + mInitialHeight;
            float touchslop = Math.abs(mY - ev.getY());
            ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());

            if (touchslop > viewConfiguration.getScaledTouchSlop()) {
                if (direction > 0 ) {
                    if (getChildAt(0) != null && getChildAt(0).getTop() == 0)
                        ;
                } else if (direction < 0) {
                    if (getChildAt(0).getTop() == 0 && getChildAt(1) != null && getChildAt(1).getTop()<=1 && !mFlag) {
                        ev.setAction(MotionEvent.ACTION_DOWN);
                        mFlag = true;
                    }
                }
            }
            // mHistoricalY follows the finger only in this branch; in the branch below it stays
            // where it was last set, so direction there compares against that point.
            mHistoricalY = ev.getY();
        }
        else if (ev.getAction() == MotionEvent.ACTION_MOVE && getLastVisiblePosition() == getCount() - 1 && direction <= 0){
            // The list follows the finger at half speed, so dragging up 80px from the down point
            // shifts it up 40px. dragOffset keeps this for the bounce on ACTION_UP.
            int newHeight = Math.abs((int) (ev.getY() - mY) / 2 + mInitialHeight);
            dragOffset = newHeight;
            float touchslop = Math.abs(mY - ev.getY());
            ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
            // Nothing shifts until the finger has moved past the system touch slop from the down
            // point, so a tap does not move the list.
            if (touchslop > viewConfiguration.getScaledTouchSlop() && direction <=0)
                setTranslationY(-newHeight);
        }

        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e){
            return false;
        }
    }
}
