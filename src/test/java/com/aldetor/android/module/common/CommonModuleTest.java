/*
 * Robolectric tests that call CommonModule's JavaScript-facing methods through a Bridge harness.
 * The harness supplies the context, an activity and its controller, and promises whose resolved
 * strings collect in results in call order. Emitted events collect in events as "name {map}"
 * strings. Each test then checks shadowed platform state: started intents, dialogs, toasts, files,
 * camera and TTS engines. close shuts the bridge after every test.
 */
package com.aldetor.android.module.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.aldetor.android.zzb.Bridge;
import com.facebook.react.bridge.Callback;
import com.aldetor.android.zzb.base.TakePhotoActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CommonModuleTest {

    /**
     * JUnit makes a new instance per test, so each test gets a new Bridge and module.
     */
    private final Bridge bridge = new Bridge();
    /**
     * The module is looked up by its JavaScript name.
     */
    private final CommonModule common = bridge.module("Common");

    @After
    public void close() {
        bridge.close();
    }

    /**
     * Matches ModuleResult.success for string data; for example, success("48") is
     * {"success":true,"msg":"","data":"48"}.
     */
    private static String success(String data) {
        return "{\"success\":true,\"msg\":\"\",\"data\":\"" + data + "\"}";
    }

    @Test
    public void getDeviceIMEIResolvesAndroidIdElseTheImeiOfSlotZero() {
        Settings.System.putString(bridge.context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // With a non-empty Android ID, that ID is resolved; the ID is then emptied and phone state
        // granted, so the second call falls back to the IMEI of slot 0.
        common.getDeviceIMEI(bridge.promise());
        Settings.System.putString(bridge.context.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(bridge.activity.getSystemService(TelephonyManager.class)).setImei(0, "860000000000001");
        common.getDeviceIMEI(bridge.promise());
        assertEquals(List.of(success("a1b2c3"), success("860000000000001")), bridge.results);
    }

    @Test
    public void checkQRCodeResolvesTheCodesTextOrEmpty() throws Exception {
        // A 200×200 code for "zzb-qr-42", drawn module by module: set modules become opaque black
        // and the rest opaque white.
        BitMatrix matrix = new QRCodeWriter().encode("zzb-qr-42", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap qr = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                qr.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        common.checkQRCode(write(qr, "qr.png"), bridge.promise());
        // Erasing the bitmap to white leaves no code to find, so the second call resolves "".
        qr.eraseColor(0xFFFFFFFF);
        common.checkQRCode(write(qr, "blank.png"), bridge.promise());
        assertEquals(List.of(success("zzb-qr-42"), success("")), bridge.results);
    }

    /**
     * Saves the bitmap as PNG in the cache directory and returns its path.
     */
    private String write(Bitmap bitmap, String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void exitAppFinishesTheCurrentActivity() {
        common.exitApp();
        assertTrue(bridge.activity.isFinishing());
    }

    @Test
    public void telpromptOpensTheDialer() {
        // ACTION_DIAL only opens the dialer with the number filled in.
        common.telprompt("10086");
        Intent intent = shadowOf(bridge.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:10086", intent.getDataString());
    }

    @Test
    public void changeWindowModeSetsMainActivitysSoftInputModeBothWays() {
        // Travels over EventBus to MainActivity; because the post happens on the main thread, the
        // mode has already changed when the assertion runs.
        common.changeWindowMode(true);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, softInputMode());
        common.changeWindowMode(false);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, softInputMode());
    }

    private int softInputMode() {
        // Masks off the other soft-input bits so that only the adjust part is compared.
        return bridge.activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
    }

    @Test
    public void textToSpeechSpeaksChineseOrResolvesFalseWithoutItOrAnEngine() {
        // Sequence: the first engine starts up fine but has no Chinese, so the call fails. After
        // Locale.CHINA is added, the second engine speaks and the first is shut down. The third
        // engine fails to start, so that call fails as well.
        common.TextToSpeech("没有中文", bridge.promise());
        TextToSpeech first = initTextToSpeech(TextToSpeech.SUCCESS);
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        common.TextToSpeech("你好", bridge.promise());
        assertEquals("你好", shadowOf(initTextToSpeech(TextToSpeech.SUCCESS)).getLastSpokenText());
        assertTrue(shadowOf(first).isShutdown());
        common.TextToSpeech("再见", bridge.promise());
        initTextToSpeech(TextToSpeech.ERROR);
        String failed = "{\"success\":false,\"msg\":\"tts 语音播放失败\",\"data\":\"\"}";
        // The second result is the plain success(), with empty data.
        assertEquals(List.of(failed, "{\"success\":true,\"msg\":\"\",\"data\":\"\"}", failed), bridge.results);
    }

    private static TextToSpeech initTextToSpeech(int status) {
        // The last instance is the engine that the latest call created; firing its listener by
        // hand stands for asynchronous initialisation.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(status);
        return engine;
    }

    @Test
    public void selectPhotoStartsTakePhotoActivityOnceStorageIsGranted() {
        // With the permission already held, AcpUtil calls doAcp at once, and the activity is
        // started from the application context.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        common.selectPhoto();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TakePhotoActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void selectPhotoStartsNothingWhenStorageIsRefused() {
        // Without the permission, the module asks through the activity; the denial is fed back
        // with request code 1, matching AcpUtil's REQUEST_CODE.
        common.selectPhoto();
        String[] asked = shadowOf(bridge.activity).getLastRequestedPermission().requestedPermissions;
        bridge.activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});
        // Pausing and resuming lets the delegate run the stored permission callback.
        bridge.controller.pause().resume();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The only started activity is the permission request itself; no TakePhotoActivity
        // follows.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void takePhotoActivitySendsTheUprightCompressedPhotosPath() throws Exception {
        // A 3000×2000 image of seeded random colours: it is repeatable, and it compresses poorly,
        // so the size limit is actually exercised.
        int[] pixels = new int[3000 * 2000];
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        File picked = new File(write(Bitmap.createBitmap(pixels, 3000, 2000, Bitmap.Config.ARGB_8888), "picked.jpg"));
        ExifInterface exif = new ExifInterface(picked.getPath());
        // With a rotate-90 tag, an upright result is 2000×3000 before scaling; scaling it to width
        // 720 (factor 0.36) gives height 1080.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        TakePhotoActivity activity = pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Extracts the path from an event string of the form "selectPhotoEvent {path=…}".
        String path = bridge.events.get(0).replaceAll("selectPhotoEvent \\{path=(.*)\\}", "$1");
        Bitmap photo = BitmapFactory.decodeFile(path);
        assertEquals(List.of(720, 1080), List.of(photo.getWidth(), photo.getHeight()));
        // 200 KiB is 204800 bytes.
        assertTrue(new File(path).length() <= 200 * 1024);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCancelledPickSendsNothing() {
        // A cancelled pick still finishes the activity.
        assertTrue(pick(Activity.RESULT_CANCELED, null).isFinishing());
        assertEquals(List.of(), bridge.events);
    }

    /** selectPhoto's TakePhotoActivity, answered by the gallery with the result given. */
    private TakePhotoActivity pick(int resultCode, Intent result) {
        // Granting first makes selectPhoto start the activity without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        common.selectPhoto();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup runs onCreate, which starts the gallery pick checked below.
        TakePhotoActivity activity = Robolectric.buildActivity(TakePhotoActivity.class, started).setup().get();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // Delivers the result to onActivityResult, which passes it on to TakePhoto.
        shadowOf(activity).receiveResult(gallery, resultCode, result);
        return activity;
    }

    @Test
    public void downloadingEnqueuesTheApkOnConfirm() {
        // A non-forced update gives a cancelable dialog, and confirming it enqueues one download.
        common.downloading("https://example.com/zzb.apk", "新版本", false, "00");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新版本", shadowOf(dialog).getMessage());
        assertTrue(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs any work posted to the main looper before the download manager is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager.Request request = shadowOf(downloadManager()).getRequest(0);
        assertEquals("https://example.com/zzb.apk", shadowOf(request).getUri().toString());
        assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType());
    }

    @Test
    public void aForcedUpdateCannotBeCancelled() {
        // With force set, the negative button is hidden and a back press leaves the dialog open.
        common.downloading("https://example.com/zzb.apk", "必须更新", true, "00");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aDownloadWithTheRightMd5StartsTheInstallerAndAWrongOneIsDeleted() throws Exception {
        byte[] apk = "apk bytes".getBytes("UTF-8");
        // Upper-case hex, while the module's md5 is lower-case, so the match depends on
        // equalsIgnoreCase.
        String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        // First with the correct MD5, then with a wrong one.
        for (String expected : new String[] {md5, "0123456789abcdef0123456789abcdef"}) {
            common.downloading("https://example.com/zzb.apk", "新版本", false, expected);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Uses the index of the latest request as its download ID.
            long id = shadowOf(downloadManager()).getRequestCount() - 1;
            shadowOf(shadowOf(downloadManager()).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // The shadowed download writes no file, so the test places the bytes at the path that
            // apkFile reads.
            File file = new File(bridge.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(apk);
            }
            // Reaches the receiver that download registered, with the ID it waits for.
            bridge.context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            shadowOf(Looper.getMainLooper()).idle();
            Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // A reference comparison is enough here, because on the first pass expected is the md5
            // object itself.
            if (expected == md5) {
                assertEquals(Intent.ACTION_VIEW, install.getAction());
                assertEquals("application/vnd.android.package-archive", install.getType());
                assertEquals("content", install.getData().getScheme());
                assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            } else {
                assertNull(install);
                assertEquals("安装包校验失败", ShadowToast.getTextOfLatestToast());
                assertTrue(!file.exists());
            }
        }
    }

    private DownloadManager downloadManager() {
        return RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
    }

    @Test
    public void devicesetTorchOnFollowsItsArgument() {
        List<Object> answers = new ArrayList<>();
        Callback answer = args -> answers.add(args[0]);
        List<String> flash = new ArrayList<>();
        // The first true opens the camera in torch mode; the second true reuses the same camera.
        // false turns the flash off and releases the camera, and a second false leaves the field
        // as it is.
        common.devicesetTorchOn(true, answer, answer);
        // Reads the module's private camera field by reflection.
        Camera camera = ReflectionHelpers.getField(common, "mCamera");
        flash.add(camera.getParameters().getFlashMode());
        common.devicesetTorchOn(true, answer, answer);
        assertSame(camera, ReflectionHelpers.getField(common, "mCamera"));
        flash.add(camera.getParameters().getFlashMode());
        common.devicesetTorchOn(false, answer, answer);
        flash.add(camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isReleased());
        common.devicesetTorchOn(false, answer, answer);
        assertSame(camera, ReflectionHelpers.getField(common, "mCamera"));
        assertEquals(List.of("torch", "torch", "off"), flash);
        // answer serves as both callbacks, and each of the four calls passes it true.
        assertEquals(List.of(true, true, true, true), answers);
    }

    @Test
    public void getVersionNameResolvesTheManifestsVersion() throws Exception {
        // "1.0.0" is the version name of the test manifest.
        common.getVersionName(bridge.promise());
        assertEquals(success("1.0.0"), bridge.results.get(0));
    }

    @Test
    public void getVirtualBarHeightResolvesTheBarInDpOrZero() {
        // The first call runs before the display is changed and resolves "0".
        common.getVirtualBarHeight(bridge.promise());
        Display display = bridge.activity.getWindowManager().getDefaultDisplay();
        // The real height of 2340 minus the usable height of 2208 is 132 px, and 132 / 2.75 is 48
        // dp.
        shadowOf(display).setDensity(2.75f);
        shadowOf(display).setHeight(2208);
        shadowOf(display).setRealHeight(2340);
        bridge.context.getResources().getDisplayMetrics().density = 2.75f;
        common.getVirtualBarHeight(bridge.promise());
        assertEquals(List.of(success("0"), success("48")), bridge.results);
    }
}
