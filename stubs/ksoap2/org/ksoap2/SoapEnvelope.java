/*
 * Stand-in for kSOAP2's SoapEnvelope, which no registry serves: only what LocalAccessor uses.
 */
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;

	public int version;
	public Object bodyOut;
	public Object bodyIn;

	public SoapEnvelope(int version) {
		// Only the version is kept here; kSOAP2 also sets the envelope namespaces from it.
		this.version = version;
	}
}
