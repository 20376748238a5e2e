// Stand-in for Unity's UnityPlayer (the engine is not rebuilt): only what JiuYouSdkBridge uses.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    // Hands each message on as an info log line tagged "Unity": "<gameObject>.<methodName> <message>".
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + " " + message);
    }
}
