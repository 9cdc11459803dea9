// Stand-in for com.safedk.android.analytics.brandsafety.BrandSafetyUtils (SafeDK): ad-click detection has no
// ad to attribute here, so it only logs.
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;
import android.util.Log;

public final class BrandSafetyUtils {
    private BrandSafetyUtils() {
    }

    public static void detectAdClick(Intent intent, String sdkPackage) {
        Log.d("SafeDK", "detectAdClick " + sdkPackage + " " + intent);
    }
}
