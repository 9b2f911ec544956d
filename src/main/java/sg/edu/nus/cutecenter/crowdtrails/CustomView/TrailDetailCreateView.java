/*
 * Builds the form for creating or editing a trail: title, description, a public switch, one of
 * three route modes, a cover photo, audio, category icons and buttons for saving, deleting and
 * managing permissions. The layout is inflated and wired in the constructors, reset() prepares the
 * form for a new trail, and update() fills it from an existing Trail. Outside code reads the
 * fields back through the getters and handles save and delete clicks through
 * setProxyOnClickListener. Cover photos come from the camera or the gallery through a short-lived
 * fragment that receives the picker's result and passes a file path to setPicture.
 */
package sg.edu.nus.cutecenter.crowdtrails.CustomView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.ToggleButton;

import com.android.volley.toolbox.NetworkImageView;

import java.io.File;
import java.util.ArrayList;

import sg.edu.nus.cutecenter.crowdtrails.ApplicationStatus;
import sg.edu.nus.cutecenter.crowdtrails.Dialog.SelectCategoryDialog;
import sg.edu.nus.cutecenter.crowdtrails.PopUpWindow.PermissionPopUpWindow;
import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.models.Trail;
import sg.edu.nus.cutecenter.crowdtrails.utils.Helper;

/**
 * The view itself handles clicks on the cover photo area, the category strip and the manage
 * button; the save and delete buttons are left to an external listener.
 */
public class TrailDetailCreateView extends LinearLayout implements View.OnClickListener {

    public static enum Action {
        Create, Edit
    }

    private ToggleButton noRouteBtn, directRouteBtn, straightRouteBtn;
    private EditText titleEdtTxt;
    private EditText descEdtTxt;
    private Switch mkPblicSwtch;
    private RecordPlayAudioView recordPlayAudioView;
    private RelativeLayout coverPhotoLayout;
    private NetworkImageView coverImgVw;
    private ImageButton saveTrailBtn, delTrailBtn;
    private Button manageBtn;
    private LinearLayout selectLntLyt;
    /**
     * File the camera is asked to write into; it is set just before the capture intent starts, and
     * the result handler later reads its path.
     */
    private Uri fileUri;

    /**
     * Category icons and names come from two parallel resource arrays, so index i in one matches
     * index i in the other.
     */
    TypedArray categoryIcons;
    /**
     * Null until the category strip is tapped, and cleared again by reset() and update();
     * getCategories() and isSelectCategories() use null to mean "no new choice made".
     */
    SelectCategoryDialog selectDialog;
    String[] categoryNames;

    String coverPhotoPath;
    String audioPath;

    Trail trail;
    TrailDetailCreateView.Action action;

    Fragment auxiliary;
    FragmentManager fm;

    /**
     * One 28 dp square LayoutParams instance is shared by every category icon added to
     * selectLntLyt.
     */
    LinearLayout.LayoutParams layoutParams;
    int pixel;

    public TrailDetailCreateView(Context context) {
        super(context);
        inflateLayout(context);
    }

    public TrailDetailCreateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    /**
     * Also wires the three route toggles so they behave like radio buttons and prepares the result
     * fragment; the context must be a FragmentActivity or the cast on fm fails.
     */
    private void inflateLayout(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.create_trail_detail_view, this);

        titleEdtTxt = (EditText) view.findViewById(R.id.titleEdtTxt);
        descEdtTxt = (EditText) view.findViewById(R.id.descEdtTxt);
        noRouteBtn = (ToggleButton) view.findViewById(R.id.noRouteBtn);
        // Checking one route button unchecks the other two and disables itself, so the chosen mode
        // cannot be toggled off by tapping it again. The setChecked(false) calls fire the other
        // listeners with isChecked false, and those listeners ignore that case.
        noRouteBtn.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    noRouteBtn.setEnabled(false);
                    directRouteBtn.setChecked(false);
                    directRouteBtn.setEnabled(true);
                    straightRouteBtn.setChecked(false);
                    straightRouteBtn.setEnabled(true);

                }
            }
        });
        directRouteBtn = (ToggleButton) view.findViewById(R.id.directRouteBtn);
        directRouteBtn.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    directRouteBtn.setEnabled(false);
                    noRouteBtn.setChecked(false);
                    noRouteBtn.setEnabled(true);
                    straightRouteBtn.setChecked(false);
                    straightRouteBtn.setEnabled(true);
                }
            }
        });
        straightRouteBtn = (ToggleButton) view.findViewById(R.id.straightRouteBtn);
        straightRouteBtn.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    straightRouteBtn.setEnabled(false);
                    noRouteBtn.setChecked(false);
                    noRouteBtn.setEnabled(true);
                    directRouteBtn.setChecked(false);
                    directRouteBtn.setEnabled(true);
                }
            }
        });
        recordPlayAudioView = (RecordPlayAudioView) view.findViewById(R.id.recordPlayAudioView);
        coverPhotoLayout = (RelativeLayout) view.findViewById(R.id.coverPhotoLayout);
        coverPhotoLayout.setOnClickListener(this);
        coverImgVw = (NetworkImageView) view.findViewById(R.id.coverImgVw);
        mkPblicSwtch = (Switch) view.findViewById(R.id.mkPblicSwtch);
        saveTrailBtn = (ImageButton) view.findViewById(R.id.saveTrailBtn);
        delTrailBtn = (ImageButton) view.findViewById(R.id.delTrailBtn);
        selectLntLyt = (LinearLayout) view.findViewById(R.id.selectLntLyt);
        selectLntLyt.setOnClickListener(this);
        manageBtn = (Button)view.findViewById(R.id.manageBtn);
        manageBtn.setOnClickListener(this);

        // The TypedArray is kept for the view's lifetime because category icons are looked up by
        // index each time the strip is rebuilt.
        categoryIcons = getResources().obtainTypedArray(R.array.categoryIcons);
        categoryNames = getResources().getStringArray(R.array.categoryNames);
        pixel = Helper.dpToPixel(28, getContext());
        layoutParams = new LinearLayout.LayoutParams(pixel, pixel);

        fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
        // A headless fragment is used because only an Activity or Fragment can receive an activity
        // result; it is added just before each picker launch and removes itself once the result
        // arrives.
        auxiliary = new Fragment() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                fm.beginTransaction().remove(this).commit();
                if (resultCode == Activity.RESULT_OK) {
                    // Request code 1 is the camera, which writes to fileUri rather than returning
                    // a path, so the path is taken from that field.
                    if (requestCode == 1)
                        setPicture(fileUri.getPath());
                    else if (requestCode == 2) {
                        // Request code 2 is the gallery, which returns a content Uri; the
                        // MediaStore DATA column is queried to turn it into a file path that
                        // BitmapFactory can decode.
                        Uri selectedImage = data.getData();
                        String[] filePath = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePath, null, null, null);
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePath[0]);
                        String picturePath = cursor.getString(columnIndex);
                        cursor.close();
                        setPicture(picturePath);
                    }
                }
            }
        };
    }

    public String getTitle() {
        return titleEdtTxt.getText().toString();
    }

    public void setTitle(String title) {
        titleEdtTxt.setText(title);
    }

    public String getDescription() {
        return descEdtTxt.getText().toString();
    }

    public void setDescription(String desc) {
        descEdtTxt.setText(desc);
    }

    /**
     * The switch means "make public", so a trail is private exactly when the switch is off.
     */
    public boolean isPrivate() {
        return !mkPblicSwtch.isChecked();
    }

    /**
     * Maps the checked toggle to 0 for no route, 1 for direct route and 2 for straight route, and
     * returns -1 only if none is checked.
     */
    public int getRouteType(){
        return noRouteBtn.isChecked() ? 0 : directRouteBtn.isChecked() ? 1 : straightRouteBtn.isChecked() ? 2:-1;
    }
    /**
     * Sets the same checked and enabled pattern as the toggle listeners; a type other than 0, 1 or
     * 2 leaves all three buttons unchanged.
     */
    public void setRouteType(int type){
        if(type == 0){
            noRouteBtn.setChecked(true);
            directRouteBtn.setChecked(false);
            straightRouteBtn.setChecked(false);

            noRouteBtn.setEnabled(false);
            directRouteBtn.setEnabled(true);
            straightRouteBtn.setEnabled(true);
        }
        if (type == 1){
            noRouteBtn.setChecked(false);
            directRouteBtn.setChecked(true);
            straightRouteBtn.setChecked(false);

            noRouteBtn.setEnabled(true);
            directRouteBtn.setEnabled(false);
            straightRouteBtn.setEnabled(true);
        }
        if (type == 2){
            noRouteBtn.setChecked(false);
            directRouteBtn.setChecked(false);
            straightRouteBtn.setChecked(true);

            noRouteBtn.setEnabled(true);
            directRouteBtn.setEnabled(true);
            straightRouteBtn.setEnabled(false);
        }
    }
    public void setPublic(boolean value) {
        mkPblicSwtch.setChecked(value);
    }

    public String getAudioPath() {
        return recordPlayAudioView.getAudioPath();
    }

    public String getCoverPhotoPath() {
        return coverPhotoPath;
    }

    /**
     * True only when the dialog was opened since the last reset() or update() and reports a
     * non-empty category string.
     */
    public boolean isSelectCategories() {
        return selectDialog != null && !selectDialog.getCategories().equals("");
    }

    /**
     * Without a new dialog choice it falls back to the stored trail's categories, so a trail must
     * be set in that case.
     */
    public String getCategories() {
        return selectDialog == null ? trail.getCategories() : selectDialog.getCategories();
    }

    public Trail getTrail() {
        return trail;
    }

    public void setTrail(Trail trail) {
        this.trail = trail;
    }

    /**
     * Save and delete clicks are passed to the caller's listener, which can tell the two apart by
     * view id.
     */
    public void setProxyOnClickListener(OnClickListener listener) {
        saveTrailBtn.setOnClickListener(listener);
        delTrailBtn.setOnClickListener(listener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.coverPhotoLayout:
                // Focus is cleared from the text fields before the photo picker opens.
                titleEdtTxt.clearFocus();
                descEdtTxt.clearFocus();
                selectImage();
                break;
            case R.id.selectLntLyt:
                // A new dialog is created on every tap and seeded with the current trail; it
                // replaces any earlier dialog, so later reads reflect the latest selection.
                selectDialog = new SelectCategoryDialog(getContext(), trail);
                selectDialog.show();
                selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // On dismiss the strip is emptied and rebuilt from the dialog's selected
                        // indices, one icon per index. For example, a selection of [0, 3] adds the
                        // icons at positions 0 and 3 of categoryIcons.
                        selectLntLyt.removeAllViews();
                        ArrayList<Integer> selectedCategories = selectDialog.getSelectedCategories();
                        for (int i = 0; i < selectedCategories.size(); i++) {
                            Drawable drawable = categoryIcons.getDrawable(selectedCategories.get(i));
                            ImageView imageView = new ImageView(getContext());
                            imageView.setBackgroundDrawable(drawable);
                            imageView.setLayoutParams(layoutParams);
                            selectLntLyt.addView(imageView);
                        }
                    }
                });
                break;
            case R.id.manageBtn:
            	// The permissions popup is tied to the current trail, which is why reset()
            	// disables this button when no trail is loaded.
            	PermissionPopUpWindow popUpWindow = new PermissionPopUpWindow(getContext(), trail);
            	popUpWindow.show(v);
            break;
        }
    }

    private void selectImage() {
        final CharSequence[] options = {"Take Photo", "Choose from Gallery", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Add Photo!");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Options are matched by their label text, so changing a label in the options
                // array also changes which branch runs.
                if (options[item].equals("Take Photo")) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File outputFile = Helper.getOutputMediaFile();
                    // The output Uri is kept in fileUri because the camera's result intent does
                    // not carry the file path back.
                    fileUri = Uri.fromFile(outputFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));
                    fm.beginTransaction().add(auxiliary, "FRAGMENT_TAG").commit();
                    // The fragment transaction is forced to run now so the fragment is attached
                    // before startActivityForResult is called on it.
                    fm.executePendingTransactions();
                    auxiliary.startActivityForResult(intent, 1);
                } else if (options[item].equals("Choose from Gallery")) {
                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    );
                    fm.beginTransaction().add(auxiliary, "FRAGMENT_TAG").commit();
                    fm.executePendingTransactions();
                    auxiliary.startActivityForResult(intent, 2);
                } else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    //Set coverImgVw to scaled down picture
    private void setPicture(String path) {
        // The path is recorded before decoding, so getCoverPhotoPath() returns it even if decoding
        // later fails.
        coverPhotoPath = path;
        // Target dimensions
        int targetW = 200;
        int targetH = 150;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        // BitmapFactory uses inSampleSize as a subsampling step and may round it down to a power
        // of two, so the result can be larger than the target.
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(path, bmOptions);
        Log.i("debug", "path:" + path);
        coverImgVw.setImageBitmap(bitmap);
    }

    public void update(Trail trail) {
        // Switches the form to editing and loads every field from the given trail, replacing
        // whatever the form showed before.
        this.action = Action.Edit;
        // A dialog opened for an earlier trail no longer speaks for the categories.
        selectDialog = null;
        titleEdtTxt.setText(trail.getName());
        descEdtTxt.setText(trail.getDetails());
        // An image URL equal to the text "null" means the trail has no cover, so the image is
        // cleared instead of loaded.
        if (!trail.getImageURL().equals("null")) {
            Log.i("coverphoto", trail.getImageURL());
            coverImgVw.setImageUrl(trail.getImageURL(), ApplicationStatus.getInstance(getContext()).getImageLoader());
        } else {
            Log.i("coverphoto", "null");
            coverImgVw.setImageBitmap(null);
        }
        mkPblicSwtch.setChecked(!trail.getPrivateTrail());
        this.trail = trail;
        selectLntLyt.removeAllViews();

        // The trail keeps its route mode as a numeric string that is parsed into the 0, 1 or 2
        // codes used by setRouteType; text that is not a number throws NumberFormatException.
        setRouteType(Integer.parseInt(trail.getShowRoute()));
        manageBtn.setEnabled(true);

        // Category icons are chosen by substring match of each known name against the trail's
        // category string, keeping the icon order of the resource array rather than the stored
        // order.
        for (int i = 0; i < categoryNames.length; i++) {
            if (trail.getCategories().contains(categoryNames[i])) {
                Drawable drawable = categoryIcons.getDrawable(i);
                ImageView imageView = new ImageView(getContext());
                imageView.setBackgroundDrawable(drawable);
                imageView.setLayoutParams(layoutParams);
                selectLntLyt.addView(imageView);
            }
        }
    }

    /**
     * Returns the form to its blank state for creating a new trail: the trail and category choice
     * are cleared, the cover is shown as transparent, the switch is off, so the trail is private,
     * and "no route" is selected.
     */
    public void reset() {
        this.action = Action.Create;
        titleEdtTxt.setText(null);
        coverPhotoPath = null;
        descEdtTxt.setText(null);
        mkPblicSwtch.setChecked(false);
        coverImgVw.setImageResource(android.R.color.transparent);
        selectDialog = null;
        selectLntLyt.removeAllViews();
        trail = null;

        // Same pattern as setRouteType(0): "no route" is checked and disabled while the other two
        // stay selectable.
        noRouteBtn.setChecked(true);
        noRouteBtn.setEnabled(false);
        directRouteBtn.setChecked(false);
        directRouteBtn.setEnabled(true);
        straightRouteBtn.setChecked(false);
        straightRouteBtn.setEnabled(true);
        // No trail exists yet whose permissions could be managed.
        manageBtn.setEnabled(false);
    }
}
