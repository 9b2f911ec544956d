/*
 * Shows the fetched trails in a list inside the host's sliding-up panel and keeps that list, the
 * map and the panel in step. Trails arrive through ClientHelper (all trails near the stored
 * location, or a redone search around a given centre) or through filter. Each result replaces the
 * contents of the one trailArray that the adapter shows and that is passed to the map. The host
 * activity must be a MainActivity that also implements GMapListener and OnTrailListListener:
 * onAttach stores it under both interfaces before onCreateView uses them. Touch moves on the list
 * decide, through setSlidingEnabled, whether the list scrolls or the panel slides.
 */
package sg.edu.nus.cutecenter.crowdtrails.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.edu.nus.cutecenter.crowdtrails.Activity.MainActivity;
import sg.edu.nus.cutecenter.crowdtrails.ApplicationStatus;
import sg.edu.nus.cutecenter.crowdtrails.CustomView.ScrollDisabledListView;
import sg.edu.nus.cutecenter.crowdtrails.GMapListener;
import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.models.Spot;
import sg.edu.nus.cutecenter.crowdtrails.models.Trail;
import sg.edu.nus.cutecenter.crowdtrails.utils.ClientHelper;
import sg.edu.nus.cutecenter.crowdtrails.utils.Helper;
import sg.edu.nus.cutecenter.crowdtrails.utils.JSONHelper;

/**
 * Shows list of trail views
 *
 */
public class TrailListFragment extends Fragment {
    /**
     * The list's scrolling is switched on and off with setEnableScrolling, so that a drag moves
     * either the list or the panel.
     */
    private ScrollDisabledListView list;
    /**
     * The one list object that every adapter built in onCreateView wraps. It is only cleared and
     * refilled in place, so notifyDataSetChanged is enough to show new contents. Because the field
     * outlives the view, a recreated view can show it again without fetching.
     */
    private ArrayList<Trail> trailArray;
    private TrailListAdapter adapter;
    /**
     * Row the user last tapped or that was selected from outside, or -1 for none; a second tap on
     * the same row opens the trail.
     */
    private int selectedItem = -1;
    /**
     * True until the first onCreateView has created trailArray and started the first fetch; later
     * views reuse the trails already fetched.
     */
    private boolean start = true;
    /**
     * Taken from MainActivity in onCreateView; its slide state and height drive the map padding
     * and the drag hand-off.
     */
    private SlidingUpPanelLayout slidingUpPanelLayout;

    /**
     * Both listeners are set to the host activity in onAttach, so they are the same object.
     */
    private GMapListener gMapListener;
    private OnTrailListListener trailListListener;

    /*
    * Provide button listeners back to the main activity.
    * The activity should implement all of the below interfaces
    * */
    public interface OnTrailListListener {
        /**
         * The list calls this with source "Explore" when a row that is already selected is tapped
         * again.
         */
        public void selectTrail(Trail selectedTrail, String source);

        /**
         * Only ever called with false here, when loading ends.
         */
        public void setVisibilityProgressBar(boolean visibility);

        /**
         * Called from the layout listener each time the list's bottom padding has to change.
         */
        public void setUpMap();
    }

    public TrailListFragment() {
        // Required empty public constructor
    }

    /**
     * Needs a MainActivity host: its panel, slide offset and height are read through casts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_trail_list,
                container, false);
        // Everything below needs the inflated view; without it, null is returned with nothing set
        // up.
        if (rootView != null) {
            // Google Analytics Tracker
            Tracker t = ((ApplicationStatus) getActivity().getApplication()).getTracker(
                    ApplicationStatus.TrackerName.APP_TRACKER);
            // The screen name is set on the tracker first, so the view hit that follows is
            // recorded under it.
            t.setScreenName("Trail List");
            t.send(new HitBuilders.AppViewBuilder().build());
            // Resize and set ListView
            list = (ScrollDisabledListView) rootView
                    .findViewById(R.id.trail_list_listView);
            list.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // Runs after every layout pass. It sets the list's bottom padding to the panel layout
            // height minus 90dp, scaled by how far the panel is still from fully open. For
            // example, a 1000px layout, 270px for 90dp and a slide offset of 0.6 give (1000 - 270)
            // * 0.4 = 292px. At offset 1 the padding is 0.
            list.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Layout passes can run after the fragment is detached, when
                            // getActivity would return null.
                            if(TrailListFragment.this.isAdded()) {
                                float offs = ((MainActivity) getActivity()).getSlideOffset();
                                int offset = (int) ((((MainActivity) getActivity()).getSlidingUpPanelLayoutHeight()
                                        - Helper.dpToPixel(90, getActivity())) * (1 - offs));
                                // Setting the padding starts another layout pass. Acting only on a
                                // change stops that pass from repeating the work, and setUpMap is
                                // called only on real changes.
                                if (list.getPaddingBottom() != offset) {
                                    Log.i("TrailListFragment", "onGlobalLayout");
                                    trailListListener.setUpMap();
                                    list.setPadding(0, 0, 0, offset);
                                }
                            }
                        }
                    });

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // A first tap only highlights the trail on the map; a tap on the row already
                    // selected opens it.
                    if (selectedItem == position) {
                        // go to trail page since click on same position
                        Trail selectedTrail = trailArray.get(selectedItem);
                        trailListListener.selectTrail(selectedTrail, "Explore");
                    } else {
                        Log.i("debug4", "onItemClick2");
                        // switch to new trail highlighted
                        selectedItem = position;
                        // The index passed to the map is the list position, so the map's trails
                        // must be in the same order as trailArray.
                        gMapListener.highlightTrailInMap(position, false);
                    }
                }

            });
            //start checking scrolling state when first scroll
            list.setOnCustomListener(new ScrollDisabledListView.CustomTouchListener() {
                // Raw screen Y of the last ACTION_DOWN, against which every move of the same
                // gesture is measured.
                private int y = 0;
                @Override
                public boolean onTouch(MotionEvent ev) {
                    int action = ev.getActionMasked();
                    final int actionCode = action & MotionEvent.ACTION_MASK;
                     // Moves smaller than the touch slop are ignored, so taps and jitter never
                     // change who handles the drag.
                     ViewConfiguration vc = ViewConfiguration.get(getActivity());
                    switch (actionCode) {
                        case MotionEvent.ACTION_DOWN://when finger down is down
                            // Raw coordinates are screen-based, so scrolling the list does not
                            // shift the reference point.
                            y = (int) ev.getRawY();
                            break;
                        case MotionEvent.ACTION_MOVE://when move
                            //when finger move down
                            if (ev.getRawY() - y > vc.getScaledTouchSlop()) {
                                // Whether the list shows its first row is passed along with the
                                // direction; setSlidingEnabled picks list or panel from the pair.
                                if(list.reachTop())
                                    setSlidingEnabled(true,true);
                                else
                                    setSlidingEnabled(false,true);
                            }
                            //when finger move up
                            else if(ev.getRawY() - y < -vc.getScaledTouchSlop()){
                                if(list.reachTop())
                                    setSlidingEnabled(true,false);
                                else
                                    setSlidingEnabled(false,false);
                            }
                            break;
                        case MotionEvent.ACTION_UP:

                            break;
                    }
                    return false;
                }
            });
            slidingUpPanelLayout = ((MainActivity)getActivity()).getSlidingUpPanelLayout();
            slidingUpPanelLayout.setDragView(null);
            //check the scrolling state in slidingup panel,and disable sliding
            slidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    Log.i("debug", "onPanelSlide:"+slidingUpPanelLayout.getHeight());
                    // The anchor point follows the panel on every step of a slide, so it ends
                    // wherever the panel was last dragged.
                    slidingUpPanelLayout.setAnchorPoint(slideOffset);
                    // Height of the layout not taken by the panel, scaled by how far the panel is
                    // still from open. For example, 1800px, a 200px panel and an offset of 0.6
                    // give 1600 * 0.4 = 640px for the redo-search button.
                    int offset = (int) ((slidingUpPanelLayout.getHeight()-slidingUpPanelLayout.getPanelHeight())* (1 - slideOffset));
                    // Slide callbacks can come after detach, when getActivity would be null.
                    if(TrailListFragment.this.isAdded())
                        ((MainActivity)getActivity()).setRedoSearchBtnLayout(offset);
                }

                @Override
                public void onPanelExpanded(View panel) {
                    // Once expanded, drags go to the list. setSlidingEnabled turns panel sliding
                    // back on when the list is at its top and the finger moves down.
                    slidingUpPanelLayout.setSlidingEnabled(false);
                    list.setEnableScrolling(true);
                    Log.i("CrowdTails Log", "PANEL_EXPAND logging");
                    // The map padding is computed the same way from the panel's offset once it has
                    // settled expanded.
                    int offset = (int) ((slidingUpPanelLayout.getHeight()-slidingUpPanelLayout.getPanelHeight())* (1 - slidingUpPanelLayout.getmSlideOffset()));
                    if(TrailListFragment.this.isAdded())
                        ((MainActivity)getActivity()).setMapPadding(offset);
                }
                // While collapsed, every drag goes to the panel, because the list cannot scroll.
                @Override
                public void onPanelCollapsed(View panel) {
                    //when slidingpanel is collapse,disable listview scrolling
                    list.setEnableScrolling(false);
                    Log.i("CrowdTails Log", "PANEL_COLLAPSE logging");
                    int offset = (int) ((slidingUpPanelLayout.getHeight()-slidingUpPanelLayout.getPanelHeight())* (1 - slidingUpPanelLayout.getmSlideOffset()));
                    if(TrailListFragment.this.isAdded())
                        ((MainActivity)getActivity()).setMapPadding(offset);
                }
                @Override
                public void onPanelHidden(View panel) {
                }

                // An anchored panel sets the map padding from the anchor offset, like the expanded
                // and collapsed cases.
                @Override
                public void onPanelAnchored(View panel) {
                    int offset = (int) ((slidingUpPanelLayout.getHeight()-slidingUpPanelLayout.getPanelHeight())* (1 - slidingUpPanelLayout.getmSlideOffset()));
                    if(TrailListFragment.this.isAdded())
                        ((MainActivity)getActivity()).setMapPadding(offset);
                }
            });

            // Only the first view creation fetches; after that, the trails kept in trailArray are
            // shown again.
            if (start == true) {
                trailArray = new ArrayList<>();
                // The adapter has to exist before getAllTrails, which clears trailArray and
                // notifies the adapter at once.
                adapter = new TrailListAdapter(getActivity(), trailArray);
                getAllTrails();
                start = false;
                // The fetch answers asynchronously and fills trailArray in place, so setting the
                // adapter after starting it loses nothing.
                list.setAdapter(adapter);
            } else {
                // Reuse fetched trails
                gMapListener.updateMapWithTrails(trailArray);
                // The earlier highlight is restored on the map only if a row was selected.
                if (selectedItem >= 0) {
                    gMapListener.highlightTrailInMap(selectedItem, false);
                }
                // A new adapter is built for the new activity context while still wrapping the
                // same trailArray.
                adapter = new TrailListAdapter(getActivity(), trailArray);
                list.setAdapter(adapter);
                // No request is made here, so loading is finished at once.
                trailListListener.setVisibilityProgressBar(false);
            }

        }
        return rootView;
    }

    /**
    ** Set user-selected item in view pager back to list view
     * Check if the user at least did one click already at selectedItem >= 0
     * */
    public void setSelectedItem() {
        // Jumps straight to the remembered row; with no selection the list scrolls smoothly back
        // to the top.
        if (selectedItem >= 0) {
            list.setSelection(selectedItem);
        } else {
            list.smoothScrollToPosition(0);
        }
    }

    /**
     * Fetches again around the stored location, emptying the list until the answer arrives.
     */
    public void explore() {
        getAllTrails();
    }

    /*
    * Sends GET request to the server to get the joined trails of user
    * */
    private void getJoinedTrails() {
        // The URL is the base url, then the path, then the user token as the last path segment.
        String url = String.format("%s%s%s",ApplicationStatus.url, "trail/findVisitedTrails/", ApplicationStatus.getInstance(getActivity()).getToken());
        JSONObject params = new JSONObject();
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.i("CrowdTrails Log", response.toString());
                        // Each element is parsed in its own try block, so one bad entry only skips
                        // itself.
                        for(int index=0;index<response.length(); index++) {
                            try {
                            //parse each trailID and set Joined == true
                                int id = response.getJSONObject(index).getInt("trailId");
                                //loop through all trails to get the joined trail
                                for (Trail trail : trailArray) {
                                    if (trail.getTrailId() == id) {
                                        trail.setUserJoined(true);
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the trails simply stay unmarked.
                Log.i("CrowdTrails Log", "JSON error: "+error.getMessage());
            }
        });
        // Access the RequestQueue and add request to queue
        RequestQueue queue = ApplicationStatus.getInstance(getActivity()).getRequestQueue();
        queue.add(request);
    }

    public void redoSearch(LatLng center){
        // The list is emptied at once, so the old trails are not shown while the search runs.
        trailArray.clear();
        adapter.notifyDataSetChanged();
        ClientHelper.FetchCallback<JSONArray> callback = new ClientHelper.FetchCallback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray response) {
                try {
                    for (int i=0; i<response.length(); ++i) {
                        JSONObject result = response.getJSONObject(i);
                        Trail trail = JSONHelper.parseTrailFromDictionary(result,i);
                        if (trail != null) {
                            // In user-study mode only the trail whose id equals
                            // USER_STUDY_TRAIL_ID is kept; otherwise every trail that parses to
                            // non-null is kept.
                            if (ApplicationStatus.IS_USER_STUDY) {
                                if (ApplicationStatus.USER_STUDY_TRAIL_ID == trail.getTrailId()) {
                                    trailArray.add(trail);
                                }

                            } else {
                                trailArray.add(trail);
                            }
                        }
                    }
                    // The map, the list and the progress bar are updated only after the whole
                    // array has been read.
                    gMapListener.updateMapWithTrails(trailArray);
                    adapter.notifyDataSetChanged();
                    //stop the progressbar in main activity
                    trailListListener.setVisibilityProgressBar(false);
                } catch (JSONException e) {
                    // A parse error ends the loop: trails added before it stay in trailArray, but
                    // this callback does not update the map, the adapter or the progress bar.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // No trails here: the map follows the emptied list and the loading ends.
                gMapListener.updateMapWithTrails(trailArray);
                trailListListener.setVisibilityProgressBar(false);
            }
        };
        // ClientHelper sends the search around the given centre and answers through the callback.
        ClientHelper.redoSearch(center,callback);

    }

    /*
    * Replaces the shown trails with the given list and updates the map markers
    * */
    public void filter(ArrayList<Trail> trailList){
        // The given trails are copied into the shared list instead of replacing the field, because
        // the adapter holds trailArray itself.
        trailArray.clear();   
        trailArray.addAll(trailList);
        gMapListener.updateMapWithTrails(trailArray);
        adapter.notifyDataSetChanged();
        trailListListener.setVisibilityProgressBar(false);
    }

    /*
    * Fetches all trails around the current location,
    * falling back to the saved response on error.
    * See ClientHelper.java for more details
    * */
    private void getAllTrails(){
        // The list is emptied before the request, so it shows nothing until an answer or the saved
        // copy arrives.
        trailArray.clear();
        adapter.notifyDataSetChanged();
        // access the lat and long
        LatLng latLng = new LatLng(
                ApplicationStatus.getInstance(getActivity()).getLatitude(),
                ApplicationStatus.getInstance(getActivity()).getLongitude());
        ClientHelper.FetchCallback<JSONArray> callback = new ClientHelper.FetchCallback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray response) {
                Log.i("debug","getAllTrail:"+response.toString());
                //save response to preference if connection is alright
                Helper.savePreferences(ApplicationStatus.getAppContext(),"AllTrails",response.toString());
                setUpAllTrails(response);
            }

            @Override
            public void onError(VolleyError error) {
                // If the loaded text does not parse as a JSON array, the exception is printed and
                // setUpAllTrails is not called: the list stays empty and the progress bar stays
                // visible.
                String allTrails = Helper.loadSavedPreferences();
                try {
                    JSONArray response = new JSONArray(allTrails);
                    setUpAllTrails(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        ClientHelper.getAllTrails(latLng, callback);
    }

    /**
     * Shared by the network path and the saved-copy path of getAllTrails.
     */
    private void setUpAllTrails(JSONArray response){
        // The answer replaces the trails, so an earlier request that answers too adds no copies.
        trailArray.clear();
        trailArray.addAll(JSONHelper.getAllTrails(response));
        adapter.notifyDataSetChanged();
        // The progress bar is hidden only while attached; the list and the map are updated in
        // either case.
        if(isAdded())
            trailListListener.setVisibilityProgressBar(false);
        gMapListener.updateMapWithTrails(trailArray);
        // Joined trails are requested only after trailArray is filled, because the answer marks
        // trails that are already in it.
        getJoinedTrails();
    }

    /*
    * Gets visited spots of the user
    * */
    private void getVisitedSpots(int userId){
        // The URL is the base url, the path, the token, then the user id as a further segment.
        String url = String.format("%s%s%s/%s", ApplicationStatus.url, "visitedWayPoints/", ApplicationStatus.getInstance(getActivity()).getToken(), userId);
        JSONObject params = new JSONObject();
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.i("JSON IN", response.toString());
                        // Each element is parsed in its own try block, so a bad entry does not
                        // stop the ones after it.
                        for(int index=0;index<response.length(); index++) {
                            try {
                                JSONObject json = response.getJSONObject(index);
                                //parse each spot ID set the visited for that spot
                                int spotId = json.getInt("wayPointId");
                                int trailId = json.getInt("trailId");
                                //loop through all trails to get the visited spot
                                for(Trail trail : trailArray){
                                    if(trail.getTrailId() == trailId){
                                        //loop through all spots in that trail to set spot visited
                                        for(Spot s:trail.getSpots()){
                                            if(s.getSpotId() == spotId){
                                                s.setVisited(true);
                                            }
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no response was received
                Log.d("getVisitedSpots",String.format("(HTTP %s) %s",
                        error.networkResponse != null ? error.networkResponse.statusCode : null, error.getMessage()));
            }
        });
        // Access the RequestQueue
        RequestQueue queue = ApplicationStatus.getInstance(getActivity()).getRequestQueue();
        queue.add(request);
    }

    /*
    * Highlight selected trail in list view
    * */
    public void selectTrailInPosition(final int position) {
        // A position of 0 or more checks that row and remembers it; a negative position clears the
        // current selection.
        if (position >= 0) {
            list.setItemChecked(position, true);
            // The scroll is posted to the list's queue, so it runs after the pending check-state
            // change.
            list.post(new Runnable() {
                @Override
                public void run() {
                    list.setSelection(position);
                }
            });
            selectedItem = position;
        } else {
            // Clears the check on the row selected so far, then marks that nothing is selected.
            list.setItemChecked(selectedItem, false);
            selectedItem = -1;
        }
    }
    /**
     * Decides whether the list view or the sliding panel handles the drag,
     * depending on whether the list is at its top, the drag direction
     * and the panel's slide offset.
     */
    public void setSlidingEnabled(boolean reachTop,boolean down) {
        // Four cases, chosen from where the list is and which way the finger moves. At the top
        // moving down, the panel takes the drag. Not at the top moving down, the list scrolls.
        // Moving up, the panel offset decides: for example, 0.6 >= 0.599 lets the list scroll,
        // while 0.5 lets the panel slide.
        if (reachTop && down) {
            Log.i("debug", "reachTop+down");
            list.setEnableScrolling(false);
            // Sliding is only switched on when it is off.
            if (!slidingUpPanelLayout.isSlidingEnabled())
                slidingUpPanelLayout.setSlidingEnabled(true);
        } else if (reachTop&& !down) {
            Log.i("debug", "reachTop+up");
            if (slidingUpPanelLayout.getmSlideOffset() >= 0.599f) {
                Log.i("debug", "reachTop+up1:"+slidingUpPanelLayout.getmSlideOffset());
                list.setEnableScrolling(true);
                slidingUpPanelLayout.setSlidingEnabled(false);
            } else {
                Log.i("debug", "reachTop+up2:"+slidingUpPanelLayout.getmSlideOffset());
                list.setEnableScrolling(false);
                slidingUpPanelLayout.setSlidingEnabled(true);
            }
        }
        else if (!reachTop&& down){
            // The list is not at its first row, so a downward drag scrolls the list back first,
            // with the panel held still.
            Log.i("debug", "no top + down");
            list.setEnableScrolling(true);
            slidingUpPanelLayout.setSlidingEnabled(false);
        }
        else if (!reachTop && !down) {
            Log.i("debug", "no top + up");
            if (slidingUpPanelLayout.getmSlideOffset()>= 0.599f) {
                list.setEnableScrolling(true);
                slidingUpPanelLayout.setSlidingEnabled(false);
            } else {
                list.setEnableScrolling(false);
                slidingUpPanelLayout.setSlidingEnabled(true);
            }
        }
        // Logs only; handling has already been decided above.
        if (slidingUpPanelLayout.isPanelCollapsed()) {
            Log.i("debug6", "panel is collapsed");
        }
    }


        /**
         * Runs before onCreateView. Both listener fields are set to the activity here, and a host
         * that fails either cast causes a ClassCastException.
         */
        @Override
    public void onAttach(Activity activity) {
        Log.i("debug7","TrailListFragment onAttach");
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            gMapListener = (GMapListener) activity;
            trailListListener = (OnTrailListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement gMapListener");
        }
    }

    /**
     * Adds nothing beyond the superclass's onStop.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

}
