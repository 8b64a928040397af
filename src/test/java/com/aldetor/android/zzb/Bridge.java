/*
 * Builds a React Native environment for JVM tests and collects what modules send back: events
 * through the mocked CatalystInstance, settlements through promise(). Each Bridge must be closed
 * once, which undoes the static mock and tears down the activity and modules.
 */
package com.aldetor.android.zzb;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.shell.MainReactPackage;

import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the bridge's part, as React Native would: the ReactApplicationContext on the app, a
 * CatalystInstance stand-in whose RCTDeviceEventEmitter records each event, MainActivity resumed
 * as the current activity, and the modules of MainApplication's packages by name.
 */
public class Bridge implements AutoCloseable {

    /**
     * Each entry is the event name, a space and the data's toString, e.g. "wxPayEvent {code=-2}".
     */
    public final List<String> events = new ArrayList<>();
    public final List<Object> results = new ArrayList<>();
    public final Map<String, NativeModule> modules = new HashMap<>();
    public final ReactApplicationContext context;
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    public final MainActivity activity;
    private final MockedStatic<Arguments> arguments;

    public Bridge() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        context = new ReactApplicationContext(app);
        CatalystInstance catalyst = mock(CatalystInstance.class, RETURNS_DEEP_STUBS);
        RCTDeviceEventEmitter emitter = (name, data) -> events.add(name + " " + data);
        doReturn(emitter).when(catalyst).getJSModule(RCTDeviceEventEmitter.class);
        // Done before the modules are created, so any module asking the context for the emitter
        // gets the recording one.
        context.initializeWithInstance(catalyst);
        activity = controller.setup().get();
        // Makes the resumed MainActivity the context's current activity.
        context.onHostResume(activity);
        for (ReactPackage reactPackage : app.getPackages()) {
            // A module whose name repeats replaces the earlier one in the map.
            if (reactPackage instanceof MainReactPackage) continue;
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
        }
        arguments = mockStatic(Arguments.class);
        // Arguments.createMap would otherwise build a native-backed map; each call now gives a
        // fresh JavaOnlyMap, whose toString shapes the event strings.
        arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        // Unchecked: a wrong T surfaces as a ClassCastException where the result is assigned, and
        // an unknown name gives null.
        return (T) modules.get(name);
    }

    /** A promise as React Native hands one in: what it settles with goes to results. */
    public Promise promise() {
        // Resolved values are stored as given, and rejections as "rejected " plus the first
        // argument.
        return new PromiseImpl(args -> results.add(args[0]), args -> results.add("rejected " + args[0]));
    }

    @Override
    public void close() {
        // Releases the static mock for this thread so that the next Bridge can mock Arguments
        // again.
        arguments.close();
        controller.destroy();
        for (NativeModule module : modules.values()) module.invalidate();
    }
}
