/*
 * Stand-in for ksoap2's KeepAliveHttpsTransportSE, which no registry serves: HttpTransportSE over
 * HTTPS to a host, port and path.
 */
package org.ksoap2.transport;

public class KeepAliveHttpsTransportSE extends HttpTransportSE {

    public KeepAliveHttpsTransportSE(String host, int port, String file, int timeout) {
        super(null, "https://" + host + ":" + port + file, timeout);
    }
}
