/*
 * Contract the host implements so that fragments can redraw the map with trails, zoom to them,
 * highlight one by position, reset the view, or centre the map on a spot.
 */
package sg.edu.nus.cutecenter.crowdtrails;

import java.util.ArrayList;

import sg.edu.nus.cutecenter.crowdtrails.models.Spot;
import sg.edu.nus.cutecenter.crowdtrails.models.Trail;

/**
 * Map actions the list and detail fragments ask of the host activity.
 */
public interface GMapListener {
    public void updateMapWithTrails(ArrayList<Trail> trails);

    public void zoomInTrails(ArrayList<Trail> trails);

    public void highlightTrailInMap(int position, Boolean fromMap);

    public void setMapToDefault();

    public void moveMapToSpot(Spot spot);
}
