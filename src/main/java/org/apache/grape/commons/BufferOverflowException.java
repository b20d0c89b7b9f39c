/*
 * Checked exception that carries only a caller-supplied message.
 */
package org.apache.grape.commons;

public class BufferOverflowException extends Exception {

    public BufferOverflowException(String message){
        super(message);
    }
}
