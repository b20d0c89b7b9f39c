package org.apache.grape.commons;

/**
 * The Class UniqueException.
 */
public class UniqueException extends Exception {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -8626463755378880025L;

	/**
	 * Instantiates a new unique exception.
	 * 
	 * @param msg
	 *            the msg
	 */
	public UniqueException(final String msg) {
		super(msg);
	}

}
