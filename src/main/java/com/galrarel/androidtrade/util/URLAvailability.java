package com.galrarel.androidtrade.util;

import java.net.HttpURLConnection;
import java.net.URL;

public class URLAvailability {
	public enum RequestMethod {
		GET,POST,HEAD,OPTIONS,PUT,DELETE,TRACE
	}
	/**
	 * Used to determine whether a web service exists.
	 * 
	 * @param urlName The URL name string
	 * @param method
	 * @return boolean
	 */
	 
	    public static boolean exists(String urlName, RequestMethod method) {
			int result = -2;
			
		  	try {
		  		// This flag is static, so it affects every HttpURLConnection created afterwards in
		  		// the process. A redirect then counts as unavailable.
		  		HttpURLConnection.setFollowRedirects(false);//**不直接重定向
				HttpURLConnection conn = (HttpURLConnection) new URL(urlName)
						.openConnection();
				conn.setRequestMethod(method.toString());
				// Only 200 gives true; other 2xx codes, redirects and any exception all give
				// false.
				result = conn.getResponseCode();
			}  catch (Exception e) {
				
				e.printStackTrace();
				return false;
			}
				/*
				 * 正常结果为200
				 */
			if(result==200){
				return true;
			}else{
			return false;}
	    }
}
