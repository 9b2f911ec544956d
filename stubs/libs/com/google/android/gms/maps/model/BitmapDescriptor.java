// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor: a marker image,
// either a bitmap or a drawable resource.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    /**
     * Play services' BitmapDescriptor exposes neither field, so its image stays opaque to callers.
     */
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The bitmap given to BitmapDescriptorFactory.fromBitmap, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The resource given to BitmapDescriptorFactory.fromResource, or 0. */
    public int getResourceId() {
        return resourceId;
    }
}
