/*
 * Stand-in of the Renterio platform: a failure to read or write a document property.
 */
package org.renterio.ecm.core.api;

public class PropertyException extends RenterioException {

    public PropertyException(String message) {
        super(message);
    }
}
