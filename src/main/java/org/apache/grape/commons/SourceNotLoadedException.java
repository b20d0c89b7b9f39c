package org.apache.grape.commons;

/**
 * The Class SourceNotLoadedException.
 */
public class SourceNotLoadedException extends RuntimeException {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 2545006782476192809L;

	/**
	 * Instantiates a new source not loaded exception.
	 * 
	 * @param message
	 *            the message
	 */
	SourceNotLoadedException(String message) {
		super(message);
	}

}
