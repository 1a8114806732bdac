/*
 * Stand-in for ksoap2's SoapEnvelope (ksoap2 is not served by a reachable registry): the
 * envelope's version and its body going out and coming back.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyIn;
    public Object bodyOut;
    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
