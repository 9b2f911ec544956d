/*
 * Lists the trails the user can edit and links that list to the map and to a sliding panel in
 * MainActivity. On view creation it shows the action bar's create button, fetches editable trails
 * over Volley, and on reply draws them on the map through GMapListener and fills the list through
 * CreateOverviewAdapter. The fragment itself is the adapter's click listener, so edit-button taps
 * come back to onClick. Touch moves on the list decide whether the list scrolls or the panel
 * slides, and panel callbacks pass new padding offsets to MainActivity.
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
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

import org.json.JSONArray;

import sg.edu.nus.cutecenter.crowdtrails.Activity.MainActivity;
import sg.edu.nus.cutecenter.crowdtrails.ApplicationStatus;
import sg.edu.nus.cutecenter.crowdtrails.CustomView.ScrollDisabledListView;
import sg.edu.nus.cutecenter.crowdtrails.GMapListener;
import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.models.Trail;
import sg.edu.nus.cutecenter.crowdtrails.utils.Helper;
import sg.edu.nus.cutecenter.crowdtrails.utils.JSONHelper;

/**
 * Class to display a list of trails for actions such as Edit
 */
public class CreateOverviewFragment extends Fragment implements View.OnClickListener{

    /**
     * List whose scrolling is switched on and off here, so that vertical drags go either to the
     * list or to the sliding panel.
     */
    private ScrollDisabledListView list;
    private View rootView;
    /**
     * Filled only when the editable-trails reply arrives; row positions from the list and the edit
     * buttons index into it.
     */
    private ArrayList<Trail> trailsCreatedArray;
    private GMapListener gMapListener;
    /**
     * Position of the trail highlighted by the last single tap; -1 means none, so the first tap on
     * any row only highlights it.
     */
    private int selectedItem = -1;

    private ImageButton createTrailBtn;
    CreateOverviewAdapter createOverviewAdapter;

    private SlidingUpPanelLayout slidingUpPanelLayout;

    public CreateOverviewFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_create_overview, container, false);
        assert rootView != null;
        // The create button sits in the activity's custom action bar view, not in this fragment's
        // layout, and is hidden again when a trail is opened for editing.
        createTrailBtn = ((ImageButton)getActivity().getActionBar().getCustomView().findViewById(R.id.createTrailBtn));
        createTrailBtn.setVisibility(View.VISIBLE);
        createTrailBtn.setOnClickListener(this);
        list = ((ScrollDisabledListView) rootView.findViewById(R.id.fragment_create_overview_list_trails));
        //no over-scroll effect on the list
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Passing this fragment makes it the listener for every row's edit button, handled in
        // onClick.
        getTrailsCreated(this);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(selectedItem == position){
                    // second tap on the highlighted trail opens it for editing
                    Trail selectedTrail = trailsCreatedArray.get(position);
                    createTrailBtn.setVisibility(View.GONE);
                    ((MainActivity) getActivity()).selectTrail(selectedTrail, "Edit");
                } else {
                    selectedItem = position;
                    // A first tap only highlights the trail on the map; a second tap on the same
                    // row opens it.
                    gMapListener.highlightTrailInMap(position,false);
                }
            }
        });

        list.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        if (isAdded()){

                            float offs = ((MainActivity)getActivity()).getSlideOffset();
                            // Bottom padding is the panel layout's height less 90dp, scaled by how
                            // much of the panel is not slid up. For example, a 1600px layout with
                            // 90dp = 270px and offset 0.6 gives (1600 - 270) * 0.4 = 532px.
                            int offset = (int)((((MainActivity)getActivity()).getSlidingUpPanelLayoutHeight()- Helper.dpToPixel(90, getActivity())) * (1-offs));
                            // The padding is set only when it changes, so a layout pass that
                            // leaves the offset unchanged does not reset it again.
                            if(list.getPaddingBottom() != offset) {
                                Log.i("CreateOverviewFragment", "onGlobalLayout");
                                list.setPadding(0, 0, 0, offset);
                            }
                        }

                    }
                }
        );

        // Get a listener to determine when to enable/disable scrolling
        list.setOnCustomListener(
                new ScrollDisabledListView.CustomTouchListener(){
                    // Raw screen Y of the last ACTION_DOWN; each move is measured against it.
                    int y = 0;
                    public boolean onTouch(MotionEvent ev) {
                        final int action = ev.getActionMasked() & MotionEvent.ACTION_MASK;
                        final ViewConfiguration configuration = ViewConfiguration.get(getActivity());
                        switch (action) {
                            case MotionEvent.ACTION_MOVE:
                                // Screen Y grows downward, so a rise beyond the touch slop is a
                                // downward drag. For example, with a slop of 24px, a down at 500
                                // and a move to 530 give 30 > 24, so down is true. Moves within
                                // the slop change nothing.
                                if (ev.getRawY()-y >configuration.getScaledTouchSlop()) {
                                    if (list.reachTop()) {
                                        setSlidingEnabled(true, true);
                                    } else {
                                        setSlidingEnabled(false, true);
                                    }
                                }else if (ev.getRawY()-y< -configuration.getScaledTouchSlop()) {
                                    if (list.reachTop()) {
                                        setSlidingEnabled(true, false);
                                    } else {
                                        setSlidingEnabled(false, false);
                                    }
                                }
                                break;
                            case MotionEvent.ACTION_DOWN:
                                y = (int)ev.getRawY();
                                break;
                        }// end switch
                        // Returning false leaves the event to the list's normal handling; this
                        // listener only switches modes.
                        return false;
                    }
                }
        );

        slidingUpPanelLayout = ((MainActivity)getActivity()).getSlidingUpPanelLayout();
        // 0.6 is the offset that the 0.599 checks in setSlidingEnabled test against.
        slidingUpPanelLayout.setExpandedSlideOffset(0.6f);
        // With no drag view set, dragging is not limited to one handle view; whether the panel
        // slides at all is controlled through setSlidingEnabled.
        slidingUpPanelLayout.setDragView(null);
        slidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i("debug", "CreateOverview onPanelSlide:"+slidingUpPanelLayout.getHeight());
                // The anchor point follows the current offset, so an anchored panel settles where
                // it was last slid to.
                slidingUpPanelLayout.setAnchorPoint(slideOffset);

                // Space left above the collapsed panel, scaled by the part not slid up. For
                // example, a height of 1600, a panel height of 200 and an offset of 0.6 give 1400
                // * 0.4 = 560px for the redo-search button layout.
                int offset = (int)((slidingUpPanelLayout.getHeight()-slidingUpPanelLayout.getPanelHeight())*(1-slideOffset));
                if(isAdded())
                    ((MainActivity)getActivity()).setRedoSearchBtnLayout(offset);
            }

            @Override
            public void onPanelExpanded(View panel) {
                // Once fully expanded the panel stops sliding and the list takes over scrolling; a
                // downward drag at the top of the list hands control back through
                // setSlidingEnabled.
                slidingUpPanelLayout.setSlidingEnabled(false);
                list.setEnableScrolling(true);
                Log.i("CrowdTails Log", "PANEL_EXPAND logging");
                int offset = (int)((slidingUpPanelLayout.getHeight()-slidingUpPanelLayout.getPanelHeight()) * (1-slidingUpPanelLayout.getmSlideOffset()));
                if(isAdded())
                    ((MainActivity)getActivity()).setMapPadding(offset);
            }

            @Override
            public void onPanelCollapsed(View panel) {
                // While collapsed the list does not scroll, so drags move the panel instead.
                list.setEnableScrolling(false);
                Log.i("CrowdTails Log", "PANEL_COLLAPSE logging");
                int offset = (int)((slidingUpPanelLayout.getHeight()-slidingUpPanelLayout.getPanelHeight()) * (1-slidingUpPanelLayout.getmSlideOffset()));
                if(isAdded())
                    ((MainActivity)getActivity()).setMapPadding(offset);
            }

            @Override
            public void onPanelAnchored(View panel) {
                int offset = (int)((slidingUpPanelLayout.getHeight()-slidingUpPanelLayout.getPanelHeight()) * (1-slidingUpPanelLayout.getmSlideOffset()));
                if(isAdded())
                    ((MainActivity)getActivity()).setMapPadding(offset);
            }

            @Override
            public void onPanelHidden(View panel) {

            }
        });

        // Both replies are only logged; the list and the map are filled from getTrailsCreated
        // alone.
        getSharedTrail();
        getEditableTrails();
        return rootView;
    }

    /**
     * Chooses between list scrolling and panel sliding. reachTop tells whether the list is
     * scrolled to its top, and down tells whether the drag goes downward. A downward drag at the
     * top lets the panel slide down. A downward drag below the top keeps scrolling the list. An
     * upward drag scrolls the list only once the panel has reached the expanded offset; until then
     * the panel slides up.
     */
    public void setSlidingEnabled(boolean reachTop, boolean down){

        if (reachTop&&down){
            Log.i("debug", "reachTop+down");
            list.setEnableScrolling(false);
            if(!slidingUpPanelLayout.isSlidingEnabled())
                slidingUpPanelLayout.setSlidingEnabled(true);
        } else if(reachTop&&!down){
            Log.i("debug", "reachTop+up");
            // The test uses 0.599 rather than 0.6 so that an offset landing a little under 0.6
            // still counts as expanded.
            if (slidingUpPanelLayout.getmSlideOffset() >= 0.599f) {
                //Enable ListView scrolling and disable sliding
                Log.i("debug", "reachTop+up1:"+slidingUpPanelLayout.getmSlideOffset());
                list.setEnableScrolling(true);
                slidingUpPanelLayout.setSlidingEnabled(false);
            } else {
                Log.i("debug", "reachTop+up2:"+slidingUpPanelLayout.getmSlideOffset());
                list.setEnableScrolling(false);
                slidingUpPanelLayout.setSlidingEnabled(true);
            }
        }else if(!reachTop&&down){
            Log.i("debug", "no top + down");
            list.setEnableScrolling(true);
            slidingUpPanelLayout.setSlidingEnabled(false);
        }else if (!reachTop&&!down){
            Log.i("debug", "no top + up");
            //Enable ListView scrolling and disable sliding
            if (slidingUpPanelLayout.getmSlideOffset() >= 0.599f) {
                list.setEnableScrolling(true);
                slidingUpPanelLayout.setSlidingEnabled(false);
            } else {
                list.setEnableScrolling(false);
                slidingUpPanelLayout.setSlidingEnabled(true);
            }
        }
        if (slidingUpPanelLayout.isPanelCollapsed())
            Log.i("debug6", "panel is collapsed");

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement GMapListener; otherwise attaching fails at once
            // with a ClassCastException that names the activity.
            gMapListener = (GMapListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement gMapListener");
        }
    }

    private void getTrailsCreated(final View.OnClickListener listener) {
        // The session token from ApplicationStatus is part of the path, which ends with a slash.
        String url = ApplicationStatus.url+"trail/findEditableTrails/"+ ApplicationStatus.getInstance(getActivity()).getToken()+"/";
        // Initialize a new JsonArrayRequest instance
        JsonArrayRequest request = new JsonArrayRequest(
                Request.Method.GET,
                url,
                (JSONArray) null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // An answer that comes after the user left this screen is dropped.
                        if (!isAdded())
                            return;
                        // The list is rebuilt on each reply, sized from the JSON array and filled
                        // with the trails JSONHelper parses from it.
                        trailsCreatedArray = new ArrayList<Trail>(response.length());
                        trailsCreatedArray.addAll(JSONHelper.getAllTrails(response));
                        // The map gets the same list the adapter shows, so a row position and a
                        // map highlight index refer to the same trail.
                        gMapListener.updateMapWithTrails(trailsCreatedArray);
                        gMapListener.zoomInTrails(trailsCreatedArray);

                        // The adapter is created only after the reply, so until then the list has
                        // no adapter and item taps cannot happen.
                        createOverviewAdapter = new CreateOverviewAdapter(getActivity(), trailsCreatedArray, listener);
                        list.setAdapter(createOverviewAdapter);

                        // stop loading progress bar
                        ((MainActivity) getActivity()).setVisibilityProgressBar(false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error){
                        // On failure the loading stops and the user is told.
                        Log.i("CrowdTrails Log", "Error: "+error.getMessage());
                        if (!isAdded())
                            return;
                        ((MainActivity) getActivity()).setVisibilityProgressBar(false);
                        // Shown only if the fragment is still attached, after the progress bar is
                        // hidden.
                        Toast.makeText(getActivity(), "Could not load your trails", Toast.LENGTH_SHORT).show();
                    }
                }
        );

        // Add JsonArrayRequest to the RequestQueue
        RequestQueue queue = ApplicationStatus.getInstance(getActivity()).getRequestQueue();
        queue.add(request);
    }

    private void getSharedTrail() {
        // Unlike getTrailsCreated, this path has no trailing slash after the token.
        String url = ApplicationStatus.url+"trail/findSharedTrails/"+ ApplicationStatus.getInstance(getActivity()).getToken();
        // Initialize a new JsonArrayRequest instance
        JsonArrayRequest request = new JsonArrayRequest(
                Request.Method.GET,
                url,
                (JSONArray) null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.i("debug" , "getSharedTrail"+response.toString());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error){
                        Log.i("CrowdTrails Log", "findSharedTrails:"+error.getMessage());
                    }
                }
        );
        // Add JsonArrayRequest to the RequestQueue
        RequestQueue queue = ApplicationStatus.getInstance(getActivity()).getRequestQueue();
        queue.add(request);
    }

    private void getEditableTrails() {
        // The same endpoint as getTrailsCreated but without the trailing slash; the reply is only
        // logged.
        String url = ApplicationStatus.url+"trail/findEditableTrails/"+ ApplicationStatus.getInstance(getActivity()).getToken();
        // Initialize a new JsonArrayRequest instance
        JsonArrayRequest request = new JsonArrayRequest(
                Request.Method.GET,
                url,
                (JSONArray) null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.i("debug" , "findEditableTrails"+response.toString());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error){
                        Log.i("CrowdTrails Log", "findSharedTrails:"+error.getMessage());
                    }
                }
        );
        // Add JsonArrayRequest to the RequestQueue
        RequestQueue queue = ApplicationStatus.getInstance(getActivity()).getRequestQueue();
        queue.add(request);
    }


    @Override
    public void onClick(View v) {

        switch(v.getId()){
            case R.id.createTrailBtn:
                ((MainActivity)getActivity()).createTrail();
                break;
            case R.id.editBtn:
                // The tag is the row position the adapter wrote onto this edit button, and it
                // indexes trailsCreatedArray.
                int position = (Integer)v.getTag();
                Log.i("debug","position:"+String.valueOf(position));
                Trail editTrail = trailsCreatedArray.get(position);
                gMapListener.highlightTrailInMap(position,false);
                ((MainActivity)getActivity()).editTrail(editTrail);
                break;
            default:
                break;
        }
    }

}
