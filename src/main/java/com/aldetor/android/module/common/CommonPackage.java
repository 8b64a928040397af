/*
 * Supplies React Native with one new CommonModule for each application context and registers no
 * view managers or JavaScript modules, so the package adds only that native module.
 */
package com.aldetor.android.module.common;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommonPackage implements ReactPackage {

    public CommonPackage() {
    }

    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        List modules = new ArrayList();
        modules.add(new CommonModule(reactContext));
        return modules;
    }

    public List createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
