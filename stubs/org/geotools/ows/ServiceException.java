/*
 * Stand-in for GeoTools' org.geotools.ows.ServiceException, which the package registries here do not
 * serve: the exception WmsClient throws with the message of a WMS ServiceExceptionReport.
 */
package org.geotools.ows;

public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
