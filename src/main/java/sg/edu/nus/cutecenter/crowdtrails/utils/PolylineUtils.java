/*
 * Geometry and colour helpers for trail lines on the map: decoding encoded route strings into
 * points, picking a line colour from a colour id, and measuring how far a point lies from a line.
 */
package sg.edu.nus.cutecenter.crowdtrails.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineUtils {
    private static final double EARTH_RADIUS = 6371000;
    // No red: red marks the highlighted trail (GMapFragment).
    private static final int[] COLORS = { 0xFF3949AB, 0xFF1E88E5, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFF00ACC1 };

    /**
     * Decodes Google's encoded polyline format: each coordinate is the difference to the previous
     * one in 1e-5 degrees, zig-zag signed, in 5-bit chunks offset by 63.
     */
    public static List<LatLng> decodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<LatLng>();
        int index = 0;
        int[] value = new int[2];
        while (index < encoded.length()) {
            // k 0 is latitude and k 1 longitude; value keeps running sums, since each pair is
            // stored relative to the point before.
            for (int k = 0; k < 2; k++) {
                int b, shift = 0, result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Zig-zag sign: an odd result is negative, so 3 decodes to ~1 = -2 and 4 decodes
                // to 2.
                value[k] += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            poly.add(new LatLng(value[0] / 1E5, value[1] / 1E5));
        }
        return poly;
    }

    public static int convertToPolylineColor(int colorId) {
        // colorId must be non-negative; 7 % 6 = 1 picks the second colour.
        return COLORS[colorId % COLORS.length];
    }

    /**
     * Metres from the point to the nearest segment of the line, on a flat projection around the
     * point.
     */
    public static double distanceToPolyline(LatLng point, List<LatLng> polyline) {
        double min = Double.MAX_VALUE;
        // A degree of longitude shrinks by cos(latitude), so longitudes are scaled to match
        // latitude degrees.
        double cos = Math.cos(Math.toRadians(point.latitude));
        for (int i = 0; i < polyline.size(); i++) {
            LatLng a = polyline.get(i);
            // The last point pairs with itself, a zero-length segment that the t check below
            // handles.
            LatLng b = polyline.get(Math.min(i + 1, polyline.size() - 1));
            double ax = (a.longitude - point.longitude) * cos, ay = a.latitude - point.latitude;
            double dx = (b.longitude - point.longitude) * cos - ax, dy = b.latitude - point.latitude - ay;
            double length = dx * dx + dy * dy;
            // t is the projection of the point onto the segment, clamped to its ends.
            double t = length == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / length));
            min = Math.min(min, Math.hypot(ax + t * dx, ay + t * dy));
        }
        // Degrees become arc metres: 0.001 degrees gives about 111 m. An empty line returns
        // positive infinity, since Double.MAX_VALUE overflows in this conversion.
        return Math.toRadians(min) * EARTH_RADIUS;
    }
}
