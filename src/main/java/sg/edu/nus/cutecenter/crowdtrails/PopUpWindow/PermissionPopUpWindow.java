/*
 * Shows a full-screen popup for sharing a trail with other users, using a ViewSwitcher that slides
 * forward with the add button and back with the back button. The constructor wires the buttons and
 * the search field, then requests the users who already share the trail. Submitting a search
 * fetches matching users into a second list. Both lists use UserListAdapter, whose row toggles
 * send their clicks to this popup's onClick, which posts the share request. sharedUserArray is
 * shared state: it fills the shared list and tells every row whether its user is already shared.
 */
package sg.edu.nus.cutecenter.crowdtrails.PopUpWindow;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.edu.nus.cutecenter.crowdtrails.ApplicationStatus;
import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.models.Trail;
import sg.edu.nus.cutecenter.crowdtrails.models.User;
import sg.edu.nus.cutecenter.crowdtrails.utils.JSONHelper;

public class PermissionPopUpWindow extends PopupWindow implements View.OnClickListener {

    private ViewSwitcher switcher;
    private SearchView searchView;
    private ImageButton addImgBtn;
    Context context;
    ListView sharedUserLstVw;
    ListView userLstVw;
    Trail trail;
    // Empty until the shared-users request answers, so search rows can be built before then.
    private ArrayList<User> sharedUserArray = new ArrayList<User>();
    /**
     * Built over the same list object as sharedUserArray, so a user appended there after a share
     * shows up once notifyDataSetChanged runs.
     */
    private UserListAdapter sharedUserAdapter;
    private ImageButton backImgBtn;

    public PermissionPopUpWindow(final Context context, Trail trail) {
        super(context);
        this.context = context;
        this.trail = trail;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.pop_up_permission, null);

        switcher = (ViewSwitcher) popupView.findViewById(R.id.switcher);
        addImgBtn = (ImageButton) popupView.findViewById(R.id.addImgBtn);
        // The animations are set before showNext so that this forward move uses the left-sliding
        // pair; the back button sets the right-sliding pair.
        addImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switcher.setInAnimation(AnimationUtils.loadAnimation(context,
                        R.anim.anim_slide_in_left));
                switcher.setOutAnimation(AnimationUtils.loadAnimation(context,
                        R.anim.anim_slide_out_left));

                switcher.showNext();
            }
        });

        userLstVw = (ListView) popupView.findViewById(R.id.userLstVw);
        userLstVw.setOverScrollMode(View.OVER_SCROLL_NEVER);
        sharedUserLstVw = (ListView) popupView.findViewById(R.id.sharedUserLstVw);
        sharedUserLstVw.setOverScrollMode(View.OVER_SCROLL_NEVER);

        searchView = (SearchView) popupView.findViewById(R.id.searchView);
        backImgBtn = (ImageButton) popupView.findViewById(R.id.backImgBtn);

        setContentView(popupView);
        // The popup fills the screen. Making it focusable lets the search field take keyboard
        // input, and ADJUST_RESIZE shrinks the popup when the soft keyboard opens instead of
        // letting the keyboard cover it.
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.photo_popup_bg));
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setFocusable(true);

        // search field initialization
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A search runs only on submit, not on each keystroke. Clearing focus takes the
                // cursor off the field, and returning false leaves the SearchView's default submit
                // handling in place.
                searchUser(query);
                searchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // back button
        backImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switcher.setInAnimation(AnimationUtils.loadAnimation(context,
                        R.anim.anim_slide_in_right));
                switcher.setOutAnimation(AnimationUtils.loadAnimation(context,
                        R.anim.anim_slide_out_right));

                switcher.showPrevious();
            }
        });

        // Loading of the shared users starts as soon as the popup is built, before it is shown.
        // The result arrives later through Volley's callback.
        getSharedUsers();
    }

    public void show(View anchor) {
        // Centres the popup in the window that holds anchor, with no offset.
        showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    private void searchUser(String name) {
        // The name is URI-encoded so that spaces or slashes in the query stay inside one path
        // segment.
        String url = ApplicationStatus.url + "group/findUserOrGroupByName/" + Uri.encode(name);

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, (JSONArray) null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        ArrayList<User> userArray = JSONHelper.parseUserArrayFromResponse(response);
                        // Each search builds a new adapter over its results and replaces any
                        // earlier result list. On error the failure is only logged, so the
                        // previous results stay on screen.
                        UserListAdapter adapter = new UserListAdapter(context, userArray, PermissionPopUpWindow.this);
                        userLstVw.setAdapter(adapter);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("CrowdTrails", "Error: " + error.getMessage());
            }
        });

        RequestQueue mRequestQueue = ApplicationStatus.getInstance(context).getRequestQueue();
        mRequestQueue.add(request);
    }

    private void getSharedUsers() {
        String url = ApplicationStatus.url + "group/findListOfGroupsandUsersSharesASameTrail/" + String.valueOf(trail.getTrailId());

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, (JSONArray) null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Replaces the initial empty list, so rows built from now on compare
                        // against the real set of shared users.
                        sharedUserArray = JSONHelper.parseUserArrayFromResponse(response);
                        sharedUserAdapter = new UserListAdapter(context, sharedUserArray, PermissionPopUpWindow.this);
                        sharedUserLstVw.setAdapter(sharedUserAdapter);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("CrowdTrails", "Error: " + error.getMessage());
            }
        });

        RequestQueue mRequestQueue = ApplicationStatus.getInstance(context).getRequestQueue();
        mRequestQueue.add(request);
    }

    private void shareTrail(final User user) {
        // The user's token from ApplicationStatus is part of the path. The body comes from
        // JSONHelper.getShareUserParams for this user and trail.
        String url = ApplicationStatus.url + "trail/ShareTrail/" + ApplicationStatus.getInstance(context).getToken() + "/";

        JSONObject jsonObj = JSONHelper.getShareUserParams(user, trail);
        Log.i("debug", jsonObj.toString());

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, jsonObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The shared list is updated only after the server accepts the share, so a
                        // failed POST leaves it unchanged.
                        sharedUserArray.add(user);
                        // There is no shared list to redraw if its request failed.
                        if (sharedUserAdapter != null)
                            sharedUserAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("CrowdTrails", "Error: " + error.getMessage());
            }
        });

        RequestQueue mRequestQueue = ApplicationStatus.getInstance(context).getRequestQueue();
        mRequestQueue.add(jsonObjReq);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the row toggles are handled here; each one carries its User in the view tag set
            // by UserListAdapter.getView.
            case R.id.tggleBtn:
                User user = (User) v.getTag();
                // Disabling the toggle before the request stops repeat taps from posting the same
                // share again while the request is pending.
                v.setEnabled(false);
                shareTrail(user);
                break;
            default:
                break;
        }
    }

    /**
     * Renders User rows for either list. Clicks are not handled here but passed to the listener
     * given in the constructor, which is this popup.
     */
    class UserListAdapter extends BaseAdapter {

        Context context;
        ArrayList<User> userList;
        LayoutInflater inflater;
        View.OnClickListener listener;

        public UserListAdapter(Context context, ArrayList<User> list, View.OnClickListener listener) {
            this.context = context;
            userList = list;
            this.listener = listener;
        }

        @Override
        public int getCount() { return userList.size(); }

        @Override
        public Object getItem(int position) { return userList.get(position); }

        /**
         * Row ids are just positions, so they change whenever the list contents change.
         */
        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The inflater is looked up once and kept. A new row is inflated on every call, so
            // each toggle starts from the layout's defaults and only rows for already-shared users
            // are changed below.
            if (inflater == null)
                inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.cell_user, null);

            NetworkImageView networkImageView = (NetworkImageView) v.findViewById(R.id.networkImgVw);
            TextView nameTxtVw = (TextView) v.findViewById(R.id.nameTxtVw);
            ToggleButton shareBtn = (ToggleButton) v.findViewById(R.id.tggleBtn);

            // Users already in sharedUserArray get an unchecked, disabled toggle so they cannot be
            // shared again. The lookup reads the popup's current shared list, not this adapter's
            // own list.
            if (contains(sharedUserArray, userList.get(position))) {
                shareBtn.setChecked(false);
                shareBtn.setEnabled(false);
            }
            shareBtn.setTag(userList.get(position));
            shareBtn.setOnClickListener(listener);

            // A picture URL equal to the literal text "null" counts as no picture and shows the
            // bundled profile drawable instead.
            if (!userList.get(position).getProfilePictureUrl().equals("null"))
                networkImageView.setImageUrl(userList.get(position).getProfilePictureUrl(),
                        ApplicationStatus.getInstance(context).getImageLoader());
            else
                networkImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.profile));

            nameTxtVw.setText(userList.get(position).getUsFname());

            return v;
        }

        /**
         * Linear scan that matches by getUsId, so two User objects with the same id count as the
         * same user. An empty list returns false.
         */
        private boolean contains(ArrayList<User> userArray, User u) {
            for (int i = 0; i < userArray.size(); i++) {
                User temp = userArray.get(i);
                if (temp.getUsId() == u.getUsId()) {
                    return true;
                }
            }

            return false;
        }
    }
}
