package org.apache.grape.commons;

/**
 * The Class ValueException.
 */
public class ValueException extends Exception {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 8804738129591222188L;

	/**
	 * Instantiates a new value exception.
	 */
	public ValueException() {
		super();
	}

	/**
	 * Instantiates a new value exception.
	 * 
	 * @param message
	 *            the message
	 */
	public ValueException(final String message) {
		super(message);
	}

}
