/*
 * Stand-in of the Renterio platform: the platform's unchecked failure.
 */
package org.renterio.ecm.core.api;

public class RenterioException extends RuntimeException {

    public RenterioException(String message) {
        super(message);
    }

    public RenterioException(Throwable cause) {
        super(cause);
    }

    public RenterioException(String message, Throwable cause) {
        super(message, cause);
    }
}
