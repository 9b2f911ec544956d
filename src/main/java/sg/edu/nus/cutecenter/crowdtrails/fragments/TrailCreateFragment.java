/*
 * Edits one trail's details in a TrailDetailCreateView and keeps the server copy in step through a
 * chain of asynchronous calls that share the trail and the two uploaded-path fields. An existing
 * trail uploads a changed cover, updates with its media id, then uploads a changed audio. A new
 * trail is created first and gets its blank spot page, then uploads the cover (which runs a
 * second, update save) and finally the audio. onCreateView must run before any click, since it
 * sets view and activity.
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

import org.json.JSONObject;

import sg.edu.nus.cutecenter.crowdtrails.Activity.MainActivity;
import sg.edu.nus.cutecenter.crowdtrails.CustomView.TrailDetailCreateView;
import sg.edu.nus.cutecenter.crowdtrails.PageIndicator.TabPageIndicator;
import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.models.Trail;
import sg.edu.nus.cutecenter.crowdtrails.utils.ClientHelper;
import sg.edu.nus.cutecenter.crowdtrails.utils.JSONHelper;

/**
 * First page of CreationPagerFragment: the trail's own details, saved to or deleted from the server.
 */
public class TrailCreateFragment extends Fragment implements View.OnClickListener {

    /**
     * Null until the first save succeeds; each save then replaces it with the trail parsed from
     * the server answer, so later callbacks read the new id.
     */
    private Trail trail;
    private TrailDetailCreateView view;
    /**
     * Kept from onCreateView for the callbacks, which reach MainActivity, the pager fragment and
     * the tab indicator through it.
     */
    private FragmentActivity activity;
    // Paths already uploaded, so a second save does not upload the same file again.
    private String uploadedCover, uploadedAudio;

    /**
     * A null trail means a new one, which has no server id until it is saved.
     */
    public void setTrail(Trail t) {
        trail = t;
    }

    /**
     * The trail the pages edit; SpotCreateFragment keeps its spot list in page order.
     */
    Trail getTrail() {
        return trail;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        view = new TrailDetailCreateView(activity);
        if (trail != null)
            view.update(trail);
        else
            view.reset();
        view.setProxyOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saveTrailBtn:
                // Only an exactly empty title is refused, before any request is sent; a title of
                // spaces passes.
                if (view.getTitle().equals("")) {
                    Toast.makeText(activity, "Please enter a title", Toast.LENGTH_SHORT).show();
                    break;
                }
                // A saved trail uploads a new cover first and sends its id with the update. A new
                // trail has no id to upload under yet, so its cover follows the creation.
                if (trail != null && hasNew(view.getCoverPhotoPath(), uploadedCover))
                    uploadCover();
                else
                    saveTrail(-1);
                break;
            case R.id.delTrailBtn:
                // An unsaved trail has nothing on the server, so only the activity is told to drop
                // it.
                if (trail == null) {
                    ((MainActivity) activity).delTrail();
                    break;
                }
                ClientHelper.deleteTrail(trail.getTrailId(), new ClientHelper.FetchCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        ((MainActivity) activity).delTrail();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // On failure only a log line is written; the trail and its pages stay as
                        // they are.
                        Log.i("CrowdTrails", "deleteTrail: " + error.getMessage());
                    }
                });
                break;
        }
    }

    /**
     * True when a file is chosen and it is not the one last uploaded; with nothing uploaded yet
     * any non-null path counts, and after an upload the same path gives false until another file
     * is chosen.
     */
    private static boolean hasNew(String path, String uploaded) {
        return path != null && !path.equals(uploaded);
    }

    private void saveTrail(final int imageMediaId) {
        // The categories come from the trail until the dialog is opened, and a new trail has none.
        String categories = trail == null && !view.isSelectCategories() ? "" : view.getCategories();
        JSONObject params = JSONHelper.getTrailParams(view.getTitle(), view.getDescription(), categories,
                view.isPrivate(), String.valueOf(view.getRouteType()), imageMediaId);
        ClientHelper.FetchCallback<JSONObject> callback = new ClientHelper.FetchCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // Read before trail is overwritten on the next line; after that trail is no longer
                // null.
                boolean created = trail == null;
                // The index argument becomes the colour id: a new trail takes 0, an updated one
                // keeps its colour.
                trail = JSONHelper.parseTrailFromDictionary(result, created ? 0 : trail.getColor());
                view.update(trail);
                // The pager must be present under this tag in the activity's fragment manager.
                CreationPagerFragment pager = (CreationPagerFragment) activity.getFragmentManager()
                        .findFragmentByTag("CreationPagerFragment");
                pager.setTrail(trail);
                if (created) {
                    // The saved trail gets its blank "+ Spot" page.
                    SpotCreateFragment blank = new SpotCreateFragment();
                    blank.setUp(trail.getTrailId(), null, 1);
                    // Inserted at position 1, right after this details page, and the tab strip is
                    // then refreshed to show it.
                    pager.createPageAdapter.addPage(blank, 1);
                    ((TabPageIndicator) activity.findViewById(R.id.titles)).notifyDataSetChanged();
                }
                // The cover upload ends by calling saveTrail again, which now takes the update
                // path with created false and so reaches uploadAudio; audio is therefore the last
                // step either way.
                if (created && hasNew(view.getCoverPhotoPath(), uploadedCover))
                    uploadCover();
                else
                    uploadAudio();
            }

            @Override
            public void onError(VolleyError error) {
                // A failed save stops the chain here, so neither cover nor audio is sent.
                Log.i("CrowdTrails", "saveTrail: " + error.getMessage());
            }
        };
        if (trail == null)
            ClientHelper.createTrail(params, callback);
        else
            ClientHelper.updateTrail(trail.getTrailId(), params, callback);
    }

    private void uploadCover() {
        // Captured once so the path recorded on success is the file actually sent, even if the
        // form changes meanwhile.
        final String path = view.getCoverPhotoPath();
        ClientHelper.uploadMedia(JSONHelper.getMediaUploadParams(path, "image", view.getTitle(), "trailId", trail.getTrailId()),
                new ClientHelper.FetchCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        uploadedCover = path;
                        // A missing mediaId gives -1, and the update then goes without a cover id.
                        saveTrail(result.optInt("mediaId", -1));
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Log.i("CrowdTrails", "uploadCover: " + error.getMessage());
                    }
                });
    }

    private void uploadAudio() {
        final String path = view.getAudioPath();
        // No audio chosen, or the same file as last time: the chain ends here.
        if (!hasNew(path, uploadedAudio))
            return;
        ClientHelper.uploadMedia(JSONHelper.getMediaUploadParams(path, "audio", view.getTitle(), "trailId", trail.getTrailId()),
                new ClientHelper.FetchCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // Only success records the path, so after a failure the next save tries
                        // the upload again.
                        uploadedAudio = path;
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Log.i("CrowdTrails", "uploadAudio: " + error.getMessage());
                    }
                });
    }
}
