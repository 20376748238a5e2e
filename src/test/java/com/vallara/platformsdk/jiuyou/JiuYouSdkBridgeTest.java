/*
 * Tests JiuYouSdkBridge's static entry points by calling them with a Robolectric-built
 * UnityPlayerActivity, then reading back every UnityPlayer.UnitySendMessage call from the log
 * lines tagged "Unity", each as "<gameObject>.<method> <json>". Events that come later from the
 * SDK are fired by calling UCGameSdk's private raise through reflection, which reaches whichever
 * receivers are registered on defaultSdk. Each test uses the same shared SDK instance that
 * startFresh resets, so test order must not matter.
 */
package com.vallara.platformsdk.jiuyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.gamesdk.UCGameSdk;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JiuYouSdkBridgeTest {
    private UnityPlayerActivity activity;

    @Before
    public void startFresh() throws Exception {
        // The bridge and the SDK keep their state in statics; each test starts from an SDK that is
        // not initialised and a bridge that has not asked it to be.
        JiuYouSdkBridge.UnregisterSDKEventReceiver();
        // Clearing this flag lets the next SdkInit reach the SDK again;
        // initIsAskedOnceAndAgainOnlyAfterItFailed shows that a repeated call is otherwise not
        // forwarded.
        setField(JiuYouSdkBridge.class, null, "sdkInitRequested", false);
        // defaultSdk is one shared instance, so its init flag would otherwise carry over and hide
        // the AliNotInitException that loginBeforeInitFails expects.
        setField(UCGameSdk.class, UCGameSdk.defaultSdk(), "initialised", false);
        // UnityPlayerActivity.onCreate stores itself in UnityPlayer.currentActivity, which the
        // exit fallback in exitFinishesOnlyAUnityActivity depends on.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).create().get();
    }

    @Test
    public void initReportsSuccessOnInitAndGenericCallbacks() {
        JiuYouSdkBridge.SdkInit(activity, "GameRoot");

        String json = "{\"event\":\"ON_INIT_SUCC\",\"data\":\"\"}";
        // One successful init sends exactly two messages, the init-specific callback first and
        // then the generic one, both with empty data.
        assertEquals(List.of("GameRoot.OnSdkInitCallback " + json, "GameRoot.OnSdkCallback " + json),
                sent(""));
    }

    @Test
    public void loginAfterInitReportsTheSessionId() {
        JiuYouSdkBridge.SdkInit(activity, "GameRoot");
        JiuYouSdkBridge.SdkInitLogin(activity, "GameRoot");

        String last = lastMessage("GameRoot.OnSdkInitLoginCallback ");
        // The SDK appends a random UUID to "session-", so only the pattern can be checked, not the
        // exact id.
        assertTrue(last, last.matches(".*\"event\":\"ON_LOGIN_SUCC\",\"data\":\"session-[0-9a-f-]+\".*"));
    }

    @Test
    public void payAnswersUnpaidAndAPaidOrderReportsItsResponse() throws Exception {
        JiuYouSdkBridge.SdkInit(activity, "GameRoot");
        JiuYouSdkBridge.SdkPay(activity, "GameRoot");
        String unpaid = lastMessage("GameRoot.OnSdkPayCallback ");
        // The SDK answers pay with "order <cp_order_id> not paid", so this pattern requires the
        // bridge to send an order id of "UNITY" followed by digits.
        assertTrue(unpaid, unpaid.matches(".*\"event\":\"ON_PAY_USER_EXIT\",\"data\":\"order UNITY[0-9]+ not paid\".*"));

        Bundle bundle = new Bundle();
        bundle.putString("response", "order-42");
        // The Bundle is passed as the event value, and the bridge must read "response" from it and
        // write "00" back under "result".
        raise(7, bundle);
        assertEquals("GameRoot.OnSdkPayCallback {\"event\":\"ON_CREATE_ORDER_SUCC\",\"data\":\"order-42\"}",
                lastMessage("GameRoot.OnSdkPayCallback "));
        assertEquals("00", bundle.getString("result"));
    }

    @Test
    public void unregisteredReceiverGetsNoEventsUntilTheNextCall() throws Exception {
        JiuYouSdkBridge.SdkInit(activity, "GameRoot");
        JiuYouSdkBridge.UnregisterSDKEventReceiver();
        // Counting before the raise lets the test check that the switch event adds no message at
        // all.
        int before = sent("").size();
        raise(23, "switch");
        assertEquals(before, sent("").size());

        // The next bridge call must register the receiver again, so login still reports its
        // result.
        JiuYouSdkBridge.SdkInitLogin(activity, "GameRoot");
        assertTrue(lastMessage("GameRoot.OnSdkInitLoginCallback ").contains("ON_LOGIN_SUCC"));
    }

    @Test
    public void accountSwitchRequestReachesTheLoginCallback() throws Exception {
        JiuYouSdkBridge.SdkInit(activity, "GameRoot");
        raise(23, "switch");

        assertEquals("GameRoot.OnSdkInitLoginCallback {\"event\":\"ON_ACCOUNT_SWITCH_REQUEST\",\"data\":\"switch\"}",
                lastMessage("GameRoot.OnSdkInitLoginCallback "));
    }

    @Test
    public void exitDoneIsSentOnceAndFinishesTheGame() throws Exception {
        JiuYouSdkBridge.SdkInit(activity, "GameRoot");
        int before = sent("").size();
        raise(15, "bye");

        // Taking the messages after before proves that exactly one message followed the raise, not
        // just that one was sent.
        assertEquals(List.of("GameRoot.OnSdkCallback {\"event\":\"ON_EXIT_SUCC\",\"data\":\"bye\"}"),
                sent("").subList(before, sent("").size()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitCanceledKeepsTheGameRunning() throws Exception {
        JiuYouSdkBridge.SdkInit(activity, "GameRoot");
        raise(16, "stay");

        assertEquals("GameRoot.OnSdkCallback {\"event\":\"ON_EXIT_CANCELED\",\"data\":\"stay\"}",
                lastMessage("GameRoot.OnSdkCallback "));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void nullActivityFailsEachCallAtOnce() {
        // None of the three calls reaches the SDK; each must send its own failure message at once,
        // with pay reporting ON_PAY_USER_EXIT rather than a failed event.
        JiuYouSdkBridge.SdkInit(null, "GameRoot");
        JiuYouSdkBridge.SdkInitLogin(null, "GameRoot");
        JiuYouSdkBridge.SdkPay(null, "GameRoot");

        assertEquals(List.of("GameRoot.OnSdkInitCallback {\"event\":\"ON_INIT_FAILED\",\"data\":\"Activity is null\"}"),
                sent("GameRoot.OnSdkInitCallback "));
        assertEquals(List.of("GameRoot.OnSdkInitLoginCallback {\"event\":\"ON_LOGIN_FAILED\",\"data\":\"Activity is null\"}"),
                sent("GameRoot.OnSdkInitLoginCallback "));
        assertEquals(List.of("GameRoot.OnSdkPayCallback {\"event\":\"ON_PAY_USER_EXIT\",\"data\":\"Activity is null\"}"),
                sent("GameRoot.OnSdkPayCallback "));
    }

    @Test
    public void nullOrEmptyGameObjectNameKeepsTheLastOne() {
        JiuYouSdkBridge.SdkInit(null, "Kept");
        JiuYouSdkBridge.SdkInit(null, null);
        JiuYouSdkBridge.SdkInit(null, "");

        // Each of the three calls fails on the null activity and sends one message, so the two
        // lists are equal only if all three went to "Kept". A null or "" name must therefore leave
        // the stored name unchanged.
        assertEquals(sent(""), sent("Kept."));
    }

    @Test
    public void initIsAskedOnceAndAgainOnlyAfterItFailed() throws Exception {
        JiuYouSdkBridge.SdkInit(activity, "GameRoot");
        JiuYouSdkBridge.SdkInit(activity, "GameRoot");
        raise(2, "network");
        JiuYouSdkBridge.SdkInit(activity, "GameRoot");

        String succeeded = "GameRoot.OnSdkInitCallback {\"event\":\"ON_INIT_SUCC\",\"data\":\"\"}";
        // Trace: the first SdkInit succeeds, the second sends nothing, raise(2, "network") reports
        // the failure with its value, and only then does a third SdkInit ask again and succeed,
        // giving three messages in all.
        assertEquals(List.of(succeeded, "GameRoot.OnSdkInitCallback {\"event\":\"ON_INIT_FAILED\",\"data\":\"network\"}",
                succeeded), sent("GameRoot.OnSdkInitCallback "));
    }

    @Test
    public void loginBeforeInitFails() {
        JiuYouSdkBridge.SdkInitLogin(activity, "GameRoot");

        // The failure data is the fully qualified class name of the exception that login threw.
        assertEquals("GameRoot.OnSdkInitLoginCallback {\"event\":\"ON_LOGIN_FAILED\","
                        + "\"data\":\"cn.gundam.sdk.shell.exception.AliNotInitException\"}",
                lastMessage("GameRoot.OnSdkInitLoginCallback "));
    }

    @Test
    public void exitFinishesOnlyAUnityActivity() throws Exception {
        // A plain Activity is not a UnityPlayerActivity, so the exit event must leave it running.
        Activity plain = Robolectric.buildActivity(Activity.class).create().get();
        JiuYouSdkBridge.SdkInit(plain, "GameRoot");
        raise(15, "bye");
        assertFalse(plain.isFinishing());

        // With no activity from the last bridge call, exit falls back to Unity's current activity.
        JiuYouSdkBridge.SdkInit(null, "GameRoot");
        raise(15, "bye");
        // Here the activity built in startFresh, stored as currentActivity, is the one finished.
        assertTrue(activity.isFinishing());
    }

    // Raises an SDK event as the SDK's own screens and servers would, through its receiver list.
    private static void raise(int event, Object value) throws Exception {
        // raise is private, so it is looked up with getDeclaredMethod and opened with
        // setAccessible. invoke unboxes the event number to the int parameter.
        Method raise = UCGameSdk.class.getDeclaredMethod("raise", int.class, Object.class);
        raise.setAccessible(true);
        raise.invoke(UCGameSdk.defaultSdk(), event, value);
    }

    private static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        // A null target in the calls above sets a static field, as with sdkInitRequested.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    // What Unity received on the methods whose "<gameObject>.<method> " starts with prefix, in order.
    private static List<String> sent(String prefix) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // An empty prefix matches every message, so sent("") returns everything Unity
            // received.
            if (item.msg.startsWith(prefix)) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    private static String lastMessage(String prefix) {
        List<String> messages = sent(prefix);
        // If no message matches, get(-1) throws IndexOutOfBoundsException, which fails the test
        // instead of returning null.
        return messages.get(messages.size() - 1);
    }
}
