/*
 * Hosts React Native on a plain Activity by passing lifecycle, back-press, new-intent,
 * activity-result and permission calls to a ReactActivityDelegate. It also subscribes to EventBus
 * from onCreate to onDestroy, switching the window's soft input mode whenever a SetSoftInput event
 * arrives. CommonModule's changeWindowMode reaches the window this way.
 */
package com.aldetor.android.zzb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.aldetor.android.util.EventBusUtil;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts the JavaScript app "zzb" through React Native's ReactActivityDelegate, as ReactActivity
 * does, on a plain Activity.
 */
public class MainActivity extends Activity implements DefaultHardwareBackBtnHandler, PermissionAwareActivity {

    /**
     * Created with the activity; the delegate's constructor only stores the activity and the
     * component name, and the real work starts in onCreate.
     */
    private final Delegate mDelegate = new Delegate();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The delegate is created after the Activity's own onCreate, because it sets the content
        // view, which needs a created activity.
        mDelegate.onCreate(savedInstanceState);
        EventBusUtil.register(this);
    }

    /**
     * MAIN delivers on the UI thread, where window changes must run; a post made on the main
     * thread is delivered before post returns.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SetSoftInput event) {
        // true gives ADJUST_RESIZE; false gives ADJUST_PAN.
        getWindow().setSoftInputMode(event.adjustResize ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDelegate.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDelegate.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters first so that no SetSoftInput is handled while the activity is being torn
        // down.
        EventBusUtil.unregister(this);
        super.onDestroy();
        mDelegate.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mDelegate.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The delegate returns true when React Native takes the press; JavaScript can then fall
        // back to invokeDefaultOnBackPressed.
        if (!mDelegate.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // Calls super directly rather than onBackPressed, so the press doesn't loop back into the
        // delegate.
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (!mDelegate.onNewIntent(intent)) {
            super.onNewIntent(intent);
        }
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        // This is the entry AcpUtil uses; the delegate keeps the listener and issues the platform
        // request.
        mDelegate.requestPermissions(permissions, requestCode, listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The delegate keeps the result and runs the stored listener when the activity next
        // resumes.
        mDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Opens the delegate's lifecycle calls to this package. */
    private class Delegate extends ReactActivityDelegate {

        Delegate() {
            // "zzb" must match the component name that the JavaScript bundle registers.
            super(MainActivity.this, "zzb");
        }

        /**
         * These overrides only call super; declaring them in this package is what lets
         * MainActivity call the protected methods.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        protected void onResume() {
            super.onResume();
        }

        @Override
        protected void onPause() {
            super.onPause();
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
        }
    }
}
