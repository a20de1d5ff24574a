/*
 * Stand-in of the Renterio platform: submits bulk commands and answers their status.
 */
package org.renterio.ecm.core.bulk;

import org.renterio.ecm.core.bulk.message.BulkCommand;
import org.renterio.ecm.core.bulk.message.BulkStatus;

public interface BulkService {

    String submit(BulkCommand command);

    BulkStatus getStatus(String commandId);
}
