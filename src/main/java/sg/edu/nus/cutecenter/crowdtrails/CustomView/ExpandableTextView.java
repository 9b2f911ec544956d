/*
 * A TextView that caps its visible height at a given number of lines and reports every layout pass
 * to an optional listener. Because setMaxLines limits only the height, a listener can compare
 * getLineCount() with the cap once layout has settled, and can change the cap through
 * setCollapseLines.
 */
package sg.edu.nus.cutecenter.crowdtrails.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView showing at most the collapse lines (5 at first). getLineCount() still gives the full
 * line count, and the listener hears of every layout.
 */
public class ExpandableTextView extends TextView {

    public interface OnLayoutListener {
        void onLayouted(TextView view);
    }

    private OnLayoutListener onLayoutListener;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCollapseLines(5);
    }

    public void setOnLayoutListener(OnLayoutListener listener) {
        onLayoutListener = listener;
    }

    /**
     * maxLines only limits the height: without ellipsizing the layout keeps every line.
     */
    public void setCollapseLines(int lines) {
        setMaxLines(lines);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Fired after super.onLayout, when the text layout and its line count are final. It runs
        // on every pass, whether or not anything changed.
        if (onLayoutListener != null)
            onLayoutListener.onLayouted(this);
    }
}
