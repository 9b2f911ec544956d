/*
 * Wraps every server call of the app as a static method that builds a path from fixed segments,
 * the session token and ids, then queues a Volley JSON request on the shared queue from
 * ApplicationStatus. Requests run asynchronously; the answer or the error reaches the caller's
 * FetchCallback, and callers that need an order, such as upload then save, start the next call
 * from onSuccess. Object calls may carry a JSON body, while array calls are always bodyless GETs.
 */
package sg.edu.nus.cutecenter.crowdtrails.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.edu.nus.cutecenter.crowdtrails.ApplicationStatus;
import sg.edu.nus.cutecenter.crowdtrails.models.Trail;

/**
 * The server calls of the app. Each one queues a Volley request on ApplicationStatus.url plus its
 * path and hands the answer (or the error) to the callback.
 */
public class ClientHelper {

    /**
     * Volley invokes exactly one of the two for each request.
     */
    public interface FetchCallback<T> {
        void onSuccess(T result);

        void onError(VolleyError error);
    }

    /**
     * Looks the singleton up on each call instead of keeping it in a field.
     */
    private static ApplicationStatus app() {
        return ApplicationStatus.getInstance(ApplicationStatus.getAppContext());
    }

    /**
     * Read at call time, so a token stored after login is used by every later call.
     */
    private static String token() {
        return app().getToken();
    }

    /**
     * A null params sends the request without a body, as the GET and delete calls do.
     */
    private static void objectRequest(int method, String path, JSONObject params, final FetchCallback<JSONObject> callback) {
        JsonObjectRequest request = new JsonObjectRequest(method, ApplicationStatus.url + path, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error);
                    }
                });
        app().getRequestQueue().add(request);
    }

    private static void arrayRequest(String path, final FetchCallback<JSONArray> callback) {
        // The cast picks the JSONArray-body constructor overload; the body itself is null.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, ApplicationStatus.url + path, (JSONArray) null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error);
                    }
                });
        app().getRequestQueue().add(request);
    }

    public static void getProfileDetails(FetchCallback<JSONObject> callback) {
        // The user is named only by the token in the path.
        objectRequest(Request.Method.GET, "user/findUserDetails/" + token(), null, callback);
    }

    public static void registration(String password, String email, String fullName, FetchCallback<JSONObject> callback) {
        JSONObject params = new JSONObject();
        // A failed put is only printed, and the request still goes with the keys set so far.
        try {
            params.put("usName", email);
            params.put("password", password);
            params.put("usFname", fullName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        objectRequest(Request.Method.POST, "user/register", params, callback);
    }

    /**
     * Answers {token, user}.
     */
    public static void login(String email, String password, FetchCallback<JSONObject> callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("usName", email);
            params.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        objectRequest(Request.Method.POST, "user/login", params, callback);
    }

    /**
     * Every trail the user sees, nearest to the point first.
     */
    public static void getAllTrails(LatLng latLng, FetchCallback<JSONArray> callback) {
        // Coordinates are appended in Double's text form, so latitude 1.3 and longitude 103.8 give
        // .../1.3/103.8; magnitudes below 0.001 would appear in exponent form such as 1.0E-4.
        arrayRequest("trail/findAllTrails/" + token() + "/" + latLng.latitude + "/" + latLng.longitude, callback);
    }

    /**
     * The trails with a spot near the point.
     */
    public static void redoSearch(LatLng latLng, FetchCallback<JSONArray> callback) {
        arrayRequest("trail/findTrailsNearby/" + token() + "/" + latLng.latitude + "/" + latLng.longitude, callback);
    }

    public static void getRoutes(int trailId, FetchCallback<JSONArray> callback) {
        arrayRequest("trail/findRoutes/" + trailId, callback);
    }

    public static void findLikesForTrail(Trail trail, FetchCallback<JSONObject> callback) {
        objectRequest(Request.Method.GET, "trail/findLikesForTrail/" + token() + "/" + trail.getTrailId(), null, callback);
    }

    /**
     * Sends the opposite of the trail's liked flag; the caller records the new flag on success.
     */
    public static void setLikeTrail(Trail trail, FetchCallback<JSONObject> callback) {
        // The flag goes as text: a trail not yet liked sends .../true.
        objectRequest(Request.Method.POST, "trail/setLikeTrail/" + token() + "/" + trail.getTrailId() + "/" + !trail.isLiked(),
                null, callback);
    }

    public static void getTrailComments(int trailId, FetchCallback<JSONArray> callback) {
        arrayRequest("comment/findCommentsForTrail/" + trailId, callback);
    }

    public static void getSpotComments(int trailId, int spotId, FetchCallback<JSONArray> callback) {
        // Spot comments need the trail id as well as the spot id.
        arrayRequest("comment/findCommentsForWP/" + trailId + "/" + spotId, callback);
    }

    public static void loadMediaForSpots(int trailId, int spotId, FetchCallback<JSONArray> callback) {
        arrayRequest("wayPoint/findMediasForWP/" + trailId + "/" + spotId, callback);
    }

    public static void createTrail(JSONObject params, FetchCallback<JSONObject> callback) {
        objectRequest(Request.Method.POST, "trail/create/" + token(), params, callback);
    }

    public static void updateTrail(int trailId, JSONObject params, FetchCallback<JSONObject> callback) {
        // The trail to change is named by the id in the path, not by the body.
        objectRequest(Request.Method.POST, "trail/update/" + token() + "/" + trailId, params, callback);
    }

    public static void deleteTrail(int trailId, FetchCallback<JSONObject> callback) {
        // Deletion is a POST with no body, not an HTTP DELETE.
        objectRequest(Request.Method.POST, "trail/delete/" + token() + "/" + trailId, null, callback);
    }

    public static void createSpot(int trailId, JSONObject params, FetchCallback<JSONObject> callback) {
        objectRequest(Request.Method.POST, "wayPoint/create/" + token() + "/" + trailId, params, callback);
    }

    public static void updateSpot(int spotId, JSONObject params, FetchCallback<JSONObject> callback) {
        objectRequest(Request.Method.POST, "wayPoint/update/" + token() + "/" + spotId, params, callback);
    }

    public static void deleteSpot(int spotId, FetchCallback<JSONObject> callback) {
        objectRequest(Request.Method.POST, "wayPoint/delete/" + token() + "/" + spotId, null, callback);
    }

    /**
     * Answers the stored Media.
     */
    public static void uploadMedia(JSONObject params, FetchCallback<JSONObject> callback) {
        // Unlike the other calls, no id follows the token here; the owner is named in the body, as
        // getMediaUploadParams builds it.
        objectRequest(Request.Method.POST, "media/upload/" + token() + "/", params, callback);
    }
}
