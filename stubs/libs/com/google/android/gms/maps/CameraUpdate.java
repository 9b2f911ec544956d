// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate: a camera move that
// GoogleMap applies to its camera position.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom; // NaN keeps the current zoom
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * Bounds give the zoom that fits them (Web Mercator, 256 dp world at zoom 0) into the map view
     * less the map padding and this padding, between zoom 2 and 21.
     */
    CameraPosition apply(CameraPosition current, View view, int[] mapPadding) {
        if (bounds == null) {
            return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom : zoom);
        }
        float density = view.getResources().getDisplayMetrics().density;
        // A view that has not been laid out counts as 1 px here; Google Maps throws
        // IllegalStateException for a bounds update before layout.
        double w = Math.max(1, view.getWidth() - mapPadding[0] - mapPadding[2] - 2 * padding) / density;
        double h = Math.max(1, view.getHeight() - mapPadding[1] - mapPadding[3] - 2 * padding) / density;
        double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
        double latFraction = (mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude)) / (2 * Math.PI);
        double z = Math.min(Math.log(w / 256 / lngFraction), Math.log(h / 256 / latFraction)) / Math.log(2);
        return new CameraPosition(bounds.getCenter(), (float) Math.max(2, Math.min(21, z)));
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }
}
