/*
 * Gives Robolectric a MainApplication whose ReactNativeHost returns a Mockito
 * ReactInstanceManager, keeps developer support off, and takes its packages from the application
 * itself.
 */
package com.aldetor.android.zzb;

import static org.mockito.Mockito.mock;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;

/**
 * MainApplication with a stand-in ReactInstanceManager: React Native's JavaScript engine and
 * native bridge don't load in a JVM.
 */
public class TestApplication extends MainApplication {

    private final ReactInstanceManager instanceManager = mock(ReactInstanceManager.class);

    private final ReactNativeHost host = new ReactNativeHost(this) {
        @Override
        public ReactInstanceManager getReactInstanceManager() {
            return instanceManager;
        }

        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected java.util.List<com.facebook.react.ReactPackage> getPackages() {
            // The application's own list, the same one Bridge walks to create modules.
            return TestApplication.this.getPackages();
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return host;
    }
}
