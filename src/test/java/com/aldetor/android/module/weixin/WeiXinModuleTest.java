/*
 * Exercises the WeiXin native module under Robolectric, checking what each call hands to WeChat
 * and how its promise settles. Calls that go through WXAPIFactory are checked by sent, which swaps
 * in a mocked IWXAPI for the length of the call and captures the request. Share and login calls
 * run the real SDK instead, and toWeChat reads back the intent it started. WXEntryActivity and
 * WXPayEntryActivity are driven directly to check the events they pass to the Bridge.
 */
package com.aldetor.android.module.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;

import com.aldetor.android.module.common.CommonModule;
import com.aldetor.android.zzb.Bridge;
import com.aldetor.android.zzb.wxapi.WXEntryActivity;
import com.aldetor.android.zzb.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WeiXinModuleTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own Bridge, MainActivity
     * and modules.
     */
    private final Bridge bridge = new Bridge();
    private final WeiXinModule weiXin = bridge.module("WeiXin");

    @After
    public void close() {
        // Must run after every test: Mockito refuses a second static mock of Arguments on the same
        // thread while the first is open, so the next test's Bridge would fail to build.
        bridge.close();
    }

    @Test
    public void mainApplicationsPackagesGiveCommonAndWeiXin() {
        // Bridge skips MainReactPackage, so exactly the app's two module names appear.
        assertEquals(Set.of("Common", "WeiXin"), bridge.modules.keySet());
        assertTrue(bridge.modules.get("Common") instanceof CommonModule && bridge.modules.get("WeiXin") instanceof WeiXinModule);
    }

    /** The request a call hands to the IWXAPI of WXAPIFactory.createWXAPI(context, appId), which takes it. */
    private BaseReq sent(Runnable call) {
        IWXAPI api = mock(IWXAPI.class);
        when(api.sendReq(any())).thenReturn(true);
        // The static mock lasts only for the call; once the try closes, createWXAPI is real again,
        // while the api mock stays usable for the verify below.
        try (MockedStatic<WXAPIFactory> factory = mockStatic(WXAPIFactory.class)) {
            factory.when(() -> WXAPIFactory.createWXAPI(any(), anyString())).thenReturn(api);
            call.run();
        }
        ArgumentCaptor<BaseReq> req = ArgumentCaptor.forClass(BaseReq.class);
        // Fails unless exactly one request was sent.
        verify(api).sendReq(req.capture());
        // The test expects the 手机未安装微信 ("WeChat isn't installed on the phone") toast even though
        // the mocked api accepts the request.
        assertEquals("手机未安装微信", ShadowToast.getTextOfLatestToast());
        // Exactly one settlement is expected: a success with empty msg and data.
        assertEquals(List.of("{\"success\":true,\"msg\":\"\",\"data\":\"\"}"), bridge.results);
        return req.getValue();
    }

    /** The extras of the request that the real SDK started WeChat with. */
    private Bundle toWeChat() {
        // Robolectric records started activities instead of launching them; if nothing was
        // started, getComponent throws a NullPointerException.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        assertEquals("手机未安装微信", ShadowToast.getTextOfLatestToast());
        return intent.getExtras();
    }

    @Test
    public void wxLaunchPaySendsThePayReq() {
        // The eight arguments land unchanged, in call order, in appId, packageValue, signType,
        // partnerId, prepayId, nonceStr, timeStamp and sign.
        PayReq pay = (PayReq) sent(() -> weiXin.WXLaunchPay("wxapp", "Sign=WXPay", "MD5", "partner", "prepay",
                "nonce", "1700000000", "signed", bridge.promise()));
        assertEquals(List.of("wxapp", "Sign=WXPay", "MD5", "partner", "prepay", "nonce", "1700000000", "signed"),
                List.of(pay.appId, pay.packageValue, pay.signType, pay.partnerId, pay.prepayId, pay.nonceStr, pay.timeStamp, pay.sign));
    }

    @Test
    public void wxLaunchMiniOpensThePostWithTheUsersParameters() {
        // The second argument is used twice: p/a with 42 becomes
        // p/a?thirdparamchn=wtsdzzb&thirdparamphone=42&thirdparamid=42, and the type is fixed at
        // 0.
        WXLaunchMiniProgram.Req req = (WXLaunchMiniProgram.Req) sent(() -> weiXin.WXLaunchMini("p/a", "42", bridge.promise()));
        assertEquals("p/a?thirdparamchn=wtsdzzb&thirdparamphone=42&thirdparamid=42", req.path);
        assertEquals(0, req.miniprogramType);
    }

    @Test
    public void launchMiniProgramOpensAnyMiniProgram() {
        // Unlike WXLaunchMini, the path gets no added parameters and the type is taken as given.
        WXLaunchMiniProgram.Req req = (WXLaunchMiniProgram.Req) sent(() -> weiXin.LaunchMiniProgram("gh_1", 2, "pages/a", bridge.promise()));
        assertEquals(List.of("gh_1", "pages/a", 2), List.of(req.userName, req.path, req.miniprogramType));
    }

    @Test
    public void shareWebSharesThePageWithTheLogoToAChat() {
        weiXin.ShareWeb(1, "https://example.com", "title", "text", bridge.promise());
        Bundle req = toWeChat();
        assertEquals("https://example.com", req.getString("_wxwebpageobject_webpageUrl"));
        assertEquals("title", req.getString("_wxobject_title"));
        // Share type 1 maps to scene 0, a chat.
        assertEquals(0, req.getInt("_wxapi_sendmessagetowx_req_scene"));
        assertTrue(req.getByteArray("_wxobject_thumbdata").length > 0);
    }

    @Test
    public void shareImgSharesTheFileToTheTimeline() throws Exception {
        // Without this grant ShareImg asks for storage permission instead of sharing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "share.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg());
        }
        weiXin.ShareImg(2, file.getPath(), bridge.promise());
        Bundle req = toWeChat();
        // Share type 2 maps to scene 1, the timeline.
        assertEquals(1, req.getInt("_wxapi_sendmessagetowx_req_scene"));
        assertTrue(new File(req.getString("_wximageobject_imagePath")).length() > 0);
    }

    @Test
    public void shareImgBase64SharesTheDecodedImage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Base64.DEFAULT wraps its output in lines, so the decoding must accept line breaks after
        // the data URI prefix.
        weiXin.shareImgBase64(1, "data:image/jpeg;base64," + Base64.encodeToString(jpeg(), Base64.DEFAULT), bridge.promise());
        assertTrue(new File(toWeChat().getString("_wximageobject_imagePath")).length() > 0);
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 300x200 bitmap at quality 90 gives a small, valid JPEG.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void anUnreadableImageResolvesFalse() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each of the three bad inputs must resolve, not reject, with success false and 分享失败
        // ("sharing failed").
        weiXin.ShareImg(1, "/none.png", bridge.promise());
        weiXin.shareImgBase64(1, "data:image/jpeg;base64,bm90IGFuIGltYWdl", bridge.promise());
        weiXin.shareImgBase64(1, "not base64!", bridge.promise());
        assertEquals(Collections.nCopies(3, "{\"success\":false,\"msg\":\"分享失败\",\"data\":\"\"}"), bridge.results);
    }

    @Test
    public void aShareTypeOtherThanOneOrTwoSendsNothing() {
        weiXin.ShareWeb(3, "https://example.com", "title", "text", bridge.promise());
        // Only types 1 and 2 are shown to start WeChat; for 3 no activity starts.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void shareImgWithStorageRefusedResolvesFalse() {
        // No grant here, so the call requests permission, and the test answers it with a denial
        // under request code 1.
        weiXin.ShareImg(1, "/none.png", bridge.promise());
        String[] asked = shadowOf(bridge.activity).getLastRequestedPermission().requestedPermissions;
        bridge.activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});
        // The results are checked only after the activity has paused and resumed, as it does
        // around a permission dialog.
        bridge.controller.pause().resume();
        assertEquals(List.of("{\"success\":false,\"msg\":\"请确认权限\",\"data\":\"\"}"), bridge.results);
    }

    @Test
    public void getAuthCodeSendsTheLoginRequest() {
        weiXin.GetAuthCode(bridge.promise());
        Bundle req = toWeChat();
        // The login request uses the snsapi_userinfo scope and the fixed state none.
        assertEquals("snsapi_userinfo", req.getString("_wxapi_sendauth_req_scope"));
        assertEquals("none", req.getString("_wxapi_sendauth_req_state"));
    }

    @Test
    public void wxAuthCodeEventSendsEachLoginCodeOnce() {
        // Each code arrives in its own WXEntryActivity, which must finish; the repeated c1 is
        // dropped, so only c1 and c2 reach events.
        for (String code : new String[] {"c1", "c1", "c2"}) {
            WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.code = code;
            entry.onResp(resp);
            assertTrue(entry.isFinishing());
        }
        assertEquals(List.of("wxAuthCodeEvent {code=c1}", "wxAuthCodeEvent {code=c2}"), bridge.events);
    }

    @Test
    public void wxPayEventSendsThePayResultsCode() {
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
        PayResp resp = new PayResp();
        // -2, the SDK's user-cancel code, is passed through unchanged as the event's code.
        resp.errCode = -2;
        entry.onResp(resp);
        assertEquals(List.of("wxPayEvent {code=-2}"), bridge.events);
    }
}
