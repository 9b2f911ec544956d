/*
 * Pop-up for a trail's comments: it lists them, lets the user write a new one, optionally attaches
 * a photo, and closes with a drag gesture. displayComments must be called before posting, because
 * a successful post appends to its list and refreshes its adapter. Posting shows a blocking
 * progress dialog. With a photo, uploadPhoto sends it first and passes the returned mediaId to
 * postComment. Without one, postComment gets -1. Photos come from the camera or the gallery
 * through a UI-less fragment that is added to the host activity only to receive onActivityResult.
 * That host must be a FragmentActivity.
 */
package sg.edu.nus.cutecenter.crowdtrails.PopUpWindow;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import sg.edu.nus.cutecenter.crowdtrails.ApplicationStatus;
import sg.edu.nus.cutecenter.crowdtrails.CustomView.ScrollDisabledListView;
import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.models.Comment;
import sg.edu.nus.cutecenter.crowdtrails.utils.Helper;
import sg.edu.nus.cutecenter.crowdtrails.utils.JSONHelper;

public class CommentPopUpWindow extends PopupWindow {

    private final Context context;

    private EditText commentEdtTxt;
    private ScrollDisabledListView listView;
    private ImageButton cancelBtn;
    private Button postBtn;
    private ImageButton addPhotoBtn;
    private ListViewAdapter listViewAdapter;
    private ImageView photoImgVw;
    /**
     * Path of the attached photo, or null when none is attached. The post button uses it to choose
     * between uploading first and posting text only. It is set by the auxiliary fragment's result
     * and cleared by the cancel button and after a successful post.
     */
    private String picturePath;
    RelativeLayout photoLyt;
    /**
     * Output file given to the camera. It is read back when request code 1 returns, because the
     * result path is taken from here rather than from the returned intent.
     */
    private Uri fileUri;
    /**
     * Both stay null until displayComments supplies the caller's lists.
     */
    ArrayList<Comment> commentsArray, lastComments;
    int trailId;
    FragmentManager fm;
    /**
     * Fragment with no view, used only as the target of startActivityForResult, because a
     * PopupWindow cannot receive activity results itself.
     */
    Fragment auxiliary;
    /**
     * Progress indicator shown while a request is in flight and dismissed from the request
     * callbacks.
     */
    ProgressDialog dialog;

    public CommentPopUpWindow(final Context context, int trailId) {
        super(context);

        this.context = context;
        this.trailId = trailId;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View inflatedView = inflater.inflate(R.layout.popup_comments_layout, null, false);

        final RelativeLayout layout = (RelativeLayout) inflatedView.findViewById(R.id.layout);
        setContentView(inflatedView);

        dialog = new ProgressDialog(context);

        // Not cancelable, so it stays up until a success or error callback dismisses it.
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);

        photoImgVw = (ImageView) inflatedView.findViewById(R.id.photoImgVw);
        photoLyt = (RelativeLayout) inflatedView.findViewById(R.id.photoLyt);

        addPhotoBtn = (ImageButton) inflatedView.findViewById(R.id.plus_button);
        addPhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        cancelBtn = (ImageButton) inflatedView.findViewById(R.id.cancelImgBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Hides the preview and forgets the path, so the next post sends text only.
                photoLyt.setVisibility(View.GONE);
                picturePath = null;
            }
        });


        postBtn = (Button) inflatedView.findViewById(R.id.post_button);
        postBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the soft keyboard before posting so the list is not covered.
                InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(commentEdtTxt.getWindowToken(), 0);
                commentEdtTxt.clearFocus();

                // Empty text sends nothing, even when a photo is attached.
                if (!commentEdtTxt.getText().toString().equals("")){

                    dialog.show();

                    if (picturePath == null){
                        postComment(-1);
                    } else {
                        uploadPhoto();
                    }
                }
            }
        });

        commentEdtTxt = (EditText) inflatedView.findViewById(R.id.post_editText);
        listView = (ScrollDisabledListView)inflatedView.findViewById(R.id.commentsListView);
        listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);

        // Makes the pop-up fill the screen in both directions.
        setWindowLayoutMode(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.comments_popup_bg));
        setAnimationStyle(R.style.PopUpAnimation);
        // Focusable so the comment EditText can receive keyboard input inside the pop-up.
        setFocusable(true);
        setOutsideTouchable(true);

        listView.setOnCustomListener(new ScrollDisabledListView.CustomTouchListener() {
            // These fields live in the listener object, so they carry the drag state from
            // ACTION_DOWN through each later MOVE and UP event of one gesture.
            int orgX = 0, orgY = 0;
            int offsetX, offsetY = 0;
            boolean reachTop, reachBottom;
            boolean dismiss = false;

            @Override
            public boolean onTouch(MotionEvent event) {
                int action = event.getActionMasked() & MotionEvent.ACTION_MASK;

                switch(action) {
                    case MotionEvent.ACTION_DOWN:
                        // set origin of drag
                        orgX = (int) event.getRawX();
                        orgY = (int) event.getRawY();

                        // Records whether the list was already at its top or bottom when the
                        // finger went down. This decides whether the drag moves the whole panel or
                        // scrolls the list. A short list that cannot scroll sets both flags.
                        reachTop = !listView.canScrollVertically(-1);
                        reachBottom = !listView.canScrollVertically(1);

                        break;
                    case MotionEvent.ACTION_MOVE:
                        // calculate offset
                        offsetX = (int) event.getRawX() - orgX;
                        offsetY = (int) event.getRawY() - orgY;

                        // listview drags up, translate background popupwindow
                        if(reachTop && offsetY >= 0 && !dismiss) {
                            layout.setTranslationY(offsetY);
                            listView.setEnableScrolling(false);
                        }
                        // listview drags down, translate background popupwindow
                        else if(reachBottom && offsetY < 0 && !dismiss) {
                            layout.setTranslationY(offsetY);
                            listView.setEnableScrolling(false);
                        }
                        // enable scroll on listview
                        else if(reachTop && offsetY < 0 && !dismiss) {
                            listView.setEnableScrolling(true);
                        }
                        // enable scroll on listview
                        else if(reachBottom && offsetY >= 0 && !dismiss) {
                            listView.setEnableScrolling(true);
                        }

                        // 500px is the limited distance to exit window
                        if(reachTop && offsetY > 500) {
                            dismiss = true;
                            dismiss();
                        }
                        // 500px is the limited distance to exit window
                        else if(reachBottom && offsetY < -500 && !dismiss) {
                            dismiss = true;

                            ObjectAnimator yAnim = ObjectAnimator.ofFloat(layout, "translationY", -4000).setDuration(200);
                            yAnim.setInterpolator(new AccelerateInterpolator());
                            yAnim.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    dismiss();
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            });
                            yAnim.start();
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        // background popup window bounce back
                        if(((reachTop && offsetY <= 500) || (reachBottom && offsetY >= -500)) && !dismiss) {
                            ObjectAnimator yAnim = ObjectAnimator.ofFloat(layout, "translationY", 0).setDuration(400);
                            yAnim.setInterpolator(new OvershootInterpolator(1.5f));
                            yAnim.start();
                        }

                        break;
                }
                // Always consumes the event, so scrolling is controlled only through
                // setEnableScrolling.
                return true;
            }
        });

        // Casts the context, so a context that is not a FragmentActivity throws ClassCastException
        // here.
        fm = ((FragmentActivity)context).getSupportFragmentManager();
        auxiliary = new Fragment() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);

                // Removes itself on every result so that selectImage can add the same instance
                // again for the next pick. Adding an instance that is already attached throws
                // IllegalStateException.
                fm.beginTransaction().remove(this).commit();

                if(resultCode == Activity.RESULT_OK) {
                    // Request codes 1 (camera) and 2 (gallery) must match the codes passed in
                    // selectImage.
                    if (requestCode == 1) {
                        // selects from camera

                        picturePath = fileUri.getPath();
                        setPicture(picturePath);

                    } else if (requestCode == 2) {
                        // selects from gallery

                        Uri selectedImage = data.getData();
                        // Turns the gallery's content Uri into a file path by reading the
                        // MediaStore DATA column of the first row.
                        String[] filePath = { MediaStore.Images.Media.DATA };
                        Cursor c = getActivity().getContentResolver().query(selectedImage,filePath, null, null, null);
                        c.moveToFirst();
                        int columnIndex = c.getColumnIndex(filePath[0]);
                        picturePath = c.getString(columnIndex);
                        c.close();

                        setPicture(picturePath);
                    }
                }
            }
        };

    }

    /**
     * Sends the photo as a POST to the media upload endpoint, with the session token in the URL
     * path. On success, its mediaId is passed to postComment, so the comment is created only after
     * the photo exists on the server.
     */
    private void uploadPhoto() {
        String url = String.format("%s/media/upload/%s", ApplicationStatus.url, ApplicationStatus.getInstance(context).getToken());
        JSONObject params = getPhotoParams(picturePath);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("debug", "comment photo" + response.toString());

                        try {
                            int photoId = response.getInt("mediaId");
                            postComment(photoId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("commentphoto", "Error: " + error.getMessage());
                dialog.dismiss();
            }
        });

        RequestQueue queue = ApplicationStatus.getInstance(context).getRequestQueue();
        queue.add(request);

    }

    /**
     * Creates the comment with the current text. A photoId of -1 marks a comment without a photo.
     * On success, the returned comment is appended to the shared list, the adapter is refreshed,
     * the text and preview are cleared, and lastComments is rebuilt.
     */
    private void postComment(int photoId) {
        Log.i("debug", "comment");
        String comment = commentEdtTxt.getText().toString();
        String url = String.format("%s/comment/create/%s", ApplicationStatus.url, ApplicationStatus.getInstance(context).getToken());
        JSONObject params = getCommentParams(comment, photoId);
        Log.i("debug","photo params:"+params.toString());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("debug", "shoutout trail" + response.toString());

                        Comment comment = JSONHelper.getCommentFromResponse(response);

                        commentsArray.add(comment);
                        listViewAdapter.notifyDataSetChanged();
                        // Clears the text only after the server accepts the comment, so on error
                        // the typed text is kept for another try.
                        commentEdtTxt.setText(null);

                        photoLyt.setVisibility(View.GONE); // reset image

                        // lastComments is rebuilt to hold only the last two comments. For
                        // example, a size of 5 keeps items 3 and 4. It is the caller's list, so
                        // the caller sees the change.
                        int size = commentsArray.size();
                        lastComments.clear();

                        if (size >= 2){

                            lastComments.add(commentsArray.get(size-2));
                            lastComments.add(commentsArray.get(size-1));

                        } else if (size == 1){
                            lastComments.add(commentsArray.get(size-1));
                        }

                        // Clears the photo only on success. An error leaves picturePath set, so
                        // the next tap of post uploads the photo again.
                        dialog.dismiss();
                        picturePath = null;

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("CrowdTrails Comment", "shoutout trail" + error.getMessage());
                dialog.dismiss();
            }
        });

        RequestQueue queue = ApplicationStatus.getInstance(context).getRequestQueue();
        queue.add(request);
    }

    /**
     * Protected so a subclass can build a different upload body. This one binds the photo path to
     * trailId.
     */
    protected JSONObject getPhotoParams(String path) {
        return JSONHelper.getTrailCommentMediaParams(path, trailId);
    }

    /**
     * Builds the comment body from the text, trailId and photoId, so -1 goes through when there is
     * no photo.
     */
    protected JSONObject getCommentParams(String comment, int photoId) {
        return JSONHelper.getCommentTrailParams(comment, trailId, photoId);
    }

    /**
     * Each option is matched by its label text, so renaming a label also requires changing the
     * equals checks below.
     */
    private void selectImage() {

        // set your alert dialog items text to your language strings
        final CharSequence[] options = { "Take Photo", "Choose from Gallery","Cancel" };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Add Photo!");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Take Photo")) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    File f = Helper.getOutputMediaFile();

                    // Kept in fileUri because the camera writes to this file, and the result
                    // handler reads the path back from it.
                    fileUri = Uri.fromFile(f);

                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));

                    // Executing pending transactions attaches the fragment right away.
                    // startActivityForResult on a fragment that is not yet attached throws
                    // IllegalStateException.
                    fm.beginTransaction()
                            .add(auxiliary, "FRAGMENT_TAG")
                            .commit();
                    fm.executePendingTransactions();
                    auxiliary.startActivityForResult(intent, 1);

                } else if (options[item].equals("Choose from Gallery")) {
                    Intent intent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                    fm.beginTransaction()
                            .add(auxiliary, "FRAGMENT_TAG")
                            .commit();
                    fm.executePendingTransactions();
                    auxiliary.startActivityForResult(intent, 2);

                } else if (options[item].equals("Cancel")) {
                    // Here dialog is the chooser passed to onClick, not the progress field, so
                    // Cancel closes only the chooser.
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Decodes the photo in two passes. The first reads only its size. The second decodes a
     * subsampled bitmap for the preview and then shows the preview layout.
     */
    private void setPicture(String picturePath) {

        int targetW = 200; // STATIC WIDTH, PLEASE CHANGE
        int targetH = 150; // STATIC HEIGHT, PLEASE CHANGE

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picturePath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(picturePath, bmOptions);

        photoImgVw.setImageBitmap(bitmap);

        // Handle visibility change
        photoLyt.setVisibility(View.VISIBLE);
    }

    /**
     * Both lists are kept by reference. The adapter shows comments, and posting adds to it
     * and rebuilds lastComments.
     */
    public void displayComments(ArrayList<Comment> comments, ArrayList<Comment> lastComments) {
        // Must run before any post, since the post response appends to commentsArray and refreshes
        // listViewAdapter.
        commentsArray = comments;
        this.lastComments = lastComments;

        // The adapter wraps the same list, so appending to commentsArray and calling
        // notifyDataSetChanged makes a new comment appear.
        listViewAdapter = new ListViewAdapter(context, R.layout.cell_shoutout_comment, commentsArray);
        listView.setAdapter(listViewAdapter);
    }


    /**
     * Centers the pop-up in the window that holds view. Any view attached to that window works as
     * the anchor.
     */
    public void show(View view) {
        showAtLocation(view, Gravity.CENTER, 0, 0);
    }
}
