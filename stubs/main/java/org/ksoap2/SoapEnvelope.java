package org.ksoap2;

/**
 * Stand-in for ksoap2-android (served by no registry here): a SOAP envelope with an outgoing body and, after a
 * call, the text of the response. Only the members that the app calls.
 */
public class SoapEnvelope {
    public static final int VER11 = 110;

    /** The outgoing body: a SoapObject. */
    public Object bodyOut;
    /** Set by the transport: the first result element of the response body. */
    protected Object response;
    /**
     * This stub always sends SOAP 1.1; ksoap2 honours this.
     */
    protected final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
