/*
 * Stand-in for ksoap2's KeepAliveHttpTransportSE, which no registry serves: HttpTransportSE over a
 * plain URL, directly or through a proxy (HttpURLConnection keeps connections alive itself).
 */
package org.ksoap2.transport;

import java.net.Proxy;

public class KeepAliveHttpTransportSE extends HttpTransportSE {

    public KeepAliveHttpTransportSE(Proxy proxy, String url, int timeout) {
        super(proxy, url, timeout);
    }

    public KeepAliveHttpTransportSE(String url, int timeout) {
        super(null, url, timeout);
    }
}
