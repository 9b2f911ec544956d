/*
 * Shows a chosen photo file full screen with a text field for its description, and reports the
 * user's choice through OnClickButtonListener. The constructor decodes the file once, at reduced
 * resolution, into the image view. A caller must set the listener before either button is tapped.
 * It may then read getPhotoDescription, which returns whatever is in the text field at that
 * moment.
 */
package sg.edu.nus.cutecenter.crowdtrails.PopUpWindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import sg.edu.nus.cutecenter.crowdtrails.R;

/**
 * Popup window showing a photo together with a description field.
 */
public class PhotoPopUpWindow extends PopupWindow {
    private ImageButton backImgBtn;
    private ImageButton okImgBtn;
    /**
     * Null until setOnClickButtonListener is called; both button handlers call it without
     * checking.
     */
    OnClickButtonListener listener;

    private ImageView photoImgVw;
    private EditText descEdtTxt;
    String photoPath;

    public PhotoPopUpWindow(final Context context, String path) {
        super(context);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.pop_up_photo, null);

        backImgBtn = (ImageButton) popupView.findViewById(R.id.backImgBtn);
        okImgBtn = (ImageButton) popupView.findViewById(R.id.okImgBtn);

        photoImgVw = (ImageView) popupView.findViewById(R.id.photoImgVw);
        descEdtTxt = (EditText) popupView.findViewById(R.id.descEdtTxt);

        photoPath = path;

        setContentView(popupView);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.photo_popup_bg));
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setFocusable(true);

        // Target dimensions of the image view
        int targetW = 480;
        int targetH = 720;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills in outWidth
        // and outHeight.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        // Decode the image file into a Bitmap sized to fill the View
        bmOptions.inJustDecodeBounds = false;
        // The same options object is reused, so inJustDecodeBounds has to be reset to false or the
        // second decode would return no bitmap.
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bmImg = BitmapFactory.decodeFile(path, bmOptions);
        photoImgVw.setImageBitmap(bmImg);

        // set Click Listeners
        backImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back notifies the listener before dismissing, while OK below dismisses first and
                // then notifies. The EditText keeps its text after dismiss, so getPhotoDescription
                // still works inside onOKButtonClick.
                listener.onBackButtonClick();
                dismiss();
            }
        });

        okImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onOKButtonClick();
            }
        });
    }

    public void show(View anchor) {
        showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    public String getPhotoDescription() {
        // Returns the current text, which is empty if nothing was typed.
        return descEdtTxt.getText().toString();
    }

    public void setOnClickButtonListener(OnClickButtonListener listener) {
        this.listener = listener;
    }

    // Define a listener that can transmit a button click event
    public interface OnClickButtonListener {
        /**
         * Called when the back button is tapped, just before the popup closes.
         */
        void onBackButtonClick();

        /**
         * Called after the popup has already closed from the OK button.
         */
        void onOKButtonClick();
    }
}
