// Stand-in for the ksoap2 library: writes the request envelope and reads the reply's body.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET services take the request's parameters in the method's own namespace. */
    public boolean dotNet;
    private SoapObject request;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        request = (SoapObject) soapObject;
    }

    /** The first property of the reply's body: a method's Result, or null. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) throw (SoapFault) bodyIn;
        SoapObject body = (SoapObject) bodyIn;
        return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    public String write() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
        // Declares the method's namespace as the default, so each parameter is in it whatever
        // dotNet holds; ksoap2 does so only when dotNet is true.
        xml.append('<').append(request.getName()).append(" xmlns=\"").append(request.getNamespace()).append("\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            String name = request.getPropertyName(i);
            Object value = request.getProperty(i);
            xml.append('<').append(name).append('>');
            if (value != null) xml.append(escape(value.toString()));
            xml.append("</").append(name).append('>');
        }
        xml.append("</").append(request.getName()).append("></soap:Body></soap:Envelope>");
        return xml.toString();
    }

    public void parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(in);
        Element body = (Element) doc.getElementsByTagNameNS(ENV, "Body").item(0);
        Element reply = firstElement(body);
        if (reply == null) {
            bodyIn = null;
        } else if ("Fault".equals(reply.getLocalName())) {
            bodyIn = new SoapFault(text(reply, "faultcode"), text(reply, "faultstring"));
        } else {
            SoapObject result = new SoapObject(reply.getNamespaceURI(), reply.getLocalName());
            for (Node n = reply.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    // Each child becomes a SoapPrimitive of its full text, nested elements
                    // included, whereas ksoap2 reads a child that has element children as a nested
                    // SoapObject.
                    result.addProperty(n.getLocalName(), new SoapPrimitive(n.getNamespaceURI(), n.getLocalName(), n.getTextContent()));
                }
            }
            bodyIn = result;
        }
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    private static String text(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) return n.getTextContent();
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
