/*
 * Connects Unity scripts to the UCGameSdk and relays the SDK's asynchronous results back to a
 * Unity game object as JSON messages. Each public entry point first records the activity and
 * callback object through setup, then moves to the UI thread. There it lazily creates and
 * registers one shared SDKEventReceiver and makes the SDK call. Exceptions thrown by that call go
 * out through the same callback methods as SDK events, so Unity handles both paths alike. All
 * state is static and shared, so the most recent activity and game object name apply to every
 * later callback.
 */
package com.vallara.platformsdk.jiuyou;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class JiuYouSdkBridge {
    private static final String TAG = "JiuYouSdkBridge";
    private static final String DEFAULT_CALLBACK_GAME_OBJECT = "AndroidSdkCallbackReceiver";
    private static final String EVENT_INIT_SUC = "ON_INIT_SUCC";
    private static final String EVENT_INIT_FAILED = "ON_INIT_FAILED";
    private static final String EVENT_LOGIN_SUC = "ON_LOGIN_SUCC";
    private static final String EVENT_LOGIN_FAILED = "ON_LOGIN_FAILED";
    private static final String EVENT_CREATE_ORDER_SUC = "ON_CREATE_ORDER_SUCC";
    private static final String EVENT_PAY_USER_EXIT = "ON_PAY_USER_EXIT";
    private static final String EVENT_RESULT_ACCOUNT_SWITCH_REQUEST = "ON_ACCOUNT_SWITCH_REQUEST";
    private static final String EVENT_RESULT_EXIT_SUC = "ON_EXIT_SUCC";
    private static final String EVENT_RESULT_EXIT_CANCELED = "ON_EXIT_CANCELED";
    // Game id registered with the UC game platform
    private static final int GAME_ID = 0;

    /**
     * Set by every public entry point, including to null. Read inside the UI-thread runnables and
     * tried first by finishGameApp.
     */
    private static Activity currentActivity;
    /**
     * Receives every callback. A null or empty name passed in keeps the previous name, starting
     * from the default.
     */
    private static String callbackGameObjectName = DEFAULT_CALLBACK_GAME_OBJECT;
    private static SDKEventReceiver receiver;
    /**
     * Kept apart from receiver so that, after UnregisterSDKEventReceiver, the same receiver
     * instance can be registered again.
     */
    private static boolean receiverRegistered;
    /**
     * Stops repeat initSdk calls. It is cleared when init throws or the SDK reports init failure,
     * so a later SdkInit can retry. After success it stays true.
     */
    private static boolean sdkInitRequested;

    private JiuYouSdkBridge() {
    }

    public static void SdkInit(Activity activity, String callbackGameObjectName) {
        setup(activity, callbackGameObjectName);
        // With no activity there is no UI thread to use, so failure is reported at once. For
        // example, SdkInit(null, "Recv") sends {"event":"ON_INIT_FAILED","data":"Activity is
        // null"} to "Recv".
        if (currentActivity == null) {
            sendInitCallback(EVENT_INIT_FAILED, "Activity is null");
            return;
        }
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Registration runs before the duplicate check. A repeat SdkInit after
                    // UnregisterSDKEventReceiver still re-attaches the listeners even though init
                    // itself is skipped.
                    registerSDKEventReceiver();
                    if (sdkInitRequested) {
                        return;
                    }
                    // The flag is raised before the call, and both catch blocks lower it so a
                    // failed attempt does not block the next one.
                    sdkInitRequested = true;
                    ParamInfo gameParams = new ParamInfo();
                    gameParams.setGameId(GAME_ID);
                    gameParams.setOrientation(UCOrientation.PORTRAIT);

                    SDKParams params = new SDKParams();
                    params.put("gameParams", gameParams);
                    params.put("game_had_request_permission", false);
                    UCGameSdk.defaultSdk().initSdk(currentActivity, params);
                } catch (AliLackActivityException e) {
                    sdkInitRequested = false;
                    Log.e(TAG, "initSdk failed", e);
                    sendInitCallback(EVENT_INIT_FAILED, e.toString());
                } catch (Exception e) {
                    sdkInitRequested = false;
                    Log.e(TAG, "initSdk failed", e);
                    sendInitCallback(EVENT_INIT_FAILED, e.toString());
                }
            }
        });
    }

    /**
     * The SDK delivers login results to the registered receiver. Failure to start login, including
     * AliNotInitException when init has not completed, is reported as ON_LOGIN_FAILED.
     */
    public static void SdkInitLogin(Activity activity, String callbackGameObjectName) {
        setup(activity, callbackGameObjectName);
        if (currentActivity == null) {
            sendLoginCallback(EVENT_LOGIN_FAILED, "Activity is null");
            return;
        }
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    registerSDKEventReceiver();
                    UCGameSdk.defaultSdk().login(currentActivity, null);
                } catch (AliLackActivityException e) {
                    Log.e(TAG, "login failed", e);
                    sendLoginCallback(EVENT_LOGIN_FAILED, e.toString());
                } catch (AliNotInitException e) {
                    Log.e(TAG, "login failed", e);
                    sendLoginCallback(EVENT_LOGIN_FAILED, e.toString());
                } catch (Exception e) {
                    Log.e(TAG, "login failed", e);
                    sendLoginCallback(EVENT_LOGIN_FAILED, e.toString());
                }
            }
        });
    }

    /**
     * Pay failures, including a null activity or an exception from the call, are reported as
     * ON_PAY_USER_EXIT on OnSdkPayCallback rather than as a separate error event.
     */
    public static void SdkPay(Activity activity, String callbackGameObjectName) {
        setup(activity, callbackGameObjectName);
        if (currentActivity == null) {
            sendPayCallback(EVENT_PAY_USER_EXIT, "Activity is null");
            return;
        }
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDKParams params = new SDKParams();
                params.put("app_name", "VallaRa");
                params.put("product_name", "Coin");
                params.put("order_amount", "0.1");
                params.put("notify_url", "http://192.168.1.1/notifypage.do");
                params.put("attach_info", "unity");
                // Adds a millisecond suffix to the order id, so calls in different milliseconds
                // get distinct ids such as "UNITY" followed by the System.currentTimeMillis()
                // digits.
                params.put("cp_order_id", "UNITY" + System.currentTimeMillis());
                try {
                    registerSDKEventReceiver();
                    UCGameSdk.defaultSdk().pay(currentActivity, params);
                } catch (Exception e) {
                    Log.e(TAG, "pay failed", e);
                    sendPayCallback(EVENT_PAY_USER_EXIT, e.toString());
                }
            }
        });
    }

    /**
     * The flag is cleared even when unregistering throws. The next registerSDKEventReceiver call
     * will therefore register again.
     */
    public static void UnregisterSDKEventReceiver() {
        if (receiver != null && receiverRegistered) {
            try {
                UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
            } catch (Exception e) {
                Log.e(TAG, "unregisterSDKEventReceiver failed", e);
            }
        }
        receiverRegistered = false;
    }

    /**
     * Replaces the activity unconditionally, so a null argument clears the stored activity, and
     * the callers then report failure.
     */
    private static void setup(Activity activity, String callbackGameObjectName) {
        currentActivity = activity;
        if (!TextUtils.isEmpty(callbackGameObjectName)) {
            JiuYouSdkBridge.callbackGameObjectName = callbackGameObjectName;
        }
    }

    /**
     * Must run on the UI thread like its callers. The receiver is created once and reused across
     * all registrations.
     */
    private static void registerSDKEventReceiver() {
        if (receiver == null) {
            receiver = createSDKEventReceiver();
        }
        if (!receiverRegistered) {
            UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);
            receiverRegistered = true;
        }
    }

    private static SDKEventReceiver createSDKEventReceiver() {
        // The SDK routes events to these private methods by the event code in each Subscribe
        // annotation, so those codes must match the SDK's event ids.
        return new SDKEventReceiver() {
            @Subscribe(event = 1)
            private void onInitSucc() {
                sendInitCallback(EVENT_INIT_SUC, "");
            }

            @Subscribe(event = 2)
            private void onInitFailed(String message) {
                // Resetting the flag here lets SdkInit retry after an asynchronous init failure.
                sdkInitRequested = false;
                sendInitCallback(EVENT_INIT_FAILED, message);
            }

            @Subscribe(event = 4)
            private void onLoginSucc(String message) {
                sendLoginCallback(EVENT_LOGIN_SUC, message);
            }

            @Subscribe(event = 5)
            private void onLoginFailed(String message) {
                sendLoginCallback(EVENT_LOGIN_FAILED, message);
            }

            @Subscribe(event = 7)
            private void onCreateOrderSucc(Bundle bundle) {
                // A null bundle sends an empty response. Otherwise the "response" string is read
                // first, and then "result" is written back into the same bundle.
                String response = "";
                if (bundle != null) {
                    response = bundle.getString("response");
                    bundle.putString("result", "00");
                }
                sendPayCallback(EVENT_CREATE_ORDER_SUC, response);
                Log.d(TAG, "pay success response: " + response);
            }

            @Subscribe(event = 8)
            private void onPayUserExit(String message) {
                sendPayCallback(EVENT_PAY_USER_EXIT, message);
            }

            @Subscribe(event = 23)
            private void onAccountSwitchRequest(String message) {
                sendLoginCallback(EVENT_RESULT_ACCOUNT_SWITCH_REQUEST, message);
            }

            @Subscribe(event = 15)
            private void onExitSucc(String message) {
                sendGenericCallback(EVENT_RESULT_EXIT_SUC, message);
                // The exit callback is sent before the app is finished, so Unity gets the message
                // while still running.
                finishGameApp();
            }

            @Subscribe(event = 16)
            private void onExitCanceled(String message) {
                sendGenericCallback(EVENT_RESULT_EXIT_CANCELED, message);
            }
        };
    }

    private static void sendInitCallback(String event, String data) {
        sendUnityMessage("OnSdkInitCallback", event, data);
    }

    private static void sendLoginCallback(String event, String data) {
        sendUnityMessage("OnSdkInitLoginCallback", event, data);
    }

    private static void sendPayCallback(String event, String data) {
        sendUnityMessage("OnSdkPayCallback", event, data);
    }

    private static void sendGenericCallback(String event, String data) {
        sendUnityMessage("OnSdkCallback", event, data);
    }

    /**
     * Each specific callback is sent twice, once to its own method and once to OnSdkCallback.
     * Generic callbacks are sent only once. For example, login success with "abc" delivers
     * {"event":"ON_LOGIN_SUCC","data":"abc"} to both OnSdkInitLoginCallback and OnSdkCallback.
     */
    private static void sendUnityMessage(String methodName, String event, String data) {
        String message = createCallbackMessage(event, data);
        UnityPlayer.UnitySendMessage(callbackGameObjectName, methodName, message);
        if (!"OnSdkCallback".equals(methodName)) {
            UnityPlayer.UnitySendMessage(callbackGameObjectName, "OnSdkCallback", message);
        }
    }

    /**
     * A null data value becomes "". If put throws, the object is still serialized with whatever
     * keys were already added.
     */
    private static String createCallbackMessage(String event, String data) {
        JSONObject json = new JSONObject();
        try {
            json.put("event", event);
            json.put("data", data == null ? "" : data);
        } catch (JSONException e) {
            Log.e(TAG, "createCallbackMessage failed", e);
        }
        return json.toString();
    }

    /**
     * Falls back to UnityPlayer.currentActivity when none is stored. The app is finished only if
     * the activity is a UnityPlayerActivity; otherwise nothing happens.
     */
    private static void finishGameApp() {
        Activity activity = currentActivity;
        if (activity == null) {
            activity = UnityPlayer.currentActivity;
        }
        if (activity instanceof UnityPlayerActivity) {
            final Activity finishingActivity = activity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((UnityPlayerActivity) finishingActivity).finishGameApp();
                }
            });
        }
    }
}
