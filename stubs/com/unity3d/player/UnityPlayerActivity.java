// Stand-in for the Unity engine's com.unity3d.player.UnityPlayerActivity, written for this build: the game's
// engine is not part of the SDK. A plain activity that the SDK's UnityGameActivity extends; it makes itself
// UnityPlayer.currentActivity while it exists and, as the engine's activity does, sets as its content the player
// view holding the SurfaceView the game renders into (nothing renders into it here).
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity {

    public UnityPlayerActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        FrameLayout player = new FrameLayout(this);
        player.addView(new SurfaceView(this));
        setContentView(player);
    }

    @Override
    protected void onDestroy() {
        if (UnityPlayer.currentActivity == this) {
            UnityPlayer.currentActivity = null;
        }
        super.onDestroy();
    }
}
