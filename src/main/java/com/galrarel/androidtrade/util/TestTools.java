/*
 * Converts between hex strings and byte arrays, and formats the current local time as a
 * twelve-digit yyMMddHHmmss string.
 */
package com.galrarel.androidtrade.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TestTools {
	public static byte[] StringToBytes(String strAuthToken){
		if (strAuthToken != null && strAuthToken.length()>0) {
			byte[] baKeyword = new byte[strAuthToken.length()/2];
			int index = 0;
			for(int i = 0; i < strAuthToken.length(); i += 2){
				// Reads two hex digits per byte, so "0aff" gives 0x0a and (byte)0xff = -1; an odd
				// length makes substring throw.
				baKeyword[index] = (byte)Integer.parseInt(strAuthToken.substring(i,i+2),16);
				index++;
			}
			return baKeyword;
		}
		return null;
	}
	public static String bytesToHexString(byte[] src){
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			// Pads single digits: the value 5 gives "5", which is emitted as "05"; the output is
			// lowercase.
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}
	/**
	 *  generate time string 
	 *  @return time string
	 */
	public static String getNowTime(){
		SimpleDateFormat sdf=new SimpleDateFormat("yyMMddHHmmss");
		Date res=new Date(System.currentTimeMillis());
		String s=sdf.format(res);
		return s;
	}
	public static void main(String[] args) {
	}

}
