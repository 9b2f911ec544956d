/*
 * Shows a list of trails on a Google map and relays taps on it to the hosting activity through
 * TrailListListener. setTrails clears the map and calls appendTrail for each trail, which adds a
 * circle marker per spot, records each marker's trail in markerTrailHashMap and draws a route
 * polyline. The route comes from either stored points or two network answers, the route service
 * via ClientHelper and the Directions web service. The trails list, the markers held inside each
 * Trail and markerTrailHashMap are shared by the highlighting, zooming and tap handlers, so
 * setTrails must run before any of them. A LocationClient is connected in onStart and disconnected
 * in onStop, and its first location fix centres the camera once.
 */
package sg.edu.nus.cutecenter.crowdtrails.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.edu.nus.cutecenter.crowdtrails.ApplicationStatus;
import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.TrailListListener;
import sg.edu.nus.cutecenter.crowdtrails.models.Spot;
import sg.edu.nus.cutecenter.crowdtrails.models.Trail;
import sg.edu.nus.cutecenter.crowdtrails.utils.ClientHelper;
import sg.edu.nus.cutecenter.crowdtrails.utils.PolylineUtils;

/**
 * The fragment is its own listener for the location client's connection events, for location fixes
 * and for marker and map taps.
 */
public class GMapFragment extends MapFragment implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener{
    /**
     * Used for both default and highlighted lines, so a highlighted trail differs only in colour
     * and z-index.
     */
    private static final float POLYLINE_WIDTH = 10;
    private GoogleMap map;
    /**
     * Positions in this list are the trail positions exchanged with the listener in
     * highlightTrailInMap, onMarkerClick and onMapClick.
     */
    private ArrayList<Trail> trails;
    private TrailListListener trailListListener;
    /**
     * Set from each location fix in onLocationChanged.
     */
    private LatLng currentLocation;
    private LocationClient mLocationClient;
    /**
     * Filled in appendTrail so onMarkerClick can get from a tapped marker back to its trail.
     */
    private HashMap<Marker, Trail> markerTrailHashMap;
    /**
     * True until the first location fix, so the camera jumps to the user only once.
     */
    private boolean start = true;
    /**
     * Bottom padding last applied, compared in setPadding to skip repeated work.
     */
    private int padding = 0;
    /**
     * Kept so getMapHeight can read the laid-out height.
     */
    private View rootView;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        markerTrailHashMap = new HashMap<>();

        // If getActivity() returns null, the LocationClient constructor call throws, and null is
        // returned before any map listener is set.
        try {
            assert getActivity()!=null;
            assert getActivity().getApplicationContext()!=null;
            mLocationClient = new LocationClient(getActivity().getApplicationContext(), this, this);
            map = getMap();
        } catch (NullPointerException e){
            return null;
        }
        // The blue location dot stays on while the built-in button and zoom controls are hidden;
        // navigateCurrentLoc recentres on demand.
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.setOnMapClickListener(this);
        map.setOnMarkerClickListener(this);
        return rootView;
    }

    public void navigateCurrentLoc() {
        // Reads the fix from the map's my-location layer, which onCreateView enables; newLatLng
        // changes only the target, so the zoom level is kept.
        LatLng latLng = new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude());
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
        map.animateCamera(cameraUpdate);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a message naming the activity, so later listener calls can
            // cast nothing.
            trailListListener = (TrailListListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement TrailListListener");
        }
    }

    public LatLng getCentralPosition() {
        // The point at the centre of the camera view.
        return map.getCameraPosition().target;
    }

    public void clearMap(){
        // Removes every marker and polyline from the map, but each Trail still holds its Marker
        // and Polyline objects.
        map.clear();
    }

    private void changeCamera(LatLng location) {
        // Zoom level 11 is used for the first location fix.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 11));
    }

    public void setTrails(ArrayList<Trail> trails){
        Log.i("debug", "setTrails");
        map.clear();
        // Must be assigned before the loop, because appendTrail reads the trail from this field by
        // index.
        this.trails = trails;
        for(int i = 0; i < trails.size(); i++) {
            appendTrail(i);
        }
    }

    /**
     * Fits the camera to the markers of the given trails only; their polylines are not included.
     */
    public void zoomInTrails(ArrayList<Trail> trails){
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int count = 0;
        for(Trail t: trails){
            ArrayList<Marker> markers = t.getMarkers();
            for(Marker m: markers){
                builder.include(m.getPosition());
                count++;
            }
        }
        // LatLngBounds.Builder.build throws IllegalStateException when no point was included, so
        // an empty set of markers leaves the camera alone.
        if(count > 0) {
            LatLngBounds bounds = builder.build();
            int padding = 150; // offset from edges of the map in pixels
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            map.animateCamera(cu);
        }
    }

    /**
     * Removes the polylines and markers of every other trail from the map, comparing by identity,
     * and fits the camera to this trail's markers and polyline points. The removed shapes come
     * back only when setTrails redraws; setTrailsToDefault only restyles them.
     */
    public void zoomInTrail(Trail trail){

        int count = 0;
        for (Trail tr: trails) {
            Polyline polyline = tr.getPolyline();
            ArrayList<Marker> markers =  tr.getMarkers();
            if (polyline != null && tr != trail) {
                polyline.remove();
            }
            if (markers != null && tr != trail) {
                for (Marker marker : markers) {
                    marker.remove();
                }
            }
        }
        // The other trails' markers are gone from the map but remain in their lists.
        ArrayList<Marker> markers =  trail.getMarkers();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for(Marker marker: markers){
            builder.include(marker.getPosition());
            count++;
        }
        Polyline polyline = trail.getPolyline();
        if(polyline!=null)
        {
            for(LatLng point: polyline.getPoints()){
                builder.include(point);
                count++;
            }
        }

        // Same guard as in zoomInTrails: a trail with no markers and no polyline leaves the camera
        // unchanged.
        if(count > 0) {
            LatLngBounds bounds = builder.build();
            int padding = 150; // offset from edges of the map in pixels
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            map.animateCamera(cu);
        }
    }

    public void highlightPolyLine(Trail trail){
        Polyline polyline = trail.getPolyline();
        if (polyline != null) {
            polyline.setColor(Color.RED);
            polyline.setWidth(POLYLINE_WIDTH);
            // Z-index 100 draws the highlighted line above default lines, which use 0.
            polyline.setZIndex(100);
        }
    }

    public void highlightMarkers(Trail trail){
        ArrayList<Marker> markers =  trail.getMarkers();
        // Labels start at 1 and follow the marker list, which appendTrail fills in spot order, so
        // marker n shows the number n.
        int count = 1;
        for(Marker marker: markers){
            Bitmap bm = getBitmapFromAsset("spot.png");
            Bitmap labelledBitmap = drawTextToBitmap(bm, String.valueOf(count));
            count++;
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(labelledBitmap));
        }
    }

    public void highlightTrailInMap(int position, boolean zoom) {
        // Resetting every trail first keeps only one trail highlighted at a time.
        setTrailsToDefault();
        Trail trail = trails.get(position);
        highlightPolyLine(trail);
        highlightMarkers(trail);
        // A trail without spots gets highlighted but the camera does not move.
        if (trail.getSpots().size() > 0) {
            if (zoom) {
                // zoom true uses level 15 on the first spot; false uses level 11.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(trail.getSpots().get(0).getCoordinate().latitude, trail.getSpots().get(0).getCoordinate().longitude), 15));
            } else {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(trail.getSpots().get(0).getCoordinate().latitude, trail.getSpots().get(0).getCoordinate().longitude), 11));
            }
        }
    }

    public void moveMapToSpot(Spot spot) {
        // Keeps the current zoom and changes only the target.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(spot.getCoordinate(), map.getCameraPosition().zoom));
    }

    /**
     * Sets bottom map padding, for example when a panel covers the lower part. Going from 0 to 300
     * applies the padding and animates back, over 300 ms, to the target read before the change.
     * The same point therefore stays centred in the smaller visible area. Passing the current
     * value does nothing.
     */
    public void setPadding(int offset) {
        LatLng current = map.getCameraPosition().target;
        if(offset!=padding){
            map.setPadding(0, 0, 0, offset);
            padding = offset;
            if(current != null) {
                map.animateCamera(CameraUpdateFactory.newLatLng(current), 300, null);
            }
        }
    }

    public int getMapHeight(){
        // Height of the view made by MapFragment; 0 before layout.
        return rootView.getHeight();
    }

    /**
     * Restores every trail to its own colour at z-index 0 and its markers to the circle drawable,
     * undoing highlightPolyLine and highlightMarkers.
     */
    public void setTrailsToDefault(){
        for (Trail trail: trails) {
            Polyline polyline = trail.getPolyline();
            if (polyline != null) {
                polyline.setColor(PolylineUtils.convertToPolylineColor(trail.getColor()));
                polyline.setWidth(POLYLINE_WIDTH);
                polyline.setZIndex(0);
            }
            ArrayList<Marker> markers =  trail.getMarkers();
            for(Marker marker: markers){
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.circle));
            }
        }
    }

    void appendTrail(final int trailIndex) {
        Trail trail = trails.get(trailIndex);
        // The trail's old markers are dropped from its list; they are not removed from the map
        // here, which setTrails has already cleared.
        ArrayList<Marker> markers = trail.getMarkers();
        markers.clear();
        Spot[] spots = new Spot[trail.getSpots().size()];
        spots = trail.getSpots().toArray(spots);
        ArrayList<String> wayPointsArray = new ArrayList<>(spots.length);
        for(Spot spot: spots){
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(spot.getCoordinate())
                    .title(spot.getName())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.circle)));
            trails.get(trailIndex).getMarkers().add(marker);
            markerTrailHashMap.put(marker, trails.get(trailIndex));
            // Waypoint text is "lat,lng" with each value cast to float, so about seven significant
            // digits are kept.
            String wayPoint = (float)spot.getCoordinate().latitude + "," + (float)spot.getCoordinate().longitude;
            wayPointsArray.add(wayPoint);
        }
        // A trail with no polyline gets one fetched. Otherwise the earlier polyline's points are
        // copied into a new polyline on this map, since map.clear may have removed the earlier
        // one.
        if(trail.getPolyline() == null) {
            drawPolyLineForTrail(wayPointsArray, trailIndex);
        } else {
            trail.setPolyline(map.addPolyline(new PolylineOptions()
                    .addAll(trail.getPolyline().getPoints())
                    .width(POLYLINE_WIDTH)
                    .color(PolylineUtils.convertToPolylineColor(trails.get(trailIndex).getColor()))
                    .zIndex(0)));
        }
    }

    /**
     * Draws nothing for fewer than two waypoints. With four spots, the origin is spot 0 and the
     * destination spot 3. Spots 1 and 2 follow "optimize:true" in the waypoints parameter, each
     * after a "|".
     */
    private void drawPolyLineForTrail(ArrayList<String> wayPointsArray,
                                      final int trailIndex) {
        // The answers below keep to this trail, not to its index: setTrails may have replaced the
        // trails before they come.
        final Trail trail = trails.get(trailIndex);
        // Colour is computed once so both answers draw the trail in the same colour.
        final int color = PolylineUtils.convertToPolylineColor(trail.getColor());
        String baseUrl = "http://maps.googleapis.com/maps/api/directions/json?";
        if (wayPointsArray.size() > 1) {
            String origin = wayPointsArray.get(0);
            String destination = wayPointsArray.get(wayPointsArray.size() - 1);
            String sensor = "false";
            String travelMode = "walking"; // driving, walking, bicycling or transit
            String url = baseUrl + "&origin=" + origin + "&destination="
                    + destination + "&sensor=" + sensor + "&mode=" + travelMode;
            if (wayPointsArray.size() > 2) {
                url += "&waypoints=";
                url = url + "optimize:true"; // tells google to create the most efficient route
                for (int i = 1; i < wayPointsArray.size() - 1; i++) {
                    url += "|" + wayPointsArray.get(i);
                }
            }

            // Both this callback and the directions response below set the trail's polyline, and
            // the one set last replaces the other on the map. A trail no longer shown gets none.
            ClientHelper.FetchCallback<JSONArray> callback = new ClientHelper.FetchCallback<JSONArray>() {
                @Override
                public void onSuccess(JSONArray jsonArray) {
                    // The stored route comes as an array whose first element holds an encoded
                    // overview_polyline; PolylineUtils.decodePoly turns it into points.
                    if (!trails.contains(trail))
                        return;
                    try {
                        String points = jsonArray.getJSONObject(0).getJSONObject("overview_polyline").getString("points");
                        List<LatLng> latLng = PolylineUtils.decodePoly(points);
                        // The previous line is removed first, so each trail keeps a single
                        // polyline on the map.
                        if (trail.getPolyline() != null)
                            trail.getPolyline().remove();
                        trail.setPolyline(map.addPolyline(new PolylineOptions()
                                .addAll(latLng)
                                .width(POLYLINE_WIDTH)
                                .color(color)
                                .zIndex(0)));
                    } catch (JSONException e) {
                        // Malformed JSON is only logged and leaves the current polyline in place.
                        e.printStackTrace();
                    }
                }

                // A failed route fetch changes nothing; the trail keeps whatever line the
                // directions answer draws.
                @Override
                public void onError(VolleyError volleyError) {

                }
            };
            // Sent before the directions request, but the two answers may arrive in either order.
            ClientHelper.getRoutes(trail.getTrailId(), callback);

            // A null body makes this a plain GET.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jObject) {
                            Log.i("CrowdTrails Map", "direction:" + jObject.toString());
                            if (!trails.contains(trail))
                                return;

                            try {
                                // Only the first route is drawn
                                if (jObject.get("status").toString().equalsIgnoreCase("OK")) {
                                        String points = jObject.getJSONArray("routes").getJSONObject(0).getJSONObject("overview_polyline").getString("points");
                                        List<LatLng> latLng = PolylineUtils.decodePoly(points);
                                        if (trail.getPolyline() != null)
                                            trail.getPolyline().remove();
                                        trail.setPolyline(map.addPolyline(new PolylineOptions()
                                                .addAll(latLng)
                                                .width(POLYLINE_WIDTH)
                                                .color(color)
                                                .zIndex(0)));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.i("CrowdTrails Log", "Error: " + error.getMessage());
                        }
                    }
            );

            // The directions request is queued only while the fragment is attached, though the
            // route fetch above was already sent.
            if (getActivity() != null && getActivity().getApplicationContext() != null) {
                RequestQueue queue = ApplicationStatus.getInstance(getActivity().getApplicationContext()).getRequestQueue();
                queue.add(request);
            }

        }
    }

    /**
     * Returns null when the asset cannot be opened or decoded, since every exception is swallowed.
     */
    Bitmap getBitmapFromAsset(String strName)
    {
        Bitmap bitmap=null;
        try
        {
            AssetManager assetManager = getActivity().getApplicationContext().getAssets();
            InputStream istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        }
        catch (Exception e) {}

        return bitmap;
    }

    /**
     * Returns a mutable copy of bm with white text drawn near its upper left, or null on any
     * exception, such as a null bm.
     */
    Bitmap drawTextToBitmap(Bitmap bm, String mText) {
        Bitmap bitmap=null;

        try {
            Resources resources = getActivity().getApplicationContext().getResources();
            // Screen density scales both the text size and the drawing position.
            float scale = resources.getDisplayMetrics().density;

            android.graphics.Bitmap.Config bitmapConfig =
                    bm.getConfig();
            // set default bitmap config if none
            if(bitmapConfig == null) {
                bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
            }
            // resource bitmaps are imutable,
            // so we need to convert it to mutable one
            bitmap = bm.copy(bitmapConfig, true);

            Canvas canvas = new Canvas(bitmap);
            // new antialised Paint
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // text color - white
            paint.setColor(Color.rgb(255, 255, 255));
            // text size in pixels
            paint.setTextSize((int) (12 * scale));

            Rect r = new Rect();
            paint.getTextBounds(mText, 0, mText.length(), r);

            // With a 48x48 bitmap, text bounds 10x12 and density 2, x is 38/6 = 6 and y is 60/5 -
            // 5 = 7, so the text is drawn at (12, 14).
            int x = (bitmap.getWidth()-r.width())/6;
            int y = (bitmap.getHeight()+r.height())/5;
            y = y - 5;

            canvas.drawText(mText, x * scale, y * scale, paint);

        } catch (Exception e) {
            bitmap = null;
        }

        return bitmap;

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The trail's position in the current list and the marker's position in its trail, which
        // matches its spot index, are passed to the listener.
        Trail trail = markerTrailHashMap.get(marker);
        int trailPosition = trails.indexOf(trail);
        int spotPosition = trail.getMarkers().indexOf(marker);
        trailListListener.selectMarkerInList(marker, trail, trailPosition, spotPosition);
        // Returning true consumes the tap, so the map's default info window and camera move do not
        // happen.
        return true;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Taps are handled only while the fragment tagged "TrailList" is visible.
        TrailListFragment trailListFragment = (TrailListFragment) getFragmentManager().findFragmentByTag("TrailList");
        if(trailListFragment.isVisible()) {
            trailListListener.onMapClick();
            int closestTrailPosition = -1;
            // Starting at 10000 lets any smaller distanceToPolyline result win; a trail is selected
            // only if its result is also below 500.
            double closestDistance = 10000;
            double result;
            Trail trail;
            for (int i = 0; i < trails.size(); i++) {
                trail = trails.get(i);
                if (trail.getPolyline() != null) {
                    // Compares the tap against each drawn polyline with
                    // PolylineUtils.distanceToPolyline; trails without a polyline are skipped.
                    result = PolylineUtils.distanceToPolyline(latLng, trail.getPolyline().getPoints());
                    Log.i("CrowdTrails Log", "Result: " + result);
                    if (result < closestDistance) {
                        closestDistance = result;
                        closestTrailPosition = i;
                    }
                }
            }
            // If distances are 800 and 300, the second trail is highlighted and selected. If every
            // distance is 500 or more, all trails are reset and -1 tells the listener nothing is
            // selected.
            if (closestTrailPosition > -1 && closestDistance < 500) {
                highlightTrailInMap(closestTrailPosition,false);
                trailListListener.selectTrailInPosition(closestTrailPosition);
            } else {
                setTrailsToDefault();
                trailListListener.selectTrailInPosition(-1);
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i("debug", "connected");
        // Intervals of 0 with high accuracy ask for a fix as soon as possible; only the first is
        // used.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setFastestInterval(0);
        locationRequest.setInterval(0).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationClient.requestLocationUpdates(locationRequest, this);
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i("debug", "onLocationChanged");
        currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
        // Only the first fix moves the camera; fixes after a later reconnect update
        // currentLocation alone.
        if(start) {
            changeCamera(currentLocation);
            start = false;
        }
        // Updates stop after one fix and are requested again only on the next connection.
        mLocationClient.removeLocationUpdates(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting here and disconnecting in onStop ties location updates to the visible
        // lifecycle; onConnected then asks for a fix.
        mLocationClient.connect();
    }

    @Override
    public void onStop() {
        mLocationClient.disconnect();
        super.onStop();
    }
}
