/*
 * Contract the host implements to react when a marker is picked (with its trail and the trail and
 * spot positions), when a trail is chosen by position, or when the map is tapped.
 */
package sg.edu.nus.cutecenter.crowdtrails;

import com.google.android.gms.maps.model.Marker;

import sg.edu.nus.cutecenter.crowdtrails.models.Trail;

/**
 * Map events the map fragment reports to the host activity, which passes them on to the list.
 */
public interface TrailListListener {
    public void selectMarkerInList(Marker marker, Trail selectedTrail, int trailPos, int spotPos);

    public void selectTrailInPosition(int position);

    public void onMapClick();
}
