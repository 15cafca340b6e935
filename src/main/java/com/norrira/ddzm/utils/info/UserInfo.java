/*
 * Mutable holder for one user's account, login state and WeChat API handle.
 */
package com.norrira.ddzm.utils.info;

import com.tencent.mm.sdk.openapi.IWXAPI;

public class UserInfo {
	/**
	 * LSTO saves and restores mUserType, and reads back -1 when none was stored.
	 */
	public final static  int USER_TYPE_REGISTER = 0;
	public final static  int USER_TYPE_WEIXIN = 1;
	public final static  int USER_TYPE_WEIBO = 2;

	public String userName;
	public String userId;
	public String pw;
	public String phone;
	public int mkey;//user想要锁定的mkey

	public String email;
	 
	public String bcpUser;
	public String bcpChannel;
	public String userToken;
	
	public IWXAPI mWxApi = null;
	
	public boolean userLoginState = false;//user已经登录
	public boolean loginOtherDevice = false;//同一user登录了其他设备
	
	public int mUserType = 0;

	public boolean isRigsterBaiduPush = false;

	/**
	 * Prefixes the id with "db", so userId "42" gives "db42" and a null userId gives "dbnull".
	 */
	public String getUserDBId(){
		return "db"+userId;
	}

}
