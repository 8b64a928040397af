/*
 * Starts a gallery pick as soon as it is created and hands the result back to the shared TakePhoto
 * instance, which calls takeSuccess, takeFail or takeCancel. Each of these finishes the activity,
 * and only takeSuccess emits an event.
 */
package com.aldetor.android.zzb.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.aldetor.android.module.weixin.WeiXinModule;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.model.TResult;

/**
 * Picks a photo with the TakePhoto that CommonModule configures and sends its path to JavaScript
 * as selectPhotoEvent.
 */
public class TakePhotoActivity extends Activity implements TakePhoto.TakeResultListener {

    /**
     * The instance is static so that its configuration, set outside this class before the activity
     * starts, applies here.
     */
    public static final TakePhoto takePhoto = new TakePhotoImpl();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the system's ACTION_PICK gallery chooser.
        takePhoto.onPickFromGallery(this, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, TakePhoto never sees the gallery's result and none of the three
        // callbacks fires.
        takePhoto.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void takeSuccess(TResult result) {
        WritableMap params = Arguments.createMap();
        params.putString("path", result.getPath());
        // The event's map holds one key, path.
        WeiXinModule.sendEvent("selectPhotoEvent", params);
        finish();
    }

    @Override
    public void takeFail(TResult result, String msg) {
        finish();
    }

    @Override
    public void takeCancel() {
        finish();
    }
}
