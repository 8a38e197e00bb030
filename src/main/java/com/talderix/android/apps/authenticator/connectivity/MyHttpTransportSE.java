/*
 * Builds a ksoap2 keep-alive transport for a SOAP URL. When a system default proxy host is set and
 * Wi-Fi is disabled, traffic goes through that HTTP proxy. Otherwise an https URL gets an HTTPS
 * transport built from host, port and file, and any other URL, including a malformed one, gets a
 * plain transport.
 */
package com.talderix.android.apps.authenticator.connectivity;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiManager;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;

import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.KeepAliveHttpTransportSE;
import org.ksoap2.transport.KeepAliveHttpsTransportSE;

public class MyHttpTransportSE {

    public static HttpTransportSE getHttpTransportSE(Context c, String url, int timeOut) {
        HttpTransportSE httpTransport = null;

        // getDefaultHost returns null when no mobile proxy is configured, which leads to the
        // direct branch.
        String myProxy = android.net.Proxy.getDefaultHost();
        int myPort = android.net.Proxy.getDefaultPort();
        WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        if (myProxy != null && !wifiManager.isWifiEnabled()) {
            java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(myProxy, myPort));
            httpTransport = new KeepAliveHttpTransportSE(proxy, url, timeOut);

        } else {
            try {
                URL oURL = new URL(url);

                if (oURL.getProtocol().equalsIgnoreCase("https")) {
                    String host = oURL.getHost();
                    int port = oURL.getPort();
                    String file = oURL.getFile();
                    if (port == -1)
                        port = 443;

                    // Use secure HTTPS connection
                    System.out.println("KeepAliveHttpsTransportSE:" + host + "," + port + "," + file);
                    httpTransport = new KeepAliveHttpsTransportSE(host, port, file, timeOut);
                } else {
                    httpTransport = new KeepAliveHttpTransportSE(url, timeOut);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                httpTransport = new KeepAliveHttpTransportSE(url, timeOut);
            }
        }
        return httpTransport;
    }

    /**
     * Skips both the proxy check and the scheme check, and always builds a plain keep-alive
     * transport from the URL.
     */
    public static HttpTransportSE getKeepAliveHttpTransportSE(String url, int timeOut) {
        return new KeepAliveHttpTransportSE(url, timeOut);
    }

}
