/*
 * Builds the JSON bodies sent by ClientHelper and turns its answers into Trail, Spot, Media, User
 * and Comment objects. If a put or file read fails, a builder prints the error and returns the
 * object with whatever keys were set. Parsers read required keys with the throwing getters, so one
 * missing or mistyped field makes that entry null or drops it from a list.
 */
package sg.edu.nus.cutecenter.crowdtrails.utils;

import android.util.Base64;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import sg.edu.nus.cutecenter.crowdtrails.models.Comment;
import sg.edu.nus.cutecenter.crowdtrails.models.Media;
import sg.edu.nus.cutecenter.crowdtrails.models.Spot;
import sg.edu.nus.cutecenter.crowdtrails.models.Trail;
import sg.edu.nus.cutecenter.crowdtrails.models.User;

/**
 * Builds the request bodies of the server calls and parses their answers (see the server contract).
 */
public class JSONHelper {

    public static JSONObject getSearchTrailParams(String name, int distance, double longitude, double latitude, String categories) {
        JSONObject params = new JSONObject();
        try {
            params.put("trailName", name);
            params.put("distance", distance);
            params.put("longitude", longitude);
            params.put("latitude", latitude);
            params.put("categories", categories);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    public static JSONObject getTrailParams(String name, String description, String categories, boolean privateTrail,
                                            String showRoute, int imageMediaId) {
        JSONObject params = new JSONObject();
        try {
            params.put("trailName", name);
            params.put("description", description);
            params.put("categories", categories);
            // privateTrail goes as a JSON boolean while showRoute goes as the text the caller
            // passes.
            params.put("privateTrail", privateTrail);
            params.put("showRoute", showRoute);
            // -1: no cover photo
            if (imageMediaId != -1) {
                params.put("imageMediaId", imageMediaId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    public static JSONObject getSpotParams(String name, String description, LatLng location, int orderId) {
        JSONObject params = new JSONObject();
        try {
            params.put("wayPointName", name);
            params.put("description", description);
            params.put("latitude", location.latitude);
            params.put("longitude", location.longitude);
            params.put("orderId", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * The file at the path goes base64-encoded as "data"; ownerKey is "usId", "trailId" or
     * "wayPointId".
     */
    public static JSONObject getMediaUploadParams(String path, String mediaType, String title, String ownerKey, int ownerId) {
        JSONObject params = new JSONObject();
        try {
            File file = new File(path);
            // The whole file is read into one array and the base64 text adds about a third more,
            // so a large file costs that much memory in the body.
            byte[] data = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            // readFully throws if the file turns out shorter than its length; then none of the
            // keys below are set and an empty object is returned.
            in.readFully(data);
            in.close();
            params.put("mediaType", mediaType);
            // NO_WRAP keeps the base64 text free of line breaks.
            params.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
            params.put("title", title);
            params.put(ownerKey, ownerId);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    public static JSONObject getPhotoUploadParams(String path, int userId) {
        return getMediaUploadParams(path, "image", "", "usId", userId);
    }

    public static JSONObject getTrailCommentMediaParams(String path, int trailId) {
        return getMediaUploadParams(path, "image", "", "trailId", trailId);
    }

    /**
     * mediaId -1: a comment without a photo.
     */
    public static JSONObject getCommentTrailParams(String comment, int trailId, int mediaId) {
        JSONObject params = new JSONObject();
        try {
            params.put("comment", comment);
            params.put("trailId", trailId);
            // wayPointId is always 0 here, and mediaId is sent as given, -1 included, unlike
            // getTrailParams, which leaves -1 out.
            params.put("wayPointId", 0);
            params.put("mediaId", mediaId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    public static JSONObject getShareUserParams(User user, Trail trail) {
        JSONObject params = new JSONObject();
        try {
            params.put("usId", user.getUsId());
            params.put("trailId", trail.getTrailId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * The readable trails of the array, in order; the position is each trail's colour id.
     */
    public static ArrayList<Trail> getAllTrails(JSONArray response) {
        ArrayList<Trail> trails = new ArrayList<Trail>();
        for (int i = 0; i < response.length(); i++) {
            try {
                // Positions count unreadable entries too, so if entry 2 fails the list holds
                // colour ids 0, 1 and 3.
                Trail trail = parseTrailFromDictionary(response.getJSONObject(i), i);
                if (trail != null) {
                    trails.add(trail);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return trails;
    }

    public static ArrayList<Trail> parseTrailFromResponse(JSONArray response) {
        // Same result as getAllTrails, including the colour ids taken from positions.
        return getAllTrails(response);
    }

    /**
     * Null for an entry it cannot read. A null or missing imageUrl is kept as the text "null".
     */
    public static Trail parseTrailFromDictionary(JSONObject dictionary, int index) {
        try {
            // getString also accepts numbers and returns their text, so numberComments and
            // numberLikes arrive as strings either way; a missing required key or creator object
            // throws and yields null.
            Trail trail = new Trail(dictionary.getInt("trailId"), dictionary.getString("trailName"),
                    dictionary.getString("categories"), dictionary.getString("description"), null,
                    String.valueOf(dictionary.opt("imageUrl")), dictionary.getBoolean("privateTrail"),
                    dictionary.getString("showRoute"), index, dictionary.getString("numberComments"),
                    dictionary.getString("numberLikes"), parseUser(dictionary.getJSONObject("creator")),
                    dictionary.getBoolean("likedForTrail"));
            JSONArray wayPoints = dictionary.getJSONArray("wayPoints");
            // Spots are added in array order, and a single unreadable way point makes the whole
            // trail null.
            for (int i = 0; i < wayPoints.length(); i++) {
                trail.getSpots().add(parseSpot(wayPoints.getJSONObject(i)));
            }
            return trail;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Spot parseSpot(JSONObject dictionary) throws JSONException {
        // likedForWP is required; without it the spot fails.
        return new Spot(dictionary.getString("wayPointName"),
                new LatLng(dictionary.getDouble("latitude"), dictionary.getDouble("longitude")),
                dictionary.getString("description"), dictionary.getInt("wayPointId"), dictionary.getBoolean("likedForWP"));
    }

    /**
     * Null when the entry cannot be read.
     */
    public static Spot parseSpotFromDictionary(JSONObject dictionary) {
        try {
            return parseSpot(dictionary);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Media parseMedia(JSONObject dictionary) throws JSONException {
        return new Media(dictionary.getString("mediaType"), dictionary.getString("url"), dictionary.getInt("mediaId"),
                dictionary.getString("title"));
    }

    /**
     * Null when the entry cannot be read.
     */
    public static Media parseMediaFromDictionary(JSONObject dictionary) {
        try {
            return parseMedia(dictionary);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static User parseUser(JSONObject dictionary) throws JSONException {
        // isActive, usId, usName and usFname are required; usLname, like profilePictureUrl,
        // becomes the text null when absent or JSON null.
        return new User(dictionary.getBoolean("isActive"), dictionary.getInt("usId"),
                String.valueOf(dictionary.opt("profilePictureUrl")), dictionary.getString("usName"),
                dictionary.getString("usFname"), String.valueOf(dictionary.opt("usLname")));
    }

    /**
     * The readable users of the array. A null or missing profilePictureUrl is kept as the text "null".
     */
    public static ArrayList<User> parseUserArrayFromResponse(JSONArray response) {
        ArrayList<User> users = new ArrayList<User>();
        for (int i = 0; i < response.length(); i++) {
            try {
                // An unreadable user is skipped, so the list can be shorter than the array but
                // holds no null entries.
                users.add(parseUser(response.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return users;
    }

    /**
     * A Comment as the comment lists show it; null when the answer cannot be read.
     */
    public static Comment getCommentFromResponse(JSONObject response) {
        try {
            Comment comment = new Comment(response.getString("usFname"), response.getString("comment"),
                    response.getString("createdFormatted"), response.optString("trailName"), response.getString("profilePictureUrl"));
            // get throws when mediaList is missing, which fails the whole comment; a JSON null
            // leaves the comment without media.
            if (response.get("mediaList") != JSONObject.NULL) {
                JSONArray mediaList = response.getJSONArray("mediaList");
                ArrayList<Media> media = new ArrayList<Media>(mediaList.length());
                for (int i = 0; i < mediaList.length(); i++) {
                    // One unreadable media entry makes the whole comment null.
                    media.add(parseMedia(mediaList.getJSONObject(i)));
                }
                comment.setMedia(media);
            }
            return comment;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
