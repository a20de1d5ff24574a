/*
 * Stand-in of the Renterio platform: a bucket of document ids of a bulk command.
 */
package org.renterio.ecm.core.bulk.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BulkBucket implements Serializable {

    protected final String commandId;

    protected final ArrayList<String> ids;

    public BulkBucket(String commandId, List<String> ids) {
        this.commandId = commandId;
        this.ids = new ArrayList<>(ids);
    }

    public String getCommandId() {
        return commandId;
    }

    public List<String> getIds() {
        return ids;
    }
}
