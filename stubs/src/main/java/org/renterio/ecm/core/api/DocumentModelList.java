/*
 * Stand-in of the Renterio platform: the documents a query returns.
 */
package org.renterio.ecm.core.api;

import java.util.ArrayList;

public class DocumentModelList extends ArrayList<DocumentModel> {

    private static final long serialVersionUID = 1L;
}
