/*
 * Exposes WeChat payment, login, sharing and mini-program launch to React Native JavaScript under
 * the module name WeiXin. Calls that start a WeChat action resolve their promise as soon as the
 * request is handed to the SDK. Results that arrive later as EventBus posts are forwarded to JS by
 * the two onMessageEvent handlers, as wxAuthCodeEvent and wxPayEvent, through sendEvent. The
 * constructor registers with EventBus and invalidate unregisters. All share and login calls go
 * through one WxHelper, created lazily on first use.
 */
package com.aldetor.android.module.weixin;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.aldetor.android.module.ModuleResult;
import com.aldetor.android.util.EventBusUtil;
import com.aldetor.android.util.acp.AcpCallBack;
import com.aldetor.android.util.acp.AcpUtil;
import com.aldetor.android.zzb.EventWxPay;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WeiXinModule extends ReactContextBaseJavaModule {
    private LinearLayout shareContentLt;
    private IWXAPI api= null;
    private WxHelper mWxHelper;
    /**
     * Static, so every instance and the static sendEvent use the context of the most recently
     * constructed module.
     */
    private static Context context;
    private static ReactApplicationContext mRAC;
    /**
     * Last auth code forwarded to JS. Because it starts empty, an empty String event is never
     * forwarded.
     */
    private String code="";

    public WeiXinModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registration must happen before any post this module should see. It is undone in
        // invalidate; otherwise the bus would keep calling a torn-down module.
        EventBusUtil.register(this);
        context = reactContext;
        mRAC = reactContext;
    }
    @Override
    public String getName() {
        return "WeiXin";
    }

    /**
     * Receives every String posted on the bus, delivered on the main thread. Only a change from
     * the last forwarded value is emitted, so posts A, A, B, A emit A, B, A.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String mEvent) {
        Log.e("WxResultEvent", mEvent);
        // 同一个授权码只向RN发送一次
        if(!TextUtils.equals(code, mEvent)){
            code=mEvent;
            WritableMap params = Arguments.createMap();
            params.putString("code", mEvent);
            sendEvent("wxAuthCodeEvent",params);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventWxPay mEvent) {
        WritableMap params = Arguments.createMap();
        // Concatenation with an empty string turns the code into text whatever its type, so JS
        // always receives a string.
        params.putString("code", ""+mEvent.code);
        sendEvent("wxPayEvent",params);
    }

    @ReactMethod
    public void WXLaunchPay(String appid,String packageValue,String signType,String partnerId,String prepayId	,String nonceStr,String timeStamp,String sign,Promise promise){
        // The app id comes from JS here, and the eight string arguments are copied into the PayReq
        // unchanged.
        IWXAPI msgApi = WXAPIFactory.createWXAPI(context, appid);

        // When WeChat is missing only a toast is shown; the request is still sent and the result
        // of sendReq is still returned.
        if (!msgApi.isWXAppInstalled()) {
            Toast.makeText(context, "手机未安装微信", Toast.LENGTH_LONG).show();
        }

        PayReq request = new PayReq();

        request.appId = appid;
        request.partnerId = partnerId;
        request.prepayId = prepayId;
        request.packageValue = packageValue;
        request.nonceStr = nonceStr;
        request.timeStamp = timeStamp;
        request.sign = sign;
        request.signType = signType;

        // The promise tells whether WeChat took the request. The payment outcome reaches JS later as wxPayEvent.
        boolean sent = msgApi.sendReq(request);
        Log.i("testpya",sent+"   ");
        promise.resolve(ModuleResult.result(sent,"",""));
    }

    /*弹出微信小程序
     */
    @ReactMethod
    public void WXLaunchMini(String postId,String userId,Promise promise){
        // The app id and the mini-program id are fixed literals here, unlike in WXLaunchPay and
        // LaunchMiniProgram.
        String TENCENT_APP_ID = "YOUR_WX_APP_ID";
        IWXAPI msgApi = WXAPIFactory.createWXAPI(context, TENCENT_APP_ID);

        if (!msgApi.isWXAppInstalled()) {
            Toast.makeText(context, "手机未安装微信", Toast.LENGTH_LONG).show();
        }
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName ="YOUR_MINI_PROGRAM_ID"; // 填小程序原始id
        // userId is placed in both the phone and the id parameters. For example, postId "pages/a"
        // and userId "42" give "pages/a?thirdparamchn=...&thirdparamphone=42&thirdparamid=42".
        req.path =postId+"?thirdparamchn=wtsdzzb&thirdparamphone="+userId+"&thirdparamid="+userId;
        req.miniprogramType =WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 正式版
        // Resolves with whether sendReq accepted the request, not whether the mini program opened.
        promise.resolve(ModuleResult.result(msgApi.sendReq(req),"",""));
    }

    /*弹出微信小程序
     */
    @ReactMethod
    public void LaunchMiniProgram(String id,int type,String pagePath,Promise promise){
        // The mini-program id, page path and build type all come from JS; type is passed to
        // miniprogramType without checks.
        String TENCENT_APP_ID = "YOUR_WX_APP_ID";
        IWXAPI msgApi = WXAPIFactory.createWXAPI(context, TENCENT_APP_ID);

        if (!msgApi.isWXAppInstalled()) {
            Toast.makeText(context, "手机未安装微信", Toast.LENGTH_LONG).show();
        }
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName =id; // 填小程序原始id
        req.path = pagePath;                  //拉起小程序页面的可带参路径，不填默认拉起小程序首页，对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"。
        req.miniprogramType = type;// 可选打开 开发版，体验版和正式版
        promise.resolve(ModuleResult.result(msgApi.sendReq(req),"",""));
    }

    @ReactMethod
    public void ShareWeb(int shareType,String webpageUrl,String title,String description,Promise promise){
        // Creates the shared helper on first use; later share and login calls reuse the same
        // WxHelper and its IWXAPI.
        if(mWxHelper==null){
            mWxHelper=new WxHelper(context);
        }
        Log.e("ShareImg path=",webpageUrl);
        mWxHelper.shareWeb(shareType,webpageUrl,title,description);
        // Resolves with success once shareWeb returns, because shareWeb reports nothing back, even
        // when shareType is neither 1 nor 2.
        promise.resolve(ModuleResult.success("ShareImg ok"));
    }

    @ReactMethod
    public void ShareImg(final int shareType,final String path, final Promise promise){
        // WRITE_EXTERNAL_STORAGE is requested first because WxHelper saves the image to the
        // gallery. The promise is resolved from doAcp once access is granted, or from cancelAcp
        // when it is refused.
        AcpUtil.doAcp(context, new AcpCallBack() {
            @Override
            public void doAcp() {
                if(mWxHelper==null){
                    mWxHelper=new WxHelper(context);
                }
                Log.e("ShareImg path=",path);
                boolean shared = mWxHelper.shareImg(shareType,path);
                // False covers an unknown shareType or an image that cannot be decoded. True means
                // only that the request was handed to WeChat.
                promise.resolve(shared ? ModuleResult.success("ShareImg ok") : ModuleResult.result(false,"分享失败",""));
            }

            @Override
            public void cancelAcp() {
                Log.e("ShareImg","请确认权限");
                promise.resolve(ModuleResult.result(false,"请确认权限",""));
            }
        },Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @ReactMethod
    public void shareImgBase64(final int shareType,final String path, final Promise promise){
        // Same permission and promise flow as ShareImg, but path holds base64 image text rather
        // than a file path.
        AcpUtil.doAcp(context, new AcpCallBack() {
            @Override
            public void doAcp() {
                if(mWxHelper==null){
                    mWxHelper=new WxHelper(context);
                }
                Log.e("ShareImg path=",path);
                boolean shared = mWxHelper.shareImgBase64(shareType,path);
                promise.resolve(shared ? ModuleResult.success("ShareImg ok") : ModuleResult.result(false,"分享失败",""));
            }

            @Override
            public void cancelAcp() {
                Log.e("ShareImg","请确认权限");
                promise.resolve(ModuleResult.result(false,"请确认权限",""));
            }
        },Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @ReactMethod
    public void GetAuthCode(Promise promise){
        if(mWxHelper==null){
            mWxHelper=new WxHelper(context);
        }
        // login only sends the request. If the resulting code is posted on EventBus as a String,
        // it reaches JS later as wxAuthCodeEvent.
        mWxHelper.login();
        promise.resolve(ModuleResult.success("GetAuthCode ok"));
    }

    // React Native calls this when it tears the module down, as on a reload.
    @Override
    public void invalidate() {
        // Without this, EventBus would keep a reference to this module and deliver events to it
        // after teardown.
        EventBusUtil.unregister(this);
    }

    // sendEvent : 向RN发送事件消息
    public static void sendEvent(String eventName, WritableMap params) {
        // Relies on mRAC having been set by a constructor. The event reaches JS listeners
        // registered on RCTDeviceEventEmitter under eventName.
        mRAC.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

}
