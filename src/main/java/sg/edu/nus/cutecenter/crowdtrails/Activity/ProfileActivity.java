/*
 * Shows the signed-in user's profile and lets them replace its photo. On creation it fetches
 * profile details through ClientHelper, then fills the name, email and photo views and loads
 * visited trails and comments into a sectioned list. The same response supplies usId, which a
 * later upload sends. Tapping the photo opens a two-item popup that starts either the camera
 * (request 1) or the gallery picker (request 2), and onActivityResult turns either result into a
 * file path for setPicture. setPicture shows a scaled preview and starts two Volley POSTs in a
 * chain: the upload returns a mediaId, which the second request sets as the profile picture.
 */
package sg.edu.nus.cutecenter.crowdtrails.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.edu.nus.cutecenter.crowdtrails.ApplicationStatus;
import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.models.Comment;
import sg.edu.nus.cutecenter.crowdtrails.utils.ClientHelper;
import sg.edu.nus.cutecenter.crowdtrails.utils.Helper;
import sg.edu.nus.cutecenter.crowdtrails.utils.JSONHelper;
import sg.edu.nus.cutecenter.crowdtrails.utils.SessionManager;
import za.co.immedia.pinnedheaderlistview.SectionedAdapter;

public class ProfileActivity extends Activity{
	private TextView nickName;
	private TextView email;
	private NetworkImageView addPhotoButton;
	ListPopupWindow listPopupWindow;
	private Uri fileUri;
	private JSONArray trailsVisitedArray;
	private ImageButton logOutBtn;
	private ListView list;
	private Context context;
	/**
	 * Filled from the profile response in getProfileDetails. Until that succeeds it holds the int
	 * default 0, and uploadProfilePhoto sends whatever value it holds.
	 */
	int usId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		// Restores the camera target path saved in onSaveInstanceState, so a result for request 1
		// can still find the file after the activity is recreated.
		if (savedInstanceState != null)
			fileUri = savedInstanceState.getParcelable("fileUri");
		getActionBar().setDisplayHomeAsUpEnabled(true);

		nickName = (TextView) findViewById(R.id.profile_nickName_textView);
		logOutBtn = (ImageButton) findViewById(R.id.logOutBtn);

		logOutBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clears the session through SessionManager, then finish closes this screen.
				SessionManager session = new SessionManager(getApplicationContext());
				session.logoutUser();
				finish();
			}
		});

		email = (TextView) findViewById(R.id.profile_email_textView);
		list = (ListView) findViewById(R.id.profile_listView);
		addPhotoButton = (NetworkImageView) findViewById(R.id.profile_add_photo_imageButton);
		listPopupWindow = new ListPopupWindow(this);

        addPhotoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                        // The order of these labels sets the positions the item click listener
                        // below checks: 0 is the camera and 1 is the gallery.
                        String[] options = new String[]{"Take a Photo", "Choose from Gallery"};

                        listPopupWindow.setAdapter(new ArrayAdapter<String>(ProfileActivity.this, R.layout.item_pop_up_profile, options));
                        listPopupWindow.setAnchorView(addPhotoButton);

                        // The width is given in pixels, not density-independent units.
                        listPopupWindow.setWidth(550);
                        listPopupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);

                        listPopupWindow.setModal(true);

                        listPopupWindow.show();

            }

        });

        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		if (position == 0) {
        			takePhoto();
        		} else if(position ==1) {
        			selectPhoto();
        		}
        		// Dismissed for every position, including any position other than 0 or 1, which
        		// starts nothing.
        		listPopupWindow.dismiss();

        	}
        });

		// context must be set before getProfileDetails and any upload, because their callbacks use
		// it to reach ApplicationStatus.
		context = this;
		getProfileDetails();

		// GA
	    Tracker mGaTracker = ((ApplicationStatus) getApplication()).getTracker(ApplicationStatus.TrackerName.APP_TRACKER);
	    mGaTracker.setScreenName("Profile");
	    mGaTracker.send(new HitBuilders.AppViewBuilder().build());
	}

	private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = Helper.getOutputMediaFile();
		// Kept in a field, and in the saved state in case this activity is recreated meanwhile,
		// because the camera writes to the EXTRA_OUTPUT file, and the result is read back from
		// this path rather than from the returned intent.
		fileUri = Uri.fromFile(photoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        // Request code 1 tells onActivityResult to read the photo from the path in fileUri.
        startActivityForResult(intent, 1);
	}

	private void selectPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Request code 2 tells onActivityResult to resolve the returned content Uri to a file
		// path.
		startActivityForResult(intent, 2);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// after successfully taking a photo
    	  if (resultCode == RESULT_OK) {
    	    // Any result code other than RESULT_OK, such as a cancelled camera, falls through and
    	    // changes nothing.
    	    if (requestCode == 1) {
    	    	setPicture(fileUri.getPath());
    		//after successfully choose photo from gallery
    	    } else if (requestCode == 2) {
    	        Uri selectedImage = data.getData();
    	        String[] filePath = { MediaStore.Images.Media.DATA };
    	        Cursor c = getContentResolver().query(selectedImage,filePath, null, null, null);
    	        // The path comes from the first row of the media store's DATA column for the
    	        // chosen image. Without a row there is no picture to show or send.
    	        if (c == null)
    	        	return;
    	        if (!c.moveToFirst()) {
    	        	c.close();
    	        	return;
    	        }
    	        // The projection has a single column, so this index is 0.
    	        int columnIndex = c.getColumnIndex(filePath[0]);
    	        String picturePath = c.getString(columnIndex);
    	        c.close();

    	        setPicture(picturePath);
    	       }
    	   }

    }

    /**
     * Decodes twice: bounds only, then pixels at a reduced size. This way a full-size photo is
     * never loaded just for a 200 by 150 preview. A path that does not decode leaves the picture
     * as it is and sends nothing.
     */
    private void setPicture(String photoPath) {
    	int targetW = 200;
	    int targetH = 150;
	    // Get the dimensions of the bitmap
	    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    bmOptions.inJustDecodeBounds = true;
	    // With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
	    // outHeight.
	    BitmapFactory.decodeFile(photoPath, bmOptions);
	    int photoW = bmOptions.outWidth;
	    int photoH = bmOptions.outHeight;
	    // Determine how much to scale down the image
	    int scaleFactor = Math.min(photoW/targetW, photoH/targetH);
	    // Decode the image file into a Bitmap sized to fill the view
	    bmOptions.inJustDecodeBounds = false;
	    // The scale uses integer division. A 4000 by 3000 photo gives min(20, 20) = 20, and
	    // BitmapFactory rounds the sample size down to a power of two, 16, giving 250 by 187. A
	    // photo smaller than 200 by 150 gives 0, which BitmapFactory treats as 1, so the image
	    // decodes at full size.
	    bmOptions.inSampleSize = scaleFactor;
	    bmOptions.inPurgeable = true;

	    Bitmap bitmap = BitmapFactory.decodeFile(photoPath, bmOptions);
	    if (bitmap == null)
	    	return;

		addPhotoButton.setImageBitmap(bitmap);
		// The upload starts only after the preview is shown, and it sends the original file path,
		// not the scaled bitmap.
		uploadProfilePhoto(photoPath);
	}

	private void uploadProfilePhoto(String photoPath) {
		String accessToken = ApplicationStatus.getInstance(context).getToken();
		// The access token goes in the URL path, not in a header or a body field.
		String urlForUploadPhoto = ApplicationStatus.url + "media/upload/" +accessToken +"/";

		Log.i("debug", "userId" + String.valueOf(usId));
	    // JSONHelper packs the photo path and usId into the JSON body.
	    JSONObject params =JSONHelper.getPhotoUploadParams(photoPath, usId);

		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
				urlForUploadPhoto, params, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.i("debug", "upload profile" + response.toString());
				String mediaId;
				try {
					// The mediaId returned by the upload links this request to the second one. If
					// the key is missing, the JSONException is printed and the profile picture is
					// not updated.
					mediaId = response.getString("mediaId");
					Log.i("update", mediaId);
					updateProfilePhoto(mediaId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Failures are only logged, so the preview set in setPicture stays even when the
				// upload fails.
				Log.i("upload profile", "Error: " + error.getMessage());
			}
		});

		// Adding request to request queue
		RequestQueue queue = ApplicationStatus.getInstance(context).getRequestQueue();
		queue.add(jsonObjReq);
	}

	private void updateProfilePhoto(String mediaId) {
		String accessToken = ApplicationStatus.getInstance(context).getToken();
		// Sends no body: the token and the mediaId both travel in the path.
		String urlForUploadPhoto =  ApplicationStatus.url +"user/updateProfilePic/"+accessToken+"/"+mediaId;

		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
				urlForUploadPhoto, (JSONObject) null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// The response is only logged and not used otherwise.
				Log.i("debug", "update profile" + response.toString());
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("update profile", "Error: " + error.getMessage());
			}
		});

		// Adding request to request queue
		RequestQueue queue = ApplicationStatus.getInstance(context).getRequestQueue();
		queue.add(jsonObjReq);
	}



	private void getProfileDetails() {

		ClientHelper.FetchCallback<JSONObject> fetchCallback = new ClientHelper.FetchCallback<JSONObject>() {

			@Override
			public void onSuccess(JSONObject response) {
					try {
						JSONObject userDictionary =  (JSONObject) response.get("user");
						// usId is stored before any view is touched, so a JSONException further
						// down still leaves it set for later uploads.
						usId = userDictionary.getInt("usId");

						// The value is compared against JSONObject.NULL, the object org.json uses
						// for a JSON null. On null, the nickname view keeps its layout text.
						if(userDictionary.get("usFname")!=JSONObject.NULL){
							nickName.setText((String) (userDictionary.get("usFname")));
						}

						email.setText((String) (userDictionary.get("usName")));

						Object profileUrl = (userDictionary.get("profilePictureUrl"));
						if(profileUrl!=JSONObject.NULL){
							addPhotoButton.setImageUrl((String)profileUrl,ApplicationStatus.getInstance(context).getImageLoader());
						}
						else{
							addPhotoButton.setImageDrawable(getResources().getDrawable(R.drawable.profile));
						}

						// trailsVisited goes to the adapter as a raw JSONArray. Comments are first
						// converted to Comment objects, one per element, in order.
						trailsVisitedArray = response.getJSONArray("trailsVisited");
						JSONArray commentsArray = response.getJSONArray("comments");
						ArrayList<Comment> comments = new ArrayList<Comment>();
						for (int i = 0; i < commentsArray.length(); i++) {
							comments.add(JSONHelper.getCommentFromResponse(commentsArray.getJSONObject(i)));
						}
						list.setAdapter(new SectionedAdapter(trailsVisitedArray, comments));

					} catch (JSONException e) {
						// A missing key or a wrong type stops the method here, so views filled so
						// far keep their values and the list gets no adapter.
						Log.i("debug123", "no response");
						e.printStackTrace();
					}
			}

			// Errors are ignored, so the views keep their layout defaults.
			@Override
			public void onError(VolleyError error) {
			}

		};

		ClientHelper.getProfileDetails(fetchCallback);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
	    switch (item.getItemId()) {
	        // The action bar's up arrow, enabled in onCreate, simply closes this activity.
	        case android.R.id.home:
	            finish();
	            handled = true;
	            break;

	        default:
	            handled = super.onOptionsItemSelected(item);
	    }

	    return handled;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the pending camera path, which onCreate reads back under the same key.
		outState.putParcelable("fileUri", fileUri);
	}

	@Override
    protected void onRestart() {
		super.onRestart();
		// Reports the start to Google Analytics again when the user returns to this screen after
		// it was stopped.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

}
