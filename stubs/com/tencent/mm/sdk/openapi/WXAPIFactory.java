/*
 * Stand-in for the WeChat SDK's WXAPIFactory (WeChat sign-in cannot be had here). Its IWXAPI plays
 * the installed WeChat app: a SendAuth.Req is answered at once by starting the app's
 * <package>.wxapi.WXEntryActivity with a SendAuth.Resp carrying a fresh authorization code, and
 * handleIntent turns that intent back into the response. A code reads "<account>:<fresh part>":
 * the WeChat account signed in on this phone (System property "wx.standin.account") and a new
 * random part each time.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.UUID;

public class WXAPIFactory {
    private static final String EXTRA_CODE = "wx_standin_auth_code";
    private static final String EXTRA_STATE = "wx_standin_auth_state";
    private static final String EXTRA_ERR = "wx_standin_err_code";

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInApi(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    private static class StandInApi implements IWXAPI {
        private final Context mContext;

        StandInApi(Context context) {
            mContext = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return appId != null;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!(req instanceof SendAuth.Req)) {
                return false;
            }
            Intent intent = new Intent();
            intent.setClassName(mContext, mContext.getPackageName() + ".wxapi.WXEntryActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_CODE, System.getProperty("wx.standin.account", "wx_standin_user") + ":" + UUID.randomUUID().toString().replace("-", ""));
            intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
            intent.putExtra(EXTRA_ERR, 0);
            mContext.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null || !intent.hasExtra(EXTRA_CODE)) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR, 0);
            resp.code = intent.getStringExtra(EXTRA_CODE);
            resp.state = intent.getStringExtra(EXTRA_STATE);
            resp.lang = "zh_CN";
            resp.country = "CN";
            handler.onResp(resp);
            return true;
        }
    }
}
