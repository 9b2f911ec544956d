/*
 * Edits one spot of a trail under construction. It works on state shared through the pager: the
 * spot list of page 0's Trail and the pager's page adapter. Saving checks the title and location,
 * creates or updates the spot on the server, copies the result into the list, adds a new blank
 * page after a first save, and uploads pending media. Delete and up/down moves change the spot
 * list and the page list together, renumber the affected pages, send each new number to the
 * server, and install a fresh adapter through setPages. setUp must run before the view is created.
 */
package sg.edu.nus.cutecenter.crowdtrails.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sg.edu.nus.cutecenter.crowdtrails.Adapter.MyPageAdapter;
import sg.edu.nus.cutecenter.crowdtrails.CustomView.SpotDetailCreateView;
import sg.edu.nus.cutecenter.crowdtrails.PageIndicator.TabPageIndicator;
import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.models.Spot;
import sg.edu.nus.cutecenter.crowdtrails.models.Trail;
import sg.edu.nus.cutecenter.crowdtrails.utils.ClientHelper;
import sg.edu.nus.cutecenter.crowdtrails.utils.JSONHelper;

/**
 * One spot page of CreationPagerFragment, or its blank "+ Spot" page when the spot is null. The
 * order id is the spot's number, which equals its page index.
 */
public class SpotCreateFragment extends Fragment implements View.OnClickListener {

    /**
     * The server id of the trail, passed to the view and to createSpot.
     */
    private int trailId;
    /**
     * Null on the blank page until its first successful save; after that it holds the spot the
     * server returned.
     */
    private Spot spot;
    /**
     * Numbered from 1. Page index equals orderId, and the spot's index in the trail's list is
     * orderId - 1.
     */
    private int orderId;
    private SpotDetailCreateView view;
    /**
     * Cached in onCreateView for the server callbacks and the lookups of the pager and tabs.
     */
    private FragmentActivity activity;
    /**
     * The last audio path that was uploaded, so saving again with the same recording does not send
     * it again.
     */
    private String uploadedAudio;

    /**
     * onCreateView reads these fields, so this must be called before the fragment's view is
     * created.
     */
    public void setUp(int trailId, Spot spot, int orderId) {
        this.trailId = trailId;
        this.spot = spot;
        this.orderId = orderId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        view = spot == null ? new SpotDetailCreateView(activity, orderId)
                : new SpotDetailCreateView(activity, spot, orderId, trailId);
        view.setProxyOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The blank page has no spot to delete or move, and a spot moves only past another spot.
        switch (v.getId()) {
            case R.id.saveSpotBtn:
                saveSpot();
                break;
            case R.id.delSpotBtn:
                // The page is removed only after the server confirms the delete; a failure is only
                // logged.
                if (spot != null)
                    ClientHelper.deleteSpot(spot.getSpotId(), new ClientHelper.FetchCallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            removePage();
                        }

                        @Override
                        public void onError(VolleyError error) {
                            Log.i("CrowdTrails", "deleteSpot: " + error.getMessage());
                        }
                    });
                break;
            case R.id.upBtn:
                // orderId > 1 keeps spot 1 from swapping with page 0, the trail page.
                if (spot != null && orderId > 1)
                    swapWith(orderId - 1);
                break;
            case R.id.downBtn:
                // With 3 spots, spot 3 cannot move down, because page 4 is the blank page.
                if (spot != null && orderId < getTrail().getSpots().size())
                    swapWith(orderId + 1);
                break;
        }
    }

    /**
     * Found by tag in the activity's framework fragment manager, while the pages themselves live
     * in the support manager (see setPages).
     */
    private CreationPagerFragment getPager() {
        return (CreationPagerFragment) activity.getFragmentManager().findFragmentByTag("CreationPagerFragment");
    }

    /**
     * Page 0 is the trail page. Its Trail owns the spots list that this class edits in place.
     */
    private Trail getTrail() {
        return ((TrailCreateFragment) getPager().createPageAdapter.getRegisteredFragment(0)).getTrail();
    }

    /**
     * The view is null until onCreateView has run, so only the number is stored then.
     */
    private void setOrderId(int id) {
        orderId = id;
        if (view != null)
            view.updateSpot(null, id);
    }

    private void saveSpot() {
        // A location picked on this page takes priority over the spot's saved one.
        LatLng location = view.getSpotLocation();
        // A saved spot keeps its place unless a new one is picked.
        if (location == null && spot != null)
            location = spot.getCoordinate();
        // An empty title, or no location on the blank page, stops here without contacting the
        // server.
        if (view.getTitle().equals("") || location == null) {
            Toast.makeText(activity, "Please enter a title and a location", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject params = JSONHelper.getSpotParams(view.getTitle(), view.getDescription(), location, orderId);
        ClientHelper.FetchCallback<JSONObject> callback = new ClientHelper.FetchCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                Spot saved = JSONHelper.parseSpotFromDictionary(result);
                List<Spot> spots = getTrail().getSpots();
                // This tests spot when the response arrives, so the first save of the blank page
                // takes the add branch and later saves take the update branch.
                if (spot == null) {
                    // The blank page becomes the last spot and a new blank page follows it.
                    spots.add(saved);
                    SpotCreateFragment blank = new SpotCreateFragment();
                    blank.setUp(trailId, null, orderId + 1);
                    MyPageAdapter adapter = getPager().createPageAdapter;
                    // The new blank page goes after the last page, so its number is one more than
                    // this spot's.
                    adapter.addPage(blank, adapter.getCount());
                    ((TabPageIndicator) activity.findViewById(R.id.titles)).notifyDataSetChanged();
                } else
                    spots.set(orderId - 1, saved);
                // spot has to be set before uploadMedia, because upload reads its server id. This
                // also makes the next save an update.
                spot = saved;
                view.setSpot(saved);
                uploadMedia();
            }

            @Override
            public void onError(VolleyError error) {
                Log.i("CrowdTrails", "saveSpot: " + error.getMessage());
            }
        };
        // The blank page creates the spot under the trail; a saved spot is updated by its own id.
        if (spot == null)
            ClientHelper.createSpot(trailId, params, callback);
        else
            ClientHelper.updateSpot(spot.getSpotId(), params, callback);
    }

    private void uploadMedia() {
        List<String> paths = view.getPhotoPathList();
        List<String> descs = view.getPhotoDescList();
        // descs is read with the same index as paths, so both lists must be the same length.
        for (int i = 0; i < paths.size(); i++)
            upload(paths.get(i), "image", descs.get(i));
        // Sent photos leave the lists, so a later save uploads only new ones.
        paths.clear();
        descs.clear();
        String audio = view.getAudioPath();
        // A null path or the path last sent is skipped; a new path is uploaded with the spot's
        // title and remembered.
        if (audio != null && !audio.equals(uploadedAudio)) {
            uploadedAudio = audio;
            upload(audio, "audio", view.getTitle());
        }
    }

    /**
     * Links the media to the current spot by "wayPointId". Results are only logged, and a failed
     * upload is not retried.
     */
    private void upload(String path, String mediaType, String title) {
        ClientHelper.uploadMedia(JSONHelper.getMediaUploadParams(path, mediaType, title, "wayPointId", spot.getSpotId()),
                new ClientHelper.FetchCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Log.i("CrowdTrails", "uploaded media " + result.optInt("mediaId"));
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Log.i("CrowdTrails", "uploadMedia: " + error.getMessage());
                    }
                });
    }

    /**
     * Sends a spot's new number; the server keeps a trail's spots sorted by it.
     */
    private static void saveOrder(Spot s, int id) {
        // Name, details and coordinate are sent again unchanged from s; only the number is new.
        ClientHelper.updateSpot(s.getSpotId(), JSONHelper.getSpotParams(s.getName(), s.getDetails(), s.getCoordinate(), id),
                new ClientHelper.FetchCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Log.i("CrowdTrails", "order saved");
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Log.i("CrowdTrails", "saveOrder: " + error.getMessage());
                    }
                });
    }

    /**
     * Index i in the returned list is page i: the trail page at 0, then the spot pages, with the
     * blank page last.
     */
    private List<Fragment> getPages() {
        MyPageAdapter adapter = getPager().createPageAdapter;
        List<Fragment> pages = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            pages.add(adapter.getRegisteredFragment(i));
        return pages;
    }

    /**
     * FragmentStatePagerAdapter keeps its pages and their saved states by position, so pages that
     * move or go are shown through a new adapter, and the tabs are rebuilt.
     */
    private void setPages(List<Fragment> pages, int current) {
        CreationPagerFragment pager = getPager();
        pager.createPageAdapter = new MyPageAdapter(activity.getSupportFragmentManager(), pager.createPager, pages);
        pager.createPager.setAdapter(pager.createPageAdapter);
        TabPageIndicator tabs = (TabPageIndicator) activity.findViewById(R.id.titles);
        tabs.notifyDataSetChanged();
        // This selects the page on the new pager and moves the tab highlight with it.
        tabs.setCurrentItem(current);
    }

    private void removePage() {
        // Example: spots A, B, C on pages 1 to 3, with the blank page at 4. Deleting B (orderId 2)
        // leaves spots A, C and pages trail, A, C, blank.
        List<Spot> spots = getTrail().getSpots();
        spots.remove(orderId - 1);
        List<Fragment> pages = getPages();
        // The page list has the trail page at 0, so the page index is orderId while the spot index
        // is orderId - 1.
        pages.remove(orderId);
        // The pages after it move up one number, on the server too.
        for (int i = orderId; i < pages.size(); i++) {
            ((SpotCreateFragment) pages.get(i)).setOrderId(i);
            // The blank page is last, at i = spots.size() + 1, so it is renumbered but never sent
            // to the server. In the example, C becomes 2 and is saved, and blank becomes 3.
            if (i <= spots.size())
                saveOrder(spots.get(i - 1), i);
        }
        // Shows the page before the removed one: the previous spot, or the trail page when spot 1
        // was deleted.
        setPages(pages, orderId - 1);
    }

    /**
     * Example: moving spot 3 up calls swapWith(2). After the swap the neighbour takes number 3,
     * this page takes 2, and both numbers are sent to the server.
     */
    private void swapWith(int other) {
        Collections.swap(getTrail().getSpots(), orderId - 1, other - 1);
        List<Fragment> pages = getPages();
        Collections.swap(pages, orderId, other);
        // After the swap, the page at this fragment's old index is the neighbour.
        SpotCreateFragment neighbour = (SpotCreateFragment) pages.get(orderId);
        neighbour.setOrderId(orderId);
        // The bounds in onClick keep other between 1 and spots.size(), so neighbour.spot is never
        // null.
        saveOrder(neighbour.spot, orderId);
        setOrderId(other);
        saveOrder(spot, other);
        // The view stays on this fragment, now at its new index.
        setPages(pages, other);
    }
}
