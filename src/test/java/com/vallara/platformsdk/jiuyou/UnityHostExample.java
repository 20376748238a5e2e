package com.vallara.platformsdk.jiuyou;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part: starts the game's activity and calls the bridge as the game's scripts would,
 * printing what Unity receives. Not one of the tests; run it with mvn -q test -Dtest=UnityHostExample.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).create().get();
        JiuYouSdkBridge.SdkInit(activity, "SdkReceiver");
        JiuYouSdkBridge.SdkInitLogin(activity, "SdkReceiver");
        JiuYouSdkBridge.SdkPay(activity, "SdkReceiver");
        JiuYouSdkBridge.UnregisterSDKEventReceiver();
    }
}
