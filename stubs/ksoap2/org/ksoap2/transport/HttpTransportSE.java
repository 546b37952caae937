/*
 * Stand-in for kSOAP2's HttpTransportSE: posts the envelope as SOAP 1.1 over HTTP and reads the
 * reply's body element back into the envelope.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {
	private final String url;
	/**
	 * This stub only stores debug; in kSOAP2, setting it keeps request and response dumps.
	 */
	public boolean debug;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("SOAPAction", soapAction);
		con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Body>"
				+ ((SoapObject) envelope.bodyOut).toXml() + "</v:Body></v:Envelope>";
		OutputStream out = con.getOutputStream();
		out.write(xml.getBytes("UTF-8"));
		out.close();
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element body = (Element) factory.newDocumentBuilder().parse(in)
					.getElementsByTagNameNS("*", "Body").item(0);
			Node reply = body.getFirstChild();
			while (reply.getNodeType() != Node.ELEMENT_NODE) {
				reply = reply.getNextSibling();
			}
			if ("Fault".equals(reply.getLocalName())) {
				throw new IOException("SOAP fault: " + reply.getTextContent());
			}
			// This stub flattens the reply into child-element text, unlike kSOAP2, which parses
			// nested elements and types.
			SoapObject result = new SoapObject(reply.getNamespaceURI(), reply.getLocalName());
			for (Node n = reply.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					result.addProperty(n.getLocalName(), n.getTextContent());
				}
			}
			envelope.bodyIn = result;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			in.close();
			con.disconnect();
		}
	}
}
