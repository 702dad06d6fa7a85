// Stand-in for SafeDK's com.safedk.android.analytics.brandsafety.BrandSafetyUtils (code that AppLovin's SafeDK
// build plug-in adds), written for this build: only the members the tree calls. SafeDK watches ad clicks for its
// own reports; this build has no such reporting, so the calls record nothing and the caller goes on.
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;
import android.net.Uri;

public class BrandSafetyUtils {

    public static void detectAdClick(Uri uri, String sdkPackage) {
    }

    public static void detectAdClick(Intent intent, String sdkPackage) {
    }
}
