/*
 * Stand-in for the WeChat SDK's BaseResp (WeChat sign-in cannot be had here): the base of the
 * responses handed back to the app's WXEntryActivity; errCode 0 means success.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;
}
