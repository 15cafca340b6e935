/*
 * Stand-in for the WeChat SDK's BaseReq (WeChat sign-in cannot be had here): the base of the
 * requests the app hands to IWXAPI.sendReq.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
