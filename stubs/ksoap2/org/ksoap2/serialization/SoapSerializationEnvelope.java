/*
 * Stand-in for kSOAP2's SoapSerializationEnvelope: carries the outgoing SoapObject and the reply.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The reply's body element, as a SoapObject of its child values. */
	public Object getResponse() {
		// This returns the body element itself; kSOAP2 returns the body's single child value.
		return bodyIn;
	}
}
