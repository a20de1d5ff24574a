/*
 * Stand-in of the Renterio platform: a document that does not pass validation.
 */
package org.renterio.ecm.core.api.validation;

import org.renterio.ecm.core.api.RenterioException;

public class DocumentValidationException extends RenterioException {

    public DocumentValidationException(String message) {
        super(message);
    }
}
