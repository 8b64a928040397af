/*
 * Checks a set of runtime permissions and reports the outcome through exactly one of the
 * callback's two methods, asking the user only for the permissions not already held.
 */
package com.aldetor.android.util.acp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.PermissionAwareActivity;

import java.util.ArrayList;
import java.util.List;

public class AcpUtil {

    /**
     * Ties a result to requests made here; the listener ignores results that carry any other code.
     */
    private static final int REQUEST_CODE = 1;

    /**
     * Calls doAcp at once when every permission is granted. Otherwise asks for the missing ones
     * through React Native's current activity and answers when the user has; with no such
     * activity, cancelAcp.
     */
    public static void doAcp(Context context, final AcpCallBack callBack, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Checks against this process's own pid and uid, so the result reflects what the app
            // holds.
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callBack.doAcp();
            return;
        }
        // Only a ReactContext can supply the current activity; any other context, or a current
        // activity that is null or isn't PermissionAwareActivity, leads to cancelAcp.
        Activity activity = context instanceof ReactContext ? ((ReactContext) context).getCurrentActivity() : null;
        if (!(activity instanceof PermissionAwareActivity)) {
            callBack.cancelAcp();
            return;
        }
        ((PermissionAwareActivity) activity).requestPermissions(missing.toArray(new String[0]), REQUEST_CODE,
                (requestCode, requested, grantResults) -> {
                    if (requestCode != REQUEST_CODE) return false;
                    // A single denial cancels: results [GRANTED, DENIED] call cancelAcp once and
                    // never doAcp.
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            callBack.cancelAcp();
                            return true;
                        }
                    }
                    callBack.doAcp();
                    return true;
                });
    }
}
