// Stand-in for the Unity engine's player, which no registry serves: it keeps the current activity
// and hands each message meant for a game object on to android.util.Log under the tag "Unity",
// where a caller can read it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
