/*
 * Holds the installed app's package and version details along with the newest version's code,
 * name, size, download link and description; number fields start at zero and strings at null.
 */
package com.norrira.ddzm.utils.info;

public class AppVersionInfo {
		public int appSrc = 3363;
		/**
		 * app包名
		 */
		public String appInfoPackageName = null;
		/**
		 * 当前版本号
		 */
		public int appInfoCurrentVCode = 0;
		/**
		 * 当前版本名
		 */
		public String appInfoCurrentVersion = null;
		/**
		 * 最新版本号
		 */
		public int appInfoLatestVCode = 0;
		/**
		 * 最新版本名
		 */
		public String appInfoLatestVName = null;
		/**
		 * 最新版本大小
		 */
		public int appInfoLatestSize = 0;
		/**
		 * 最新版本下载地址
		 */
		public String appInfoLatestLink = null;
		/**
		 * 最新版本功能描述
		 */
		public String appInfoLatestDesc = null;
}
