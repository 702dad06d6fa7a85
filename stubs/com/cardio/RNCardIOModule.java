// Stand-in for com.cardio.RNCardIOModule,
// the card.io card scanner bridge's module, written for this build: only the member the SDK calls. The scanner is
// not part of the SDK's build (RNCardIOPackage registers no module), so no scan is ever pending and a scan result
// handed over here has nobody to go to.
package com.cardio;

import android.content.Intent;

public class RNCardIOModule {

    public static void handleActivityResult(int requestCode, Intent data) {
    }
}
