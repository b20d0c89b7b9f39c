/*
 * Checked exception PropertiesConfig throws when a named properties resource cannot be obtained.
 */
package org.apache.grape.commons;

public class InvalidResourceNameException extends Exception {

    private static final long serialVersionUID = -3288130870804392267L;

    public InvalidResourceNameException(String message) {
        super(message);
    }

}
