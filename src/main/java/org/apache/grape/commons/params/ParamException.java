/*
 * Checked exception for parameter errors, built from a message or wrapping another exception.
 */
package org.apache.grape.commons.params;

public class ParamException extends Exception {
	private static final long serialVersionUID = 6126373534331381142L;
	
	public ParamException(String msg){
		super(msg);
	}

	public ParamException(Exception e){
		super(e);
	}

}
