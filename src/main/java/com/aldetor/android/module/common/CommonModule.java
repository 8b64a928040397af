/*
 * Gives React Native JavaScript a set of native device and app utilities, and reports results
 * through Promises or callbacks. Methods that take a Promise only ever resolve it, and they signal
 * failure with a false ModuleResult. The torch calls share mCamera and isLightOn from one call to
 * the next. Photo picking first configures the TakePhoto object held in a field and then launches
 * TakePhotoActivity. The APK path goes through checkVersion, which may send the user to the
 * unknown-sources settings, and onActivityResult then leads to downLoadApk, which reads the
 * myActivity, url and description fields.
 */
package com.aldetor.android.module.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TakePhotoOptions;
import com.aldetor.android.module.ModuleResult;
import com.aldetor.android.util.BitmapUtil;
import com.aldetor.android.util.EventBusUtil;
import com.aldetor.android.util.acp.AcpCallBack;
import com.aldetor.android.util.acp.AcpUtil;
import com.aldetor.android.zzb.SetSoftInput;
import com.aldetor.android.zzb.base.TakePhotoActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Registers itself in the constructor as an activity event listener, so activity results delivered
 * to the React context reach onActivityResult below.
 */
public class CommonModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    /**
     * Every constructor call sets both statics to the same ReactApplicationContext, so all
     * instances use the context of the module built most recently.
     */
    private static Context context;
    private static Context mContext;
    private Boolean isLightOn = false;
    /**
     * Reads TakePhotoActivity's static once, when the module is built. If that static is
     * reassigned later, this field keeps pointing at the earlier object.
     */
    private TakePhoto takePhoto = TakePhotoActivity.takePhoto;
    private TextToSpeech textToSpeech;

    public CommonModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addActivityEventListener(this);
        context = reactContext;
        mContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.Common.
        return "Common";
    }

    @ReactMethod
    public void getDeviceIMEI(Promise promise){
        String deviceId = "";
        try {
            // Reads the ANDROID_ID key. An exception is only logged, and deviceId stays empty so
            // the fallback below runs.
            deviceId = Settings.System.getString(getReactApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch (Exception e) {
            e.printStackTrace();
        }

        if (deviceId == null || deviceId.length() == 0) {
            try {
                // If no activity is current, the resulting exception is caught below and deviceId
                // keeps its earlier value.
                TelephonyManager telephonyManager = (TelephonyManager) getCurrentActivity().getSystemService(Context.TELEPHONY_SERVICE);
                // getImei(int) is looked up by reflection. On releases without it, getMethod
                // throws, and the catch leaves deviceId unchanged.
                @SuppressLint("MissingPermission") Method getImeiMethod = telephonyManager.getClass().getMethod("getImei", int.class);
                deviceId = (String) getImeiMethod.invoke(telephonyManager, 0);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Resolves as a success even when both lookups failed, in which case the value is an empty
        // string or null.
        promise.resolve(ModuleResult.success(deviceId));
    }
    
    @ReactMethod
    public void checkQRCode(String filePath, Promise promise) {
        Log.e("checkQRCode", filePath);
        // Whatever parseQRCode returns is passed to JavaScript as the success value, with no
        // check.
        String qrCode = BitmapUtil.parseQRCode(filePath);
        Log.e("checkQRCode", qrCode);
        promise.resolve(ModuleResult.success(qrCode));
    }

    @ReactMethod
    public void exitApp() {
        // Finishes only the current activity, not the process. With no current activity this
        // throws.
        getCurrentActivity().finish();
    }
    /**打电话*/
    @ReactMethod
    public void telprompt(String phoneNumber){
        // ACTION_DIAL opens the dialer with the number filled in but places no call, so the app
        // needs no CALL_PHONE permission.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        getCurrentActivity().startActivity(intent);
    }
	/**
     * 改变页面模式
     * @param adjustResize
     */
    @ReactMethod
    public void changeWindowMode(boolean adjustResize) {
        // Only posts an event. The soft-input mode changes wherever SetSoftInput is handled.
        EventBusUtil.post(new SetSoftInput(adjustResize));
    }

    /**改变文字成语音*/
    @ReactMethod
    public void TextToSpeech(final String text, final Promise promise) {
        // Each call builds a new engine and replaces the field, after shutting down the engine of
        // the previous call. A call made while that one still connects cancels it.
        if (textToSpeech != null) textToSpeech.shutdown();
        textToSpeech = new TextToSpeech(this.getReactApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {

                // A failed init resolves with a false result, as missing language data does.
                if (status == TextToSpeech.SUCCESS) {
                    Log.e("TextToSpeech", "初始化语音成功");
                    // 设置朗读语言
                    int languageAvailable = textToSpeech.setLanguage(Locale.CHINA);
                    float rate = 1.0f;                  // 正常语速
                    textToSpeech.setSpeechRate(rate);   // value大于1加快语速，小于1放慢语速
                    // 判断语言数据是否缺失或不支持
                    if ((languageAvailable == TextToSpeech.LANG_MISSING_DATA) || (languageAvailable == TextToSpeech.LANG_NOT_SUPPORTED)) {
                        promise.resolve(ModuleResult.result(false, "tts 语音播放失败",""));
                    } else {
                        // The speak result is only logged. The promise resolves once the text is
                        // queued, not after it has been spoken.
                        int speak= textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
                        Log.i("speak",speak+"   ");
                        promise.resolve(ModuleResult.success());
                    }
                } else {
                    promise.resolve(ModuleResult.result(false, "tts 语音播放失败",""));
                }
            }
        });
    }

    @ReactMethod
    public void selectPhoto(){
        // The callback runs only after AcpUtil has obtained storage write permission. If the user
        // refuses, cancelAcp does nothing and JavaScript gets no reply.
        AcpUtil.doAcp(context, new AcpCallBack() {
            @Override
            public void doAcp() {
                configCompress();
                configTakePhotoOption();
                Intent intent = new Intent(mContext, TakePhotoActivity.class);
                // context is an application context, not an Activity, and starting an activity
                // from it requires FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                
            }

            @Override
            public void cancelAcp() {

            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @ReactMethod
    public void devicesetTorchOn(Boolean on, Callback successCallback, Callback errorCallback) {
        // The torch follows on: it is lit unless it already is, and turned off unless it is off.
        // Only one callback fires: the error one when the camera fails.
        try {
            if (on && !isLightOn) {
                // Opens the default camera and keeps it in mCamera, so the off branch can reach
                // the same instance.
                mCamera = Camera.open();
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(parameters);
                mCamera.startPreview();
                isLightOn = true;
            }else if (!on && isLightOn) {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
                mCamera.stopPreview();
                // Releasing the camera frees it for other users, and the next "on" call opens it
                // again.
                mCamera.release();
                isLightOn = false;
            }
        } catch (RuntimeException e) {
            errorCallback.invoke(e.getMessage());
            return;
        }

        // Also reached when the torch already matched the request and nothing was done.
        successCallback.invoke(true);
    }
    // 打开手电筒时持有的相机，关闭时释放
    private Camera mCamera;

    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * The Activity parameter is ignored. downLoadApk uses the myActivity field.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Request code 2 matches the startActivityForResult call in checkVersion, so returning from
        // the unknown-sources settings screen with RESULT_OK starts the download.
        if (resultCode == Activity.RESULT_OK && requestCode ==2) {

            //设置成功，直接进行安装操作
            downLoadApk();
        }
    }

    public TakePhoto getTakePhoto() {
        return takePhoto;
    }

    /**
     * 配置压缩参数
     */
    private void configCompress() {
        // A limit of 200*1024 = 204800 bytes. With both sides at 1080, setMaxPixel below gets the
        // larger side, 1080.
        int maxSize = 200*1024;
        int width = 1080;
        int height = 1080;
        CompressConfig config = new CompressConfig.Builder()
                .setMaxSize(maxSize)
                .setMaxPixel(width >= height ? width : height)
                .enableReserveRaw(true)
                .create();
        takePhoto.onEnableCompress(config, true);// 是否显示进度条
    }

    /**
     * 配置拍照选项
     */
    private void configTakePhotoOption() {
        TakePhotoOptions.Builder builder = new TakePhotoOptions.Builder();
        builder.setWithOwnGallery(true);//自带相册
        builder.setCorrectImage(true);
        takePhoto.setTakePhotoOptions(builder.create());
    }

    /**
     * 获取裁剪参数
     */
    private CropOptions getCropOptions() {
        int height = 1080;
        int width = 1080;
            CropOptions.Builder builder = new CropOptions.Builder();
        // Equal aspect values of 1080 and 1080 give a 1:1 square crop.
        builder.setAspectX(width).setAspectY(height);
        builder.setWithOwnCrop(true);
        return builder.create();
    }

    /**
     * 获取uri
     * @return
     */
    private Uri getUri() {
        // The name comes from the current time in milliseconds, so two calls within the same
        // millisecond produce the same path. The missing /temp directory is created first.
        File file = new File(Environment.getExternalStorageDirectory(), "/temp/" + System.currentTimeMillis() + ".jpg");
        if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
        return Uri.fromFile(file);
    }
    @ReactMethod
    public void downloading(String url,String description,Boolean forceUpdate,String md5){
        // With no current activity the request is dropped and nothing is reported back.
        if (getCurrentActivity() != null) {
            AppUpdateUtil.getInstance().update(getCurrentActivity(), url,description,forceUpdate,md5);
        }
    }

    @ReactMethod
    public void getVersionName(Promise promise) throws Exception {
        // With no current activity this resolves with a false result. Errors from
        // getPackageInfo propagate to the caller.
        if(getCurrentActivity() == null) { promise.resolve(ModuleResult.result(false, "", "")); return; }
        PackageManager packageManager = getCurrentActivity().getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(getCurrentActivity().getPackageName(), 0);
        String version = packInfo.versionName;
        promise.resolve(ModuleResult.success(version));
    }

    /**
     * 检测是否存在虚拟导航栏
     * @param context
     * @return
     */
    public static boolean hasDeviceNavigationBar(Context context) {

        //API 17 及以上可比较真实屏幕尺寸与可用尺寸
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On API 17 and later, context must be an Activity, or this cast throws.
            Activity activity = (Activity) context;
            Display d = activity.getWindowManager().getDefaultDisplay();

            Point realDisplaySize = new Point();
            Point displaySize = new Point();
            d.getSize(displaySize);
            d.getRealSize(realDisplaySize);

            // Only heights are compared. A real height of 2340 against a usable 2210 gives true,
            // while a bar at the side in landscape leaves both heights equal and gives false.
            return realDisplaySize.y != displaySize.y;
        } else {
            boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            // Older releases cannot measure the real size, so a device with neither a permanent
            // menu key nor a back key is taken to use on-screen keys.
            return !hasMenuKey && !hasBackKey;
        }
    }

    /**
     * 获取虚拟导航栏高度
     */
    @ReactMethod
    public void getVirtualBarHeight(Promise promise) {
        if(getCurrentActivity() == null) { promise.resolve(ModuleResult.result(false, "", "")); return; }
        WindowManager windowManager = (WindowManager) getCurrentActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int vh = 0;
        DisplayMetrics dm = new DisplayMetrics();
        try {
            @SuppressWarnings("rawtypes")
            Class c = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            DisplayMetrics defdm = new DisplayMetrics();
            display.getMetrics(defdm);
            Log.e("dm.heightPixels",String.valueOf(dm.heightPixels));
            Log.e("defdm.heightPixels",String.valueOf(defdm.heightPixels));
            // The difference in pixels between the full screen height and the usable height.
            vh = dm.heightPixels - defdm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The measured gap is dropped when hasDeviceNavigationBar finds no bar, so another gap of
        // the same size does not count as one.
        if (!hasDeviceNavigationBar(getCurrentActivity())) {
            vh = 0;
        }

        float density = context.getResources().getDisplayMetrics().density;
        // Converts pixels to dp and rounds to the nearest whole number: 126 px at density 3.0
        // gives 42 + 0.5 = 42.5, which becomes 42. The value goes to JavaScript as a string.
        float result = vh / density + 0.5f;
        promise.resolve(ModuleResult.success(String.valueOf((int) result)));
    }
    /**
     * State read by downLoadApk and checkVersion: the activity used for services, dialogs and
     * preferences, and the URL to fetch.
     */
    DownloadManager downManager;
    Activity myActivity;
    String url;

    /**
     * Static, so a value set for one download stays for later ones unless it is replaced.
     */
    public static String description;

    private void downLoadApk() {
        Log.e("downLoadApk", "1");
        downManager = (DownloadManager) myActivity.getSystemService(Context.DOWNLOAD_SERVICE);

        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI); // 设置允许使用的网络类型，这里是移动网络和wifi都可以
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setMimeType("application/vnd.android.package-archive");
        request.setTitle("下载");
        // When empty, the default text is written back into the static field, so later downloads
        // see it as well.
        if (description == null||"".equals(description)) {
            description = "目标apk正在下载";
        }
        Log.e("downLoadApk", "2");
        request.setDescription(description);
        request.setAllowedOverRoaming(false);//漫游网络是否可以下载

        Log.e("downLoadApk", "3");
        //设置文件存放目录

        request.setDestinationInExternalFilesDir(myActivity, Environment.DIRECTORY_DOWNLOADS,  description);
        Log.e("downLoadApk", "3.1");
        long enqueue = downManager.enqueue(request);
        Log.e("downLoadApk", "3.2");
        SharedPreferences sPreferences = myActivity.getSharedPreferences("zzb_download", Context.MODE_PRIVATE);
        Log.e("downLoadApk", "3.3");
        // Saves the DownloadManager id under a private preferences key so it can be read later.
        // commit writes it before returning.
        sPreferences.edit().putLong("zzb_download_apk", enqueue).commit();
        Log.e("downLoadApk", "4");


    }

    public void checkVersion() {
        // Only API 26 and later require the per-app permission to install unknown apps. Earlier
        // releases go straight to the download.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //先获取是否有安装未知来源应用的权限
            boolean haveInstallPermission = myActivity.getPackageManager().canRequestPackageInstalls();
            if (!haveInstallPermission) {//没有权限
                // Shown when the permission is missing, and the user has two choices: leave the
                // app, or open the settings screen.
                AlertDialog alertDialog = new AlertDialog.Builder(myActivity)
                        .setTitle("提示")
                        .setMessage("安装应用需要打开未知来源权限，请去设置中开启权限")
                        .setNegativeButton("退出", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.cancel();
                                        Toast.makeText(myActivity, "ss", Toast.LENGTH_LONG).show();
                                        // Ends the whole process right after the toast is
                                        // requested.
                                        System.exit(0);
                                    }
                                }
                        )
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            Uri packageURI = Uri.parse("package:" + myActivity.getPackageName());
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                                            // Request code 2 is the value onActivityResult checks.
                                            // The download is also enqueued straight away, without
                                            // waiting for that result.
                                            myActivity.startActivityForResult(intent, 2);
                                            dialog.cancel();
                                            downLoadApk();

                                        }
                                    }
                                }
                        )
                        .show();
                // Applied after show, so a touch outside the dialog does not dismiss it.
                alertDialog.setCanceledOnTouchOutside(false);


            } else {
                downLoadApk();
            }
        } else {
            downLoadApk();
        }
    }


}
