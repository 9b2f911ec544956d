/*
 * Shows the details of one spot in the sliding-up panel that MainActivity owns, and decides
 * whether a vertical drag scrolls the detail list or moves the panel. setUp must be called before
 * the view is created, because onCreateView reads the spot. onAttach takes the panel from
 * MainActivity and sets its geometry and slide listener. onCreateView builds the adapter and
 * starts two asynchronous requests: one for the spot's media and one for its comments. The list
 * receives its adapter only when the comments request finishes, whether it succeeds or fails.
 * Clicks from the adapter's rows come back to onClick, which opens the comment popup or a
 * full-screen image.
 */
package sg.edu.nus.cutecenter.crowdtrails.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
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
import sg.edu.nus.cutecenter.crowdtrails.PopUpWindow.SpotCommentPopUpWindow;
import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.models.Comment;
import sg.edu.nus.cutecenter.crowdtrails.models.Media;
import sg.edu.nus.cutecenter.crowdtrails.models.Spot;
import sg.edu.nus.cutecenter.crowdtrails.utils.ClientHelper;
import sg.edu.nus.cutecenter.crowdtrails.utils.ReverseInterpolator;

public class SpotFragment extends Fragment implements View.OnClickListener {


    private Spot spot;
    /**
     * commentsArray keeps every parsed comment for the popup; lastComments keeps at most the final
     * two, in response order, for the adapter.
     */
    private ArrayList<Comment>commentsArray,lastComments;
    private SpotDetailsAdapter adapter;
    private int spotPosition,trailId;
    private ScrollDisabledListView listVw;
    private SlidingUpPanelLayout slidingUpPanelLayout;
    private RelativeLayout relativeLyt;

    public static final String EXTRA_MESSAGE="EXTRA_MESSAGE";
    /**
     * Must run before onCreateView, which dereferences spot for the screen name and the server
     * requests.
     */
    public void setUp(int trailId, Spot spot,int spotPosition)
    {
        this.trailId=trailId;
        this.spot=spot;
        this.spotPosition=spotPosition;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        Tracker t = ((ApplicationStatus) getActivity().getApplication()).getTracker(ApplicationStatus.TrackerName.APP_TRACKER);
        t.setScreenName("Spot details - "+spot.getName());
        t.send(new HitBuilders.AppViewBuilder().build());


        View v = inflater.inflate(R.layout.spot_fragment, container, false);

        // Both lists are created before the adapter so it receives this lastComments instance;
        // getComments later adds to the instance rather than replacing it.
        lastComments=new ArrayList<Comment>();
        commentsArray=new ArrayList<Comment>();

        listVw = (ScrollDisabledListView) v.findViewById(R.id.spotDetailLstVw);
        relativeLyt = (RelativeLayout) v.findViewById(R.id.relativeLyt);

        adapter = new SpotDetailsAdapter(getActivity(), trailId, spot, spotPosition, lastComments, this);
        listVw.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Both requests are asynchronous, so media can arrive before the adapter is attached to
        // the list; the media callback then only notifies an adapter with no list yet.
        loadMediaForSpots();
        getComments();


        // Drag direction is measured from the raw Y of the last ACTION_DOWN. If the slop is 16px
        // and the finger goes from 500 to 520, the difference of 20 exceeds 16 and counts as a
        // downward drag. Moves within the slop change nothing. The listener returns false in every
        // case.
        listVw.setOnCustomListener(new ScrollDisabledListView.CustomTouchListener() {
            int y=0;
            @Override
            public boolean onTouch(MotionEvent ev) {

                // getActionMasked already strips the pointer index, so the extra mask leaves the
                // value unchanged.
                final int action=ev.getActionMasked() & MotionEvent.ACTION_MASK;
                final  ViewConfiguration c=ViewConfiguration.get(getActivity());

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        y = (int)ev.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (ev.getRawY() - y > c.getScaledTouchSlop()) {
                            if(listVw.reachTop())
                            {
                                setSlidingEnabled(true,true);
                            }else {
                                setSlidingEnabled(false,true); // scroll down
                            }
                        } else if (ev.getRawY() - y <-c.getScaledTouchSlop()){
                            if(listVw.reachTop()) {
                                setSlidingEnabled(true, false);
                            }else {
                                setSlidingEnabled(false, false);
                            }

                        }
                        break;
                }

                return false;
            }
        });


        return  v;
    }

    private  void  loadMediaForSpots(){





        // On success, one Media is built per array element and the whole list is stored on the
        // spot. A JSONException partway through leaves the spot's existing media untouched. Errors
        // are ignored.
        ClientHelper.FetchCallback<JSONArray> callback = new ClientHelper.FetchCallback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray response) {

                ArrayList<Media> mediaArray = new ArrayList<Media>(response.length());

                try{

                    Log.i("debug",  "findMediaForWP"+response.toString());

                    for (int j=0;j<response.length();j++) {

                        JSONObject spotMediaDictionary = response.getJSONObject(j);

                        // The integer mediaId becomes a string by concatenation, e.g. 42 becomes
                        // "42".
                        Media media = new Media(spotMediaDictionary.getString("mediaType"), spotMediaDictionary.getString("url"), ""+ spotMediaDictionary.getInt("mediaId"), spotMediaDictionary.getString("title"));
                        mediaArray.add(j, media);
                    }


                    spot.setMedia(mediaArray);
                    adapter.notifyDataSetChanged();


                }catch (JSONException e)
                {
                    Log.e("Exception", e.getMessage());
                    e.printStackTrace();
                }



            }

            @Override
            public void onError(VolleyError result) {


            }
        };


        ClientHelper.loadMediaForSpots(trailId,spot.getSpotId(), callback);
    }


    private void getComments() {

        // Parses each comment and its optional media into commentsArray, then copies the newest
        // two into lastComments. A JSONException midway keeps the comments parsed so far but skips
        // filling lastComments, because the jump goes past that step.
        ClientHelper.FetchCallback<JSONArray> callback = new ClientHelper.FetchCallback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray response) {
                try {

                    for (int i = 0; i < response.length(); i++) {
                        JSONObject commentsDictionary = response.getJSONObject(i);
                        Comment comment = new Comment(commentsDictionary.getString("usFname"), commentsDictionary.getString("comment"), commentsDictionary.getString("createdFormatted"), "", commentsDictionary.getString("profilePictureUrl"));


                        // get throws if the key is absent, so only a present key holding JSON null
                        // skips the media parsing.
                        if (commentsDictionary.get("mediaList") != JSONObject.NULL)  // mediaList may be JSON null
                        {
                            JSONArray mediaForComment = commentsDictionary.getJSONArray("mediaList");

                            ArrayList<Media> mediaArray = new ArrayList<Media>(mediaForComment.length());

                            for (int j = 0; j < mediaForComment.length(); j++) {

                                JSONObject mediaDictionary = mediaForComment.getJSONObject(j);

                                Media media = new Media(mediaDictionary.getString("mediaType"), mediaDictionary.getString("url"), "" + mediaDictionary.getInt("mediaId"));
                                mediaArray.add(j, media);
                            }


                            comment.setMedia(mediaArray);

                        }


                        commentsArray.add(comment);
                    }




                    // Only the final one or two entries are copied. With 5 comments, indices 3 and
                    // 4 are added; with 0, nothing is added.
                    int size=commentsArray.size();

                    if(size>=2)
                    {
                        lastComments.add(commentsArray.get(size-2));
                        lastComments.add(commentsArray.get(size-1));
                    }else if(size==1)
                    {
                        lastComments.add(commentsArray.get(size-1));
                    }




                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The adapter is attached in both the success and error paths, so the list appears
                // even when comments fail to load.
                listVw.setAdapter(adapter);
            }

            @Override
            public void onError(VolleyError result) {
                listVw.setAdapter(adapter);
            }
        };

        ClientHelper.getSpotComments(trailId, spot.getSpotId(), callback);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // commentBtn has no break, so it falls through and behaves exactly like moreBtn.
            case R.id.commentBtn:

            case R.id.moreBtn:
                Animation animZoomout = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out);
                // Takes the parent of the content view. Painting that parent's parent black gives
                // a black background around the zoom-out animation.
                final ViewGroup viewGroup =  (ViewGroup) ((ViewGroup)v.getRootView().findViewById(android.R.id.content)).getParent();
                ((View)viewGroup.getParent()).setBackgroundColor(Color.BLACK);
                onShowPopup(relativeLyt);
                viewGroup.startAnimation(animZoomout);
                break;

            case R.id.spot_details_cover_image:
                Intent intent=new Intent(getActivity(), FullSpotImageActivity.class);

                // For the cover image, the tag holds the media index, which is unboxed here. For
                // comment images, the tag holds the URL string.
                final int position= (int) v.getTag();

                intent.putParcelableArrayListExtra("media", spot.getMedia());
                intent.putExtra("type","spotPhoto");
                intent.putExtra("position",position);
                startActivity(intent);

                break;

            case R.id.cell_shoutout_media_imageView:
                Intent commentIntent = new Intent(getActivity(), FullSpotImageActivity.class);
                commentIntent.putExtra("type", "commentPhoto");
                commentIntent.putExtra("url", (String) v.getTag());
                startActivity(commentIntent);
                break;


        }

    }

    /**
     * The popup gets both comment lists. On dismiss, the adapter is refreshed and the zoom_out
     * animation is replayed backwards through ReverseInterpolator; when it ends, the black
     * background is cleared.
     */
    public void onShowPopup(final View v) {
        SpotCommentPopUpWindow popWindow = new SpotCommentPopUpWindow(getActivity(),trailId,spot.getSpotId());
        popWindow.displayComments(commentsArray,lastComments);
        popWindow.show(v);
        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                adapter.notifyDataSetChanged();
                Animation animZoomin = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out);
                animZoomin.setInterpolator(new ReverseInterpolator());

                final ViewGroup viewGroup =  (ViewGroup) ((ViewGroup)v.getRootView().findViewById(android.R.id.content)).getParent();
                viewGroup.startAnimation(animZoomin);
                animZoomin.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        ((View) viewGroup.getParent()).setBackgroundColor(Color.TRANSPARENT);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });


            }
        });

    }


    /**
     * Only one of the list and the panel takes the drag at a time. A downward drag at the list top
     * gives it to the panel; a downward drag elsewhere gives it to the list. An upward drag goes
     * to the list only once the panel is fully expanded, otherwise to the panel, whether or not
     * the list is at its top. slidingUpPanelLayout must already be set by onAttach.
     */
    public void setSlidingEnabled( boolean reachTop,boolean down){


        if(reachTop&&down){
            Log.i("debug","reachTop+down");
            listVw.setEnableScrolling(false);
            if(!slidingUpPanelLayout.isSlidingEnabled()) {slidingUpPanelLayout.setSlidingEnabled(true);}
        }else if(reachTop&&!down){

            Log.i("debug","reachTop+up");
            // 0.999 rather than 1.0 counts a panel whose offset is just below fully expanded as
            // expanded.
            if( slidingUpPanelLayout.getmSlideOffset()>=0.999){
                 Log.i("debug","reachTop+up1:" + slidingUpPanelLayout.getmSlideOffset());

                listVw.setEnableScrolling(true);
                slidingUpPanelLayout.setSlidingEnabled(false);
            }else {

                Log.i("debug","reachTop+up2:" + slidingUpPanelLayout.getmSlideOffset());


                listVw.setEnableScrolling(false);
                slidingUpPanelLayout.setSlidingEnabled(true);
            }


        }else if(!reachTop&&down){
            Log.i("debug","no top + down");
            listVw.setEnableScrolling(true);


            slidingUpPanelLayout.setSlidingEnabled(false);
        }else if(!reachTop&&!down){
            Log.i("debug","no top + up");


            if( slidingUpPanelLayout.getmSlideOffset()>=0.999){


                listVw.setEnableScrolling(true);
                slidingUpPanelLayout.setSlidingEnabled(false);
            }else {

                listVw.setEnableScrolling(false);
                slidingUpPanelLayout.setSlidingEnabled(true);
            }

        }


    }

    /**
     * The host must be a MainActivity, or the cast fails. The panel becomes fully expanded at
     * offset 1.0 and anchors at 0.6.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("debug7", "SpotFragment  onAttach");
        slidingUpPanelLayout = ((MainActivity)getActivity()).getSlidingUpPanelLayout();

        slidingUpPanelLayout.setExpandedSlideOffset(1.0f);
        slidingUpPanelLayout.setAnchorPoint(0.6f);
        slidingUpPanelLayout.setDragView(null);

        slidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset) {

                Log.i("debug7", "on Panel spot fragment:"+spotPosition);
                // Computes the free height above the panel. With a layout 1000px high, a panel
                // height of 100 and an offset of 0.6, it is 900 × 0.4 = 360. isAdded guards
                // getActivity after the fragment is detached.
                int offset = (int)((slidingUpPanelLayout.getHeight() -  slidingUpPanelLayout.getPanelHeight()) * (1 - slideOffset));
                if(isAdded()) {
                    ((MainActivity) getActivity()).setRedoSearchBtnLayout(offset);
                }

            }

            @Override
            public void onPanelExpanded(View panel) {
                // Once the panel is fully open, the list takes over scrolling and the panel stops
                // dragging until setSlidingEnabled re-enables it.
                slidingUpPanelLayout.setSlidingEnabled(false);
                listVw.setEnableScrolling(true);
                Log.i("CrowdTails Log", "PANEL_EXPAND logging");

            }

            @Override
            public void onPanelCollapsed(View panel) {
                Log.i("CrowdTails Log", "PANEL_COLLAPSE logging");
                // A collapsed panel locks the list. The map padding uses the same height formula
                // as onPanelSlide.
                listVw.setEnableScrolling(false);
                int offset = (int) ((slidingUpPanelLayout.getHeight() -  slidingUpPanelLayout.getPanelHeight()) * (1- slidingUpPanelLayout.getmSlideOffset()));
                if(isAdded()) {
                    ((MainActivity) getActivity()).setMapPadding(offset);
                }
            }

            @Override
            public void onPanelAnchored(View panel) {
                // At the 0.6 anchor, the layout in the earlier example gives a map padding of 360.
                int offset = (int) ((slidingUpPanelLayout.getHeight() - slidingUpPanelLayout.getPanelHeight()) * (1 - slidingUpPanelLayout.getmSlideOffset()));
                if(isAdded()) {
                    ((MainActivity) getActivity()).setMapPadding(offset);
                }
            }

            @Override
            public void onPanelHidden(View panel) {

            }
        });
    }


}
