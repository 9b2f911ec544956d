/*
 * Adapts the comment popup to one spot. Both hooks the base class calls add this spot's id under
 * "wayPointId", while the trail id goes to the base constructor.
 */
package sg.edu.nus.cutecenter.crowdtrails.PopUpWindow;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import sg.edu.nus.cutecenter.crowdtrails.utils.JSONHelper;

/**
 * The comment popup of a spot: comments and their photos go to the spot.
 */
public class SpotCommentPopUpWindow extends CommentPopUpWindow {

    private final int spotId;

    public SpotCommentPopUpWindow(Context context, int trailId, int spotId) {
        super(context, trailId);
        this.spotId = spotId;
    }

    @Override
    protected JSONObject getPhotoParams(String path) {
        // The photo is uploaded as an "image" with an empty title and linked to this spot through
        // "wayPointId".
        return JSONHelper.getMediaUploadParams(path, "image", "", "wayPointId", spotId);
    }

    @Override
    protected JSONObject getCommentParams(String comment, int photoId) {
        // Starts from the base class's params so their fields stay, then adds the spot id. If that
        // put fails, the stack trace is printed and the params go out without the spot id.
        JSONObject params = super.getCommentParams(comment, photoId);
        try {
            params.put("wayPointId", spotId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }
}
