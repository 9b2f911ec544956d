/*
 * Builds one editable spot card for a trail editor. It fills the card from a given Spot and
 * fetches that spot's saved media over Volley, showing them as network thumbnails. Camera, gallery
 * and map-location requests all go through one hidden Fragment, which is added just before each
 * startActivityForResult and removes itself when the result comes back; request codes 1, 2 and 3
 * tell the cases apart. A confirmed new photo is appended to two parallel lists and to the photo
 * row, and the delete button takes from the end of both. The host reads results through the
 * getters and gets button clicks through setProxyOnClickListener.
 */
package sg.edu.nus.cutecenter.crowdtrails.CustomView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.edu.nus.cutecenter.crowdtrails.Activity.SelectLocationActivity;
import sg.edu.nus.cutecenter.crowdtrails.ApplicationStatus;
import sg.edu.nus.cutecenter.crowdtrails.PopUpWindow.PhotoPopUpWindow;
import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.models.Media;
import sg.edu.nus.cutecenter.crowdtrails.models.Spot;
import sg.edu.nus.cutecenter.crowdtrails.utils.Helper;

/**
 * Editable card for one spot of a trail, holding the title, description, audio, photo thumbnails
 * and location. It implements LocationListener only to keep GPS updates registered while the card
 * is shown.
 */
public class SpotDetailCreateView extends LinearLayout implements View.OnClickListener, LocationListener {

	//constants for location listener
    private static final long MIN_TIME = 400;
    /**
     * requestLocationUpdates reads the time in milliseconds and the distance in metres, so updates
     * are asked for at most every 0.4 s and only after a 1 km move.
     */
    private static final float MIN_DISTANCE = 1000;
    private static final String IMAGE_DIRECTORY_NAME = "CrowdTrail";
    private LocationManager locationManager;
    private EditText  titleEdtTxt, descEdtTxt;
    private LinearLayout photoLayout;
    private RelativeLayout coverPhotoLayout;
    private ImageView coverImgVw;
    private ImageButton delBtn;
    private RecordPlayAudioView recordPlayAudioView;
    private CheckBox currentLocationChckBx, pickLocationChckBx;
    private TextView spotIdTxtView;

    //spot detail display view	
    public ImageButton upBtn;
    public ImageButton downBtn;
    public ImageButton saveSpotBtn;
    private ImageButton delSpotBtn;	
	
    PhotoPopUpWindow photoWindow;
    
    LatLng spotPosition;
    LatLng gpsLocation;
    
    /**
     * fm and auxiliary are assigned near the end of inflateLayout; the click handlers that use
     * them run only after construction has finished.
     */
    FragmentManager fm = null;
    Fragment auxiliary;
    
    /**
     * Parallel to photoDescList: index i of each list belongs to the same newly added photo. Media
     * loaded from the server never enters either list.
     */
    List<String> photoPathList = new ArrayList<String>();
    List<String> photoDescList = new ArrayList<String>();
    
    /**
     * The number shown in the card's id label, which is also sent to SelectLocationActivity. The
     * constructors set it before inflateLayout so the label starts with it; the AttributeSet
     * constructor leaves it at 0.
     */
    int orderId;
    
    /**
     * Null for a new spot. When it is set before inflateLayout, its name, details and media fill
     * the card.
     */
    Spot spot;
    
    //trail id
    int trailId;
    
    public SpotDetailCreateView(Context context, AttributeSet attrs){ 
       super(context, attrs);
       inflateLayout(context);
    }

    public SpotDetailCreateView(Context context, int id) {
		super(context);
		orderId = id;
		spot = null;
		inflateLayout(context);
	}	

    
    /**
     * trailId must be assigned before inflateLayout, because loadMediaForSpots builds its request
     * URL from it.
     */
    public SpotDetailCreateView(Context context, Spot spot, int id, int trailId) {
		super(context);
		orderId = id;
		this.spot = spot;
		this.trailId = trailId;
		inflateLayout(context);
	}
        
    private void inflateLayout(Context context){
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated layout to this LinearLayout, so v is this view and
        // the lookups below search the card itself.
        View v = li.inflate(R.layout.create_spot_detail_view, this, true);
        
        spotIdTxtView = (TextView)(v.findViewById(R.id.spotIdTxtView));
        spotIdTxtView.setText(String.valueOf(orderId));
        
        titleEdtTxt = (EditText)v.findViewById(R.id.titleEdtTxt);
        descEdtTxt = (EditText)v.findViewById(R.id.descEdtTxt);
        recordPlayAudioView = (RecordPlayAudioView)v.findViewById(R.id.recordPlayAudioView);
        coverPhotoLayout = (RelativeLayout)v.findViewById(R.id.coverPhotoLayout);
        coverPhotoLayout.setOnClickListener(this);
        
        photoLayout = (LinearLayout)v.findViewById(R.id.photoLayout);
        coverImgVw = (ImageView)v.findViewById(R.id.coverImgVw);
        delBtn = (ImageButton)v.findViewById(R.id.delBtn);
        delBtn.setOnClickListener(this);
        
        
        currentLocationChckBx = (CheckBox)v.findViewById(R.id.firstChckBx);
        // When the current-location box becomes checked, the picker box is cleared, so that box's
        // saved point is ignored by getSpotLocation.
        currentLocationChckBx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					pickLocationChckBx.setChecked(false);
			}});
        
        pickLocationChckBx = (CheckBox)v.findViewById(R.id.secondChckBx);
        // This uses a click listener rather than a checked-change listener. The setChecked(false)
        // call from the other box fires only checked-change, so it never launches the picker; only
        // a real tap does.
        pickLocationChckBx.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if (pickLocationChckBx.isChecked()) {
					currentLocationChckBx.setChecked(false);
					
		        	Intent intent = new Intent(getContext(), SelectLocationActivity.class);
		        	
		        	// A fragment must be attached before it can start an activity, so the commit
		        	// is run at once instead of on the next pass of the main loop.
		        	fm.beginTransaction().add(auxiliary, "FRAGMENT_TAG").commit();
		        	fm.executePendingTransactions();
		        	intent.putExtra("orderId", orderId);
		    		// Request code 3 marks a location result in auxiliary.onActivityResult.
		    		auxiliary.startActivityForResult(intent, 3);
				}				
			} 
        	
        });
        
        upBtn = (ImageButton)v.findViewById(R.id.upBtn);
        // Each of the four buttons carries this card as its tag, so one shared listener given
        // through setProxyOnClickListener can tell which card a tap came from.
        upBtn.setTag(this);		
		downBtn = (ImageButton)v.findViewById(R.id.downBtn);
		downBtn.setTag(this);		
		saveSpotBtn = (ImageButton)v.findViewById(R.id.saveSpotBtn);
		saveSpotBtn.setTag(this);		
		delSpotBtn = (ImageButton)v.findViewById(R.id.delSpotBtn);
		delSpotBtn.setTag(this);
		
		if (spot != null) {
			titleEdtTxt.setText(spot.getName());
			descEdtTxt.setText(spot.getDetails());
			loadMediaForSpots();
		}
		
		// getContext() must be a FragmentActivity here, or the cast throws ClassCastException.
		fm = ((FragmentActivity)getContext()).getSupportFragmentManager();
    	auxiliary = new Fragment() {			
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
    		
			// The fragment removes itself on every result so that the next launch can add the same
			// instance again under "FRAGMENT_TAG".
			fm.beginTransaction().remove(this).commit();
    		//only check for action when user tap ok at the result activity
    		if (resultCode == Activity.RESULT_OK) {
    			//if action is take a photo
    			if (requestCode == 1) {
    				// The camera writes to the file passed as EXTRA_OUTPUT, so the path comes from
    				// the saved fileUri rather than from the returned intent.
    				setPicture(fileUri.getPath());
    			}    			
    			//if action is choose from gallery
    			else if (requestCode == 2) {   			
    				Uri selectedImage = data.getData();
    		        // The gallery returns a content URI. Querying its DATA column turns it into
    		        // the file path that setPicture decodes from.
    		        String[] filePath = { MediaStore.Images.Media.DATA };
    		        Cursor c = getActivity().getContentResolver().query(selectedImage,filePath, null, null, null);
    		        c.moveToFirst();
    		        int columnIndex = c.getColumnIndex(filePath[0]);
    		        String picturePath = c.getString(columnIndex);
    		        c.close();
    	
    		        setPicture(picturePath);
    			}
    			else if (requestCode == 3) {
    				// SelectLocationActivity returns the point as the "lat" and "long" double
    				// extras. The point is stored in spotPosition, which getSpotLocation returns
    				// when the current-location box is unchecked.
    				Bundle extras = data.getExtras();
    				double latitude = extras.getDouble("lat");
    				double longitude = extras.getDouble("long");
    				
    				Log.i("debug", "loc:" + String.valueOf(latitude) + "," + String.valueOf(longitude));
    				spotPosition = new LatLng(latitude, longitude);
    			}
    		}
		}
    	};
    	
        // This registration is paired with removeUpdates in onDetachedFromWindow.
        locationManager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
    }

    /** A card leaves the window only when its page goes, so the GPS registration goes with it. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This undoes the GPS registration made in inflateLayout.
        locationManager.removeUpdates(this);
    }

	/*************** setter & getter *****************/
	public int getOrderId() {
		return orderId;
	}
    
	//update spot title and order id
	public void updateSpot(Spot spot, int id) {
		// Only the label and the two text fields change; the spot field, the photo lists and the
		// thumbnails are left as they were.
		orderId = id;
		spotIdTxtView.setText(String.valueOf(id));
		if (spot != null) {
			titleEdtTxt.setText(spot.getName());
			descEdtTxt.setText(spot.getDetails());
		}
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
	
	public String getAudioPath() {
		return recordPlayAudioView.getAudioPath();
	}
	
	/**
	 * The first box means the current GPS position, which is null while GPS has no fix. Otherwise
	 * the point picked in SelectLocationActivity is returned, which is null until one is picked.
	 */
	public LatLng getSpotLocation() {
		if (currentLocationChckBx.isChecked()) {
	        // The listener callbacks below are empty, so the position comes from the provider's
	        // last known fix, read fresh on each call.
	        Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	        if (loc == null)
	        	return null;
	        gpsLocation = new LatLng(loc.getLatitude(), loc.getLongitude());
	        return gpsLocation;
		}
		else 
			return spotPosition;
		
	}
	
	public Spot getSpot() {
		return spot;
	}
	
	public void setSpot(Spot spot) {
		this.spot = spot;
	}
	
	public String getPhotoDescription() {
		// photoWindow is null until setPicture has run once. After that it holds the most recent
		// photo's window.
		return photoWindow.getPhotoDescription();
	}
	
	public List<String> getPhotoPathList() {
		// Returns the field itself, so a change the caller makes to the list also changes the
		// card's list.
		return photoPathList;
	}
	
	public List<String> getPhotoDescList() {
		return photoDescList;
	}
	
	/**************** end of setter & getter ****************/
	
	
	/* set listener on the buttons and text fields */
	public void setProxyOnClickListener(OnClickListener listener) {
		// One listener serves all four buttons and both text fields; the buttons' tags point back
		// to this card.
		upBtn.setOnClickListener(listener);		
		downBtn.setOnClickListener(listener);		
		saveSpotBtn.setOnClickListener(listener);		
		delSpotBtn.setOnClickListener(listener);
		titleEdtTxt.setOnClickListener(listener);
		descEdtTxt.setOnClickListener(listener);
	}
	
	/***** functions to take photos ******/
	private void setPicture(String path) {
		// Each call makes a new window and replaces photoWindow. The path is recorded only if the
		// user confirms with OK.
		photoWindow = new PhotoPopUpWindow(getContext(), path);
		photoWindow.setOnClickButtonListener(new PhotoPopUpWindow.OnClickButtonListener(){

			@Override
			public void onOKButtonClick() {
				
				// Adding the path and the description together keeps the two lists the same
				// length.
				photoPathList.add(path);
				photoDescList.add(photoWindow.getPhotoDescription());
				
		    	/* Pre-scale the target bitmap into which the file is decoded */

		    	/* Target size of the thumbnail */
		    	int targetW = 200;
		    	int targetH = 150;

		    	/* Get the size of the image */
		    	BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		    	bmOptions.inJustDecodeBounds = true;
		    	BitmapFactory.decodeFile(path, bmOptions);
		    	int photoW = bmOptions.outWidth;
		    	int photoH = bmOptions.outHeight;

		    	/* Figure out which way needs to be reduced less */
		    	int scaleFactor = Math.min(photoW/targetW, photoH/targetH);	

		    	/* Set bitmap options to scale the image decode target */
		    	bmOptions.inJustDecodeBounds = false;
		    	bmOptions.inSampleSize = scaleFactor;
		    	bmOptions.inPurgeable = true;

		    	Bitmap bitmap = BitmapFactory.decodeFile(path, bmOptions);
		    	
		    	ImageView image = new ImageView(getContext());
		    	// The thumbnail is a 100 dp square whatever the bitmap size; convertDpToPixel
		    	// turns 100 dp into pixels for this screen.
		    	LayoutParams layoutParams = new LinearLayout.LayoutParams(convertDpToPixel(100, getContext()), convertDpToPixel(100, getContext()));
		    	image.setLayoutParams(layoutParams);
		    	image.setImageBitmap(bitmap);
		    	photoLayout.addView(image);
				
		    	Log.i("debug", photoWindow.getPhotoDescription());
			}

			@Override
			public void onBackButtonClick() {
				
			}});
		photoWindow.show(photoLayout);
        
    }
    /* for keeping state of the captured image to be used when called by reference */
    private Uri fileUri;	
	/** Show dialog to choose a photo source, or remove the last added photo **/
    @Override
    public void onClick(View v) {
    	switch(v.getId()) {
    	case R.id.coverPhotoLayout:
    		selectImage();
    		break;
    	case R.id.delBtn:
    		// Deletes from the end of the photo row, and does nothing when the row is empty.
    		if (photoLayout.getChildCount() > 0) {
    			// A new photo's thumbnail is a plain ImageView, and its path and description go
    			// with it. A saved photo's NetworkImageView is only taken off the card.
    			if (!(photoLayout.getChildAt(photoLayout.getChildCount() - 1) instanceof NetworkImageView)) {
    				photoPathList.remove(photoPathList.size() - 1);
    				photoDescList.remove(photoDescList.size() - 1);
    			}
    			// The view is removed after the list check, because the check reads this same last
    			// child.
    			photoLayout.removeViewAt(photoLayout.getChildCount() - 1);
    		}
    		break;
    	}
    	
    }
    
    private void selectImage() {
        // Options are matched by their label text, so a label changed here must also change in the
        // comparisons below.
        final CharSequence[] options = {"Take Photo", "Choose from Gallery","Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Add Photo!");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Take Photo"))
                {
                	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                	File f = Helper.getOutputMediaFile(); 
                	// The file is created before the capture starts, and its URI is sent as
                	// EXTRA_OUTPUT so the camera writes the full image there.
                	fileUri = Uri.fromFile(f);
                	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                	fm.beginTransaction().add(auxiliary, "FRAGMENT_TAG").commit();
                	fm.executePendingTransactions();
                	auxiliary.startActivityForResult(intent, 1);
                }
                else if (options[item].equals("Choose from Gallery"))
                {
                    // Request code 2 routes the picked image to the MediaStore lookup in
                    // onActivityResult.
                    Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    fm.beginTransaction().add(auxiliary, "FRAGMENT_TAG").commit();
                	fm.executePendingTransactions();
                	auxiliary.startActivityForResult(intent, 2);

                }
                else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }
    
    /**** functions for resizing images ***/
    public static int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi over 160 is the pixels per dp. For example, 100 dp at 320 dpi gives 200 px,
        // and at 160 dpi gives 100 px; the fraction is cut off by the int cast.
        return (int) (dp * (metrics.densityDpi / 160f));
    }
    
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
	
	
	private void loadMediaForSpots() {
		// The URL is the base address, "wayPoint/findMediasForWP/", the trail id, a slash and the
		// spot id; for trail 5 and spot 12 it ends in "findMediasForWP/5/12".
		String url = String.format("%s%s%s/%s", ApplicationStatus.url, "wayPoint/findMediasForWP/", trailId, spot.getSpotId() );
		Log.i("url", url);
		JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET,
				url, 
				(JSONArray) null,
				new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {
						ArrayList<Media> mediaArray = new ArrayList<Media>(response.length());
						try {
							// Each element needs mediaType, url and an integer mediaId, which is
							// turned into a string. One bad element throws and skips everything
							// below in this block.
							for (int j=0; j<response.length(); j++) {
								JSONObject spotMediaDictionary = response.getJSONObject(j);
								Media media = new Media(spotMediaDictionary.getString("mediaType"), 
														spotMediaDictionary.getString("url"), 
														"" +spotMediaDictionary.getInt("mediaId"));
								mediaArray.add(j,media);
							}
							// The parsed media replace the spot's list before any thumbnail is
							// drawn. Every entry gets a NetworkImageView, whatever its mediaType.
							spot.setMedia(mediaArray);
							
							for( int i=0;i<mediaArray.size();i++) {
								NetworkImageView networkImgVw = new NetworkImageView(getContext());
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(convertDpToPixel(100, getContext()), convertDpToPixel(100, getContext()));
								networkImgVw.setLayoutParams(layoutParams);
								networkImgVw.setImageUrl(mediaArray.get(i).getMediaURL(),ApplicationStatus.getInstance(getContext()).getImageLoader());
								// These thumbnails are not added to photoPathList, so the delete
								// button removes them from the row only.
								photoLayout.addView(networkImgVw);
							}
							
						} catch (JSONException e) {
							Log.e("Exception", e.getMessage());
							e.printStackTrace();
						}
					}
					
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
	                    // A failed request is only logged; the card keeps whatever photos it
	                    // already shows.
	                    Log.i("CrowdTrails Log", "Error: " +error.getMessage());
					}});
		RequestQueue queue = ApplicationStatus.getInstance(getContext()).getRequestQueue();
		queue.add(request);
	}
    
}
