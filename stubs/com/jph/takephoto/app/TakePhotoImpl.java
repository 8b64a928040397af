/* Stand-in for the TakePhoto library, which no registry here serves: the members this app calls. */
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.model.TakePhotoOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picks a gallery image and hands the listener the path of a JPEG copy in the external cache:
 * onPickFromGallery stores the activity and listener that onActivityResult and compress later use,
 * so it must come first.
 */
public class TakePhotoImpl implements TakePhoto {

    private static final int REQUEST_PICK = 1001;

    private CompressConfig compressConfig;
    private TakePhotoOptions options;
    private Activity activity;
    private TakeResultListener listener;

    @Override
    public void onPickFromGallery(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_PICK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK) return;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            listener.takeCancel();
            return;
        }
        try {
            listener.takeSuccess(new TResult(compress(data.getData())));
        } catch (IOException | RuntimeException e) {
            listener.takeFail(new TResult(null), e.toString());
        }
    }

    @Override
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        // showCompressDialog is ignored in this stub, while the library shows a progress dialog
        // during compression when it is true.
        this.compressConfig = config;
    }

    @Override
    public void setTakePhotoOptions(TakePhotoOptions options) {
        this.options = options;
    }

    /** Writes the picked image upright, scaled and compressed as configured, and returns its path. */
    private String compress(Uri uri) throws IOException {
        Bitmap bitmap;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) throw new IOException("not an image: " + uri);
        Matrix matrix = new Matrix();
        if (options != null && options.isCorrectImage() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                matrix.postRotate(orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
            }
        }
        int quality = 100;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (compressConfig != null) {
            int longEdge = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (longEdge > compressConfig.getMaxPixel()) {
                float scale = (float) compressConfig.getMaxPixel() / longEdge;
                matrix.postScale(scale, scale);
            }
        }
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        do {
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            quality -= 5;
        } while (compressConfig != null && out.size() > compressConfig.getMaxSize() && quality > 0);
        File file = new File(activity.getExternalCacheDir(), "takephoto_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fileOut = new FileOutputStream(file)) {
            out.writeTo(fileOut);
        }
        return file.getAbsolutePath();
    }
}
