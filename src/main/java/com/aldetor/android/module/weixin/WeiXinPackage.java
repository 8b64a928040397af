/*
 * React Native builds its module registry from the packages that MainApplication lists, calling
 * createNativeModules and createViewManagers on each. createNativeModules makes a new list and
 * module on every call.
 */
package com.aldetor.android.module.weixin;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers WeiXinModule as the only native module, with no view managers.
 */
public class WeiXinPackage implements ReactPackage {

    public WeiXinPackage() {
    }

    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        List modules = new ArrayList();
        modules.add(new WeiXinModule(reactContext));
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
