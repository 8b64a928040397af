package com.aldetor.android.zzb;

/**
 * WeChat's answer to a pay request, with its error code.
 */
public class EventWxPay {

    public final int code;

    public EventWxPay(int code) {
        this.code = code;
    }
}
