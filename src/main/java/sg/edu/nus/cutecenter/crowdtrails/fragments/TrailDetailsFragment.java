/*
 * Shows one trail's details in a list inside the host's sliding-up panel, and keeps the panel's
 * drag and the list's scroll from handling the same swipe. setTrail must run before onCreateView.
 * onCreateView reads the trail for analytics, asks ClientHelper for the liked flag and the
 * comments, and builds the adapter; the comment callback then attaches that adapter to the list.
 * Touch moves on the list feed setSlidingEnabled, which works with the panel listener installed in
 * onAttach to decide whether the panel or the list takes the gesture. Clicks on the views whose
 * ids onClick handles focus the map, open the comment popup or image viewer, or share.
 */
package sg.edu.nus.cutecenter.crowdtrails.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import com.android.volley.VolleyError;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.edu.nus.cutecenter.crowdtrails.Activity.FullSpotImageActivity;
import sg.edu.nus.cutecenter.crowdtrails.Activity.MainActivity;
import sg.edu.nus.cutecenter.crowdtrails.ApplicationStatus;
import sg.edu.nus.cutecenter.crowdtrails.CustomView.ScrollDisabledListView;
import sg.edu.nus.cutecenter.crowdtrails.GMapListener;
import sg.edu.nus.cutecenter.crowdtrails.PopUpWindow.CommentPopUpWindow;
import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.models.Comment;
import sg.edu.nus.cutecenter.crowdtrails.models.Media;
import sg.edu.nus.cutecenter.crowdtrails.models.Spot;
import sg.edu.nus.cutecenter.crowdtrails.models.Trail;
import sg.edu.nus.cutecenter.crowdtrails.utils.ClientHelper;
import sg.edu.nus.cutecenter.crowdtrails.utils.ReverseInterpolator;

public class TrailDetailsFragment extends Fragment implements View.OnClickListener{

	
	private View rootView ;
	private ScrollDisabledListView list;
	private View.OnClickListener listener ;
	private Trail trail = null;
	/**
	 * Every parsed comment, in response order; the popup gets this full list.
	 */
	private ArrayList<Comment> commentsArray;
	/**
	 * At most two comments, taken from the end of commentsArray; the adapter shows these inline.
	 */
	private ArrayList<Comment> lastComments;
	/**
	 * Created only when a trail is set; getComments attaches it to the list once the comment
	 * request answers.
	 */
	private TrailDetailsAdapter adapter;
	private GMapListener gMapListener;
	/**
	 * The panel belongs to MainActivity and is fetched in onAttach, so it is set before any touch
	 * reaches setSlidingEnabled.
	 */
	private SlidingUpPanelLayout slidingUpPanelLayout;
	
	
	
	/**
	 * Both comment lists are created anew here, so a rebuilt view starts with empty lists before
	 * getComments fills them. The liked-flag callback writes into the shared trail and refreshes
	 * the adapter, so the row bound to the trail shows the new flag.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Tracker t = ((ApplicationStatus) this.getActivity().getApplication()).getTracker(ApplicationStatus.TrackerName.APP_TRACKER);
		t.setScreenName("Trail details - " + trail.getName());
		t.send(new HitBuilders.AppViewBuilder().build());
		
		rootView = inflater.inflate(R.layout.fragment_trail_details, container, false);
		lastComments = new ArrayList<Comment>();
		commentsArray = new ArrayList<Comment>();
		
		list = (ScrollDisabledListView)rootView.findViewById(R.id.trail_details_listView);
		list.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		// The adapter gets this fragment as its click listener; the view ids it handles are routed
		// in onClick.
		listener = this;
		
		if(list != null){
			list.setClickable(true);
			
			
			if(trail != null)
			{
				ClientHelper.FetchCallback<JSONObject> callback = new ClientHelper.FetchCallback<JSONObject>()
				{
					@Override
					public void onSuccess(JSONObject response)
					{
						try
						{
							boolean liked = response.getBoolean("likedForTrail");
							trail.setLiked(liked);
							adapter.notifyDataSetChanged();
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}		
					}
			
			
					@Override
					public void onError(VolleyError error)
					{
					}
				};
				ClientHelper.findLikesForTrail(trail, callback);	
				adapter = new TrailDetailsAdapter(getActivity(), trail, lastComments, listener);
			}
		}
		// Tracks vertical swipes by raw screen Y. The down position is stored, and each move past
		// the touch slop counts as a down or up swipe. It is passed to setSlidingEnabled along
		// with whether the list sits at its top. With a slop of 16 px, a finger going from 300 to
		// 320 gives +20 and counts as down, while 300 to 290 gives -10 and changes nothing.
		list.setOnCustomListener(new ScrollDisabledListView.CustomTouchListener() {
			int y=0;
			@Override
			public boolean onTouch(MotionEvent ev) {
				int eventActionMasked = (ev.getActionMasked() & MotionEvent.ACTION_MASK);
				ViewConfiguration conf = ViewConfiguration.get(getActivity());
				int slop = conf.getScaledTouchSlop();
				
				switch (eventActionMasked) {
				case MotionEvent.ACTION_DOWN: 
					y = (int) ev.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					if(ev.getRawY() - y > slop) { // down
						if(list.reachTop()) {
							setSlidingEnabled(true, true);
						}
						else{
							setSlidingEnabled(false, true);
						}
					}
					else if(ev.getRawY() - y < -slop) { // up
						if(list.reachTop()) {
							setSlidingEnabled(true, false);
						}
						else{
							setSlidingEnabled(false, false);
						}
					}
					break;
				}
				return false;
			}
		});
		
		getComments();
		return rootView;
	}
	
	/**
	 * Parses every comment into commentsArray, and copies the last two, in order, into
	 * lastComments for the inline list. The adapter is attached on both success and error, so
	 * the list appears either way.
	 */
	private void getComments()
	{
		ClientHelper.FetchCallback<JSONArray> callback = new ClientHelper.FetchCallback<JSONArray>()
		{
			@Override
			public void onSuccess(JSONArray response)
			{
					try
					{
						for(int i=0; i< response.length(); i++)
						{				
							JSONObject commentsDictionary = response.getJSONObject(i);						
							Comment comment = new Comment(commentsDictionary.getString("usFname"), commentsDictionary.getString("comment"), commentsDictionary.getString("createdFormatted"), "", commentsDictionary.getString("profilePictureUrl"));
							
							// mediaList may be JSON null; only a real array is parsed into Media
							// objects.
							if (commentsDictionary.get("mediaList") != JSONObject.NULL)
							{
								// Set media (if any)
								JSONArray mediaForComment = commentsDictionary.getJSONArray("mediaList");
								ArrayList <Media> mediaArray = new ArrayList <Media> (mediaForComment.length());
						
								for (int j = 0; j < mediaForComment.length(); j++)
								{
									JSONObject mediaDictionary = mediaForComment.getJSONObject(j);
							
									// The numeric mediaId is turned into a string for Media.
									Media media = new Media(mediaDictionary.getString("mediaType"), mediaDictionary.getString("url"), "" + mediaDictionary.getInt("mediaId"));
									mediaArray.add(j, media);
								}
						
								comment.setMedia(mediaArray);						
							}
							commentsArray.add(comment);
						}
				
						// For 5 comments this keeps indices 3 and 4. If parsing fails partway, the
						// earlier comments stay in commentsArray but lastComments stays empty.
						int size = commentsArray.size();
						if (size >= 2)
						{
							lastComments.add(commentsArray.get(size - 2));
							lastComments.add(commentsArray.get(size - 1));
						}
						else if (size == 1)
						{
							lastComments.add(commentsArray.get(size - 1));
						}
					}

					catch (JSONException e)
					{
						e.printStackTrace();
					}		
					// Attached after both lists are filled, so the first layout already shows the
					// inline comments.
					list.setAdapter(adapter);
				}
		
		
				@Override
				public void onError(VolleyError error)
				{
					// On a failed request the adapter is still attached, with empty comment lists.
					list.setAdapter(adapter);
				}
		};
		ClientHelper.getTrailComments(trail.getTrailId(), callback);		
	}
	
	
	/**
	 * Must be called before the view is created, since onCreateView and getComments read this
	 * trail.
	 */
	public void setTrail(Trail trail){
		this.trail = trail;
	}
	
	/**
	 * Leaves exactly one of list scrolling and panel dragging enabled. A down swipe at the list
	 * top drags the panel; a down swipe below the top scrolls the list. An up swipe scrolls the
	 * list only once the panel offset is at least 0.999, meaning fully expanded; otherwise it
	 * drags the panel up first. For example, at the 0.6 anchor an up swipe drags the panel, and at
	 * 1.0 it scrolls the list.
	 */
	public void setSlidingEnabled(boolean reachTop, boolean down) {
		if (reachTop && down) { // reach top + down ==> draggable	
			Log.i("debug", "reachTop+down");
			list.setEnableScrolling(false);
			
			if(!slidingUpPanelLayout.isSlidingEnabled()){
				
				slidingUpPanelLayout.setSlidingEnabled(true);
			}
		} else if (reachTop && !down) {
			Log.i("debug", "reachTop+up");
			if(slidingUpPanelLayout.getmSlideOffset() >= 0.999){
				Log.i("debug", "reachTop+up1:"+slidingUpPanelLayout.getmSlideOffset());
				list.setEnableScrolling(true);
				slidingUpPanelLayout.setSlidingEnabled(false);
			}
			else
			{
				Log.i("debug", "reachTop+up2:"+slidingUpPanelLayout.getmSlideOffset());
				list.setEnableScrolling(false);
				slidingUpPanelLayout.setSlidingEnabled(true);
			}
	      } else if (!reachTop && down) { // no reach + down ==> undraggable
	    	  Log.i("debug", "no top + down");
	    	  list.setEnableScrolling(true);
	    	  slidingUpPanelLayout.setSlidingEnabled(false);
	      } else if (!reachTop && !down) {
	    	  Log.i("debug", "no top + up");
	    	  if(slidingUpPanelLayout.getmSlideOffset() >= 0.999){
				list.setEnableScrolling(true);
				slidingUpPanelLayout.setSlidingEnabled(false);
			}
			else
			{
				list.setEnableScrolling(false);
				slidingUpPanelLayout.setSlidingEnabled(true);
			}
		} 
		
		// Only logs; no state changes here.
		if (slidingUpPanelLayout.isPanelCollapsed()) {
			Log.i("debug6", "panel is collapsed");
		}
	}
	
	/**
	 * The host must implement GMapListener and be a MainActivity, whose sliding panel this
	 * fragment configures: full expansion at offset 1.0, an anchor stop at 0.6 and a null drag
	 * view. The slide listener set here keeps the redo-search button and the map padding in step
	 * with the panel.
	 */
	@Override
	public void onAttach(Activity activity) {
		Log.i("debug7", "TrailDetailFragment onAttach");
		super.onAttach(activity);		
		
		// Make sure that container activity implement the callback interface
		try {
			gMapListener = (GMapListener) getActivity();
			
		} catch (ClassCastException e) {
			// Rethrown with the host's name, so a wrong host fails at attach time.
			throw new ClassCastException(activity.toString()
					+ " must implement gMapListener");
		}				
		
		slidingUpPanelLayout =((MainActivity) getActivity()).getSlidingUpPanelLayout();
		slidingUpPanelLayout.setExpandedSlideOffset(1.0f);
		slidingUpPanelLayout.setAnchorPoint(0.6f);
		slidingUpPanelLayout.setDragView(null);
		
		slidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				Log.i("debug7","on Panel traildetailsfragment");
				// Padding is (layout height minus panel height) times (1 minus offset). With a
				// 1000 px layout and a 200 px panel the difference is 800: at offset 0.6 the
				// padding is 320, at 1.0 it is 0, at 0 it is 800. While sliding, only the
				// redo-search button moves.
				int heightDiff = slidingUpPanelLayout.getHeight()- slidingUpPanelLayout.getPanelHeight();
				int mapPadding = (int) (heightDiff * (1-slideOffset));
				// The listener lives on the activity's panel and can fire while this fragment is
				// detached; isAdded keeps getActivity from being used then.
				if (TrailDetailsFragment.this.isAdded()) {
					((MainActivity)getActivity()).setRedoSearchBtnLayout(mapPadding);
				}			
				
			}

			@Override
			public void onPanelExpanded(View panel) {	
				// When fully expanded, the list scrolls and the panel stops dragging. This is the
				// state setSlidingEnabled reverses on a down swipe at the list top.
				slidingUpPanelLayout.setSlidingEnabled(false);
				list.setEnableScrolling(true);
				Log.i("CrowdTails Log", "PANEL_EXPAND logging");

			}

			@Override
			public void onPanelCollapsed(View panel) {
				Log.i("CrowdTails Log", "PANEL_COLLAPSE logging");
				list.setEnableScrolling(false);
				// Same formula as onPanelSlide, read from the panel's current offset, but applied
				// as map padding once the panel settles.
				int heightDiff = slidingUpPanelLayout.getHeight()- slidingUpPanelLayout.getPanelHeight();
				int mapPadding = (int) (heightDiff * (1-slidingUpPanelLayout.getmSlideOffset()));
				if (TrailDetailsFragment.this.isAdded()) {
					Log.i("debug11", "setMapPadding");
					((MainActivity)getActivity()).setMapPadding(mapPadding);
				}
			}

			@Override
			public void onPanelAnchored(View panel) {
				int heightDiff = slidingUpPanelLayout.getHeight()- slidingUpPanelLayout.getPanelHeight();
				int mapPadding = (int) (heightDiff * (1-slidingUpPanelLayout.getmSlideOffset()));
				if (TrailDetailsFragment.this.isAdded()) {
					((MainActivity)getActivity()).setMapPadding(mapPadding);
				}
			}

			@Override
			public void onPanelHidden(View panel) {
				
			}

		});	
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.relativeLyt:
			Spot spot = (Spot) v.getTag(R.string.spot);
			Integer position = (Integer) v.getTag(R.string.position);
			((MainActivity)getActivity()).moveMapToSpot(spot);
			ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.viewpager);
			// The pager page is one past the row position, so row 0 selects page 1.
			viewPager.setCurrentItem(position+1);
			break;
			
		case R.id.commentBtn:
		case R.id.moreBtn:
			Animation animZoomout = AnimationUtils.loadAnimation(getActivity(),R.anim.zoom_out);
			// The zoom-out plays on the parent of the content frame, and that view's parent turns
			// black behind it; the popup's dismiss listener undoes both.
			ViewGroup viewGroup = (ViewGroup)v.getRootView().findViewById(android.R.id.content).getParent();
			View view = (View) viewGroup.getParent();
			view.setBackgroundColor(Color.BLACK);
			onShowPopup(v);
	        viewGroup.startAnimation(animZoomout);
			break;
		case R.id.trail_details_cover_image:
			Intent intent = new Intent(getActivity(), FullSpotImageActivity.class);
			// The clicked view's tag holds the image URL, and the type extra marks it as a trail
			// photo rather than a comment photo.
			intent.putExtra("url", (String)v.getTag());
			intent.putExtra("type", "trailPhoto");
			startActivity(intent);
			
			break;
		case R.id.shareBtn:
			this.shareUsingNativeDialog();
			break;
		case R.id.cell_shoutout_media_imageView:
			Intent commentIntent = new Intent(getActivity(), FullSpotImageActivity.class);
			commentIntent.putExtra("type", "commentPhoto");
			commentIntent.putExtra("url", (String)v.getTag());
			startActivity(commentIntent);
			break;
		default:
			break;
		}
	}

	
	/**
	 * When the share dialog cannot be presented, nothing happens; the analytics event is sent only
	 * after the dialog is shown.
	 */
	public void shareUsingNativeDialog() {
		
		FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(this.getActivity())
		.setPicture(this.trail.getImageURL())
		.setLink("http://app.example/share.html")
		.setCaption("Download the Crowd Trails app for free and join me on this trail.")
		.setName(this.trail.getName());
		
		// If the Facebook app is installed and we can present the share dialog
		if (builder.canPresent()) {
			builder.build().present();
			Tracker t = ((ApplicationStatus) this.getActivity().getApplication()).getTracker(ApplicationStatus.TrackerName.APP_TRACKER);
			// Send event
			t.send(new HitBuilders.EventBuilder()
			    .setCategory("user_interactions")
			    .setAction("Share Facebook")
			    .setLabel(this.trail.getName())
			    .setCustomDimension(1, "")
			    .build());
		}
	}
	
			
	/**
	 * The popup receives both comment lists. On dismiss, the adapter is refreshed so the inline
	 * list re-reads lastComments.
	 */
	public void onShowPopup(final View v) {
		CommentPopUpWindow popWindow = new CommentPopUpWindow(getActivity(), trail.getTrailId());


		popWindow.showAtLocation(v, Gravity.CENTER, 0, 0);

		popWindow.displayComments(commentsArray, lastComments);

		popWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){

			@Override
			public void onDismiss() {
				adapter.notifyDataSetChanged();
				// The same zoom_out animation, run through ReverseInterpolator, plays backwards
				// and grows the content back.
				Animation animZoomin = AnimationUtils.loadAnimation(getActivity(),R.anim.zoom_out);
				animZoomin.setInterpolator(new ReverseInterpolator());
				ViewGroup viewGroup = (ViewGroup)v.getRootView().findViewById(android.R.id.content).getParent();
		        viewGroup.startAnimation(animZoomin);
		        final View view = (View) viewGroup.getParent();

		        animZoomin.setAnimationListener(new Animation.AnimationListener()
		        {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						// The black backdrop stays until the reverse animation ends, so it fills
						// the space while the content is still scaled down.
						view.setBackgroundColor(Color.TRANSPARENT);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
		        });
			}
			
		});
		

    }


	
}
