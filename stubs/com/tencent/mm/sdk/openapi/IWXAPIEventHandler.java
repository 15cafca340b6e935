/*
 * Stand-in for the WeChat SDK's IWXAPIEventHandler (WeChat sign-in cannot be had here): receives
 * what IWXAPI.handleIntent finds in the intent given to WXEntryActivity.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
