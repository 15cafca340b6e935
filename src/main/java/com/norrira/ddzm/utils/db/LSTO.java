/*
 * Stores app data in Android SharedPreferences through one shared instance: the logged-in user's
 * profile, the last-fetched M card id sets, each user's pattern password and its enabled flag, and
 * per-version one-time flags. Init must be given a Context before getInstance is called, because
 * every accessor reads the static mContext. Each kind of data lives in its own private preferences
 * file, named by the constants below. Every write goes through an Editor and commit, so the data
 * is on disk when the setter returns.
 */
package com.norrira.ddzm.utils.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrira.ddzm.utils.info.PatternInfo;
import com.norrira.ddzm.utils.info.UserInfo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class LSTO {
	private final static String TAG = "DB-LSTO";
	private final static String APP_USER_FILE = "app_user_file";//用户信息文件
	private final static String APP_LATEST_ALLOCATE_MKEY = "app_latest_allocate_mkey";//上次获取的A用户共享M卡信息
	private final static String APP_LATEST_RECEIVE_AII_MKEY = "app_latest_receive_all_mkey";//上次获取的所有共享M卡信息
	private final static String APP_USER_PATTERN = "app_user_pattern";//用户图形密码
	private final static String APP_USER_PATTERN_ENABLE = "app_user_pattern_enable";//用户图形密码是否启用
	private final static String APP_DEFALUT_FUCTION = "app_defalut_function";//是否为首次启动，针对不同的版本号，创建不同的flag，SharePreferences中记录相应的flag
	
	private static LSTO stoInstance = null;
	private static Context mContext = null;
	
	public static void Init(Context context) {
		mContext = context;
	}
	
	/**
	 * Returns null while no Context has been given. Once Init has run with a non-null Context, one
	 * instance is created on the first call and returned on every later call.
	 */
	public static LSTO getInstance() {
		if (mContext == null) {
			stoInstance = null;
		}
		else {
			if(stoInstance == null) {
				stoInstance = new LSTO();
			}
		}

		return stoInstance;
	}

	private LSTO() {}
	
	/**
	 * 初始化用户数据
	 */
	public UserInfo getUserInfo(){
	    UserInfo userInfo = new UserInfo();
		SharedPreferences share = mContext.getSharedPreferences(APP_USER_FILE, Context.MODE_PRIVATE);  

		userInfo.userLoginState = share.getBoolean("userLoginState", false);
		userInfo.loginOtherDevice = share.getBoolean("loginOtherDevice", false);
		userInfo.userName = share.getString("userName", "");
		userInfo.userId = share.getString("userId", "");
		userInfo.userToken = share.getString("userToken", "");
		userInfo.phone = share.getString("phone", "");
		userInfo.email = share.getString("email", "");
		// -1 marks a stored profile that has no user type; it matches none of the UserInfo
		// USER_TYPE constants.
		userInfo.mUserType = share.getInt("mUserType", -1);
	    
	    return userInfo;
	}
	
	/**
	 * 保存用户数据
	 */
	public void setUserInfo(UserInfo userInfo){
		SharedPreferences share = mContext.getSharedPreferences(APP_USER_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		
		// A null userInfo writes nothing and leaves the stored profile as it was. Otherwise only
		// the eight fields that getUserInfo reads back are saved, so pw, mkey and the other
		// UserInfo fields are not persisted.
		if (userInfo != null) {
			editor.putBoolean("userLoginState", userInfo.userLoginState);
			editor.putBoolean("loginOtherDevice", userInfo.loginOtherDevice);
			editor.putString("userName", userInfo.userName);
			editor.putString("userId", userInfo.userId);
			editor.putString("userToken", userInfo.userToken);
			editor.putString("phone", userInfo.phone);
			editor.putString("email", userInfo.email);
			editor.putInt("mUserType", userInfo.mUserType);
			
			editor.commit();
		}
	}
	
	public void setAppLatestAllocateMkeyList(String key,Set<String> mkeyList){
		SharedPreferences share = mContext.getSharedPreferences(APP_LATEST_ALLOCATE_MKEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		
		if (mkeyList != null) {
			// Replaces the whole set stored under key rather than merging into it.
			editor.putStringSet(key, mkeyList);

			editor.commit();
		}
	}
	
	/**
	 * Keeps each stored entry that contains mac and returns the text before its first underscore;
	 * for example, entry "7_AA:BB" with mac "AA:BB" yields "7". A matching entry with no
	 * underscore makes indexOf return -1, and substring then throws. An absent key gives an empty
	 * set.
	 */
	public Set<String> getAppLatestAllocateMkeyList(String key,String mac){
		SharedPreferences share = mContext.getSharedPreferences(APP_LATEST_ALLOCATE_MKEY, Context.MODE_PRIVATE);
		
		Set<String> ids = new HashSet<String>();
		Set<String> entries = share.getStringSet(key, new HashSet<>());
		Iterator<String> iterator = entries.iterator();
		while (iterator.hasNext()) {
			String entry = iterator.next();
			if (entry.contains(mac)) {
				ids.add(entry.substring(0, entry.indexOf("_")));
			}
		}
	    
	    return ids;
	}
	
	public void setAppLatestReceiveMkeyList(String key,Set<String> mkeyList){
		SharedPreferences share = mContext.getSharedPreferences(APP_LATEST_RECEIVE_AII_MKEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		
		if (mkeyList != null) {
			editor.putStringSet(key, mkeyList);

			editor.commit();
		}
	}
	
	/**
	 * Returns the set held by SharedPreferences, which Android documents must not be modified by
	 * the caller; an absent key gives a new empty set.
	 */
	public Set<String> getAppLatestReceiveMkeyList(String key ){
		SharedPreferences share = mContext.getSharedPreferences(APP_LATEST_RECEIVE_AII_MKEY, Context.MODE_PRIVATE);
		
		return  share.getStringSet(key, new HashSet<>());
	}
	
	/**
	 * Saves the pattern string and its enabled flag in two separate files, both keyed by userId,
	 * each with its own commit.
	 */
	public void updateUserPattern(String userId,PatternInfo pattern){
		SharedPreferences share = mContext.getSharedPreferences(APP_USER_PATTERN, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();

		editor.putString(userId, pattern.patternStr);
		editor.commit();

		SharedPreferences share_enable = mContext.getSharedPreferences(APP_USER_PATTERN_ENABLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor_enable = share_enable.edit();
		editor_enable.putBoolean(userId, pattern.patternEnable);
		editor_enable.commit();
	}
	
	/**
	 * A user with no saved pattern gets an empty string and false.
	 */
	public PatternInfo getUserPattern(String userId){
		SharedPreferences share = mContext.getSharedPreferences(APP_USER_PATTERN, Context.MODE_PRIVATE);
		SharedPreferences share_enable = mContext.getSharedPreferences(APP_USER_PATTERN_ENABLE, Context.MODE_PRIVATE);
		
		PatternInfo pattern = new PatternInfo();
		pattern.patternStr = share.getString(userId, "");
		pattern.patternEnable = share_enable.getBoolean(userId, false);
	    
	    return pattern;
	}
	
	/**
	 * The key is built as flag, underscore, version; for example, flag "guide" with version 5
	 * gives "guide_5". The result stays true until setAppDefalutFuction is called with the same
	 * pair, so each new appVersion starts at true again. A null flag throws NullPointerException.
	 */
	public boolean getAppDefalutFunction(int appVersion,String flag){
		if (flag == null) {
			throw new NullPointerException();
		}
		
		SharedPreferences share = mContext.getSharedPreferences(APP_DEFALUT_FUCTION, Context.MODE_PRIVATE);

		return share.getBoolean(flag+"_"+ appVersion, true);
	}
	
	public void setAppDefalutFuction(int appVersion,String flag){
		if (flag == null) {
			throw new NullPointerException();
		}
		
		SharedPreferences share = mContext.getSharedPreferences(APP_DEFALUT_FUCTION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		
		// Writing false is the only change made here, and nothing in this class sets the flag back
		// to true.
		editor.putBoolean(flag + "_"+appVersion, false);

		editor.commit();
	}
	
}
