/*
 * Reformats ISO-like timestamps, with or without milliseconds, into 'yyyy-MM-dd HH:mm:ss', and
 * trims a fixed-length suffix from time strings.
 */
package com.galrarel.androidtrade.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * @function 时间格式通用处理
 */
public class TimeUtils {
	/**
	 * 处理时间格式
	 * 
	 * @param oldDateStr
	 * @return
	 */
	public static String dealDateFormat(String oldDateStr) {
		Date date = null;
		DateFormat dff = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
		DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// Parsing stops at the end of the matched pattern, so trailing text is ignored; if
			// neither pattern matches, the method returns an empty string.
			date = dff.parse(oldDateStr);
		} catch (ParseException e) {
			dff = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
			try {
				date = dff.parse(oldDateStr);
			} catch (ParseException e1) {
				e1.printStackTrace();
				return "";
			}
			e.printStackTrace();
		}
		return df2.format(date);
	}
	
	/**
	 * 截取时间，去掉末尾7个字符
	 * @param str 时间字符串 
	 * @return
	 */
	public static String interceptionTime(String str) {
		
		// Inputs shorter than seven characters throw; the ten-character "abcdefghij" becomes
		// "abc".
		String time = str.substring(0,str.length()-7);
		return time;
	}
	public static void main(String[] args) {

		System.out.println(dealDateFormat("2021-04-26T16:48:24.113"));
	}
}
