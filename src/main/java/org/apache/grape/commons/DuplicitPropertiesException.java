/*
 * Checked message-only exception whose package-private constructor limits creation to classes in
 * this package.
 */
package org.apache.grape.commons;

public class DuplicitPropertiesException extends Exception {

    private static final long serialVersionUID = -1666447485109823292L;

    DuplicitPropertiesException(String message) {
        super(message);
    }

}
