/*
 * Calls one SOAP 1.1 method with string properties and returns the reply as text, after first
 * checking the endpoint with a plain GET.
 */
package com.galrarel.androidtrade.util;

import java.util.Hashtable;
import java.util.Set;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class VisitWebServiceHelp {

	/**
	 * @param nameSpace
	 * @param url
	 * @param methodName
	 * @param sendHashtable
	 * @return String
	 */
	public String VisitWebService(String nameSpace, String url, String methodName,Hashtable<String, String> sendHashtable) {
		String result = "";
		try {
			// Only a 200 reply to the GET counts, and redirects are not followed; otherwise the
			// method returns an empty string without calling the service.
			if(URLAvailability.exists(url, URLAvailability.RequestMethod.GET)){ // URL可以使用
	
				SoapObject soapObject = new SoapObject(nameSpace, methodName);
				Set<String> set = sendHashtable.keySet();
					for(String name : set) {
						String value = sendHashtable.get(name);
						soapObject.addProperty(name, value);
					}
			
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.bodyOut = soapObject;
				envelope.dotNet = true;	
				HttpTransportSE ht = new HttpTransportSE(url);
				// The SOAP action is the namespace directly followed by the method name.
				ht.call(nameSpace+methodName, envelope);
				Object retObj = envelope.getResponse();
					 if(retObj!=null){
						 result = envelope.getResponse().toString();
					 }
			}
		} catch (Exception e) {
			// Failures return the exception message, which may be null, instead of throwing.
			result= e.getMessage();
		}
		return result;
	}

}
