/*
 * Runs one module method through a Bridge, given as -Dcall, e.g. -Dcall="WeiXin.LaunchMiniProgram
 * gh_1 2 pages/a", and then prints the promise results, events, started activities, latest dialog
 * and latest toast.
 */
package com.aldetor.android.zzb;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The start (README): calls one module method, named in -Dcall with its arguments, as JavaScript
 * does, and prints what comes back. The user has allowed storage.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void call() throws Exception {
        // The first word is Module.method and the rest are arguments in order; if no call property
        // is set, trim throws a NullPointerException.
        String[] words = System.getProperty("call").trim().split("\\s+");
        String[] name = words[0].split("\\.");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (Bridge bridge = new Bridge()) {
            NativeModule module = bridge.modules.get(name[0]);
            // Every public @ReactMethod with that name is invoked, and each overload reads the
            // words from the start.
            for (Method method : module.getClass().getMethods()) {
                if (!method.getName().equals(name[1]) || !method.isAnnotationPresent(ReactMethod.class)) continue;
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                // word advances only for parameters taken from the text. Promise and Callback are
                // supplied here, so with gh_1 2 pages/a the int gets 2. Any other type receives
                // the raw word as a String, and too few words throw
                // ArrayIndexOutOfBoundsException.
                for (int i = 0, word = 1; i < types.length; i++) {
                    if (types[i] == Promise.class) args[i] = bridge.promise();
                    else if (types[i] == Callback.class) args[i] = (Callback) values -> System.out.println("callback " + Arrays.toString(values));
                    else if (types[i] == int.class) args[i] = Integer.parseInt(words[word++]);
                    else if (types[i] == boolean.class || types[i] == Boolean.class) args[i] = Boolean.parseBoolean(words[word++]);
                    else args[i] = words[word++];
                }
                method.invoke(module, args);
            }
            // Runs tasks posted to the main thread so that their results are in before printing.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("promise " + bridge.results + "\nevents " + bridge.events);
            // Drains every started intent, not just the latest.
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                System.out.println("started " + started);
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("dialog " + (dialog == null ? null : shadowOf(dialog).getMessage()));
            System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        }
    }
}
