/*
 * Shows a full-screen pop-up with a description text that can scroll, be selected and be copied,
 * and that closes on a touch outside it.
 */
package sg.edu.nus.cutecenter.crowdtrails.PopUpWindow;

import android.app.Activity;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import sg.edu.nus.cutecenter.crowdtrails.R;

/**
 * Pop-up window class to display a description
 */
public class DescriptionPopUpWindow extends PopupWindow {
    private TextView descTxtVw;

    public DescriptionPopUpWindow(final Context context, String desc) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View inflatedView = inflater.inflate(R.layout.pop_up_desc_layout, null, false);

        descTxtVw = (TextView) inflatedView.findViewById(R.id.descTxtVw);
        // Lets long text scroll inside the TextView itself instead of being cut off.
        descTxtVw.setMovementMethod(new ScrollingMovementMethod());
        descTxtVw.setText(desc);
        descTxtVw.setTextIsSelectable(true);

        descTxtVw.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Shows the cursor on a long press. Returning false lets the TextView's own
                // long-click handling, such as starting text selection, still run.
                descTxtVw.setCursorVisible(true);
                return false;
            }
        });

        setContentView(inflatedView);
        // Width and height both match the parent, so the pop-up covers the whole window.
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.comments_popup_bg));
        setAnimationStyle(R.style.PopUpAnimation);
        setFocusable(true);
        setOutsideTouchable(true);
    }


    /**
     * Centers the pop-up in the window that holds the given anchor view.
     */
    public void show(View view) {
        showAtLocation(view, Gravity.CENTER, 0, 0);
    }
}
