/*
 * WeChat opens this activity with a result intent. An IWXAPI built with the WX_ID meta-data value
 * decodes that intent and calls onReq or onResp, and onResp closes the activity.
 * WXPayEntryActivity inherits this setup and replaces only onResp.
 */
package com.aldetor.android.zzb.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.aldetor.android.util.AppUtils;
import com.aldetor.android.util.EventBusUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Receives WeChat's answers to login and share requests; a login code goes to EventBus.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The third argument, false, skips the SDK's signature check.
        api = WXAPIFactory.createWXAPI(this, AppUtils.getMetaDataByKey(this, "WX_ID"), false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent just handled when the activity is
        // reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Failed logins and other response types, such as shares, only finish; a successful login
        // posts the bare code String.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            EventBusUtil.post(((SendAuth.Resp) resp).code);
        }
        finish();
    }
}
