package com.aldetor.android.zzb.wxapi;

import com.aldetor.android.util.EventBusUtil;
import com.aldetor.android.zzb.EventWxPay;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Receives WeChat's answers to pay requests, as WXEntryActivity does; each goes to EventBus as
 * EventWxPay.
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            EventBusUtil.post(new EventWxPay(resp.errCode));
        }
        finish();
    }
}
