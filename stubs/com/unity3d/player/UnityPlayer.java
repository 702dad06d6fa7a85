// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer, written for this build: the game's engine is
// not part of the SDK. It holds the current Unity activity; util/UnityUtils reaches these members by reflection.
// UnitySendMessage has no engine to deliver to: it writes the message to the log, where tests can read it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + methodName + "(" + message + ")");
    }
}
