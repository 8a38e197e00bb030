/*
 * Stand-in for ksoap2's HttpTransportSE, which no registry serves: a SOAP 1.1 client over HTTP.
 * call() POSTs the envelope with its SOAPAction and puts the reply's result into the envelope.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Writes the envelope's XML over HttpURLConnection and reads the reply with a DOM parser into
 * plain strings, where ksoap2 parses replies into SoapPrimitive, SoapObject or SoapFault objects.
 */
public class HttpTransportSE {
    protected final Proxy proxy;
    protected final String url;
    protected final int timeout;
    private String xmlVersionTag = "";

    public HttpTransportSE(Proxy proxy, String url, int timeout) {
        this.proxy = proxy;
        this.url = url;
        this.timeout = timeout;
    }

    public void setXmlVersionTag(String tag) {
        xmlVersionTag = tag;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        byte[] request = ((SoapSerializationEnvelope) envelope).toXml(xmlVersionTag)
                .getBytes(StandardCharsets.UTF_8);
        URL target = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) (proxy == null
                ? target.openConnection() : target.openConnection(proxy));
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            connection.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new IOException("HTTP " + status);
            }
            parseResponse(readAll(in), envelope, status);
        } finally {
            connection.disconnect();
        }
    }

    private static void parseResponse(byte[] body, SoapEnvelope envelope, int status) throws IOException {
        Element bodyElement;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body)).getDocumentElement();
            bodyElement = firstChild(root, "Body");
        } catch (Exception e) {
            throw new IOException("HTTP " + status + ": not a SOAP reply", e);
        }
        Element content = bodyElement == null ? null : firstChild(bodyElement, null);
        if (content == null) {
            throw new IOException("HTTP " + status + ": empty SOAP body");
        }
        if (SoapEnvelope.ENV.equals(content.getNamespaceURI()) && "Fault".equals(content.getLocalName())) {
            Element faultString = firstChild(content, "faultstring");
            envelope.fault = true;
            // Only the faultstring text goes into bodyIn here, while ksoap2 stores a SoapFault
            // object there.
            envelope.bodyIn = faultString == null ? "SOAP fault" : faultString.getTextContent();
            return;
        }
        Element result = firstChild(content, null);
        envelope.fault = false;
        // bodyIn is a String in this stub, not the SoapPrimitive or SoapObject that ksoap2 would
        // store.
        envelope.bodyIn = result == null || !result.hasChildNodes() ? "anyType{}" : result.getTextContent();
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
                return (Element) node;
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
