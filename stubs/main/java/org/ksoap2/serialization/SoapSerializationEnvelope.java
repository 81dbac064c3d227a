package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

/**
 * Stand-in for ksoap2-android's SoapSerializationEnvelope (served by no registry here). With dotNet the
 * properties are written in the method's namespace, as ASP.NET services read them.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** The first result of the response, as text; null when the response had none. */
    public Object getResponse() {
        // ksoap2 returns a SoapPrimitive or SoapObject; this returns text.
        return response;
    }

    /** Used by the transport. */
    public void setResponse(Object value) {
        response = value;
    }
}
