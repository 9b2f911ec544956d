/*
 * Mutable model of one point of interest on a trail: its name, map coordinate, free-text details,
 * numeric id, media list and two per-user flags, visited and liked. Both constructors create an
 * empty media list, so getMedia never returns null unless setMedia is given null. Both flags start
 * false unless the five-argument constructor passes a liked value.
 */
package sg.edu.nus.cutecenter.crowdtrails.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Spot {

    /**
     * Never set by a constructor; it stays false until setVisited is called.
     */
    private boolean visited;
    private String name;
    private LatLng coordinate;
    private String details;

    private int spotId;

    private ArrayList<Media> media;

    private boolean spotLiked;

    /**
     * spotLiked keeps its default false here; use the other constructor to carry the liked state.
     */
    public Spot(String name, LatLng coordinate, String details, int spotId) {
        this.name = name;
        this.coordinate = coordinate;
        this.details = details;
        this.spotId = spotId;

        this.media = new ArrayList<Media>();
    }

    public Spot(String name, LatLng coordinate, String details, int spotId, boolean isLiked) {
        this.name = name;
        this.coordinate = coordinate;
        this.details = details;
        this.spotId = spotId;

        this.media = new ArrayList<Media>();
        this.spotLiked = isLiked;
    }

    public boolean isSpotLiked(){
        return spotLiked;
    }

    public void setSpotLiked(boolean isLiked) {
        this.spotLiked = isLiked;
    }

    public boolean isVisited() {
        return visited;
    }

    public void setVisited(boolean visit) {
        visited = visit;
    }

    public LatLng getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(LatLng coordinate) {
        this.coordinate = coordinate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public ArrayList<Media> getMedia() {
        return media;
    }

    /**
     * Replaces the list created in the constructor with the caller's reference rather than copying
     * its items.
     */
    public void setMedia(ArrayList<Media> media) {
        this.media = media;
    }

    public int getSpotId() {
        return spotId;
    }

    public void setSpotId(int spotId) {
        this.spotId = spotId;
    }

}
