/*
 * Stand-in for ksoap2's SoapEnvelope, which no registry serves: the SOAP version constant and the
 * body that a transport fills in.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    /** The request object, written into the Body. */
    public Object bodyOut;
    /** The reply: the text of the first child of the response element, or a fault's text. */
    public Object bodyIn;
    /** True when the reply was a SOAP Fault. */
    public boolean fault;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
