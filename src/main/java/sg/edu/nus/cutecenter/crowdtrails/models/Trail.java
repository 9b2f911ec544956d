/*
 * Model of one trail: fixed descriptive data from the constructor, an ordered list of Spot
 * objects, and Google Maps drawing state (a Polyline, a colour and a list of Markers) that map
 * code attaches later through the setters. Three constructors fill progressively more fields.
 * Every one creates empty spot and marker lists, sets userJoined to false and polyline to null, so
 * those are never unset. Spots are only added through addNewSpotWithName or by changing the list
 * that getSpots returns.
 */
package sg.edu.nus.cutecenter.crowdtrails.models;

import android.media.Image;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;

public class Trail {
    /**
     * Returns the boxed field; every constructor sets it to false, so it is not null unless set
     * otherwise.
     */
    public Boolean getUserJoined() {
        return userJoined;
    }

    /**
     * The primitive argument is autoboxed into the Boolean field.
     */
    public void setUserJoined(boolean userJoined) {
        this.userJoined = userJoined;
    }

    private final int trailId;
    private final String name;
    private String categories;
    private final String details;
    private final Image image;
    private final String imageURL;
    private final Boolean privateTrail;
    private final String showRoute;
    private final ArrayList<Spot> spots;

    /**
     * Builds the Spot with its liked flag and appends it, so spots keep the order in which this is
     * called; duplicate spotIds are not checked.
     */
    public void addNewSpotWithName(String name, LatLng coordinate, String details, int spotId, boolean isLiked) {
        Spot spot = new Spot(name, coordinate, details, spotId, isLiked);
        spots.add(spot);
    }

    /**
     * Null until setPolyline is called; the constructors set it explicitly.
     */
    private Polyline polyline;
    private int color;
    private ArrayList<Marker> markers;

    private Boolean userJoined;
    private String numberComments;
    private String numberLikes;

    /**
     * Only the thirteen-argument constructor sets creator and liked; otherwise they are null and
     * false.
     */
    private User creator;
    private boolean liked;

    /**
     * colorId is stored as the colour that getColor returns. numberComments and numberLikes are
     * kept as strings exactly as passed, without being parsed.
     */
    public Trail(int trailId, String name, String categories, String details, Image image, String imageURL,
                 Boolean privateTrail, String showRoute, int colorId, String numberComments, String numberLikes) {
        this.trailId = trailId;
        this.name = name;
        this.categories = categories;
        this.details = details;
        this.image = image;
        this.imageURL = imageURL;
        this.privateTrail = privateTrail;
        this.showRoute = showRoute;
        this.color = colorId;
        this.numberComments = numberComments;
        this.numberLikes = numberLikes;

        this.spots = new ArrayList<Spot>();
        markers = new ArrayList<Marker>();
        this.userJoined = false;
        this.polyline = null;
    }

    /**
     * Same as the constructor above, plus the creator and whether the current user has liked the
     * trail.
     */
    public Trail(int trailId, String name, String categories, String details, Image image, String imageURL,
                 Boolean privateTrail, String showRoute, int colorId, String numberComments, String numberLikes, User creator, boolean liked) {
        this.trailId = trailId;
        this.name = name;
        this.categories = categories;
        this.details = details;
        this.image = image;
        this.imageURL = imageURL;
        this.privateTrail = privateTrail;
        this.showRoute = showRoute;
        this.color = colorId;
        this.numberComments = numberComments;
        this.numberLikes = numberLikes;

        this.spots = new ArrayList<Spot>();
        markers = new ArrayList<Marker>();
        this.userJoined = false;
        this.polyline = null;

        this.creator = creator;
        this.liked = liked;
    }

    /**
     * Leaves color at 0 and numberComments, numberLikes and creator at null, so code calling
     * getCreator or getNumberLikes on such a trail must handle null.
     */
    public Trail(int trailId, String name, String categories, String details, Image image, String imageURL,
                 Boolean privateTrail, String showRoute) {
        this.trailId = trailId;
        this.name = name;
        this.categories = categories;
        this.details = details;
        this.image = image;
        this.imageURL = imageURL;
        this.privateTrail = privateTrail;
        this.showRoute = showRoute;
        this.spots = new ArrayList<Spot>();
        markers = new ArrayList<Marker>();
        this.userJoined = false;
        this.polyline = null;
    }

    public User getCreator(){
        return creator;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    /**
     * Returns the internal list itself, so adding to it changes this trail's spots.
     */
    public ArrayList<Spot> getSpots(){
        return spots;
    }
    public String getName(){
        return name;
    }
    public String getCategories(){
        return categories;
    }
    public String getDetails(){
        return details;
    }
    public int getColor() { return color; }
    public void setColor(int colorId) { this.color = colorId; }
    public Image getImage() {
        return image;
    }
    public String getImageURL() {
        return imageURL;
    }
    public Boolean getPrivateTrail() {
        return privateTrail;
    }
    public String getShowRoute() {
        return showRoute;
    }
    public int getTrailId(){
        return trailId;
    }
    public String getNumberComments(){ return numberComments; }
    public String getNumberLikes() { return numberLikes; }
    public void setNumberLikes(String numberLikes) {this.numberLikes = numberLikes;}
    public Polyline getPolyline() { return polyline; }
    public void setPolyline(Polyline polyline) { this.polyline = polyline; }
    /**
     * Returns the live list; setMarkers replaces it, and a null passed there makes this return
     * null.
     */
    public ArrayList<Marker> getMarkers(){ return markers; }
    public void setMarkers(ArrayList<Marker> markers) { this.markers = markers; }

    /**
     * Treats a null, empty or literal "null" URL as no image, so "null" gives false and "a.jpg"
     * gives true. The string check covers text values that come in as "null".
     */
    public boolean hasImage(){
        return imageURL != null && !imageURL.equals("") && !imageURL.equals("null");
    }
}
