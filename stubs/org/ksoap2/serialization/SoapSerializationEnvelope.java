/*
 * Stand-in for ksoap2's SoapSerializationEnvelope, which no registry serves: writes a SOAP 1.1
 * request for a SoapObject and reads back the reply's result element.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** With dotNet set, the parameters are written in the method's namespace, as .NET expects. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The request as XML, after the given declaration. */
    public String toXml(String xmlVersionTag) {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder(xmlVersionTag == null ? "" : xmlVersionTag);
        xml.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Header/><v:Body>");
        String prefix = dotNet ? "" : "n0:";
        xml.append('<').append(prefix).append(request.name)
                .append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(request.namespace)).append("\">");
        for (String[] property : request.properties) {
            String name = prefix + property[0];
            if (property[1] == null) {
                xml.append('<').append(name).append("/>");
            } else {
                xml.append('<').append(name).append('>').append(escape(property[1]))
                        .append("</").append(name).append('>');
            }
        }
        xml.append("</").append(prefix).append(request.name).append("></v:Body></v:Envelope>");
        return xml.toString();
    }

    /** The result of the call; a fault is thrown with its fault string. */
    public Object getResponse() throws IOException {
        if (fault) {
            throw new IOException(String.valueOf(bodyIn));
        }
        return bodyIn;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
