package com.aldetor.android.util.acp;

/**
 * The answer to a permission request: doAcp when all are granted, cancelAcp otherwise.
 */
public interface AcpCallBack {

    void doAcp();

    void cancelAcp();
}
