// Stand-in for com.google.android.gms.maps.MapsInitializer (Google Maps SDK): nothing to load in the stand-in.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private static boolean initialized;

    private MapsInitializer() {
    }

    /** Returns ConnectionResult.SUCCESS (0). */
    public static synchronized int initialize(Context context) {
        initialized = context != null || initialized;
        return 0;
    }
}
