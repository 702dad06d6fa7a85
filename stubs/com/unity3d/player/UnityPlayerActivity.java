// Stand-in for the Unity engine's com.unity3d.player.UnityPlayerActivity, written for this build: the game's
// engine is not part of the SDK. A plain activity that the SDK's UnityGameActivity extends; it makes itself
// UnityPlayer.currentActivity while it exists, as the engine's activity does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    public UnityPlayerActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        if (UnityPlayer.currentActivity == this) {
            UnityPlayer.currentActivity = null;
        }
        super.onDestroy();
    }
}
