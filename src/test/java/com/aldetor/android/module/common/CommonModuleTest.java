package com.aldetor.android.module.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import com.aldetor.android.zzb.base.TakePhotoActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CommonModuleTest {

    private final Bridge bridge = new Bridge();
    private final CommonModule common = bridge.module("Common");

    @After
    public void close() {
        bridge.close();
    }

    private static String success(String data) {
        return "{\"success\":true,\"msg\":\"\",\"data\":\"" + data + "\"}";
    }

    @Test
    public void getDeviceIMEIResolvesAndroidIdElseTheImeiOfSlotZero() {
        Settings.System.putString(bridge.context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        common.getDeviceIMEI(bridge.promise());
        Settings.System.putString(bridge.context.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(bridge.activity.getSystemService(TelephonyManager.class)).setImei(0, "860000000000001");
        common.getDeviceIMEI(bridge.promise());
        assertEquals(List.of(success("a1b2c3"), success("860000000000001")), bridge.results);
    }

    @Test
    public void checkQRCodeResolvesTheCodesTextOrEmpty() throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode("zzb-qr-42", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap qr = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                qr.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        common.checkQRCode(write(qr, "qr.png"), bridge.promise());
        qr.eraseColor(0xFFFFFFFF);
        common.checkQRCode(write(qr, "blank.png"), bridge.promise());
        assertEquals(List.of(success("zzb-qr-42"), success("")), bridge.results);
    }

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
        common.telprompt("10086");
        Intent intent = shadowOf(bridge.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:10086", intent.getDataString());
    }

    @Test
    public void changeWindowModeSetsMainActivitysSoftInputModeBothWays() {
        common.changeWindowMode(true);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, softInputMode());
        common.changeWindowMode(false);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, softInputMode());
    }

    private int softInputMode() {
        return bridge.activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
    }

    @Test
    public void textToSpeechSpeaksChineseOrResolvesFalseWithoutIt() {
        common.TextToSpeech("没有中文", bridge.promise());
        initTextToSpeech();
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        common.TextToSpeech("你好", bridge.promise());
        initTextToSpeech();
        assertEquals(List.of("{\"success\":false,\"msg\":\"tts 语音播放失败\",\"data\":\"\"}",
                "{\"success\":true,\"msg\":\"\",\"data\":\"\"}"), bridge.results);
        assertEquals("你好", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    private static void initTextToSpeech() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @Test
    public void selectPhotoStartsTakePhotoActivityOnceStorageIsGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        common.selectPhoto();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TakePhotoActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void selectPhotoStartsNothingWhenStorageIsRefused() {
        common.selectPhoto();
        String[] asked = shadowOf(bridge.activity).getLastRequestedPermission().requestedPermissions;
        bridge.activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});
        bridge.controller.pause().resume();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void devicesetTorchOnFollowsItsArgument() {
        List<Object> answers = new ArrayList<>();
        List<String> flash = new ArrayList<>();
        common.devicesetTorchOn(true, answers::add, answers::add);
        Camera camera = ReflectionHelpers.getField(common, "mCamera");
        flash.add(camera.getParameters().getFlashMode());
        common.devicesetTorchOn(true, answers::add, answers::add);
        assertSame(camera, ReflectionHelpers.getField(common, "mCamera"));
        flash.add(camera.getParameters().getFlashMode());
        common.devicesetTorchOn(false, answers::add, answers::add);
        flash.add(camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isReleased());
        common.devicesetTorchOn(false, answers::add, answers::add);
        assertSame(camera, ReflectionHelpers.getField(common, "mCamera"));
        assertEquals(List.of("torch", "torch", "off"), flash);
        assertEquals(8, answers.size());
    }

    @Test
    public void getVersionNameResolvesTheManifestsVersion() throws Exception {
        common.getVersionName(bridge.promise());
        assertEquals(success("1.0.0"), bridge.results.get(0));
    }

    @Test
    public void getVirtualBarHeightResolvesTheBarInDpOrZero() {
        common.getVirtualBarHeight(bridge.promise());
        Display display = bridge.activity.getWindowManager().getDefaultDisplay();
        shadowOf(display).setDensity(2.75f);
        shadowOf(display).setHeight(2208);
        shadowOf(display).setRealHeight(2340);
        bridge.context.getResources().getDisplayMetrics().density = 2.75f;
        common.getVirtualBarHeight(bridge.promise());
        assertEquals(List.of(success("0"), success("48")), bridge.results);
    }
}
