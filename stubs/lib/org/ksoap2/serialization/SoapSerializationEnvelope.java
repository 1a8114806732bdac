/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (ksoap2 is not served by a reachable
 * registry): writes bodyOut as a SOAP 1.1 request and reads a reply into bodyIn.
 */
package org.ksoap2.serialization;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes bodyOut's properties in order as a SOAP 1.1 request, with a default namespace when dotNet
 * is set and an n0 prefix otherwise, and reads a reply's first Body element into a SoapObject for
 * getResponse.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public Object getResponse() {
        SoapObject body = (SoapObject) bodyIn;
        return body == null || body.values.isEmpty() ? null : body.getProperty(0);
    }

    public String write() {
        SoapObject call = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>")
                .append(dotNet ? "<" + call.name + " xmlns=\"" + call.namespace + "\">"
                        : "<n0:" + call.name + " xmlns:n0=\"" + call.namespace + "\">");
        for (int i = 0; i < call.names.size(); i++) {
            xml.append('<').append(call.names.get(i)).append('>').append(escape(String.valueOf(call.values.get(i))))
                    .append("</").append(call.names.get(i)).append('>');
        }
        return xml.append(dotNet ? "</" + call.name + ">" : "</n0:" + call.name + ">")
                .append("</soap:Body></soap:Envelope>").toString();
    }

    /** Reads the first element of the reply's Body; a Fault is thrown as an exception. */
    public void read(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element body = (Element) factory.newDocumentBuilder().parse(in)
                .getElementsByTagNameNS(ENV, "Body").item(0);
        Element reply = firstElement(body);
        if (reply == null || "Fault".equals(reply.getLocalName())) {
            throw new Exception(reply == null ? "empty SOAP body" : reply.getTextContent());
        }
        SoapObject result = new SoapObject(reply.getNamespaceURI(), reply.getLocalName());
        for (Node n = reply.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                // Each property is kept as its text String, where ksoap2 gives SoapPrimitive
                // objects for simple values.
                result.addProperty(n.getLocalName(), n.getTextContent());
            }
        }
        bodyIn = result;
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
