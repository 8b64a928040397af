/*
 * Supplies React Native's host through ReactApplication, which MainActivity's delegate reads. The
 * host runs the bundled entry module index with developer support off, and it loads the native
 * modules of the three packages listed by getPackages.
 */
package com.aldetor.android.zzb;

import android.app.Application;

import com.aldetor.android.module.common.CommonPackage;
import com.aldetor.android.module.weixin.WeiXinPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // false makes React Native load the packaged bundle instead of a development server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Defers to the outer method so the package list can be read without the host.
            return MainApplication.this.getPackages();
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    /**
     * The packages whose native modules React Native loads.
     */
    public List<ReactPackage> getPackages() {
        // Each call builds new package instances in a fixed-size list.
        return Arrays.asList(new MainReactPackage(), new CommonPackage(), new WeiXinPackage());
    }
}
