/* Stand-in for the TakePhoto library, which no registry here serves: the members this app calls. */
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.Intent;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.model.TakePhotoOptions;

/**
 * Picks a photo from the gallery and hands the compressed copy's path to a listener.
 */
public interface TakePhoto {

    /** Starts the gallery from the activity; its result goes to onActivityResult. */
    void onPickFromGallery(Activity activity, TakeResultListener listener);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onEnableCompress(CompressConfig config, boolean showCompressDialog);

    void setTakePhotoOptions(TakePhotoOptions options);

    interface TakeResultListener {

        void takeSuccess(TResult result);

        void takeFail(TResult result, String msg);

        void takeCancel();
    }
}
