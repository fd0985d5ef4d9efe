// Stand-in for the ksoap2 library (not served by any registry this build reaches): the members
// that com.solvolia.core.WebService calls, doing real SOAP 1.1 over HTTP.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    /** The parsed body of the reply: a SoapObject, or a SoapFault. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
