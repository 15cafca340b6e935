/*
 * Receives WeChat SDK callbacks by passing each incoming intent to the IWXAPI from
 * GlobalParameter.userInfo. For a login response it logs the response fields as JSON, then posts
 * an event tagged TAG on the default EventBus and closes itself. On success the event is the
 * response itself; otherwise it is an empty SendAuth.Resp.
 */
package com.norrira.ddzm.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norrira.ddzm.utils.app.GlobalParameter;
import com.orhanobut.logger.Logger;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler{
	public static final String TAG = "WXEntryActivity";
	
	private IWXAPI mWxApi = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// GlobalParameter.userInfo.mWxApi must already be set when this activity starts, or
		// handleIntent fails.
		mWxApi = GlobalParameter.userInfo.mWxApi;
		mWxApi.handleIntent(getIntent(), this);
	}

	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.t(TAG).d("onNewIntent");
		// setIntent makes getIntent return the new intent, so the later intent is the one handled.
		setIntent(intent);
		mWxApi.handleIntent(getIntent(), this);
	}

	
	@Override
	public void onReq(BaseReq req) {
		Logger.t(TAG).d("onReq");
		
	}

	@Override
	public void onResp(BaseResp baseResp) {
		Logger.t(TAG).d("onResp");
		
		// The response is assumed to be a SendAuth.Resp; any other response type throws
		// ClassCastException here.
		SendAuth.Resp resp = (SendAuth.Resp) baseResp;
		JSONObject json = new JSONObject();

		if(resp != null){
			try {
				json.put("code", resp.code);
				json.put("state", resp.state);
				json.put("url", resp.url);
				json.put("lang", resp.lang);
				json.put("country", resp.country);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else{
			Logger.t(TAG).d("resp == null ");
		}
		
		Logger.t(TAG).json(json.toString());
		// An errCode of 0 is success in the WeChat SDK. Subscribers on tag TAG can tell failure
		// apart because they receive a fresh SendAuth.Resp with no code.
		if(resp.errCode == 0){
			EventBus.getDefault().post(resp,TAG);
		}
		else{
			EventBus.getDefault().post(new SendAuth.Resp(),TAG);
		}
		
		// The activity closes after a single response.
		finish();
		
	}
}
