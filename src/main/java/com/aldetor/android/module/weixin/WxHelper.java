/*
 * Wraps one IWXAPI instance to send WeChat requests: web-page and image shares to a chat or the
 * timeline, plus a login authorisation request. Each share method maps shareType 1 to a chat and 2
 * to the timeline. It then builds a WXMediaMessage with a 150 by 150 PNG thumbnail, tags the
 * request with a timestamped transaction id and sends it. Image shares first decode a bitmap from
 * a file or from base64 text, save it through BitmapUtil and share the saved path. No method here
 * waits for WeChat's reply.
 */
package com.aldetor.android.module.weixin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.aldetor.android.util.AppUtils;
import com.aldetor.android.util.BitmapUtil;
import com.aldetor.android.zzb.R;

import java.io.ByteArrayOutputStream;

public class WxHelper {
    public static String TAG = WxHelper.class.getSimpleName();

    // IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI api;

    private Context mContext;

    /**
     * Thumbnails are scaled to exactly this width and height, so a non-square image is stretched;
     * for example, 1200x600 becomes 150x150.
     */
    private static final int THUMB_SIZE = 150;

    public static int SHARE_TYPE_FRIEND = 1;

    public static int SHARE_TYPE_FRIEND_CIRCLE = 2;

    public WxHelper(Context context) {
        super();
        this.mContext = context;

        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(mContext, AppUtils.getMetaDataByKey(context,"WX_ID"), false);
        // Construction still succeeds when WeChat is missing; only a toast is shown.
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, "手机未安装微信", Toast.LENGTH_LONG).show();

        }
    }
    public void shareWeb(int shareType,String webpageUrl, String title, String description) {
        int scene;
        if (shareType == SHARE_TYPE_FRIEND) {
            scene = SendMessageToWX.Req.WXSceneSession;
        } else if (shareType == SHARE_TYPE_FRIEND_CIRCLE) {
            scene = SendMessageToWX.Req.WXSceneTimeline;
        }else{
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webpageUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title=title;
        msg.description=description;
        //初始化图像
        Bitmap thumb = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.zzb_launch_logo);
        // The thumbnail comes from the app logo drawable, not from the page. The full-size decode
        // is recycled once the scaled copy exists.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE,
                true);
        thumb.recycle();
        // bmpToByteArray recycles thumbBmp after compressing it, so thumbBmp must not be used
        // after this line.
        msg.thumbData = bmpToByteArray(thumbBmp, true);


        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");//一个唯一标示，用于微信回调时判断
        req.message = msg;
        req.scene = scene;
        // The return value of sendReq is ignored, so callers cannot tell whether WeChat accepted
        // the share.
        api.sendReq(req);
    }

    /** Returns false when nothing is sent: an unknown shareType or an unreadable image. */
    public boolean shareImg(int shareType,String path) {

        int scene;
        if (shareType == SHARE_TYPE_FRIEND) {
            scene = SendMessageToWX.Req.WXSceneSession;
        } else if (shareType == SHARE_TYPE_FRIEND_CIRCLE) {
            scene = SendMessageToWX.Req.WXSceneTimeline;
        }else{
            return false;
        }

        // decodeFile returns null for a missing or undecodable file, which ends the share with
        // false.
        Bitmap bmp = BitmapFactory.decodeFile(path);
        if (bmp == null) return false;
        // WeChat receives the path of the copy saved through BitmapUtil, not the caller's original
        // path.
        String imageLocalUrl = BitmapUtil.saveImageToGallery(bmp,null);
        WXImageObject imgObj = new WXImageObject();
        imgObj.setImagePath(imageLocalUrl);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        Log.e("bmp.getByteCount()= ",String.valueOf(bmp.getByteCount()));
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE,THUMB_SIZE,true);
        // The full bitmap is recycled only after the thumbnail has been made from it.
        bmp.recycle();
        msg.thumbData = bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
        // Returns true once sendReq has been called, whatever sendReq itself returned.
        return true;
    }

    public boolean shareImgBase64(int shareType,String imgBase64) {

        int scene;
        if (shareType == SHARE_TYPE_FRIEND) {
            scene = SendMessageToWX.Req.WXSceneSession;
        } else if (shareType == SHARE_TYPE_FRIEND_CIRCLE) {
            scene = SendMessageToWX.Req.WXSceneTimeline;
        }else{
            return false;
        }

        // A data-URI prefix, up to its comma, is stripped. Plain base64 passes through unchanged.
        String headImgBase64=imgBase64.substring(imgBase64.indexOf(",")+1);
        byte[] imageBytes;
        try {
            // Base64.decode throws IllegalArgumentException on malformed text, which becomes false
            // here.
            imageBytes=Base64.decode(headImgBase64,Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // Bytes that decode from base64 but are not an image give a null bitmap, and the method
        // returns false.
        Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0,imageBytes.length);
        if (bmp == null) return false;

        String imageLocalUrl = BitmapUtil.saveImageToGallery(bmp,null);
        WXImageObject imgObj = new WXImageObject();
        imgObj.setImagePath(imageLocalUrl);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        Log.e("bmp.getByteCount()= ",String.valueOf(bmp.getByteCount()));
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE,THUMB_SIZE,true);
        bmp.recycle();
        msg.thumbData = bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
        return true;
    }

    /**
     * Requests the snsapi_userinfo scope with state "none". The authorisation code comes back
     * asynchronously, not from this method.
     */
    public void login(){
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";
        api.sendReq(req);
    }

    /**
     * Appends the current millisecond to type; for example, "img" at 1700000000000 gives
     * "img1700000000000". Two calls in the same millisecond produce the same id.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    private byte[] bmpToByteArray(final Bitmap bmp,
                                  final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            // Closing a ByteArrayOutputStream has no effect; the bytes were already copied out by
            // toByteArray.
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
