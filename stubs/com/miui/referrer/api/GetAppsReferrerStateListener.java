// Stand-in for com.miui.referrer.api.GetAppsReferrerStateListener (Xiaomi's GetApps install-referrer
// library, an optional companion of AppsFlyer that no registry here serves), written for this build:
// only the interface. AppsFlyer uses the referrer client only after finding
// GetAppsReferrerClient (absent here, so it skips it), but the JVM's verifier loads AppsFlyer's
// listener class, which implements this interface, when AppsFlyerLib.init runs; Android's runtime
// does not, so the library itself needs no stand-in.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
