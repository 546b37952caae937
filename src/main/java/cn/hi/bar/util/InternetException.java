/*
 * Checked exception for network failures, wrapping a cause or carrying a message.
 */
package cn.hi.bar.util;

public class InternetException extends Exception {

	private static final long serialVersionUID = 1L;

	public InternetException(Exception ex) {
		super(ex);
	}

	public InternetException(String message) {
		super(message);
	}
}
