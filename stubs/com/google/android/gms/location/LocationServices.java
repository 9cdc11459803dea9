// Stand-in for com.google.android.gms.location.LocationServices (Play services location): entry points for the
// fused location and geofencing stand-ins.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    /**
     * The client argument is ignored, unlike the library, which runs the call through that
     * connected GoogleApiClient.
     */
    public static final GeofencingApi GeofencingApi = (client, request, pendingIntent) -> {
        int code = GeofencingClient.add(request, pendingIntent);
        return new PendingResult<>(code == GeofenceStatusCodes.SUCCESS ? Status.RESULT_SUCCESS : new Status(code));
    };

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }
}
