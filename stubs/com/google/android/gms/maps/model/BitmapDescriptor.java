// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps SDK): an icon image for a marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The image this descriptor holds (stand-in accessor). */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
