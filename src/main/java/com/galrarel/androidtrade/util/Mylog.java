/*
 * Logging stub: both methods accept a message but print nothing, and the two-argument form only
 * reads its switch argument.
 */
package com.galrarel.androidtrade.util;

public class Mylog { 
	private static String TAG = "com.galrarel.androidtrade" ;
	//输出日志开关
	private static boolean logSwitch = true;

	public static void myLog(String str){
	}

	/**
	 * @param str-输入字符串
	 * @param logSw-输入开关
	 */
	public static void myLog(String str,Boolean logSw){
		if(logSwitch == true){
			// 日志输出已关闭，仅读取开关
			logSw.booleanValue();
		}
	}
	
}
