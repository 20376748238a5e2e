// Stand-in for the UC game SDK (a sign-in and billing service, not rebuilt): it keeps the registered
// receivers and raises init, login and pay results to them on the calling thread. Pay always answers
// unpaid and contacts no server. The SDK's own screens and servers raise the other events; here
// nothing does.
package cn.uc.gamesdk;

import android.app.Activity;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class UCGameSdk {
    private static final UCGameSdk DEFAULT_SDK = new UCGameSdk();

    private final List<SDKEventReceiver> receivers = new ArrayList<>();
    private boolean initialised;

    public static UCGameSdk defaultSdk() {
        return DEFAULT_SDK;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        if (activity == null) {
            throw new AliLackActivityException();
        }
        initialised = true;
        raise(1, null);
    }

    public void login(Activity activity, SDKParams params)
            throws AliLackActivityException, AliNotInitException {
        if (activity == null) {
            throw new AliLackActivityException();
        }
        if (!initialised) {
            throw new AliNotInitException();
        }
        raise(4, "session-" + UUID.randomUUID());
    }

    public void pay(Activity activity, SDKParams params) throws AliNotInitException {
        if (!initialised) {
            throw new AliNotInitException();
        }
        raise(8, "order " + params.get("cp_order_id") + " not paid");
    }

    private void raise(int event, Object value) {
        for (SDKEventReceiver receiver : new ArrayList<>(receivers)) {
            for (Method method : receiver.getClass().getDeclaredMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                if (subscribe == null || subscribe.event() != event) {
                    continue;
                }
                method.setAccessible(true);
                try {
                    if (method.getParameterCount() == 0) {
                        method.invoke(receiver);
                    } else {
                        method.invoke(receiver, value);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
