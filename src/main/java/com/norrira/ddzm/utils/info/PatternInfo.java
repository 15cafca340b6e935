/*
 * Holds one user's pattern password string and whether it is enabled.
 */
package com.norrira.ddzm.utils.info;

public class PatternInfo {

			/**
			 * 自定义图形密码样式
			 */
			public String patternStr;
			
			/**
			 * true:启用图形密码
			 */
			public boolean patternEnable;
	
}
