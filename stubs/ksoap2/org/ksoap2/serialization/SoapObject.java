/*
 * Stand-in for kSOAP2's SoapObject: a named element in a namespace with ordered child values.
 */
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoapObject {
	final String namespace;
	final String name;
	final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		// A repeated name replaces the earlier value here; kSOAP2 keeps both.
		properties.put(name, value);
		return this;
	}

	/** Writes this object as a SOAP 1.1 body element, its children in its namespace. */
	public String toXml() {
		StringBuilder xml = new StringBuilder("<" + name + " xmlns=\"" + namespace + "\">");
		for (Map.Entry<String, Object> p : properties.entrySet()) {
			String value = p.getValue() == null ? "" : p.getValue().toString();
			xml.append("<" + p.getKey() + ">").append(value.replace("&", "&amp;").replace("<", "&lt;")
					.replace(">", "&gt;")).append("</" + p.getKey() + ">");
		}
		return xml.append("</" + name + ">").toString();
	}
}
