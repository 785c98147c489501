// Stand-in for Unity's UnityPlayer, which can't be had here: UnitySendMessage logs each message
// under the tag "Unity" instead of handing it to a game object.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + " " + methodName + " " + message);
    }
}
